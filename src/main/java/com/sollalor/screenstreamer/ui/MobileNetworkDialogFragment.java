/*
 * Asks the user whether to stream over the mobile network or Wi-Fi and reports the choice as the
 * string MOBILE or WIFI to a MobileNetworkListener. The dialog ignores outside taps, and its
 * builder disables cancelling. The two-argument constructor supplies context and listener. The
 * no-argument one leaves both null, so a fragment created that way builds its dialog from the host
 * activity and its buttons only close it.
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

@SuppressLint("ValidFragment")
public class MobileNetworkDialogFragment extends DialogFragment {
    private final MobileNetworkListener listener;
    private final Context context;

    public MobileNetworkDialogFragment() {
        context = null;
        listener = null;
    }

    public MobileNetworkDialogFragment(Context c, MobileNetworkListener l) {
        context = c;
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to the host activity when no context was given; with neither, no dialog is
        // created.
        Context targetContext = context != null ? context : getActivity();
        if (targetContext == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(targetContext, R.style.AppTheme_Dialog_Alert);
        builder.setCancelable(false)
                .setTitle(R.string.o110_dialog_mobile_network_title)
                .setMessage(R.string.o110_dialog_mobile_network_message);

        AlertDialog dialog = builder.create();

        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.o110_dialog_mobile_network_use_mobile),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onMobileNetworkChosen("MOBILE");
                        }
                    }
                });

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getString(R.string.o110_dialog_mobile_network_use_wifi),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onMobileNetworkChosen("WIFI");
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be added even after the host saved its state; a
        // dialog added then may be lost when that state is restored.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }


    /**
     * Receives MOBILE from the positive button and WIFI from the neutral one.
     */
    interface MobileNetworkListener {
        void onMobileNetworkChosen(String type);
    }
}
