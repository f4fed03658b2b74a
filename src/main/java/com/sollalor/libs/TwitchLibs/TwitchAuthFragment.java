/*
 * Runs Twitch OAuth through loaders in an abstract support fragment. onActivityCreated builds the
 * API client, credential store, authorization flow, dialog controller and OAuthManager from the
 * subclass's getClientConfig, so it must run before any loader is created. startAuthorizeLoader
 * runs loader 0, which authorizes implicitly, and startRevokeLoader runs loader 1, which deletes
 * the stored credential. handleLoadResult saves the token or reports revocation, then passes every
 * outcome to the TwitchAuthCallbacks methods that the subclass implements.
 */
package com.sollalor.libs.TwitchLibs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.sollalor.libs.TwitchLibs.json.TwitchToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.gson.Gson;
import com.wuman.android.auth.AuthorizationDialogController;
import com.wuman.android.auth.AuthorizationFlow;
import com.wuman.android.auth.OAuthManager;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import java.io.IOException;

public abstract class TwitchAuthFragment extends Fragment implements LoaderManager.LoaderCallbacks, TwitchAuthCallbacks {

    private OAuthManager oauthManager;
    private AuthorizationDialogController dialogController;
    private TwitchApiClient apiClient;

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The loader callbacks are raw, so the result is cast; every loader this fragment creates
        // yields an AuthResult<Credential>.
        AuthAsyncLoader.AuthResult<Credential> result = (AuthAsyncLoader.AuthResult<Credential>) o;
        handleLoadResult(loader, result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        apiClient = new TwitchApiClient(getActivity(), getClientConfig());
        SharedPreferencesCredentialStore store = apiClient.getCredentialStore(getActivity());
        AuthorizationFlow flow = apiClient.createAuthorizationFlow(store);

        // Kept in a field so that setHackScript2 can reach it later.
        dialogController = new AuthDialogController(getFragmentManager());
        oauthManager = new OAuthManager(flow, dialogController);
    }

    @Override
    public Loader<AuthAsyncLoader.AuthResult<Credential>> onCreateLoader(int id, Bundle args) {

        // Shows the activity's progress indicator; handleLoadResult and onLoaderReset hide it
        // again.
        getActivity().setProgressBarIndeterminateVisibility(true);
        clearErrors();

        // loader 0 authorizes, any other id revokes the stored credential
        if (id == 0) {
            return new ImplicitAuthLoader(getActivity(), oauthManager);
        }

        return new RevokeCredentialLoader(getActivity(), oauthManager);
    }

    public void handleLoadResult(Loader<AuthAsyncLoader.AuthResult<Credential>> loader,
            AuthAsyncLoader.AuthResult<Credential> result) {
        // success is set by the loader's applyResult: a non-empty access token for loader 0, or
        // the revoke outcome for loader 1.
        if (result.success) {
            if (loader.getId() == 0) {
                String accessToken = result.result.getAccessToken();
                saveToken(new TwitchToken(accessToken));

            } else {
                onRevoked();
            }

        } else {
            showError();
        }

        // Runs after both success and failure, so onLoadFinished always follows onTokenReceived,
        // onRevoked or onAuthFailed.
        finishRequest();
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        resetRequest();
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    public void startAuthorizeLoader() {

        // initLoader would hand back an existing loader's cached result without running it again,
        // so a repeat request restarts the loader to authorize anew.
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public void startRevokeLoader() {

        if (getLoaderManager().getLoader(1) == null) {
            getLoaderManager().initLoader(1, null, this);
        } else {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * loadData returns null, so the outcome is kept in success and copied into the result by
     * applyResult.
     */
    private static class RevokeCredentialLoader extends AuthAsyncLoader {

        private final OAuthManager oauthManager;

        private boolean success;

        public RevokeCredentialLoader(Context context, OAuthManager oauthManager) {
            super(context);
            this.oauthManager = oauthManager;
        }

        @Override
        public Object loadData() throws IOException {
            return revokeCredential();
        }

        public Credential revokeCredential() throws IOException {
            // Deletes the credential kept under user id "twitch" in the store; the token that
            // saveToken put in preferences is left in place.
            this.success = oauthManager.deleteCredential("twitch", null, null).getResult();
            return null;
        }

        @Override
        public void applyResult(AuthAsyncLoader.AuthResult result) {
            result.success = success;
            result.error = result.success ? null : "error";
        }
    }

    private static class ImplicitAuthLoader extends AuthAsyncLoader {

        private final OAuthManager oauthManager;

        public ImplicitAuthLoader(Context context, OAuthManager oauthManager) {
            super(context);
            this.oauthManager = oauthManager;
        }

        @Override
        public Object loadData() throws IOException {
            return authorize();
        }

        public Credential authorize() throws IOException {
            // Waits on the OAuth future for the dialog's outcome, which is stored under user id
            // "twitch".
            return oauthManager.authorizeImplicitly("twitch", null, null).getResult();
        }

        @Override
        public void applyResult(AuthAsyncLoader.AuthResult result) {
            // Success means the credential carries a non-empty access token; on failure the error
            // text is a fixed "error".
            result.success = !TextUtils.isEmpty(((Credential) result.result).getAccessToken());
            result.error = result.success ? null : "error";
        }
    }

    /** The client id and secret this fragment authorizes with. */
    public abstract TwitchClientConfig getClientConfig();

    /**
     * Stores the token as JSON under "twitch" in the preferences file "twitch", where
     * TwitchApiClient.loadToken reads it, then reports it.
     */
    private void saveToken(TwitchToken token) {
        // commit writes synchronously, so TwitchApiClient.loadToken already sees the token when
        // onTokenReceived runs.
        getActivity().getSharedPreferences("twitch", Context.MODE_PRIVATE).edit()
                .putString("twitch", new Gson().toJson(token)).commit();
        onTokenReceived(token);
    }

    private void clearErrors() {
        onLoadStarted();
    }

    private void showError() {
        onAuthFailed();
    }

    private void finishRequest() {
        onLoadFinished();
    }

    private void resetRequest() {
        onLoadFailed();
    }

    /**
     * Does nothing before onActivityCreated, while dialogController is still null; after that it
     * forwards the script to the dialog controller.
     */
    protected void setHackScript2(String hackScript) {
        AuthorizationDialogController dc = this.dialogController;
        if (dc != null && (dc instanceof AuthDialogController)) {
            ((AuthDialogController) dc).setHackScript(hackScript);
        }
    }
}
