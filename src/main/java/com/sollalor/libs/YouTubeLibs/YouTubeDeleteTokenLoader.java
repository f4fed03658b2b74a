/*
 * Deletes the stored credential named "youtube" through OAuthManager and reports whether that
 * worked. loadResourceInBackground blocks until the deletion finishes, keeps its boolean result in
 * success and returns no credential. updateErrorStateIfApplicable then copies that flag into the
 * result, with "error" as the message on failure.
 */
package com.sollalor.libs.YouTubeLibs;

import android.content.Context;

import com.google.api.client.auth.oauth2.Credential;
import com.wuman.android.auth.OAuthManager;

import java.io.IOException;

class YouTubeDeleteTokenLoader extends AsyncResourceLoaderV4<Credential> {
    /** Authorization. */
    private final OAuthManager oauth;

    /** Whether the credential was deleted. */
    private boolean success;

    public YouTubeDeleteTokenLoader(Context context, OAuthManager oauth) {
        super(context);
        this.oauth = oauth;
    }

    @Override
    public Credential loadResourceInBackground() throws IOException {
        success = oauth.deleteCredential("youtube", null, null).getResult();
        return null;
    }

    @Override
    public void updateErrorStateIfApplicable(Result<Credential> result) {
        // If loadResourceInBackground has not run yet, success is still false, so the result reads
        // as a failure.
        result.success = success;
        if (result.success) {
            result.errorMessage = null;
        } else {
            result.errorMessage = "error";
        }
    }
}
