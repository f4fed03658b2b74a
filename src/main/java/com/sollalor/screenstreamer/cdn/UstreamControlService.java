/*
 * Android bound service that signs callers into a Ustream CDN account with a stored token and
 * fetches the default channel's page URL and RTMP publish URL on background threads. It reports
 * each step to registered listeners as numeric status codes. ControlBinder forwards binder calls
 * to private methods for sign-in and sign-out, starting and stopping a live-status monitor,
 * renaming the channel and querying stats. A reference count of signed-in callers and a busy flag
 * decide when signOut stops the service. CDN queries serialize on a shared lock, and the channelId
 * found by fetchStreamUrls is what updateChannel, getViewerStats and getChannelInfo send to the
 * CDN.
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

import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.callback.CdnServiceStub;
import com.sollalor.callback.ICdnStateChangeListener;
import com.sollalor.callback.IConnectionChangeListener;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.libs.UstreamLib.UstreamClient;
import com.sollalor.libs.UstreamLib.json.UstreamChannel;
import com.sollalor.libs.UstreamLib.json.UstreamChannelDetails;
import com.sollalor.libs.UstreamLib.json.UstreamPublishKey;
import com.sollalor.libs.UstreamLib.json.UstreamToken;
import com.sollalor.libs.UstreamLib.json.UstreamUserChannel;
import com.sollalor.network.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Its state (client, URLs, refCount, busy, live) is shared between binder threads, the
 * connectivity receiver and the worker threads it starts.
 */
