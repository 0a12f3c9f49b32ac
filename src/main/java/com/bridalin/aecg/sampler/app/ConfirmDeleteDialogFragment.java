package com.bridalin.aecg.sampler.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before deleting. The host activity implements ConfirmDeleteListener; OK reports 1 (delete),
 * Cancel only closes the dialog.
 */
public class ConfirmDeleteDialogFragment extends DialogFragment {

    public interface ConfirmDeleteListener {
        void onConfirmDelete(int which);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((ConfirmDeleteListener) getActivity()).onConfirmDelete(1);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }
}
