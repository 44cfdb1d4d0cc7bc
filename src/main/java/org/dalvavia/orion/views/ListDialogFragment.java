package org.dalvavia.orion.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * A dialog with a title and a list of text items. Tapping an item closes the dialog and hands
 * the item and its index to the listener; cancelling closes it without a call.
 */
public class ListDialogFragment extends DialogFragment {

    private static final String TAG = "list_dialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";

    /**
     * Called with the chosen item's text and its index in the list.
     */
    public interface ListDialogFragmentListener {
        void onListItemSelected(String value, int which);
    }

    private ListDialogFragmentListener listener;

    /**
     * Show a list dialog over the activity.
     *
     * @param activity the hosting activity
     * @param title the dialog title
     * @param items the list entries
     * @param listener told which entry was chosen
     */
    public static void show(FragmentActivity activity, String title, String[] items, ListDialogFragmentListener listener) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = getArguments().getStringArray(ARG_ITEMS);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is not kept when the system recreates the fragment.
                        if (listener != null) {
                            listener.onListItemSelected(items[which], which);
                        }
                    }
                })
                .create();
    }
}
