/*
 * Runs as a bound Android service that hands every client the same binder stub. Through that stub
 * a client first stores a BroadcastMaker_v3, then triggers broadcast creation and live updates,
 * which are forwarded to it. Title updates go to one shared background thread. Privacy, resolution
 * and start-event requests each start a new thread, so those calls return before the maker
 * finishes. The maker field is shared by the binder threads and these workers. putBroadcastMaker
 * must run before any forwarding call, because each one dereferences the maker directly.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Deprecated
public class BroadcastService extends Service {

    private static String TAG = "BroadcastService";
    /**
     * Set and read only through the stub; it stays null until a client calls putBroadcastMaker.
     */
    BroadcastMaker_v3 maker = null;
    private final ExecutorService titleExecutor = Executors.newSingleThreadExecutor();
    service_aidl.Stub stub = new service_aidl.Stub() {
        @Override
        public void show() {
            Log.i(TAG, "show");
        }

        @Override
        public void putBroadcastMaker(BroadcastMaker_v3 pMaker) {
            maker = pMaker;
        }

        @Override
        public BroadcastMaker_v3 getputBroadcastMaker() {
            return maker;
        }

        @Override
        public void createBroadcast(final String title, final String description, final String privacyStatus, final String cdnFormat) {
            Log.i(TAG, "createBroadcastFromService");
            // Runs on the calling binder thread, so the client waits until the maker's
            // createBroadcast returns.
            maker.createBroadcast(title, description, privacyStatus, cdnFormat);
        }

        @Override
        public void UpdateTitleCallback(final String txt) {
            // Each update is queued on one background thread, so the call returns at once and
            // updates are applied in the order they arrive.
            titleExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    maker.UpdateLiveBroadcastTitle(txt);
                }
            });
        }
        @Override
        public void UpdatePrivacyCallback(final String txt) {
            // A new thread per call means two quick privacy changes may reach the maker in either
            // order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    maker.UpdateLiveBroadcastPrivacy(txt);
                }
            }).start();
        }
        @Override
        public void UpdateResolutionCallback(final String txt) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    maker.UpdateLiveStreamCDNFormat(txt);
                }
            }).start();
        }

        @Override
        public void sendStartEventCallback(final String txt) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    maker.sendStartEvent(txt);
                }
            }).start();
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // After shutdown, title updates already queued still run, but a later UpdateTitleCallback
        // makes execute throw RejectedExecutionException.
        titleExecutor.shutdown();
        super.onDestroy();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return stub;
    }
}
