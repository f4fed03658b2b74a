package com.sollalor.screenstreamer.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.cdn.CdnFactory;

/**
 * Built with a custom constructor. errorCode is kept in the arguments bundle, so a dialog that
 * the framework recreates names the same service; the listener lives only in its field.
 */
@SuppressLint("ValidFragment")
public class AuthFailureDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface AuthFailureListener {
        void onDialogButton(DialogInterface dialog, int which);
    }

    private final AuthFailureListener listener;

    /**
     * Used when the framework recreates the fragment: the error code comes back from the
     * arguments, and with no listener a press only closes the dialog.
     */
    public AuthFailureDialog() {
        this(-1, null);
    }

    public AuthFailureDialog(final int errorCode, final AuthFailureListener listener) {
        this.listener = listener;
        final Bundle arguments = new Bundle();
        arguments.putInt("error_code", errorCode);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CdnFactory cdnFactory = new CdnFactory(getActivity());
        final int errorCode = getArguments().getInt("error_code");
        final Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert)
                .setTitle(getString(R.string.title_dialog_authentication_failed, cdnFactory.getCdnName(errorCode)))
                .setMessage(R.string.title_dialog_authentication_failed_message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(R.string.title_dialog_authentication_failed_action_again, this)
                .setNeutralButton(R.string.title_dialog_authentication_failed_action_select, this)
                .create();
        // Together with setCancelable(false), this keeps the dialog from closing on an outside tap
        // without a button choice.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is one of the DialogInterface button constants. With no listener, a press only
        // closes the dialog.
        if (listener != null) {
            listener.onDialogButton(dialog, which);
        }
    }

    /**
     * Adds the fragment under the given tag in its own transaction instead of using the inherited
     * show().
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
