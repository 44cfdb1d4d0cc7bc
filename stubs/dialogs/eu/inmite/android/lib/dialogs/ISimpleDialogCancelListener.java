/*
 * A small stand-in for the unavailable android-styled-dialogs library, written for this app.
 * It holds only what the app calls.
 */
package eu.inmite.android.lib.dialogs;

/**
 * Told that a SimpleDialogFragment was cancelled (back key or outside touch), with its request
 * code.
 */
public interface ISimpleDialogCancelListener {

    void onCancelled(int requestCode);
}
