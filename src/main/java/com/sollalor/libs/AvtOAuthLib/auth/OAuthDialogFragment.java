/*
 * Dialog made by newInstance around one controller; the WebView checks every URL it is about to
 * load against the controller's redirect URI. The first match marks the dialog finished, hands the
 * URL to onRedirect and dismisses the dialog, and a dismissal without a match reports onCancel
 * instead. The finished flag makes the controller hear at most one of the two.
 */
package com.sollalor.libs.AvtOAuthLib.auth;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.http.GenericUrl;

/**
 * Loads the authorization page in a WebView and reports the first URL that starts with the
 * controller's redirect URI. The controller's hack script, if any, runs on each loaded page.
 */
public class OAuthDialogFragment extends DialogFragment implements FragmentCompat {
    /**
     * Set only by newInstance and not saved in the Bundle, so a fragment recreated by the system
     * has a null controller.
     */
    private GenericUrl authorizationRequestUrl;
    private DialogFragmentController controller;
    private boolean finished;

    static OAuthDialogFragment newInstance(GenericUrl authorizationRequestUrl,
            DialogFragmentController controller) {
        OAuthDialogFragment fragment = new OAuthDialogFragment();
        fragment.authorizationRequestUrl = authorizationRequestUrl;
        fragment.controller = controller;
        fragment.setCancelable(controller.cancelable);
        // The title style is used only when the controller asks for a title; the theme is full
        // screen or 0, which keeps the default dialog theme.
        fragment.setStyle(controller.showTitle ? STYLE_NORMAL : STYLE_NO_TITLE, controller.fullScreen
                ? android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen : 0);
        return fragment;
    }

    @Override
    public Object getFragment() {
        return this;
    }

    void showAllowingStateLoss(FragmentTransactionCompat transaction, String tag) {
        FragmentTransaction fragmentTransaction = (FragmentTransaction) transaction.getFragmentTransaction();
        // Committing with state loss lets the dialog appear even after the activity has saved its
        // state.
        fragmentTransaction.add(this, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored without its controller has no one to report to.
        if (controller == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // A restored dialog is already being dismissed in onCreate, so it gets a blank WebView
        // that loads nothing.
        if (controller == null) {
            return webView;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(controller.isJavascriptEnabledForWebView());
        if (controller.disableWebViewCache()) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        if (controller.removePreviousCookie()) {
            // The null callback means the cookies are cleared asynchronously and nothing waits for
            // it.
            CookieManager.getInstance().removeAllCookies(null);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the redirect URL itself.
                return checkRedirect(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Also checked here to catch loads that reach the redirect without passing
                // shouldOverrideUrlLoading, such as the first loadUrl.
                if (checkRedirect(url)) {
                    view.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String script = controller instanceof IAvtLoginHacker
                        ? ((IAvtLoginHacker) controller).getHackScript() : null;
                // No script runs once the redirect has been reported.
                if (script != null && !finished) {
                    view.evaluateJavascript(script, null);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (controller.showTitle && getDialog() != null) {
                    getDialog().setTitle(title);
                }
            }
        });
        webView.loadUrl(authorizationRequestUrl.build());
        return webView;
    }

    private boolean checkRedirect(String url) {
        String redirectUri = controller.getRedirectUri();
        // A URL matches when the redirect URI is its prefix, so the query carrying the code stays
        // in the reported URL.
        if (finished || url == null || redirectUri == null || !url.startsWith(redirectUri)) {
            return false;
        }
        // Set before the dismissal, so the onDismiss it triggers does not also report a cancel.
        finished = true;
        controller.onRedirect(url);
        dismissAllowingStateLoss();
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports a cancel only when no redirect was seen and a controller exists; a restored
        // dialog has none.
        if (!finished && controller != null) {
            finished = true;
            controller.onCancel();
        }
    }
}
