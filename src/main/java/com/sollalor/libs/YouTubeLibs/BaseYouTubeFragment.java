/*
 * Runs YouTube OAuth 2.0 sign-in and sign-out for a subclass through two loaders that share one
 * OAuthManager. onActivityCreated builds that manager from a "youtube" preferences credential
 * store, the token and authorization endpoints, the subclass's client id and secret, and
 * getScopes. Sign-in and sign-out must come after that callback. Loader 0 fetches a credential and
 * loader 1 deletes it, and onLoadFinished routes each result to onTokenGot, onTokenFailed or
 * onTokenDeleted.
 */
package com.sollalor.libs.YouTubeLibs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.GenericUrl;
import com.wuman.android.auth.AuthorizationFlow;
import com.wuman.android.auth.OAuthManager;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import java.util.Arrays;
import java.util.List;

/**
 * Base fragment of YouTube authorization.
 */
public abstract class BaseYouTubeFragment extends Fragment implements LoaderManager.LoaderCallbacks<AsyncResourceLoaderV4.Result<Credential>> {

    /**
     * Created in onActivityCreated and handed to whichever loader onCreateLoader builds.
     */
    private OAuthManager mOAuthMgr;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize OAuth 2.0 credential object
        SharedPreferencesCredentialStore credentialStore = new SharedPreferencesCredentialStore(
                getActivity(), "youtube", YouTubeAPI.JSON_FACTORY);
        // getOAuth2 supplies the client id both for client authentication and for the flow itself,
        // alongside its secret.
        AuthorizationFlow flow = new AuthorizationFlow.Builder(
                BearerToken.authorizationHeaderAccessMethod(),
                YouTubeAPI.HTTP_TRANSPORT,
                YouTubeAPI.JSON_FACTORY,
                new GenericUrl("https://accounts.google.com/o/oauth2/token"),
                new ClientParametersAuthentication(getOAuth2().getClientId(),
                        getOAuth2().getClientSecret()),
                getOAuth2().getClientId(),
                "https://accounts.google.com/o/oauth2/auth")
                .setScopes(getScopes())
                .setCredentialStore(credentialStore).build();

        // Initialize OAuth 2.0 task manager
        YouTubeDialogController controller = new YouTubeDialogController(getFragmentManager(), getOAuth2());

        mOAuthMgr = new OAuthManager(flow, controller);
    }

    protected List<String> getScopes() {
        // Subclasses may override this to ask for other scopes; it is read once, when the flow is
        // built.
        return Arrays.asList("profile", "https://www.googleapis.com/auth/youtube");
    }

    /**
     * Trigger YouTube sign-in dialog.
     */
    public void signInYouTube() {
        // loader 0 gets the credential
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            // Once loader 0 exists, initLoader would reuse it and only redeliver its last result,
            // so restartLoader is needed to run sign-in again.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Trigger YouTube sign-out.
     */
    public void signOutYouTube() {
        // loader 1 revokes the credential
        if (getLoaderManager().getLoader(1) == null) {
            getLoaderManager().initLoader(1, null, this);
        } else {
            // Uses the same restart rule as sign-in, so each repeated sign-out runs the delete
            // loader afresh.
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public Loader<AsyncResourceLoaderV4.Result<Credential>> onCreateLoader(int id, Bundle args) {
        // Shows the activity's indeterminate progress indicator; onLoadFinished and onLoaderReset
        // hide it again.
        getActivity().setProgressBarIndeterminateVisibility(true);
        if (id == 0) {
            return new YouTubeGetTokenLoader(getActivity(), mOAuthMgr);
        }
        // Any id other than 0, which in practice is 1, gets the delete loader.
        return new YouTubeDeleteTokenLoader(getActivity(), mOAuthMgr);
    }

    @Override
    public void onLoadFinished(Loader<AsyncResourceLoaderV4.Result<Credential>> loader,
            AsyncResourceLoaderV4.Result<Credential> result) {
        // A null result or success false counts as failure for either loader, so a failed sign-out
        // also ends in onTokenFailed.
        if ((result == null) || (result.success == false)) {
            onTokenFailed();
        } else {
            if (loader.getId() == 0) {
                onTokenGot(result.data);
            } else {
                onTokenDeleted();
            }
        }
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onLoaderReset(Loader<AsyncResourceLoaderV4.Result<Credential>> loader) {
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onDestroy() {
        // Both loaders are destroyed before super.onDestroy, so their results no longer reach this
        // fragment.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().destroyLoader(1);
        super.onDestroy();
    }

    /**
     * Gets YouTube OAuth 2.0 key-secret.
     *
     * @return YouTubeOAuth2
     */
    protected abstract YouTubeOAuth2 getOAuth2();

    /**
     * If a credential was gotten, this will be called.
     *
     * @param data Credential data
     */
    public abstract void onTokenGot(Credential data);

    /**
     * If a credential was failed to get, this will be called.
     */
    public abstract void onTokenFailed();

    /**
     * If a credential was deleted, this will be called.
     */
    public abstract void onTokenDeleted();
}
