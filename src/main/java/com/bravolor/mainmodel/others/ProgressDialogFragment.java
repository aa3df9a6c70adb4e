/*
 * Dialog fragment showing an indeterminate spinner with an optional title and message and a Cancel
 * button. newInstance stores resource ids in the arguments, onCreate reads them back, and
 * onCreateDialog builds the ProgressDialog, which setMessage can later update.
 */
package com.bravolor.mainmodel.others;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    DialogInterface.OnClickListener cancelListener;

    int titleRes;
    int messageRes;
    ProgressDialog progressDialog;

    @NonNull
    public static ProgressDialogFragment newInstance(int titleRes, int messageRes) {
        Bundle b = new Bundle();
        b.putInt("title", titleRes);
        b.putInt("message", messageRes);

        ProgressDialogFragment f = new ProgressDialogFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Has no effect until onCreateDialog has built the dialog.
     */
    public void setMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public void setCancelListener(DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside touches no longer dismiss it, so the Cancel button is how the
        // user closes it.
        setCancelable(false);

        if (getArguments() != null) {
            titleRes = getArguments().getInt("title");
            messageRes = getArguments().getInt("message");
            boolean canCancelable = getArguments().getBoolean("cancelable");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme applies the fragment's chosen style to the dialog.
        progressDialog = new ProgressDialog(getActivity(), getTheme());

        // An id of -1 leaves the title or message out.
        if (titleRes != -1)
            progressDialog.setTitle(getString(titleRes));
        if (messageRes != -1)
            progressDialog.setMessage(getString(messageRes));

        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The button dismisses the dialog in any case; cancelListener, set through
        // setCancelListener, is only called when one has been set.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelListener != null)
                    cancelListener.onClick(dialog, which);

            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Log.v("hasan", "hasan: onCancel:");
            }
        });

        return progressDialog;
    }
}
