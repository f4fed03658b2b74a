/*
 * Runs a bound Android service that prepares a YouTube live broadcast through GamingMakerV4,
 * checks the outgoing RTMP stream and reports progress to remote listeners as integer states.
 * Clients bind, register through the binder's callback and listener methods, and then start or
 * stop streaming and read or change broadcast settings. Each long step runs on its own new thread,
 * and its results go out through notifyListeners, while GamingMakerV4 reports back through the
 * IBroadcastUpdateCallback methods. Binder threads, worker threads and the network receiver share
 * state: the lock object serializes worker use of broadcastMaker, the service's own monitor guards
 * clientCount and busyCount, and streaming is volatile so the polling loop sees a stop. A
 * broadcast must be prepared before updates succeed or the URL getters return anything but null.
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
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.callback.CdnServiceStub;
import com.sollalor.callback.CoreCdnInterface;
import com.sollalor.callback.ICdnStateChangeListener;
import com.sollalor.callback.IConnectionChangeListener;
import com.sollalor.network.NetworkUtils;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.libs.GoogleYouTubeLibs.GamingMakerV4;
import com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback;
import com.sollalor.libs.YouTubeLibs.HttpErrorException;
import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeOAuth2;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.VideoLiveStreamingDetails;
import com.google.api.services.youtube.model.VideoStatistics;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YouTubeGamingControlService extends Service implements IBroadcastUpdateCallback {

    private static final String TAG = "YouTubeControlService";

    /**
     * Stored YouTube token, read again by each prepareBroadcast that has to build a maker; a null
     * value there leaves broadcastMaker null.
     */
    private YouTubeToken token;
    /**
     * Built lazily by prepareBroadcast under lock and set back to null by removeCallback once no
     * client and no worker remain; every binder getter checks it for null first.
     */
    private GamingMakerV4 broadcastMaker;
    /**
     * Incremented on each onConnect and decremented on each onDisconnect, both under the service's
     * own lock. Release checks "<= 0", so a count that went negative also allows release.
     */
    private int clientCount;
    /**
     * Remote state listeners; the copy-on-write list lets notifyListeners iterate over a snapshot
     * while binder threads add or remove entries.
     */
    private final List<ICdnStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private List<LiveBroadcast> broadcasts = null;
    /**
     * Last non-null details and statistics from buildStatsBundle, kept so a fetch that returns
     * null reports the previous counts instead of zeros.
     */
    private VideoLiveStreamingDetails streamingDetails;
    private VideoStatistics statistics;

    /**
     * Watches connectivity broadcasts and retries broadcast preparation when a network is
     * connected and a maker exists but has no watch URL yet.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // EXTRA_NO_CONNECTIVITY set to true means no network at all; that case is only logged.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Log.w(TAG, "network disconnected");
            } else {
                // network is available for use
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.getState() != null) {
                    switch (info.getState()) {
                        case CONNECTED:
                            // A null maker means no token was found, so no retry starts here; a
                            // maker without a watch URL means preparation has not finished.
                            if (broadcastMaker != null && broadcastMaker.getWatchUrl() == null) {
                                Log.w(TAG, "try to create a new broadcast");
                                prepareBroadcast();
                            }
                            break;
                        case DISCONNECTED:
                            Log.w(TAG, "disconnected");
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    };

    /**
     * Maps remote calls onto the service: setRegion starts streaming, setInterval stops it,
     * getVersion returns the RTMP URL, getEndpoint the watch URL, and setConfigValue and getBundle
     * write and read broadcast settings.
     */
    private final CoreCdnInterface.Stub binder = new CdnServiceStub() {
        @Override
        public void start2() {
            logEvent("signInToCdn");
        }

        @Override
        public void stop() {
            logEvent("signOutFromCdn");
            // Only logs; it neither stops streaming nor releases the maker.
            if (broadcastMaker == null)
                Log.w(TAG, "no BroadcastMaker, do nothing");
        }

        @Override
        public void addCallback(IConnectionChangeListener connectionListener) throws RemoteException {
            synchronized (YouTubeGamingControlService.this) {
                clientCount++;
            }
            if (connectionListener != null) {
                connectionListener.onConnected();
            }
            prepareBroadcast();
        }

        @Override
        public void removeCallback(IConnectionChangeListener connectionListener) throws RemoteException {
            logEvent("disconnectFromCdn");
            synchronized (YouTubeGamingControlService.this) {
                clientCount--;
            }
            if (connectionListener != null) {
                connectionListener.onDisconnected();
            }
            // Releases the maker only when no worker thread is counted busy and the client count
            // is at or below zero; the next addCallback then builds a new one from the stored
            // token.
            if (!isBusy() && clientCount <= 0) {
                broadcastMaker = null;
                Log.d(TAG, "no one is using... release all");
            }
        }

        @Override
        public void setRegion(String resolution) {
            logEvent("startLiveBroadcast resolution=" + resolution);
            startStreaming(resolution);
        }

        @Override
        public void setInterval(long durationMs) {
            stopStreaming(durationMs);
        }

        @Override
        public String getVersion() {
            if (broadcastMaker == null) {
                return null;
            }
            return broadcastMaker.getRtmpUrl();
        }

        @Override
        public String getEndpoint() {
            if (broadcastMaker == null) {
                return null;
            }
            StreamerApplication application = (StreamerApplication) getApplication();
            int mode = application.getAppMode();
            // Asks the maker for its watch URL, passing true only when the app mode equals 79110.
            return broadcastMaker.getWatchUrl(mode == 79110);
        }

        @Override
        public void setConfigValue(int index, String value) {
            logEvent("updateCdnSetting:" + index + "/" + value);
            // Runs asynchronously, so the outcome reaches listeners as state 322 or 323 rather
            // than as a return value.
            updateBroadcast(index, value);
        }

        @Override
        public Bundle getBundle(int dataIndex) {
            // Answered on the calling binder thread; index 201 reads statistics through the maker
            // before returning.
            return getCdnSettings(dataIndex);
        }

        @Override
        public void addListener(ICdnStateChangeListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(ICdnStateChangeListener listener) {
            listeners.remove(listener);
        }

        @Override
        public int getStatus() {
            return 0;
        }
    };

    /**
     * Serializes worker threads' use of broadcastMaker; separate from the service's own monitor,
     * which guards clientCount and busyCount.
     */
    private final Object lock = new Object();
    /**
     * Native wrapper that startStreaming polls for send bitrate and RTMP status.
     */
    private final AVerStreamWraper streamWrapper = new AVerStreamWraper();
    /**
     * Set by startStreaming and cleared by stopStreaming on binder threads; volatile so the
     * polling thread sees the clear and leaves its loop.
     */
    private volatile boolean streaming = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's whole life and unregistered in onDestroy; meanwhile any
        // connectivity change may start prepareBroadcast.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logEvent("onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logEvent("onUnbind");
        // Returning true makes Android call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Runs preparation on a new thread: builds the maker from the stored token if needed, keeps a
     * broadcast already in use, or else fetches the broadcast list up to three times, then reports
     * 200 or 401.
     */
    private void prepareBroadcast() {
        // The app mode is read on the caller's thread before the worker starts; it only picks the
        // category later.
        StreamerApplication application = (StreamerApplication) getApplication();
        int mode = application.getAppMode();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every return path below lowers busy again, which keeps busyCount balanced.
                setBusy(true);
                // Holding lock for the whole preparation makes overlapping prepare calls run one
                // after another, so later ones find the maker already built.
                synchronized (lock) {
                    if (broadcastMaker == null) {
                        YouTubeOAuth2 service = CdnYouTubeFragment.createOAuth2(getBaseContext());
                        token = YouTubeAPI.getToken(getBaseContext());
                        // With no stored token the maker stays null, busy is cleared and 401
                        // asks for a sign-in. The connectivity receiver will not retry because the
                        // maker is null. Only a later connect tries again.
                        if (token == null) {
                            broadcastMaker = null;
                            Log.e(TAG, "no YouTube token, no game");
                            notifyState(401);
                            setBusy(false);
                            return; // need sign-in
                        }
                        broadcastMaker = new GamingMakerV4(getBaseContext(), service, token, null, getString(R.string.app_name));
                        // Registers this service so GamingMakerV4 reports updates, timeouts and
                        // readiness through the callback methods below.
                        broadcastMaker.resetCallback(YouTubeGamingControlService.this);
                    }

                    // A broadcast already in use skips the list fetch and sends no state change.
                    if (broadcastMaker.getUsingBroadcast() != null) {
                        Log.d(TAG, "already has broadcast: " + broadcastMaker.getUsingBroadcast().getId());
                        if (broadcastMaker.getRtmpUrl() == null) {
                            // getRtmpUrlFromServer is called while building the log message, so
                            // the lookup runs whenever the RTMP URL is still null.
                            Log.d(TAG, "rtmp url: " + broadcastMaker.getRtmpUrlFromServer());
                        }
                        setBusy(false);
                        return; // don't need to sign-in again
                    }

                    // Up to three attempts; an IOException or HttpErrorException is only logged,
                    // and a 200 ms pause follows each attempt that found no broadcast. Example:
                    // three failed attempts make three getList calls and three sleeps, about 600
                    // ms plus request time, then fall through to 401.
                    for (int i = 0; i < 3; i++) {
                        try {
                            broadcastMaker.getList();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (HttpErrorException e) {
                            e.printStackTrace();
                            Log.e(TAG, "HttpErrorException: " + e.getDetailMessage());
                        }

                        if (broadcastMaker.getUsingBroadcast() != null) {
                            break;
                        }

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (broadcastMaker.getUsingBroadcast() != null) { // has broadcast
                        Log.d(TAG, "use broadcast id: " + broadcastMaker.getUsingBroadcast().getId());
                        // The category string is 19 when the app mode is 79110, otherwise 20.
                        broadcastMaker.updateCategory(mode == 79110 ? "19" : "20");

                        notifyState(200);
                    } else {
                        Log.w(TAG, "no broadcast, show sign in required");
                        notifyState(401);
                    }
                }
                setBusy(false);
            }
        }).start();
    }

    private void notifyState(int state) {
        notifyListeners(state, null);
    }

    /**
     * A RemoteException from one listener is logged, and the remaining listeners still get this state.
     */
    private void notifyListeners(int state, String message) {
        logEvent("broadcastStateChanged");
        for (ICdnStateChangeListener listener : listeners) {
            try {
                listener.onStateChanged(state, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void UpdateSuccessfully(LiveBroadcast liveBroadcast) {
        // Serializes the updated broadcast to JSON and passes it as the message of state 322; if
        // serialization throws, state 322 still goes out, without a message.
        JsonFactory factory = new JacksonFactory();
        try {
            String partObject = factory.toString(liveBroadcast);
            notifyListeners(322, partObject);
        } catch (IOException e) {
            e.printStackTrace();
            notifyState(322);
        }
    }

    @Override
    public void UpdateFailed(Exception ex) {
        // Exception.getMessage may be null, and then listeners get 323 with no text.
        notifyListeners(323, ex.getMessage());
    }

    @Override
    public void SendErrorMessage(String s, String s1) {

    }

    /**
     * Both timeout callbacks reach listeners as the same state 502.
     */
    @Override
    public void StreamActiveTimeOut() {
        logEvent("StreamActiveTimeOut");
        notifyState(502);
    }

    @Override
    public void BroadcastLiveTimeOut() {
        logEvent("BroadcastLiveTimeOut");
        notifyState(502);
    }

    @Override
    public void cleanBroadcastAndStreamResult(String s, String s1, String s2) {

    }

    @Override
    public void createBroadcastReady(boolean isReady) {
        logEvent("0216 createBroadcastReady:" + isReady);
        if (isReady) {
            notifyState(200);
        } else {
            Log.i(TAG, "0216 create broadcast failed, recreated");
            System.exit(1);
        }
    }

    @Override
    public void StartEventResult(boolean isStartEventReady) {
        logEvent("0219 StartEventResult:" + isStartEventReady);
        // On failure: report 502, stop the broadcast, then start a new prepare thread. This path
        // uses broadcastMaker without the lock and skips the stop when it is null.
        if (isStartEventReady) {
            notifyState(203);
        } else {
            notifyState(502);
            // Copied into a local so the null check and both calls use one reference even if
            // removeCallback clears the field meanwhile.
            GamingMakerV4 maker = broadcastMaker;
            if (maker != null) {
                maker.stopBroadcast();
                prepareBroadcast();
            }
        }
    }

    /**
     * Collects viewer, like and dislike counts for getCdnSettings(201), or returns null when no
     * network is available. Each fetch that yields null keeps the last stored details or
     * statistics, and any missing count becomes 0; for example, a first call whose statistics
     * fetch returns null gives likes 0 and dislikes 0.
     */
    private Bundle buildStatsBundle() {
        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) { // if network is off, cannot get concurrent viewers from data server
            Log.e(TAG, "no network, cannot update statistics");
            return null;
        }

        synchronized (lock) {
            if (broadcastMaker != null) {
                VideoLiveStreamingDetails videoLiveStreamingDetails = broadcastMaker.getLiveStreamingDetails();
                streamingDetails = videoLiveStreamingDetails == null ? streamingDetails : videoLiveStreamingDetails;
            }
        }

        // Null details and a null concurrent-viewer count both give 0; otherwise the count is
        // converted with intValue.
        int viewers = streamingDetails == null ? 0 : streamingDetails.getConcurrentViewers() == null ? 0 : streamingDetails.getConcurrentViewers().intValue();

        GamingMakerV4 maker = broadcastMaker;
        if (maker != null) {
            VideoStatistics videoStatistics = maker.getVideoStatistics();
            statistics = videoStatistics == null ? statistics : videoStatistics;
        }

        int likes = statistics == null || statistics.getLikeCount() == null ? 0 : statistics.getLikeCount().intValue();
        int dislikes = statistics == null || statistics.getDislikeCount() == null ? 0 : statistics.getDislikeCount().intValue();

        Bundle bundle = new Bundle();
        bundle.putInt("viewers", viewers);
        bundle.putInt("likes", likes);
        bundle.putInt("dislikes", dislikes);
        return bundle;
    }

    /**
     * Reports 201, sets streaming, reports 202, then checks on a new thread that the native RTMP
     * sender is sending. After a 2 s wait it polls every 200 ms until the status is normal or
     * bitrate warning with a positive bitrate, and then reports 203.
     */
    private void startStreaming(String broadcastId) {
        notifyState(201);
        streaming = true;
        notifyState(202);
        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int count = 0;
                double bitrate = 0;
                boolean isTest = false;
                // The loop also ends when stopStreaming clears streaming; then no 203 is sent,
                // because the final check below passes only after the break.
                while (streaming) {
                    bitrate = streamWrapper.getSendBitrate();
                    int networkStatus = streamWrapper.getRtmpStatus();

                    if (IAVerStreamer.EnumRtmpStatus.valueOf(networkStatus).equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NORMAL)
                            || IAVerStreamer.EnumRtmpStatus.valueOf(networkStatus).equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NET_BITRATE_WARNING)) {
                        isTest = true;
                        if (bitrate > 0) {
                            break;
                        }
                    } else {
                        isTest = false;
                    }

                    // count goes above 300 after 301 polls, about 60 s of 200 ms sleeps on top of
                    // the first 2 s; the thread then lowers busy itself, reports 511 and returns
                    // before the code after the loop.
                    count ++;
                    if(count > 300){ // 1 min
                        setBusy(false);
                        notifyState(511);
                        return;
                    }else {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                setBusy(false);
                // True only when the loop ended through the break.
                if (bitrate > 0 && isTest) {
                    notifyState(203);
                }
            }
        }).start();
    }

    /**
     * Reports 204, clears streaming so any polling thread from startStreaming ends, reports 205,
     * then stays busy for 5 s on a worker thread before reporting 200.
     */
    private void stopStreaming(long durationMs) {
        notifyState(204);
        streaming = false;
        notifyState(205);
        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setBusy(false);
                notifyState(200);
            }
        }).start();
    }

    /**
     * Counts running worker threads. The service stays busy until the last of them has finished.
     */
    private int busyCount = 0;

    /**
     * Synchronized on the service, the same monitor addCallback and removeCallback use for
     * clientCount. Each true must be matched by exactly one false, or isBusy stays true and
     * removeCallback will not release the maker.
     */
    private synchronized void setBusy(boolean value) {
        busyCount += value ? 1 : -1;
    }

    private synchronized boolean isBusy() {
        return busyCount > 0;
    }

    /**
     * Reports 321, then applies one broadcast field on a worker thread: index 1 sets the title, 3
     * the privacy and 5 the description, each reporting 322 once the maker call returns. The maker
     * missing, the network down or a null title report 323; index 101 reports nothing more, and
     * any other index reports 322 without changing anything.
     */
    private void updateBroadcast(final int dataIndex, final String param) {
        notifyState(321);
        // Without a maker no thread starts and busy is never raised, so no matching setBusy(false)
        // is needed.
        if (broadcastMaker == null) {
            Log.w(TAG, "mBroadcastMaker not ready");
            notifyState(323);
            return;
        }

        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                    Log.e(TAG, "no network");
                    notifyState(323);
                } else {
                    switch (dataIndex) {
                        case 1:
                            // update title
                            if (param == null) {
                                notifyState(323);
                            } else {
                                synchronized (lock) {
                                    broadcastMaker.UpdateLiveBroadcastTitle(param);
                                }
                                notifyState(322);
                            }
                            break;
                        case 3:
                            synchronized (lock) {
                                broadcastMaker.UpdateLiveBroadcastPrivacy(param);
                            }
                            notifyState(322);
                            break;
                        case 5:
                            synchronized (lock) {
                                broadcastMaker.UpdateLiveBroadcastDescription(param);
                            }
                            notifyState(322);
                            break;
                        case 101:
                            // do nothing
                            break;
                        default:
                            notifyState(322);
                            break;
                    }
                }
                setBusy(false);
            }
        }).start();
    }

    /**
     * Indices 1 and 3 return the same bundle: title and description when the snippet exists, and
     * privacy when the status exists. It is null when there is no maker or no broadcast in use;
     * index 201 returns statistics and every other index null.
     */
    private Bundle getCdnSettings(int dataIndex) {
        switch (dataIndex) {
            case 1:
            case 3:
                if (broadcastMaker != null) {
                    LiveBroadcast broadcast = broadcastMaker.getUsingBroadcast();

                    if (broadcast == null) {
                        return null;
                    }

                    Bundle bundle = new Bundle();
                    if (broadcast.getSnippet() != null) {
                        String title = broadcast.getSnippet().getTitle();
                        String description = broadcast.getSnippet().getDescription();
                        bundle.putString("cdn_title", title);
                        bundle.putString("cdn_description", description);
                    }

                    if (broadcast.getStatus() != null) {
                        bundle.putString("youtube_broadcast_privacy", broadcast.getStatus().getPrivacyStatus());
                    }

                    return bundle;
                }
                return null;
            case 101:
                return null;
            case 201:
                return buildStatsBundle();
            default:
                return null;
        }
    }

    /**
     * Does nothing, so every logEvent call in this class has no effect.
     */
    private void logEvent(String event) {
    }
}
