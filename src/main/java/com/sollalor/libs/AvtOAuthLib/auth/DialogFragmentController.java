package com.sollalor.libs.AvtOAuthLib.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.wuman.android.auth.AuthorizationDialogController;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Shows the authorization page in an OAuthDialogFragment and hands the redirect URL, or the
 * cancellation, to the thread waiting in waitForRedirectUrl.
 */
public abstract class DialogFragmentController implements AuthorizationDialogController {
    private final FragmentManagerCompat fragmentManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Holds the redirect URL (String) or the IOException of a closed dialog. */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    final boolean fullScreen;
    final boolean cancelable;
    final boolean showTitle;

    public DialogFragmentController(FragmentManager fragmentManager, boolean fullScreen,
            boolean cancelable) {
        this(fragmentManager, fullScreen, cancelable, false);
    }

    public DialogFragmentController(FragmentManager fragmentManager, boolean fullScreen,
            boolean cancelable, boolean showTitle) {
        this.fragmentManager = new FragmentManagerCompat(fragmentManager);
        this.fullScreen = fullScreen;
        this.cancelable = cancelable;
        this.showTitle = showTitle;
    }

    FragmentManagerCompat getFragmentManagerCompat() {
        return fragmentManager;
    }

    void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public String waitForRedirectUrl() throws IOException {
        Object result;
        try {
            result = results.take();
        } catch (InterruptedException e) {
            throw new IOException("interrupted", e);
        }
        if (result instanceof IOException) {
            throw (IOException) result;
        }
        return (String) result;
    }

    /** Called by the dialog when the page reached the redirect URI. */
    void onRedirect(String url) {
        results.offer(url);
    }

    /** Called by the dialog when it closed before the redirect. */
    void onCancel() {
        results.offer(new IOException("authorization canceled"));
    }
}
