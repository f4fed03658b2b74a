/*
 * Stand-in for android-oauth-client (com.wuman.android.auth), which no registry serves: a plain
 * sign-in helper with only the members this app calls or implements.
 */
package com.wuman.android.auth;

/**
 * An {@link AuthorizationUIController} that shows the page in a WebView dialog.
 */
public interface AuthorizationDialogController extends AuthorizationUIController {

    /** True to clear the WebView's cookies before the page loads. */
    boolean removePreviousCookie();

    /** True to load the page without the WebView cache. */
    boolean disableWebViewCache();

    boolean isJavascriptEnabledForWebView();
}
