/*
 * Service-side base for CoreCdnInterface. It answers the two callback requests on a fresh thread
 * for each call, and supplies inert chat defaults so that a subclass implements only the CDN
 * calls. The worker threads call the subclass's getBundle and getStatus.
 */
package com.sollalor.callback;

import android.os.Bundle;
import android.os.RemoteException;

public abstract class CdnServiceStub extends CoreCdnInterface.Stub {

    @Override
    public void requestWithCallback(final int cdn, final ResultCallback callback) {
        // Each call starts its own thread and reports status 200 with getBundle's result. If
        // getBundle throws, the callback is never called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = getBundle(cdn);
                    if (callback != null) {
                        callback.onResult(200, bundle);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void registerCallback(final ResultCallback callback) {
        // Reports the current status to the callback from a worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each registration receives exactly one report of the current status, with
                    // null extra data. It is not kept for later changes.
                    int status = getStatus();
                    if (callback != null) {
                        callback.onResult(status, null);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean isReady() {
        // Because this returns false, CdnClient's chat methods stop early unless a subclass
        // overrides it.
        return false;
    }

    @Override
    public void addEventListener(ChatEventListener listener) {

    }

    @Override
    public void removeEventListener(ChatEventListener listener) {

    }

    @Override
    public void addChannelListener(ChatChannelChangeListener listener) {

    }

    @Override
    public void removeChannelListener(ChatChannelChangeListener listener) {

    }

    @Override
    public void subscribe(String channel) {

    }

    @Override
    public void unsubscribe(String channel) {

    }
}
