/*
 * Shows an OAuth authorization dialog for both authorization-code and browser-client request URLs;
 * both overloads funnel into one private method that builds the dialog on the main thread. Any
 * dialog already registered under the "oauth_dialog" tag is removed in the same transaction, and
 * the new one is created with this controller, so it can read the WebView settings and the
 * optional script defined below.
 */
package com.sollalor.libs.AvtOAuthLib.auth;

import android.support.v4.app.FragmentManager;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BrowserClientRequestUrl;
import com.google.api.client.http.GenericUrl;

public abstract class AvtDialogFragmentController extends DialogFragmentController
        implements IAvtLoginHacker {
    private String mHackScript;

    public AvtDialogFragmentController(FragmentManager activity) {
        super(activity, false, false);
    }

    public AvtDialogFragmentController(FragmentManager activity, boolean fullControl, boolean cancelable) {
        super(activity, fullControl, cancelable, false);
    }

    @Override
    public void requestAuthorization(final AuthorizationCodeRequestUrl authorizationRequestUrl) {
        internalRequestAuthorization(authorizationRequestUrl);
    }

    @Override
    public void requestAuthorization(final BrowserClientRequestUrl authorizationRequestUrl) {
        internalRequestAuthorization(authorizationRequestUrl);
    }

    private void internalRequestAuthorization(final GenericUrl authorizationRequestUrl) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final FragmentManagerCompat fragmentManager = getFragmentManagerCompat();
                // Returns without showing anything once the fragment manager is destroyed, so no
                // transaction is started on it.
                if (fragmentManager.isDestroyed()) {
                    return;
                }
                final FragmentTransactionCompat transaction = fragmentManager.beginTransaction();
                final FragmentCompat previousDialog = fragmentManager.findFragmentByTag(FragmentCompat.class, "oauth_dialog");
                // Removing the earlier dialog in the same transaction as the new one is added
                // keeps at most one fragment under the tag.
                if (previousDialog != null) {
                    transaction.remove(previousDialog);
                }
                final OAuthDialogFragment dialogFragment = OAuthDialogFragment.newInstance(authorizationRequestUrl, AvtDialogFragmentController.this);
                dialogFragment.showAllowingStateLoss(transaction, "oauth_dialog");
            }
        });
    }

    public void setHackScript(String s) {
        mHackScript = s;
    }

    @Override
    public String getHackScript() {
        // An empty string counts as unset, so callers get either a non-empty script or null; for
        // example setHackScript("") makes this return null.
        if ((mHackScript != null) && !mHackScript.isEmpty()) {
            return mHackScript;
        } else {
            return null;
        }
    }

    @Override
    public boolean disableWebViewCache(){
        // Defaults that subclasses of this abstract class may override: the WebView cache stays
        // enabled and JavaScript is on.
        return false;
    }

    @Override
    public boolean isJavascriptEnabledForWebView(){
        return true;
    }
}
