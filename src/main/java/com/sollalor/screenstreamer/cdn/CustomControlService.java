/*
 * A bound service that tracks a custom RTMP CDN and reports sign-in and broadcast progress to
 * registered listeners as integer status codes. Clients bind to it and get ControlStub, which
 * forwards each call to a private service method through a weak reference. addCallback and
 * removeCallback count users and decide when the service stops itself, while addListener and
 * removeListener manage the status listeners. The RTMP URL is re-read from CustomRtmpStore's
 * selected token on every getRtmpUrl call, so sign-in state follows the store. A connectivity
 * receiver re-announces sign-in state when the network returns while users remain, and
 * startBroadcast runs a polling thread that waits for the native streamer to report data being
 * sent.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sollalor.callback.CdnServiceStub;
import com.sollalor.callback.ICdnStateChangeListener;
import com.sollalor.callback.IConnectionChangeListener;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.jni.AVerStreamWraper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CustomControlService extends Service {
    private static final String TAG_CUSTOM_CDN = "CustomControlService";

    /**
     * Guarded by its own lock. notifyListeners walks a copy, so binder threads can add or remove
     * listeners while a status is being delivered.
     */
    private final List<ICdnStateChangeListener> listeners = new ArrayList<>();
    private final ControlStub controlStub = new ControlStub(this);

    /**
     * Changed under the service's lock in connectCdn and disconnectCdn, and read without it
     * elsewhere. It can drop below zero if callbacks are removed more often than they were added.
     */
    private int userCount = 0;
    /**
     * True while the broadcast polling thread runs. During that time disconnectCdn will not stop
     * the service even when the user count reaches zero.
     */
    private boolean isKeepAlive = false;
    private String rtmpUrl;
    private String userName;

    private CustomRtmpStore rtmpStore;
    private CustomRtmpStore.Token token;

    @Override
    public void onCreate() {
        super.onCreate();
        // getRtmpUrl also creates the store on first use and caches the selected token, so this
        // log shows the URL that was stored before the service started.
        if (this.getRtmpUrl() != null) {
            Log.d(TAG_CUSTOM_CDN, "onCreate : " + rtmpUrl);
        } else {
            Log.d(TAG_CUSTOM_CDN, "onCreate mRtmpUrl = null");
        }
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return controlStub;
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Log.d(TAG_CUSTOM_CDN, "action: " + intent.getAction() + ", " + intent.toString());
            } else {
                Log.d(TAG_CUSTOM_CDN, "action intent == null ");
            }
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // When the no-connectivity extra is true, the broadcast is only logged. Sign-in is
            // refreshed only on CONNECTED and only while at least one user is counted.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.d(TAG_CUSTOM_CDN, "network disconnected");
            } else {
                final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null && ni.getState() != null) {
                    switch (ni.getState()) {
                        case CONNECTED:
                            Log.d(TAG_CUSTOM_CDN, "CONNECTED");
                            if (userCount > 0) {
                                refreshSignIn();
                            }
                            break;
                        case DISCONNECTED:
                            Log.d(TAG_CUSTOM_CDN, "DISCONNECTED");
                            break;
                    }
                }
            }
        }
    };


    /**
     * getRtmpUrl reloads rtmpUrl from the store, so clearing it here lasts only until the next
     * read.
     */
    private void clearCredentials() {
        rtmpUrl = null;
        userName = null;
    }


    /**
     * The count goes up even when no URL is stored. On success the caller gets onConnected
     * followed by a 200 status to all listeners. Otherwise the caller gets onConnectError.
     */
    private void connectCdn(IConnectionChangeListener listener) throws RemoteException {
        synchronized (this) {
            userCount++;
        }
        Log.d(TAG_CUSTOM_CDN, "check if we can sign-in to CDN in Service, or check token " + userCount);

        if (getRtmpUrl() != null) {
            if (listener != null) listener.onConnected();
            refreshSignIn();
        } else {
            Log.d(TAG_CUSTOM_CDN, "Custom CDN rtmp is null");
            if (listener != null) listener.onConnectError();
        }
    }

    /**
     * Example: two callbacks added and one removed leaves 1, so the service keeps running.
     * Removing the last callback stops it, unless a broadcast check is still polling.
     */
    private void disconnectCdn(IConnectionChangeListener listener) throws RemoteException {
        synchronized (this) {
            userCount--;
        }
        Log.d(TAG_CUSTOM_CDN, "clear credential in Service, " + userCount + " in use");
        if (listener != null) listener.onDisconnected();
        if (!isKeepAlive() && userCount <= 0) {
            stopSelf();
            Log.d(TAG_CUSTOM_CDN, "bye bye! no one is using me");
        } else {
            Log.d(TAG_CUSTOM_CDN, "still running " + userCount);
        }
    }

    /**
     * 200 when a token with a URL is selected in the store, and 401 otherwise.
     */
    private void refreshSignIn() {
        if (getRtmpUrl() != null) {
            notifyStatus(200);
        } else {
            notifyStatus(401);
        }
    }

    /**
     * Not a plain getter: every call reloads the selected token and overwrites both token and
     * rtmpUrl.
     */
    private String getRtmpUrl() {
        if (rtmpStore == null)
            rtmpStore = CustomRtmpStore.create(this);
        token = rtmpStore.getSelectedToken();
        rtmpUrl = token == null ? null : token.url;

        return rtmpUrl;
    }

    private String getUserName() {
        return userName;
    }

    private void setKeepAlive(boolean keepAlive) {
        isKeepAlive = keepAlive;
    }

    private boolean isKeepAlive() {
        return isKeepAlive;
    }

    /**
     * Volatile because stopBroadcast writes it on a binder thread while the polling thread reads
     * it.
     */
    private volatile boolean broadcasting = false;
    private final AVerStreamWraper rtmpStreamer = new AVerStreamWraper();


    /**
     * Announces 201, sets broadcasting, then announces 202. The thread samples bitrate and RTMP
     * status every 200 ms and stops once the status is normal or a bitrate warning with a bitrate
     * above 0, then reports 203. The counter check fails on the 301st sample, about 60 s in, which
     * reports 511. stopBroadcast clearing the flag ends the loop without 203.
     */
    private void startBroadcast() {
        Log.d(TAG_CUSTOM_CDN, "Start broadcast");
        notifyStatus(201);
        broadcasting = true;
        notifyStatus(202);

        setKeepAlive(true);
        // Poll the streamer until data is sent or the check times out
        new Thread(new Runnable() {
            @Override
            public void run() {
                int counter = 0;
                double bitrate = 0;
                boolean normalStats = false;
                while (broadcasting) {
                    bitrate = rtmpStreamer.getSendBitrate();
                    IAVerStreamer.EnumRtmpStatus stats = IAVerStreamer.EnumRtmpStatus.valueOf(rtmpStreamer.getRtmpStatus());
                    if (stats.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NORMAL) || stats.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NET_BITRATE_WARNING)) {
                        normalStats = true;
                        if (bitrate > 0) {
                            break;
                        }
                    } else {
                        normalStats = false;
                    }
                    counter += 1;

                    // keepAlive is cleared on this path too, so a later disconnect can stop the
                    // service.
                    if (counter > 300) {
                        setKeepAlive(false);
                        notifyStatus(511);
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                setKeepAlive(false);
                if (bitrate > 0 && normalStats) {
                    notifyStatus(203);
                }
            }
        }).start();
    }

    private void notifyStatus(int cdnStatus) {
        notifyListeners(cdnStatus, null);
    }

    /**
     * A RemoteException from one listener is logged and the listeners after it still get the
     * status. A listener whose process has died is dropped.
     */
    private void notifyListeners(int resultCode, String description) {
        // Listeners are copied under the lock. This lets removeListener run for a dead listener
        // inside the loop without changing the list being iterated.
        final List<ICdnStateChangeListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (ICdnStateChangeListener listener : snapshot) {
            try {
                listener.onStateChanged(resultCode, description);
            } catch (RemoteException e) {
                Log.d(TAG_CUSTOM_CDN, String.valueOf(e.getMessage()));
                if (e instanceof DeadObjectException) {
                    removeListener(listener);
                }
            }
        }
    }


    /**
     * Announces 204, ends any running poll loop, announces 205, and then re-announces sign-in.
     * refreshSignIn reloads rtmpUrl, so nulling it here has no lasting effect.
     */
    private void stopBroadcast() {
        Log.d(TAG_CUSTOM_CDN, "Stop broadcast");
        notifyStatus(204);
        rtmpUrl = null;
        broadcasting = false;
        notifyStatus(205);
        refreshSignIn();
    }

    /**
     * Error type 1 is ignored. Every other type is reported as 322, and the message is not used.
     */
    private void onBroadcastError(int errorType, String message) {
        if (errorType != 1) {
            notifyStatus(322);
        }
    }


    private void addListener(ICdnStateChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void removeListener(ICdnStateChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Holds the service only weakly, so the binder object does not keep the destroyed service
     * reachable. Method names do not match their effect: setRegion starts a broadcast, setInterval
     * stops it, getVersion returns the RTMP URL, getEndpoint returns the user name, and
     * setConfigValue reports a broadcast error.
     */
    static class ControlStub extends CdnServiceStub {
        final WeakReference<CustomControlService> serviceRef;

        ControlStub(CustomControlService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void start2() {
            Log.d(TAG_CUSTOM_CDN, "SignInCDN");
        }

        @Override
        public void stop() {
            serviceRef.get().clearCredentials();
            Log.d(TAG_CUSTOM_CDN, "SignOutCDN");
        }

        @Override
        public void addCallback(IConnectionChangeListener callback) throws RemoteException {
            serviceRef.get().connectCdn(callback);
            Log.d(TAG_CUSTOM_CDN, "Connect to CDN");
        }

        @Override
        public void removeCallback(IConnectionChangeListener callback) throws RemoteException {
            serviceRef.get().disconnectCdn(callback);
            Log.d(TAG_CUSTOM_CDN, "Disconnect to CDN");
        }

        @Override
        public void setRegion(String region) {
            serviceRef.get().startBroadcast();
            Log.d(TAG_CUSTOM_CDN, "Start Live broadcast");
        }

        @Override
        public void setInterval(long interval) {
            serviceRef.get().stopBroadcast();
            Log.d(TAG_CUSTOM_CDN, "Stop Live broadcast");
        }

        @Override
        public String getVersion() {
            return serviceRef.get().getRtmpUrl();
        }

        @Override
        public String getEndpoint() {
            return serviceRef.get().getUserName();
        }

        @Override
        public void setConfigValue(int key, String value) {
            serviceRef.get().onBroadcastError(key, value);
        }

        @Override
        public void addListener(ICdnStateChangeListener listener) {
            serviceRef.get().addListener(listener);
        }

        @Override
        public void removeListener(ICdnStateChangeListener listener) {
            serviceRef.get().removeListener(listener);
        }

        @Override
        public Bundle getBundle(int ignore) {
            return null;
        }

        @Override
        public int getStatus() {
           return 0;
       }
    }
}
