/*
 * Completes an AppAuth OAuth sign-in and stores the resulting access token where YouTubeAPI can
 * read it. On start it reuses a stored authorized state, or else reads the authorization response
 * or error from the launching intent, saves it, and exchanges an authorization code for tokens
 * through AuthorizationService. The AuthState is persisted through YouTubeFragment's helpers after
 * each update, and each step reads it again rather than holding a copy. Each outcome ends the
 * activity, either after saving a YouTubeToken or after logging an error.
 */
package com.sollalor.screenstreamer.cdn;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class YouTubeTokenActivity extends FragmentActivity {
    /**
     * Created in onCreate with the default connection builder and disposed in onDestroy; it
     * performs the code-for-token exchange.
     */
    private AuthorizationService authService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StreamerApplication application = (StreamerApplication) getApplication();
        // Picks the theme by app mode; 79110 and 6667310 share one theme, and any other mode keeps
        // the default theme.
        switch (application.getAppMode()) {
            case 79110:
                setTheme(R.style.AppTheme_O110_Settings_CdnConfig);
                break;
            case 79111:
                setTheme(R.style.AppTheme_O111_Settings_CdnConfig);
                break;
            case 6667310:
                setTheme(R.style.AppTheme_O110_Settings_CdnConfig);
                break;
            default:
                break;
        }
        if (getActionBar() != null) {
            // The title is filled with the CDN name that CdnFactory.resolveCdnName returns for
            // index 1.
            getActionBar().setTitle(getString(R.string.cdn_sign_in_title, CdnFactory.resolveCdnName(this, 1)));
        }
        AppAuthConfiguration appAuthConfig = new AppAuthConfiguration.Builder()
                .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                .build();
        authService = new AuthorizationService(this, appAuthConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (authService != null) {
            authService.dispose();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AuthState authState = getAuthState();
        // An already authorized state needs no exchange, so the token is stored at once.
        if (authState.isAuthorized()) {
            storeTokenAndFinish();
            return;
        }
        // the stored AuthState is incomplete, so check if we are currently receiving the result of
        // the authorization flow.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(getIntent());
        AuthorizationException ex = AuthorizationException.fromIntent(getIntent());

        // Saved before the branch below, so the error of a failed flow is also kept in the stored
        // state.
        if (response != null || ex != null) {
            authState.update(response, ex);
            saveAuthState(authState);
        }

        if (response != null && response.authorizationCode != null) {
            // authorization code exchange is required
            exchangeAuthCode(response);
        } else if (ex != null) {
            showError("Authorization flow failed: " + ex.getMessage());
            Log.e("TokenActivity", "Authorization flow failed: " + ex.getMessage());
        } else {
            showError("No authorization state retained - reauthorization required");
            Log.e("TokenActivity", "No authorization state retained - reauthorization required");
        }
    }

    private void exchangeAuthCode(AuthorizationResponse authorizationResponse) {
        Log.v("TokenActivity", "Exchanging authorization code");
        performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(
                            final TokenResponse tokenResponse,
                            final AuthorizationException ex) {
                        handleTokenResponse(tokenResponse, ex);
                    }
                });
    }

    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        // Client authentication comes from the stored state; if its method is unsupported, the
        // activity finishes without sending a request.
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = getAuthState().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.e("TokenActivity", "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            showError("Client authentication method is unsupported");
            return;
        }
        authService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    private void handleTokenResponse(
            TokenResponse tokenResponse,
            AuthorizationException authException) {
        // Merges the token response or error into the stored state and saves it, then branches on
        // isAuthorized; both outcomes are posted to the UI thread.
        AuthState state = getAuthState();
        state.update(tokenResponse, authException);
        saveAuthState(state);
        if (!state.isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(message);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    storeTokenAndFinish();
                }
            });
        }
    }

    /**
     * Delegates to YouTubeFragment; the methods here call it again for each step instead of
     * caching a copy.
     */
    public AuthState getAuthState() {
        return YouTubeFragment.readAuthState(this);
    }

    public void saveAuthState(AuthState state) {
        YouTubeFragment.writeAuthState(this, state);
    }

    /**
     * The checks below only log their error message; the token is built and stored and the
     * activity finishes in every case.
     */
    private void storeTokenAndFinish() {
        AuthState authState = getAuthState();

        String errorMessage = null;
        if (authState.getAccessToken() == null) {
            errorMessage = "no_access_token_returned";
        } else {
            Long expiresAt = authState.getAccessTokenExpirationTime();
            if (expiresAt == null) {
                errorMessage = "no_access_token_expiry";
            } else if (expiresAt < System.currentTimeMillis()) {
                errorMessage = "access_token_expired";
            }
        }

        if (errorMessage != null) {
            Log.e("TokenActivity", errorMessage);
        }

        // Holds the absolute expiration time in milliseconds from AuthState, or 0 when none is
        // recorded.
        long expires_in = 0;
        if (authState.getAccessTokenExpirationTime() != null) {
            expires_in = authState.getAccessTokenExpirationTime();
        }

        YouTubeToken token = new YouTubeToken(authState.getAccessToken(), expires_in, authState.getRefreshToken());

        YouTubeAPI.putToken(YouTubeTokenActivity.this, token);

        finish();
    }

    /**
     * Logs the message and closes the activity; no dialog or toast is shown here.
     */
    private void showError(String msg) {
        Log.w("TokenActivity", msg);
        finish();
    }
}
