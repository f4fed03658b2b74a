/*
 * Connects the LiveHouseIn OAuth2 flow inherited from LiveHouseInAuthFragment to a two-button
 * screen and reports outcomes to the host activity as CdnResultCallback codes with the value "2".
 * Button 1 refreshes an existing token or starts authorization, and button 2 starts credential
 * deletion. startLogin and logout reach the same base-class calls. When a credential arrives, a
 * worker thread loads the user, stores the email under index 2, remembers it in shared preferences
 * and reports 302. Deletion clears those names and the cached titles and reports 304.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.libs.LiveHouseIn.LiveHouseInAuthFragment;
import com.sollalor.libs.LiveHouseIn.LiveHouseInClient;
import com.sollalor.libs.LiveHouseIn.LiveHouseInOAuth2;
import com.sollalor.libs.LiveHouseIn.json.LiveHouseInToken;
import com.sollalor.libs.LiveHouseIn.json.User;
import com.sollalor.screenstreamer.R;
import com.google.api.client.auth.oauth2.Credential;

public class LiveHouseInFragment extends LiveHouseInAuthFragment implements View.OnClickListener, LoginActions {

    /**
     * Loaded through LiveHouseInToken.getToken when the activity is created and when a credential
     * arrives. Null means signed out, and it decides between refresh and authorization on button
     * 1.
     */
    private LiveHouseInToken token;
    private CdnResultCallback listener;
    private Button signInButton;
    private Button signOutButton;

    /**
     * Builds the OAuth2 configuration from four fixed strings. Because it is static it can be
     * called without an instance, and getOAuthConfig gets a new one on each call.
     */
    public static LiveHouseInOAuth2 createOAuth2Client() {
        return new LiveHouseInOAuth2(
                "YOUR_LIVEHOUSEIN_AUTH_KEY",
                "YOUR_LIVEHOUSEIN_AUTH_SECRET",
                "YOUR_LIVEHOUSEIN_CDN_KEY",
                "YOUR_LIVEHOUSEIN_CDN_SECRET");
    }

    @Override
    protected LiveHouseInOAuth2 getOAuthConfig() {
        return createOAuth2Client();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // button1 and button2 are used without null checks, so the layout must contain them. The
        // title view is optional.
        View view = inflater.inflate(R.layout.frgament_simple_signin, container, false);
        signInButton = (Button) view.findViewById(android.R.id.button1);
        signInButton.setOnClickListener(this);
        signOutButton = (Button) view.findViewById(android.R.id.button2);
        signOutButton.setOnClickListener(this);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            title.setText("LiveHouseInFragment");
        }
        return view;
    }

    @Override
    public void onAuthFailed() {
        // Reports 401 straight on the calling thread, not through a UI-thread post, and leaves the
        // buttons unchanged.
        Log.e("LiveHouseInFragment", "onTokenFailed");
        if (listener != null) {
            listener.onResult(401, String.valueOf(2));
        }
    }

    @Override
    public void onCredentialReceived(Credential credential) {

        // The token is reloaded through LiveHouseInToken.getToken, and the credential argument is
        // not read.
        token = LiveHouseInToken.getToken(getActivity());

        // The activity is captured before the thread starts. The worker builds CdnFactory from
        // this reference, not from a later getActivity() call.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LiveHouseInClient client = new LiveHouseInClient(token);
                // getMe returns the user synchronously, so it runs on this worker thread and not
                // on the UI thread.
                User user = client.userClient().getMe();

                if (user != null) {
                    CdnFactory cdnFactory = new CdnFactory(activity);
                    // The display name is set even when the email is null. Only saving to
                    // preferences needs a non-null email.
                    cdnFactory.setDisplayName(2, user.email);

                    if (user.email != null) {
                        saveLastEmail(user.email);
                    }
                }

                // 302 is reported whether or not the user lookup returned anyone. The listener is
                // checked again inside the posted runnable because onDetach may clear it in the
                // meantime.
                if (listener != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onResult(302, String.valueOf(2));
                            }
                        }
                    });
                } else {
                    Log.e("LiveHouseInFragment", "what the ???");
                }
            }
        }).start();

        // The buttons switch to signed-in at once, before the worker thread finishes.
        updateButtons(true);
    }

    @Override
    public void onDeleteSucceeded() {
        if (listener != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(304, String.valueOf(2));
                }
            });
        }

        // Clearing the token makes button 1 start a new authorization instead of a refresh.
        token = null;

        if (getActivity() != null) {
            CdnFactory cdnFactory = new CdnFactory(getActivity());
            cdnFactory.setDisplayName(2, null);
            cdnFactory.setUserName(2, null);

            // The cached titles under index 2 are cleared in both settings stores.
            O110Settings.getInstance(getActivity()).putCachedCdnTitle(2, null);
            O111Settings.getInstance(getActivity()).putCachedCdnTitle(2, null);
        }

        updateButtons(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                // A refresh does not call updateButtons or notify the listener.
                if (token != null) {
                    refreshToken();
                } else {
                    startAuthorization();
                }
                break;

            case android.R.id.button2:
                startCredentialDeletion();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        token = LiveHouseInToken.getToken(getActivity());
        if (token != null) {
            // An expired token gives signedIn false, so button 1 is enabled, but its label reads
            // "refresh" because the token is not null. A later click therefore refreshes instead
            // of authorizing again.
            updateButtons(!token.isExpired());
        } else {
            updateButtons(false);
        }

        String lastedEmail = loadLastEmail();
        if (lastedEmail != null) {
            // escape for the single-quoted JavaScript string literal
            String escapedEmail = lastedEmail.replace("\\", "\\\\").replace("'", "\\'");
            // Backslashes are doubled first so the backslash added before each quote is not
            // doubled again. For example, a'b\c becomes a\'b\\c.
            applyHackScript("javascript:document.getElementById('user_email').value='" + escapedEmail + "';");
        } else {
            // Null is passed when no address is remembered or the feature flag is off.
            applyHackScript(null);
        }
    }

    /**
     * Posted to the UI thread and skipped when detached. token is read when the runnable runs, so
     * the label follows the value at that moment.
     */
    private void updateButtons(final boolean signedIn) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (signInButton != null) {
                        signInButton.setEnabled(!signedIn);
                        signInButton.setText(token != null ? "refresh" : "sign in");
                    }

                    if (signOutButton != null) {
                        signOutButton.setEnabled(signedIn);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CdnResultCallback) {
            this.listener = (CdnResultCallback) activity;
        } else {
            throw new RuntimeException("You MUST implement CdnStateChangeListener for Fragment");
        }
    }

    @Override
    public void onDetach() {
        // After this, the worker thread in onCredentialReceived finds the listener null and
        // reports nothing.
        this.listener = null;
        super.onDetach();
    }

    private void refreshToken() {
        if (token == null) {
            Log.e("LiveHouseInFragment", "mToken is null");
            return;
        }
        // The refresh runs on a new thread, and its outcome is reported neither to the listener
        // nor to the buttons.
        new Thread(new Runnable() {
            @Override
            public void run() {
                token.refresh(getOAuthConfig());
            }
        }).start();
    }

    @Override
    public void startLogin() {
        startAuthorization();
    }

    @Override
    public void logout() {
        startCredentialDeletion();
    }

    private void saveLastEmail(String email) {
        if (getActivity() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A null or empty address removes the stored key instead of saving an empty value.
        if (email != null && !email.isEmpty()) {
            prefs.edit().putString("livehousein_last_email", email).apply();
        } else {
            prefs.edit().remove("livehousein_last_email").apply();
        }
    }

    private String loadLastEmail() {
        // Returns null when the feature_hack_cdn_oauth2_webpage resource is false, which turns off
        // the prefill even if an address is stored.
        if (getActivity() == null || !getResources().getBoolean(R.bool.feature_hack_cdn_oauth2_webpage)) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getString("livehousein_last_email", null);
    }
}
