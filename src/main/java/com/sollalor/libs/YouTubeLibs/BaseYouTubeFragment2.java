/*
 * Runs an AppAuth OAuth2 authorization-code sign-in for the YouTube scope inside a support
 * Fragment, and keeps the AuthState as JSON in a private SharedPreferences store. When the
 * activity is created, a single-thread executor creates the authorization service and the endpoint
 * configuration. The UI thread then builds the AuthorizationRequest and queues a browser warm-up,
 * which fills mAuthIntent and counts down mAuthIntentLatch. startAuth queues doAuth on the same
 * executor; doAuth waits for the warm-up, then launches the Custom Tab with completion and cancel
 * PendingIntents. Those broadcasts reach a receiver registered between onAttach and onDetach,
 * which checks the response against the pending request, exchanges the code for tokens and reports
 * through the abstract hooks that subclasses implement.
 */
package com.sollalor.libs.YouTubeLibs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.BrowserWhitelist;
import net.openid.appauth.browser.VersionedBrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
abstract public class BaseYouTubeFragment2 extends Fragment {
    private static final String TAG = "BaseYouTubeFragment";

    // Broadcast action sent by the completion PendingIntent; mBroadcastReceiver matches it and
    // starts handling the authorization response.
    static final String ACTION_SIGN_IN_COMPLETE =
        "com.sollalor.libs.YouTubeLibs.SIGN_IN_COMPLETE";

    // Broadcast action sent by the cancel PendingIntent; the receiver turns it into onTokenFailed
    // with a "cancel" exception.
    static final String ACTION_SIGN_IN_CANCEL =
        "com.sollalor.libs.YouTubeLibs.SIGN_IN_CANCEL";

    // Preference key that holds the serialized AuthState JSON inside the STORE_NAME preferences
    // file.
    private final static String EXTRA_AUTH_STATE = "stateJson";
    private static final String STORE_NAME = "youtube";

    // Joined with FILTER_OAUTH_YOUTUBE by a space to form the scope string of the authorization
    // request.
    final private static String FILTER_OAUTH_PROFILE = "profile";
    final private static String FILTER_OAUTH_YOUTUBE =
        "https://www.googleapis.com/auth/youtube";

    // Single thread, so set-up, warm-up and doAuth tasks run one at a time in submission order;
    // onStop shuts it down and onStart creates a new one.
    private ExecutorService mExecutor;

    // Created on the executor thread by recreateAuthorizationService, and disposed before it is
    // replaced and in onDestroy.
    private AuthorizationService mAuthService;

    private final AtomicReference<String> mClientId = new AtomicReference<>();
    // Built on the UI thread and read on the executor by the warm-up and doAuth, and on the main
    // thread by matchesPendingRequest; cleared whenever the service is recreated.
    private final AtomicReference<AuthorizationRequest> mAuthRequest = new AtomicReference<>();
    // Custom Tabs intent produced by the warm-up; it stays null if the warm-up caught a
    // NullPointerException.
    private final AtomicReference<CustomTabsIntent> mAuthIntent = new AtomicReference<>();
    // Counted down once per warm-up, whether or not the intent was built; a count above zero means
    // a warm-up is still pending, which onStart and doAuth both check.
    private CountDownLatch mAuthIntentLatch = new CountDownLatch(1);

    // Called with the stored state when an authorized state is read on resume, or after a code
    // exchange that returns an unexpired token.
    abstract protected void onTokenGot(final AuthState state);
    abstract protected void onTokenDeleted(final AuthState state);
    // Receives the failures this class reports: no activity, cancel, authorization error, missing
    // state, unsupported client authentication, failed exchange, and a missing or expired token.
    abstract protected void onTokenFailed(Exception e);

