/*
 * A small stand-in for the unavailable android-styled-dialogs library, written for this app.
 * It holds only what the app calls.
 */
package eu.inmite.android.lib.dialogs;

/**
 * Told which button of a SimpleDialogFragment was pressed, with the dialog's request code.
 */
public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);
}
