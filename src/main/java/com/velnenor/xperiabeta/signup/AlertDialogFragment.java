/*
 * Builds a one-button alert from two string resource IDs and passes the dialog's dismissal on to a
 * listener given at creation. The factory stores the IDs in the argument Bundle, so onCreateDialog
 * can still read them after the framework rebuilds the fragment. The listener is kept only in a
 * field, so a fragment rebuilt through the empty constructor starts with it null.
 */
package com.velnenor.xperiabeta.signup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows an alert with a title, a message and one button that closes it. The optional dismiss
 * listener is called when the alert goes away.
 */
public class AlertDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * The framework calls this public no-argument constructor when it recreates the fragment;
     * arguments survive that, fields do not.
     */
    public AlertDialogFragment() {
    }

    public static AlertDialogFragment newInstance(int titleResId, int messageResId) {
        return newInstance(titleResId, messageResId, null);
    }

    public static AlertDialogFragment newInstance(int titleResId, int messageResId,
            DialogInterface.OnDismissListener onDismissListener) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_MESSAGE, messageResId);
        fragment.setArguments(args);
        // Stored directly rather than in the arguments; it is null when the two-argument factory
        // is used.
        fragment.mOnDismissListener = onDismissListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass runs its own dismiss handling first; the null check covers alerts created
        // without a listener.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