    // Supplies the client id and the redirect URL used to build the authorization request.
    abstract protected YouTubeOAuth2 getOAuth2();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set-up runs off the UI thread because it reads and writes SharedPreferences and creates
        // the authorization service.
        mExecutor = Executors.newSingleThreadExecutor();

        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                initializeAppAuth();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The receiver listens for the two sign-in actions while the fragment is attached;
        // onDetach unregisters the same receiver instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SIGN_IN_COMPLETE);
        filter.addAction(ACTION_SIGN_IN_CANCEL);

        getActivity().registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The executor is found shut down only after an onStop, and startAuth needs a live
        // executor to submit work to.
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
            // A set-up or warm-up dropped by onStop never counts the latch down, so queue it again.
            if (mAuthIntentLatch.getCount() > 0) {
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        initializeAppAuth();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // readAuthState gives a blank AuthState when nothing usable is stored, so a signed-out
        // user gets no callback here; a stored authorized state is reported on every resume
        // without a network call.
        AuthState state = readAuthState();

        if (state.isAuthorized()) {
            onTokenGot(state);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Interrupts a running task and drops queued ones; onStart queues the set-up again if the
        // warm-up never ran.
        mExecutor.shutdownNow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null if the fragment is destroyed before the executor set-up created the service.
        if (mAuthService != null) {
            mAuthService.dispose();
        }
    }

    protected AuthState readAuthState() {
        return readAuthState(getActivity());
    }

    // Falls back to a new empty AuthState when the context is null, nothing is stored or the JSON
    // fails to parse, so none of these cases return null to callers.
    public static AuthState readAuthState(Context context) {
        if (context != null) {
            SharedPreferences authPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
            if (authPrefs != null) {
                String stateJson = authPrefs.getString(EXTRA_AUTH_STATE, null);
                if (stateJson != null) {
                    try {
                        return AuthState.jsonDeserialize(stateJson);
                    } catch (JSONException jsonEx) {
                        jsonEx.printStackTrace();
                    }
                }
            }
        }

        return new AuthState();
    }

    public void writeAuthState(AuthState state) {
        writeAuthState(getActivity(), state);
    }

    // apply() writes to disk in the background but updates the in-memory preferences at once, so a
    // readAuthState right after it sees the new state.
    public static void writeAuthState(Context context, AuthState state) {
        // With a null context, for example when the fragment is detached, the state is not saved
        // at all.
        if (context == null) return;

        SharedPreferences authPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (authPrefs != null) {
            authPrefs.edit()
                .putString(EXTRA_AUTH_STATE, state.jsonSerializeString())
                .apply();
        }
    }

    // Runs on the executor thread, queued from onActivityCreated or onStart.
    private void initializeAppAuth() {
        // Replaces any earlier service and clears the cached request and intent, which the rest of
        // this chain builds again.
        recreateAuthorizationService();

        AuthState state = null;

        AuthorizationServiceConfiguration authConfig = readAuthState().getAuthorizationServiceConfiguration();

        // A stored configuration is left as it is, so tokens saved alongside it survive a restart.
        if (authConfig != null) {
            Log.i(TAG, "auth config already established");
        } else {
            // Without a stored configuration, a fresh AuthState with Google's authorization and
            // token endpoints and no registration endpoint is saved, replacing whatever was
            // stored.
            AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                    Uri.parse("https://accounts.google.com/o/oauth2/auth"),
                    Uri.parse("https://accounts.google.com/o/oauth2/token"),
                    null);

            state = new AuthState(serviceConfig);

            writeAuthState(state);
        }

        // Stored in an atomic reference so that the request builder on the UI thread can read it.
        mClientId.set(getOAuth2().getClientId());

        // The request is built on the UI thread, and that step then queues the warm-up back on the
        // executor.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initializeAuthRequest();
            }
        });
    }

    private void recreateAuthorizationService() {
        if (mAuthService != null) {
            Log.i(TAG, "Discarding existing AuthService instance");
            mAuthService.dispose();
        }
        mAuthService = createAuthorizationService();

        mAuthRequest.set(null);
        mAuthIntent.set(null);
    }

    // Checks first for the Chrome or Samsung Internet package by name, then for a web-view handler
    // from one of those packages; these are the same two browsers that createAuthorizationService
    // whitelists.
    public static boolean hasSupportedBrowserInstalled(Context context) {
        if (context == null) return false;

        for (String packageName : new String[]{
            "com.android.chrome",
            "com.sec.android.app.sbrowser" }) {

            try {
                // A missing package throws NameNotFoundException instead of returning null, so the
                // loop moves on to the next name.
                if (context.getPackageManager().getApplicationInfo(packageName, 0) != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

                Log.e(TAG, "NameNotFoundException: " + e.getMessage());
            }
        }

        // try resolve
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(browserIntent, 0);

        if ((resolveInfo != null) && (resolveInfo.size() > 0)) {
            for (ResolveInfo info : resolveInfo) {
                String packageName = info.activityInfo.packageName;
                // startsWith also accepts packages whose names extend these prefixes, such as beta
                // or dev builds.
                if (packageName.startsWith("com.android.chrome")) {
                    return true;
                }
                if (packageName.startsWith("com.sec.android.app.sbrowser")) {
                    return true;
                }
            }
        }

        return false;
    }

    // Restricts AppAuth to Chrome and Samsung custom tabs, which hasSupportedBrowserInstalled lets
    // callers check for beforehand.
    private AuthorizationService createAuthorizationService() {
        AppAuthConfiguration.Builder authConfigBuilder = new AppAuthConfiguration.Builder();
        authConfigBuilder.setBrowserMatcher(new BrowserWhitelist(
                VersionedBrowserMatcher.CHROME_CUSTOM_TAB,
                VersionedBrowserMatcher.SAMSUNG_CUSTOM_TAB
        ));
        authConfigBuilder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);
        return new AuthorizationService(getActivity(), authConfigBuilder.build());
    }

    // Runs on the UI thread after initializeAppAuth has finished its executor-side set-up.
    private void initializeAuthRequest() {
        AuthorizationServiceConfiguration authConfig =
            readAuthState().getAuthorizationServiceConfiguration();

        // Writes the default configuration again if the stored state lacks one, then reads it
        // back, so the request is built from what was saved.
        if (authConfig == null) {
            AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/auth"),
                Uri.parse("https://accounts.google.com/o/oauth2/token"),
                null);

            writeAuthState(new AuthState(serviceConfig));

            authConfig = readAuthState().getAuthorizationServiceConfiguration();
        }

        if (authConfig != null) {
            // OAuth2 takes scopes as one space-separated string.
            String scope = String.format("%s %s", FILTER_OAUTH_PROFILE, FILTER_OAUTH_YOUTUBE);

            // Uses the authorization-code response type; the AppAuth builder also generates the
            // random state and the PKCE code verifier that matchesPendingRequest later compares.
            AuthorizationRequest.Builder request = new AuthorizationRequest.Builder(
                    authConfig,
                    mClientId.get(),
                    "code",
                    Uri.parse(getOAuth2().getRedirectUrl())
            ).setScope(scope);
            request.setLoginHint(getLoginHint());

            mAuthRequest.set(request.build());
        }

        warmUpBrowser();
    }

    private void warmUpBrowser() {
        // Each warm-up gets a new latch; doAuth reads the field when it runs, so it sees the latch
        // of the latest warm-up.
        mAuthIntentLatch = new CountDownLatch(1);
        try {
            // execute on a shut-down executor throws RejectedExecutionException, which is only
            // logged; the latch then stays at one, and onStart queues the set-up again.
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    Log.i(TAG, "Warming up browser instance for auth request");
                    try {
                        // Warms up a browser session for the request URI and builds the tab intent
                        // with the toolbar colour from getToolbarColor.
                        CustomTabsIntent.Builder builder =
                            mAuthService.createCustomTabsIntentBuilder(mAuthRequest.get().toUri());
                        builder.setToolbarColor(getToolbarColor());
                        mAuthIntent.set(builder.build());
                    } catch (NullPointerException ex) {
                        Log.e(TAG, "unable to warmUp browsers: " + ex.getMessage());
                    }
                    mAuthIntentLatch.countDown();
                }
            });
        } catch (RejectedExecutionException ex) {
            Log.e(TAG, "rejected: " + ex.getMessage());
        }
    }

    // Can be called on the UI thread; the browser launch happens on the executor, where it is
    // ordered after any queued warm-up.
    protected void startAuth() {
        // Reports a failure at once when there is no live activity to launch the browser from.
        if ((getActivity() == null) || getActivity().isDestroyed() || getActivity().isFinishing()) {
            onTokenFailed(new Exception("no activity"));
            return;
        }

        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                doAuth();
            }
        });
    }

    // Runs on the executor thread.
    private void doAuth() {
        while (mAuthIntentLatch == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mAuthIntentLatch.getCount() > 0) {
            // The warm-up has not run yet; go back in the queue so it can run first.
            try {
                // Resubmitting, instead of blocking, keeps the single executor thread free;
                // waiting on the latch here would stop the queued warm-up from ever running.
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        doAuth();
                    }
                });
            } catch (RejectedExecutionException ex) {
                Log.e(TAG, "rejected: " + ex.getMessage());
            }
            return;
        }
        try {
            // The count is already zero at this point, so await returns at once.
            mAuthIntentLatch.await();
        } catch (InterruptedException interruptedEx) {
            Log.w(TAG, "Interrupted while waiting for auth intent");
        }
        // Launches the browser; the two PendingIntents send the complete or cancel broadcast that
        // mBroadcastReceiver handles.
        mAuthService.performAuthorizationRequest(
                mAuthRequest.get(),
                getCompletionPendingIntent(),
                getCancelPendingIntent(),
                mAuthIntent.get());
    }

    // Request codes that, together with the different actions, keep the complete and cancel
    // PendingIntents distinct.
    static final int REQUEST_AUTH_COMPLETE=5061;
    static final int REQUEST_AUTH_CANCEL=5062;

    protected PendingIntent getCompletionPendingIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN_COMPLETE);
        // Limits the completion broadcast to this app's own package.
        intent.setPackage(getActivity().getPackageName());
        return PendingIntent.getBroadcast(getActivity(), REQUEST_AUTH_COMPLETE, intent, 0);
    }
    protected PendingIntent getCancelPendingIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN_CANCEL);
        return PendingIntent.getBroadcast(getActivity(), REQUEST_AUTH_CANCEL, intent, 0);
    }

    // Registered without a handler, so onReceive runs on the main thread.
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onAttach admits only these two actions, so no other case is
            // expected.
            switch (intent.getAction()) {
                case ACTION_SIGN_IN_COMPLETE:
                    handleAuthorizationResponse(intent);
                    break;
                case ACTION_SIGN_IN_CANCEL:
                    onTokenFailed(new Exception("cancel"));
                    break;
            }
        }
    };

    private void handleAuthorizationResponse(Intent intent) {
        final AuthState authState = readAuthState();
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);
        // A response whose state or code verifier differs from the request built in this fragment
        // is dropped, without touching the stored state or calling any hook.
        if (response != null && !matchesPendingRequest(response)) {
            Log.w(TAG, "Ignoring authorization response for an unknown request");
            return;
        }
        // Saves the response or error so that the exchange below reads an up-to-date state,
        // including its client authentication.
        if (response != null || error != null) {
            authState.update(response, error);

            writeAuthState(authState);
        }

        if (response != null && response.authorizationCode != null) {
            exchangeAuthorizationCode(response);
        } else if (error != null) {
            Log.e(TAG, "Authorization flow failed: " + error.getMessage());
            onTokenFailed(error);
        } else {
            Log.e(TAG, "No authorization state retained - reauthorization required");
            onTokenFailed(new Exception("reauthorization_required"));
        }
    }

    private boolean matchesPendingRequest(AuthorizationResponse response) {
        AuthorizationRequest request = mAuthRequest.get();
        // Requires the pending request's state to be non-null and to equal both the state returned
        // by the server and the state of the request echoed back; the code verifiers must also
        // match, and TextUtils.equals counts two nulls as equal.
        return request != null && request.state != null && response.request != null
            && request.state.equals(response.state)
            && request.state.equals(response.request.state)
            && TextUtils.equals(request.codeVerifier, response.request.codeVerifier);
    }

    // The exchange request carries the authorization code and the request's code verifier; the
    // result arrives in the callback.
    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        performTokenRequest(
            authorizationResponse.createTokenExchangeRequest(),
            new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                    handleCodeExchangeResponse(tokenResponse, ex);
                }
            });
    }

    private void performTokenRequest(
        TokenRequest request,
        AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            // Client authentication comes from the stored state; AppAuth throws here when the
            // stored method is not supported.
            clientAuthentication = readAuthState().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.e(TAG, "Token request cannot be made, client authentication for the token "
                + "endpoint could not be constructed (%s)", ex);
            onTokenFailed(ex);
            return;
        }

        mAuthService.performTokenRequest(request, clientAuthentication, callback);
    }

    // Records the token result in the stored state even when the exchange failed.
    private void handleCodeExchangeResponse(TokenResponse tokenResponse, final AuthorizationException authException) {
        final AuthState authState = readAuthState();
        authState.update(tokenResponse, authException);

        writeAuthState(authState);

        // Both outcomes are posted to the UI thread, so the hooks and displayAuthorized run there.
        if (!authState.isAuthorized()) {
            Log.e(TAG, "not authorized: " + "Authorization Code exchange failed"
                + ((authException != null) ? authException.error : ""));
            getActivity().runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       onTokenFailed(authException);
                   }
               });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayAuthorized();
                }
            });
        }
    }

    // Checks the freshly stored state for an access token and its expiry before reporting success.
    private void displayAuthorized() {
        AuthState state = readAuthState();

        final Exception authException;

        if (state.getAccessToken() == null) {
            String errorStr = "no_access_token_returned";
            Log.e(TAG, errorStr);
            // A missing token is reported as a NullPointerException carrying the message
            // no_access_token_returned.
            authException = new NullPointerException(errorStr);
            onTokenFailed(authException);
            return;
        }

        // The expiry is in epoch milliseconds; for example, an expiry one second before
        // System.currentTimeMillis() gives access_token_expired.
        Long expireAt = state.getAccessTokenExpirationTime();
        if (expireAt == null) {
            String errorStr = "no_access_token_expiry";
            Log.e(TAG, errorStr);
            authException = new Exception(errorStr);
            onTokenFailed(authException);
        } else if (expireAt < System.currentTimeMillis()) {
            String errorStr = "access_token_expired";
            Log.w(TAG, errorStr);
            authException = new Exception(errorStr);
            onTokenFailed(authException);
        } else {
            onTokenGot(state);
        }
    }

    // Replaces the stored state with one that keeps only the endpoint configuration and the last
    // registration response, which drops tokens and authorization results, then notifies the
    // subclass.
    protected void removeAuth() {
        AuthState authState = readAuthState();

        AuthState state;
        AuthorizationServiceConfiguration config = authState.getAuthorizationServiceConfiguration();
        if (config != null) {
            state = new AuthState(config);
        } else {
            state = new AuthState();
        }
        // preserve the registration data
        if (authState.getLastRegistrationResponse() != null) {
            state.update(authState.getLastRegistrationResponse());
        }

        writeAuthState(state);

        onTokenDeleted(state);
    }

    // Subclasses override this to change the toolbar colour used for the warm-up Custom Tab.
    protected int getToolbarColor() {
        return Color.RED;
    }

    // Subclasses override this to supply the login hint placed on the authorization request.
    @SuppressWarnings({"WeakerAccess", "SameReturnValue"})
    protected String getLoginHint() {
        return "";
    }
}