public class UstreamControlService extends Service  {
    private static final String TAG = "UstreamControlService";
    // guards the CDN queries
    private final Object lock = new Object();
    /**
     * Every bind returns this one binder, so all clients share the same sign-in count, URLs and
     * listener list.
     */
    private final ControlBinder binder = new ControlBinder(this);
    // service lifecycle
    private int refCount = 0;
    /**
     * signOut checks this only at the moment the count drops; the code that later sets it back to
     * false does not call stopSelf.
     */
    private boolean busy = false;
    // URLs to get from CDN
    private String channelId, httpUrl, rtmpUrl;
    // CDN api class
    private UstreamClient api;
    // listen to network states
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Losing connectivity entirely is only logged; any URLs already fetched are kept.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Log.w(TAG, "network disconnected");
            } else {
                NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getState() != null) {
                    switch (networkInfo.getState()) {
                        case CONNECTED:
                            // Refetches only if a client exists, the RTMP URL is missing and at
                            // least one caller is signed in, for example when stopLiveMonitor
                            // cleared the URL while offline.
                            if (api != null && getRtmpUrl() == null && refCount > 0) {
                                fetchStreamUrls();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    // UI update
    private final List<ICdnStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    // Live Streaming
    private final AVerStreamWraper streamer = new AVerStreamWraper();
    /**
     * Volatile so the monitor thread's loop sees the false written by stopLiveMonitor on another
     * thread and exits.
     */
    private volatile boolean live = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's whole life and unregistered in onDestroy, so the receiver
        // can call fetchStreamUrls whenever the network comes back.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void addListener(ICdnStateChangeListener listener) {
        listeners.add(listener);
    }

    private void removeListener(ICdnStateChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyStatus(int status) {
        notifyListeners(status, null);
    }

    /**
     * The copy-on-write list iterates over a snapshot, so removing a dead listener inside the loop
     * is allowed; other RemoteExceptions leave the listener registered.
     */
    private void notifyListeners(int status, String msg) {
        for (ICdnStateChangeListener listener : listeners) {
            try {
                listener.onStateChanged(status, msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    listeners.remove(listener);
                }
            }
        }
    }

    private void clearUrls() {
        rtmpUrl = null;
        httpUrl = null;
    }

    /**
     * The count is incremented before the token check, so a caller that gets onConnectError still
     * needs a matching removeCallback to bring refCount back down.
     */
    private void signIn(IConnectionChangeListener listener) throws RemoteException {
        final int count;
        synchronized (this) {
            count = ++refCount;
        }
        Log.d(TAG, "check if we can sign-in to CDN in Service, or check token " + count);
        final UstreamToken token = UstreamToken.getToken(getBaseContext());
        if (token != null) {
            if (api == null) {
                api = new UstreamClient(token);
            }
            if (null != listener) {
                listener.onConnected();
            }
            // The first caller (count 1) triggers a fetch; later callers do so only while no RTMP
            // URL exists, and the fetch thread itself returns early if one appeared meanwhile.
            if (rtmpUrl == null || count <= 1) {
                fetchStreamUrls();
            }
        } else {
            Log.e(TAG, "!!! no token ...");
            if (null != listener) {
                listener.onConnectError();
            }
        }
    }

    /**
     * Stops the service once the count reaches zero or below and no job is busy; with two callers
     * signed in, the first removal leaves count 1 and the service running.
     */
    private void signOut(IConnectionChangeListener listener) throws RemoteException {
        final int count;
        synchronized (this) {
            count = --refCount;
        }
        Log.d(TAG, "clear credential in Service, " + count + " in use");
        if (null != listener) {
            listener.onDisconnected();
        }
        if (!isBusy() && count <= 0) {
            stopSelf();
            Log.d(TAG, "bye bye! no one is using me");
        } else {
            Log.d(TAG, "still running " + count);
        }
    }

    /**
     * Each call starts a new thread that holds lock, so concurrent fetches queue; a queued one
     * finds rtmpUrl set and returns without notifying. Success takes two CDN calls: the user's
     * default channel supplies the id and page URL, and the publish key for that id yields the
     * RTMP URL, after which 200 is sent. Every failure path sends 404.
     */
    private void fetchStreamUrls() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(lock) {
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        // Returns before setBusy(true), so no busy flag needs resetting here.
                        notifyStatus(404);
                        return;
                    }
                    if (rtmpUrl != null) {
                        Log.d(TAG, "last thread has the url, you should get the broadcast!");
                        return;
                    }
                    setBusy(true);
                    long time = System.currentTimeMillis();
                    UstreamUserChannel userChannel = api.api().getUserChannel();
                    if (userChannel != null) {
                        UstreamChannel defaultChannel = userChannel.getDefaultChannel();
                        if (defaultChannel != null) {
                            channelId = defaultChannel.id;
                            httpUrl = defaultChannel.url;
                            Log.d(TAG, "http url: " + httpUrl);
                            Log.d(TAG, "get default channel cost " + (System.currentTimeMillis() - time));
                            UstreamPublishKey publishKey = api.api().getPublishKey(channelId);
                            // A missing publish key falls through to the shared failure path with
                            // channelId and httpUrl still set, and only rtmpUrl cleared.
                            if (publishKey != null) {
                                rtmpUrl = publishKey.getRtmpUrl(defaultChannel);
                                Log.d(TAG, "rtmp url: " + rtmpUrl);
                                notifyStatus(200);
                                setBusy(false);
                                Log.v(TAG, "get rtmp cost " + (System.currentTimeMillis() - time));
                                return;
                            }
                        } else {
                            Log.w(TAG, "no default channel, why???");
                            channelId = null;
                            httpUrl = null;
                        }
                    } else {
                        channelId = null;
                        httpUrl = null;
                        Log.w(TAG, "no return data");
                    }
                    rtmpUrl = null;
                    notifyStatus(404);
                    setBusy(false);
                }
            }
        }).start();
    }

    private String getRtmpUrl() {
        return rtmpUrl;
    }

    private String getHttpUrl() {
        return httpUrl;
    }

    private void setBusy(boolean onDuty) {
        busy = onDuty;
    }

    private boolean isBusy() {
        return busy;
    }

    /**
     * Sends 201 and 202, marks the service live and busy, then polls the native streamer every 200
     * ms. Success needs a normal or bitrate-warning RTMP status together with a positive send
     * bitrate, and ends with 203. After 300 sleeps, about 60 seconds, the 301st failed poll sends
     * 511. If stopLiveMonitor clears live first, the loop ends without any status.
     */
    private void startLiveMonitor() {
        Log.d(TAG, "FIXME: use a thread to check live status?");
        notifyStatus(201);
        live = true;
        notifyStatus(202);
        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasBitrate = false;
                int count = 0;
                double bitrate = 0;
                while(live) {
                    bitrate = streamer.getSendBitrate();
                    IAVerStreamer.EnumRtmpStatus rtmpStatus = IAVerStreamer.EnumRtmpStatus.valueOf(streamer.getRtmpStatus());
                    if (rtmpStatus.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NORMAL)
                            || rtmpStatus.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NET_BITRATE_WARNING)) {
                        hasBitrate = true;
                        if (bitrate > 0) {
                            break;
                        }
                    } else {
                        hasBitrate = false;
                    }
                    count++;
                    // count reaches 301 only after 300 polls have failed the success test.
                    if (count > 300) {
                        setBusy(false);
                        notifyStatus(511);
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                setBusy(false);
                // Reached by break, where both conditions hold, or by live turning false, where
                // the last poll failed the test, so 203 is sent only for the break.
                if (bitrate > 0 && hasBitrate) {
                    notifyStatus(203);
                }
            }
        }).start();
    }

    /**
     * Clears the RTMP URL and live flag, sending 204 and 205, then fetches again so the next
     * broadcast gets a fresh publish URL.
     */
    private void stopLiveMonitor() {
        Log.d(TAG, "FIXME: use a thread to check live status?");
        notifyStatus(204);
        rtmpUrl = null;
        live = false;
        notifyStatus(205);
        fetchStreamUrls();
    }

    /**
     * update channel title
     * @param type 1 to update the title, other values only report completion
     * @param newName new name
     */
    private void updateChannel(int type, final String newName) {
        // Only type 1 talks to the CDN; it announces 321 first and sets busy before the worker
        // thread starts.
        if (type == 1) {
            notifyStatus(321);
        } else {
            notifyStatus(322);
            return;
        }
        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        // Busy was set before the thread started, so each exit inside the thread
                        // must clear it.
                        notifyStatus(323);
                        setBusy(false);
                        return;
                    }
                    long time = System.currentTimeMillis();
                    // The update uses channelId from the last fetch; a 204 response counts as
                    // success (322), and any other result counts as failure (323).
                    if (api.api().updateChannel(channelId, newName, null, null) == 204) {
                        notifyStatus(322);
                    } else {
                        notifyStatus(323);
                    }
                    Log.v(TAG, "update channel cost " + (System.currentTimeMillis() - time));
                    setBusy(false);
                }
            }
        }).start();
    }

    /**
     * Only the preconditions run under lock; the CDN query runs on the calling binder thread and
     * blocks it. Returns null when offline or before a channel or client exists, otherwise a
     * Bundle whose "viewers" is 0 if details came back empty.
     */
    private Bundle getViewerStats() {
        synchronized (lock) {
            if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                return null;
            }
            if (channelId == null || api == null)
                return null;
        }
        Bundle data = new Bundle();
        long time = System.currentTimeMillis();
        UstreamChannelDetails channelInfo = api.api().getChannelDetails(channelId);
        if (channelInfo != null && channelInfo.channel != null) {
            data.putInt("viewers", channelInfo.channel.stats.viewer);
        } else {
            data.putInt("viewers", 0);
        }
        Log.v(TAG, String.format("query viewer cost %d ms", System.currentTimeMillis() - time));
        return data;
    }

    /**
     * Same preconditions as getViewerStats; on empty details it returns an empty Bundle rather
     * than null, so callers can tell "no data" from "cannot query".
     */
    private Bundle getChannelInfo() {
        synchronized (lock) {
            if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                return null;
            }
            if (channelId == null || api == null)
                return null;
        }
        Bundle data = new Bundle();
        long time = System.currentTimeMillis();
        UstreamChannelDetails channelInfo = api.api().fetchChannelDetails(channelId, true);
        if (channelInfo != null && channelInfo.channel != null) {
            data.putString("cdn_title", channelInfo.channel.title);
            data.putString("cdn_description", channelInfo.channel.description);
        }
        Log.v(TAG, String.format("query channel cost %d ms", System.currentTimeMillis() - time));
        return data;
    }

    /**
     * Binder method names are reused for other actions: setRegion starts the live monitor,
     * setInterval stops it, getVersion returns the RTMP URL, getEndpoint returns the channel page
     * URL, and setConfigValue renames the channel.
     */
    static class ControlBinder extends CdnServiceStub {
        final WeakReference<UstreamControlService> serviceRef;

        ControlBinder(UstreamControlService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public int getStatus() {
            // Returns a constant 0 whatever the service state.
            return 0;
        }

        @Override
        public void start2() {
            // do nothing
        }

        @Override
        public void stop() {
            // Clears only the two URLs; channelId, refCount and listeners stay, and the next
            // signIn or reconnect will fetch new URLs.
            serviceRef.get().clearUrls();
        }

        @Override
        public void addCallback(IConnectionChangeListener listener) throws RemoteException {
            serviceRef.get().signIn(listener);
        }

        @Override
        public void removeCallback(IConnectionChangeListener listener) throws RemoteException {
            serviceRef.get().signOut(listener);
        }

        @Override
        public void setRegion(String msg) {
            serviceRef.get().startLiveMonitor();
        }

        @Override
        public void setInterval(long time) {
            serviceRef.get().stopLiveMonitor();
        }

        @Override
        public String getVersion() {
            return serviceRef.get().getRtmpUrl();
        }

        @Override
        public String getEndpoint() {
            return serviceRef.get().getHttpUrl();
        }

        @Override
        public void setConfigValue(int type, String newName) {
            serviceRef.get().updateChannel(type, newName);
        }

        @Override
        public Bundle getBundle(int group) {
            // Group 1 gives channel title and description, 201 gives the viewer count, and every
            // other group gives null.
            switch (group) {
                case 0:
                    break;
                case 1:
                    return serviceRef.get().getChannelInfo();
                case 201:
                    return serviceRef.get().getViewerStats();
                default:
                    break;
            }
            return null;
        }

        @Override
        public void addListener(ICdnStateChangeListener listener) {
            serviceRef.get().addListener(listener);
        }

        @Override
        public void removeListener(ICdnStateChangeListener listener) {
            serviceRef.get().removeListener(listener);
        }
    }
}
