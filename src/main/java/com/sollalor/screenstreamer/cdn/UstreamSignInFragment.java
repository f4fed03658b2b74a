/*
 * Shows a sign-in dialog for an account and password, logs in through UstreamClient on a worker
 * thread, and reports each outcome to the host activity through CdnResultCallback. The host must
 * implement that callback, which onAttach enforces, and cdnId, read from the application in
 * onActivityCreated, picks the dialog theme and title styling. The signingIn flag links the
 * positive button, the dismiss listener and the login thread: it blocks repeated submissions and
 * keeps a dismissal during a login from being reported as a cancel. A successful login stores the
 * token and account names, a failed one reopens the dialog with an error, and logout clears what
 * was stored.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.libs.UstreamLib.UstreamClient;
import com.sollalor.libs.UstreamLib.UstreamCredentials;
import com.sollalor.libs.UstreamLib.json.UstreamToken;
import com.sollalor.libs.UstreamLib.json.UstreamUserChannel;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;

public class UstreamSignInFragment extends Fragment implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, LoginActions {
    /**
     * Set in onAttach and cleared in onDetach; notifyStateChanged checks it, so results that
     * arrive after detach are dropped.
     */
    private CdnResultCallback stateListener;
    private int cdnId;
    private AlertDialog signInDialog;
    private EditText accountInput;
    private EditText passwordInput;
    /**
     * True from the positive click until the attempt ends or a retry dialog is scheduled; while
     * true, clicks are ignored and dismissal reports nothing.
     */
    private boolean signingIn = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Until this runs cdnId keeps its default of 0, which falls into the default cases of both
        // switches in showSignInDialog.
        cdnId = ((StreamerApplication) getActivity().getApplication()).getAppMode();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here means stateListener can be cast without a check and is non-null for as long
        // as the fragment stays attached.
        if (!(activity instanceof CdnResultCallback)) {
            throw new RuntimeException("You MUST implement CdnStateChangeListener for Fragment");
        }
        stateListener = (CdnResultCallback) activity;
    }
    @Override
    public void onDetach() {
        // Cleared before the dismiss below so the onDismiss it triggers finds no listener and
        // reports nothing.
        stateListener = null;
        if (signInDialog != null && signInDialog.isShowing()) {
            signInDialog.dismiss();
        }
        super.onDetach();
    }

    @Override
    public void startLogin() {
        showSignInDialog(null);
    }
    @Override
    public void logout() {
        clearAccount();
    }

    public static UstreamCredentials getUstreamCredentials () {
        return new UstreamCredentials("YOUR_USTREAM_CLIENT_ID", "YOUR_USTREAM_CLIENT_SECRET");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The alert dismisses itself after a positive click, which calls onDismiss; setting
        // signingIn first stops that dismissal from reporting code 401.
        if (!signingIn) {
            signingIn = true;
            submitCredentials();
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reached for the cancel button, back, an outside touch and any programmatic dismiss, so
        // every close while no login is pending reports 401 for CDN id 3.
        if (!signingIn) {
            notifyStateChanged(401, String.valueOf(3));
        }
    }

    /**
     * submitCredentials calls this from its worker thread, so the callback is posted to the UI
     * thread; nothing is sent without a listener and an activity.
     */
    private void notifyStateChanged(final int signInStateId, final String cdn) {
        if (stateListener != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stateListener.onResult(signInStateId, cdn);
                }
            });
        }
    }
    private void saveLastAccount(String account) {
        if (getActivity() == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A null or empty account removes the stored entry instead of saving an empty string.
        if (account != null && !account.isEmpty()) {
            settings.edit().putString("ustream_last_account", account).apply();
        } else {
            settings.edit().remove("ustream_last_account").apply();
        }
    }
    private String loadLastAccount() {
        // The account is only prefilled when the feature_hack_cdn_oauth2_webpage resource flag is
        // true; null leaves the field blank.
        if (getActivity() == null || !getResources().getBoolean(R.bool.feature_hack_cdn_oauth2_webpage)) {
            return null;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return settings.getString("ustream_last_account", null);
    }
    private void showSignInDialog(String errorMessage) {
        if (getActivity() == null) {
            Log.e("UstreamFragment", "no activity?");
            return;
        }
        int themeId = R.style.AppTheme_Dialog_Alert;
        // Modes 79110, 79111 and 6667310 keep the plain alert theme; every other mode, including
        // the default 0, gets the inverse theme.
        switch (cdnId) {
            case 79110: case 79111: case 6667310:
                break;
            default:
                themeId = R.style.AppTheme_Dialog_Alert_Inverse;
                break;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), themeId)
                .setPositiveButton(R.string.cdn_sign_in_action_sign_in, this)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(this)
                .setCancelable(true);
        // AlertDialog.Builder.setView(int) only exists from API 21, so older releases inflate the
        // layout here.
        if (Build.VERSION.SDK_INT < 21) {
            dialogBuilder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_ustream_sign_in, null));
        } else {
            dialogBuilder.setView(R.layout.dialog_ustream_sign_in);
        }
        signInDialog = dialogBuilder.create();
        signInDialog.setCanceledOnTouchOutside(true);
        if (signInDialog.getWindow() != null) {
            signInDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // The dialog's views are only created when it is shown, so the lookups below must come
        // after show().
        signInDialog.show();

        accountInput = (EditText) signInDialog.findViewById(android.R.id.text1);
        if (accountInput != null) {
            // setText(null) leaves the field empty; the cursor is then moved to the end of any
            // prefilled account.
            accountInput.setText(loadLastAccount());
            accountInput.addTextChangedListener(inputWatcher);
            accountInput.setSelection(accountInput.getText().length());
        }
        passwordInput = (EditText) signInDialog.findViewById(android.R.id.text2);
        if (passwordInput != null) {
            passwordInput.addTextChangedListener(inputWatcher);
            passwordInput.setSelection(passwordInput.getText().length());
        }
        // The alert's own hidden message view has the same id, so the layout's is looked up in the
        // custom frame, which setView always fills.
        TextView message = (TextView) signInDialog.findViewById(android.R.id.custom).findViewById(android.R.id.message);
        if (message != null) {
            message.setText(errorMessage);
            // A null errorMessage hides the line, so a first sign-in shows no error and a retry
            // shows the reason.
            message.setVisibility(errorMessage != null ? View.VISIBLE : View.GONE);
        }
        CheckBox togglePwdCheckBox = (CheckBox) signInDialog.findViewById(android.R.id.checkbox);
        if (togglePwdCheckBox != null) {
            togglePwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (passwordInput != null) {
                        // Changing the input type resets the cursor and typeface, so the cursor is
                        // moved back to the end and the account field's typeface is reused to keep
                        // both fields alike.
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
                                (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                        passwordInput.setSelection(passwordInput.getText().length());
                        if (accountInput != null) {
                            passwordInput.setTypeface(accountInput.getTypeface());
                        }
                    }
                }
            });
        }

        // Modes 79110 and 6667310 share the first title background, 79111 uses the second, and
        // other modes leave the title as themed.
        View title = signInDialog.findViewById(android.R.id.title);
        switch (cdnId) {
            case 79110:
            case 6667310:
                if (title != null) {
                    title.setBackgroundResource(R.drawable.func1_bg_titlebar);
                }
                break;
            case 79111:
                if (title != null) {
                    title.setBackgroundResource(R.drawable.func2_bg_titlebar);
                }
                break;
            default:
                break;
        }
        TextView closeButton = (TextView) signInDialog.findViewById(android.R.id.closeButton);
        if (closeButton != null) {
            // Only mode 2417 uses the light primary text colour; the text is the sign-in title
            // built with the name resolved for CDN id 3.
            closeButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), cdnId == 2417 ? android.R.color.primary_text_light : android.R.color.primary_text_dark));
            closeButton.setText(getString(R.string.cdn_sign_in_title, CdnFactory.resolveCdnName(getActivity(), 3)));
        }
        View okButton = signInDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null) {
            // The button starts disabled because inputWatcher only runs on edits, so even a
            // prefilled account keeps it disabled until one of the fields changes.
            okButton.setEnabled(false);
        }
    }
    private final TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            View okButton = null;
            if (signInDialog != null) {
                okButton = signInDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            }
            if (okButton != null) {
                // The product is positive only when both fields hold text, e.g. 5 * 0 = 0 keeps
                // the button disabled, 5 * 8 = 40 enables it.
                int sum = (accountInput != null ? accountInput.getText().length() : 0) * (passwordInput != null ? passwordInput.getText().length() : 0);
                okButton.setEnabled(sum > 0);
            }
        }
    };

    /**
     * Clears the token and cached names for CDN id 3 in both settings stores, then reports 304
     * even when no activity is attached.
     */
    private void clearAccount() {
        if (getActivity() != null) {
            UstreamToken.putToken(getActivity(), null);
            CdnFactory manager = new CdnFactory(getActivity());
            manager.setDisplayName(3, null);
            manager.setUserName(3, null);
            O110Settings.getInstance(getActivity()).putCachedCdnTitle(3, null);
            O111Settings.getInstance(getActivity()).putCachedCdnTitle(3, null);
        }
        notifyStateChanged(304, String.valueOf(3));
    }
    private void submitCredentials() {
        final String account = accountInput != null ? accountInput.getText().toString() : null;
        final String password = passwordInput != null ? passwordInput.getText().toString() : null;
        // A missing field or an empty one saves any typed account and reopens the dialog with the
        // input error instead of contacting the server.
        if (account == null || password == null || account.isEmpty() || password.isEmpty()) {
            if (account != null) {
                saveLastAccount(account);
            }
            // show the dialog again with an error after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    signingIn = false;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSignInDialog(getString(R.string.cdn_sign_in_error_input));
                            }
                        });
                    }
                }
            }, 500);
            return;
        }

        // Kept in a local so the worker thread can still store the token and read strings if the
        // fragment later loses its activity.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.currentTimeMillis();
                CdnFactory manager = new CdnFactory(activity);
                // A blocking login that runs on this worker thread, so the UI thread is not held
                // while it waits.
                UstreamToken token = UstreamClient.passwordLogin(getUstreamCredentials(), account, password);
                if (token != null) {
                    // A token with no access_token is treated as rejected credentials; its error
                    // is logged and the dialog reopens with the input error.
                    if (token.access_token != null) {
                        UstreamToken.putToken(activity, token);
                        saveLastAccount(account);
                        manager.setDisplayName(3, account);
                        manager.setUserName(3, account);

                        // A login only counts when the user has a default channel; otherwise the
                        // token and names just stored are cleared again and the dialog reopens
                        // with "no channel".
                        UstreamUserChannel userChannel = new UstreamClient(token).api().getUserChannel();
                        if (userChannel != null && userChannel.getDefaultChannel() != null) {
                            notifyStateChanged(302, String.valueOf(3));
                        } else {
                            Log.e("UstreamFragment", "unable to get channel");

                            // Reset before the dialog reopens so that a later close of the new
                            // dialog is reported normally.
                            signingIn = false;
                            if (getActivity() != null) {
                                UstreamToken.putToken(getActivity(), null);
                                manager.setDisplayName(3, null);
                                manager.setUserName(3, null);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSignInDialog("no channel");
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        Log.e("UstreamFragment", "error: " + token.error);
                        final String message = activity.getString(R.string.cdn_sign_in_error_input);
                        // Cleared before the new dialog is posted, so its positive button is
                        // accepted on the next try.
                        signingIn = false;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSignInDialog(message);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    // A null token reports 401, the same code as a cancel, and the dialog is not
                    // reopened.
                    Log.e("UstreamFragment", "unlikely to get here");
                    notifyStateChanged(401, String.valueOf(3));
                }
                // Reached only after a successful login or a null token; the other paths reset the
                // flag and return earlier.
                signingIn = false;
            }
        }).start();
    }
}
