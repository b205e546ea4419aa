/*
 * Shows a confirm dialog whose positive button calls performTransfer on the hosting activity;
 * cancel just closes it.
 */
package com.torrino.eworldtech.whendidi.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torrino.eworldtech.whendidi.R;

/**
 * Asks before data is transferred from the lite app; the hosting activity must be a
 * TransferListener and runs the transfer once confirmed.
 */
public class TransferPromptDialog extends DialogFragment
{
    /**
     * The hosting activity implements this; the dialog casts getActivity to it only when the user
     * confirms.
     */
    public interface TransferListener
    {
        void performTransfer();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Built anew each time the dialog is created, including after the fragment is recreated.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.transfer_title)
                .setMessage(R.string.transfer_message)
                .setPositiveButton(R.string.transfer_confirm, new DialogInterface.OnClickListener()
                {
                    // A host activity that is not a TransferListener makes the cast below throw
                    // ClassCastException at click time.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ((TransferListener) getActivity()).performTransfer();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
