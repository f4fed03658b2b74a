/*
 * Adapts the dialog-fragment authorization flow for YouTube. Both requestAuthorization overloads
 * let the superclass act first and then log the request URL at debug level. getRedirectUri returns
 * the redirect URL from the YouTubeOAuth2 passed in at construction, and removePreviousCookie
 * returns true on every call.
 */
package com.sollalor.libs.YouTubeLibs;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.sollalor.libs.AvtOAuthLib.auth.AvtDialogFragmentController;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BrowserClientRequestUrl;

class YouTubeDialogController extends AvtDialogFragmentController {
    YouTubeOAuth2 mAuthKey;

    public YouTubeDialogController(FragmentManager fragmentManager, YouTubeOAuth2 clientSecrets) {
        super(fragmentManager);
        mAuthKey = clientSecrets;
    }

    @Override
    public void requestAuthorization(AuthorizationCodeRequestUrl url) {
        super.requestAuthorization(url);
        Log.d("youtube", "AuthorizationCodeRequestUrl: " + url.toString());
    }

    @Override
    public void requestAuthorization(BrowserClientRequestUrl url) {
        super.requestAuthorization(url);
        Log.d("youtube", "BrowserClientRequestUrl: " + url.toString());
    }

    @Override
    public String getRedirectUri() {
        // mAuthKey is never checked, so a null key here throws NullPointerException.
        return mAuthKey.getRedirectUrl();
    }

    @Override
    public boolean removePreviousCookie() {
        return true;
    }
}
