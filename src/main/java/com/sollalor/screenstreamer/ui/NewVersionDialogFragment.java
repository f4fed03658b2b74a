/*
 * Offers to update the app now or later and reports true or false to a NewVersionListener, with
 * the body taken from the dialog_new_version_available layout. Neither back nor outside taps can
 * close it, so one of the buttons must be pressed. As in the sibling dialogs, a fragment created
 * through the no-argument constructor uses the host activity and has no listener, so its buttons
 * only close it.
 */
package com.sollalor.screenstreamer.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.sollalor.screenstreamer.R;

@SuppressLint("ValidFragment")
public class NewVersionDialogFragment extends DialogFragment {

    private final NewVersionListener listener;

    private final Context context;

    public NewVersionDialogFragment() {
        context = null;
        listener = null;
    }

    public NewVersionDialogFragment(Context c, NewVersionListener l) {
        context = c;
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context targetContext = context != null ? context : getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(targetContext, R.style.AppTheme_Dialog_Alert);
        builder.setCancelable(false);
        // The fragment's own cancelable flag is also set, because DialogFragment applies it to the
        // dialog it hosts and would otherwise override the builder's setting.
        setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.splash_new_version_dialog_action_update),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onUpdateChosen(true);
                        }
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.splash_new_version_dialog_action_later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onUpdateChosen(false);
                        }
                    }
                });

        // Inflated with the dialog's own inflater; no title or message is set, so this layout
        // carries all the text.
        View rootView = dialog.getLayoutInflater().inflate(R.layout.dialog_new_version_available, null);
        dialog.setView(rootView);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss allows showing after the host saved state, at the cost of losing
        // the dialog on restore.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    interface NewVersionListener {
        void onUpdateChosen(boolean isUpdate);
    }
}
