/*
 * Signs the user in or out of LiveHouse.in through a WebView dialog and reports the outcome to a
 * subclass. onActivityCreated builds the authorization flow and the OAuthManager, so
 * startAuthorization and startCredentialDeletion must not run before it, because oauthManager is
 * null until then. Both operations hand their results to a Handler on the main looper, so the
 * abstract callbacks run on the main thread. The subclass supplies the client config and reacts to
 * success, failure and deletion.
 */
package com.sollalor.libs.LiveHouseIn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.sollalor.libs.LiveHouseIn.json.LiveHouseInToken;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.wuman.android.auth.AuthorizationFlow;
import com.wuman.android.auth.OAuthCallback;
import com.wuman.android.auth.OAuthFuture;
import com.wuman.android.auth.OAuthManager;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import java.io.IOException;
import java.util.Arrays;

/**
 * Signs in to LiveHouse.in with the authorization-code flow in a WebView dialog. The credential
 * is kept as JSON under LiveHouseInToken.KEY_TOKEN in the preferences file "livehousein", where
 * LiveHouseInToken.getToken reads it. Results are reported on the main thread.
 */
public abstract class LiveHouseInAuthFragment extends Fragment {

    private OAuthManager oauthManager;
    private HackDialogController dialogController;

    protected abstract LiveHouseInOAuth2 getOAuthConfig();

    /** Sign-in succeeded; the token is stored. */
    public abstract void onCredentialReceived(Credential credential);

    /** Sign-in or sign-out failed. */
    public abstract void onAuthFailed();

    /** The stored credential was deleted. */
    public abstract void onDeleteSucceeded();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LiveHouseInOAuth2 oauth2 = getOAuthConfig();
        JsonFactory jsonFactory = new JacksonFactory();
        SharedPreferencesCredentialStore store = new SharedPreferencesCredentialStore(
                getActivity(), "livehousein", jsonFactory);
        // Access tokens are sent as bearer headers; the client id and secret go to the token URL
        // as request parameters.
        AuthorizationFlow flow = new AuthorizationFlow.Builder(
                BearerToken.authorizationHeaderAccessMethod(),
                AndroidHttp.newCompatibleTransport(),
                jsonFactory,
                new GenericUrl(LiveHouseInOAuth2.TOKEN_URL),
                new ClientParametersAuthentication(oauth2.getClientId(), oauth2.getClientSecret()),
                oauth2.getClientId(),
                LiveHouseInOAuth2.AUTHORIZATION_URL)
                .setScopes(Arrays.asList(LiveHouseInOAuth2.APP_SCOPE))
                .setCredentialStore(store)
                .build();

        // The dialog is shown through the fragment manager that holds this fragment.
        dialogController = new HackDialogController(getFragmentManager());
        oauthManager = new OAuthManager(flow, dialogController);
    }

    protected void startAuthorization() {
        oauthManager.authorizeExplicitly(LiveHouseInToken.KEY_TOKEN, new OAuthCallback<Credential>() {
            @Override
            public void run(OAuthFuture<Credential> future) {
                try {
                    // getResult throws IOException when the flow fails, including when the user
                    // closes the dialog, since the dialog controller turns a cancel into an
                    // IOException.
                    onCredentialReceived(future.getResult());
                } catch (IOException e) {
                    Log.e("LiveHouseIn", "authorize: " + e.getMessage());
                    onAuthFailed();
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    protected void startCredentialDeletion() {
        oauthManager.deleteCredential(LiveHouseInToken.KEY_TOKEN, new OAuthCallback<Boolean>() {
            @Override
            public void run(OAuthFuture<Boolean> future) {
                try {
                    // Both a false result and an exception end in onAuthFailed.
                    if (future.getResult()) {
                        onDeleteSucceeded();
                        return;
                    }
                } catch (IOException e) {
                    Log.e("LiveHouseIn", "delete: " + e.getMessage());
                }
                onAuthFailed();
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /** Script run on the sign-in page; null clears it. Ignored before onActivityCreated. */
    protected void applyHackScript(String script) {
        // Before onActivityCreated there is no controller, so the script is dropped rather than
        // kept for later.
        if (dialogController != null) {
            dialogController.setHackScript(script);
        }
    }
}
