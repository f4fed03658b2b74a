/*
 * Shows a message-only dialog about a lost network connection, with one close button. The message
 * sits in a static field written by the message-taking constructors. createDialog and
 * createDialogWithCancel therefore show the text from the latest such construction, even when
 * called without a fragment. showMessage gives a button that only dismisses and lets the dialog be
 * cancelled. showWithListener routes the button to the caller's listener and keeps outside taps
 * from closing the dialog.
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
    public class NetworkDisconnectedDialog extends DialogFragment {

        /**
         * Shared by all instances and null until a message-taking constructor has run.
         */
        private static String message;
        private DialogInterface.OnClickListener clickListener;

        public NetworkDisconnectedDialog() {
        }

        public NetworkDisconnectedDialog(String m) {
            this(null, m);
        }

        private NetworkDisconnectedDialog(DialogInterface.OnClickListener c, String m) {
            clickListener = c;
            message = m;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = createDialog(getActivity());
            // A caller-supplied listener keeps the dialog open on outside taps. Without one,
            // outside taps and back both close it, and the button only dismisses.
            if (clickListener != null) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.o111_dialog_close_network_disconnected), clickListener);
            } else {
                dialog.setCanceledOnTouchOutside(true);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.o111_dialog_close_network_disconnected),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        });
                dialog.setCancelable(true);
            }
            return dialog;
        }

        public static AlertDialog createDialog(Context context) {
            return createDialogWithCancel(context, false);
        }

        /**
         * One flag drives both the back key and outside taps; createDialog passes false.
         */
        public static AlertDialog createDialogWithCancel(Context context, boolean cancelable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Alert);
            builder.setCancelable(cancelable)
                    .setMessage(message);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }

        public static void showMessage(FragmentManager manager, String text) {
            NetworkDisconnectedDialog dialog = new NetworkDisconnectedDialog(text);
            dialog.show(manager, "NetworkDisconnectedDialog");
        }

        public static void showWithListener(
                FragmentManager manager, DialogInterface.OnClickListener listener, String text) {
            NetworkDisconnectedDialog dialog = new NetworkDisconnectedDialog(listener, text);
            dialog.show(manager, "NetworkDisconnectedDialog");
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // commitAllowingStateLoss lets the dialog be added after the host saved its state, at
            // the cost of losing it if that state is restored.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }
