package com.sollalor.libs.YouTubeLibs;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.auth.oauth2.Credential;
import com.wuman.android.auth.OAuthManager;

import java.io.IOException;

/**
 * Runs the explicit authorization for user id "youtube" off the main thread and returns the
 * resulting Credential.
 */
class YouTubeGetTokenLoader extends AsyncResourceLoaderV4<Credential> {
    /** Authorization. */
    private final OAuthManager oauth;

    public YouTubeGetTokenLoader(Context context, OAuthManager oauth) {
        super(context);
        this.oauth = oauth;
    }

    @Override
    public Credential loadResourceInBackground() throws IOException {
        // ask for authorization and wait for the credential
        Credential accessToken = oauth.authorizeExplicitly("youtube", null/*dialogData*/, null).getResult();
        // refresh when it expires within five minutes
        if (accessToken.getExpiresInSeconds() != null && accessToken.getExpiresInSeconds() < 5 * 60) {
            // getExpiresInSeconds returns a Long that is null when no expiry is known. The null
            // check above skips the comparison in that case.
            accessToken.refreshToken();
        }

        return accessToken;
    }

    @Override
    public void updateErrorStateIfApplicable(Result<Credential> result) {
        // Success means a non-empty access token. result.data must be set at this point, or the
        // call throws.
        result.success = !TextUtils.isEmpty(result.data.getAccessToken());
        if (result.success) {
            result.errorMessage = null;
        } else {
            result.errorMessage = "error";
        }
    }
}
