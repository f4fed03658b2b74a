package com.sollalor.screenstreamer.cdn;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.sollalor.callback.CdnResultCallback;
import com.sollalor.callback.ConnectCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * What a user does around the app in the stand-in services' tests (stubs/server): opens pages in a
 * browser (a sign-in page, a broadcast's public page), and waits for the app while Android's main
 * looper runs.
 */
final class StandInUser {

    private StandInUser() {
    }

    /** Opens a page as a browser does; returns where it redirects to, or null. */
    static String open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** Signs in on the OAuth dialog's page once it shows; the page's client gets the redirect. */
    static void signInOnPage(final FragmentActivity activity) throws Exception {
        final WebView[] page = new WebView[1];
        waitUntil(() -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("oauth_dialog");
            page[0] = dialog == null ? null : (WebView) dialog.getView();
            return page[0] != null && shadowOf(page[0]).getLastLoadedUrl() != null;
        });
        String redirect = open(shadowOf(page[0]).getLastLoadedUrl());
        shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], redirect);
    }

    /** Runs the main looper until the condition holds (background work answers on it). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Binds the chosen service's control service for screen streaming, as the streamer does. */
    static CdnFactory bind(Class<? extends Service> type, int cdn) throws Exception {
        return bind(type, cdn, null);
    }

    /** The same, telling the states that the control service reports. */
    static CdnFactory bind(Class<? extends Service> type, int cdn, CdnResultCallback states) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(intent));
        CdnFactory client = new CdnFactory(app, states);
        client.setSwitchState(79111, cdn);
        final boolean[] connected = {false};
        client.launchForSwitch(79111, new ConnectCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }

            @Override
            public void onConnectFailed() {
            }
        });
        waitUntil(() -> connected[0]);
        assertTrue(client.isBound());
        return client;
    }
}
