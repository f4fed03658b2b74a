/*
 * Tells the user the network is not online and offers two choices, reported to a
 * NetworkNotOnlineListener as OTHER from the positive button and SURE from the neutral one. The
 * dialog ignores outside taps, and its builder disables cancelling. When created through the
 * no-argument constructor, it uses the host activity as context; with no listener, its buttons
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

import com.sollalor.screenstreamer.R;

/**
 * Dialog telling that the network is not online.
 */
@SuppressLint("ValidFragment")
public class NetworkNotOnlineDialogFragment extends DialogFragment {

    private final NetworkNotOnlineListener listener;

    private final Context context;

    public NetworkNotOnlineDialogFragment() {
        context = null;
        listener = null;
    }

    public NetworkNotOnlineDialogFragment(Context c, NetworkNotOnlineListener l) {
        context = c;
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs either the constructor's context or an attached activity, and prefers the
        // constructor's when both exist.
        Context targetContext = context != null ? context : getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(targetContext, R.style.AppTheme_Dialog_Alert);
        builder.setCancelable(false)
                .setTitle(R.string.o110_dialog_network_not_online_title)
                .setMessage(R.string.o110_dialog_network_not_online_message);

        AlertDialog dialog = builder.create();

        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.o110_dialog_network_not_online_other),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNetworkChosen("OTHER");
                        }
                    }
                });

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getString(R.string.o110_dialog_network_not_online_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNetworkChosen("SURE");
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be shown after the host saved its state; in that
        // case it is not restored with that state.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Public, unlike the listener interfaces of the sibling dialogs, so classes outside this
     * package can receive the choice.
     */
    public interface NetworkNotOnlineListener {
        void onNetworkChosen(String type);
    }
}
