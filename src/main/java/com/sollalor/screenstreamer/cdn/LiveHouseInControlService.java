/*
 * Runs a bound Android service that signs in to LIVEhouse.in and reports the stream's progress to
 * remote listeners as numeric state codes. Clients bind, then call addCallback. Each call counts a
 * session, checks the saved token and starts a background fetch of the first channel's page URL
 * and RTMP publish URL. setRegion and setInterval start and stop a polling watch over the native
 * streamer. The other binder calls read or update channel data over the network. Fetches, title
 * updates and token checks on worker threads hold stateLock, and a busy flag keeps the service
 * alive while that work runs.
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
import com.sollalor.callback.ICdnStateChangeListener;
import com.sollalor.callback.IConnectionChangeListener;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.libs.LiveHouseIn.json.ChannelBroadcastAddress;
import com.sollalor.libs.LiveHouseIn.json.ChannelList;
import com.sollalor.libs.LiveHouseIn.json.ChannelLiveInfo;
import com.sollalor.libs.LiveHouseIn.json.ChannelUpdate;
import com.sollalor.libs.LiveHouseIn.json.LiveHouseInToken;
import com.sollalor.libs.LiveHouseIn.json.User;
import com.sollalor.network.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveHouseInControlService extends Service {
    private static final String TAG = "LiveHouseInCtrlService";
    private final ServiceBinder binder = new ServiceBinder(this);
    /**
     * Copy-on-write, so binder threads can add or remove listeners while a worker thread is
     * broadcasting to them.
     */
    private final List<ICdnStateChangeListener> listeners = new CopyOnWriteArrayList<>();

    private com.sollalor.libs.LiveHouseIn.LiveHouseInClient liveHouseClient;
    /**
     * Goes up on each addCallback and down on each removeCallback, even when the connect fails for
     * lack of a token.
     */
    private int sessionCount = 0;
    private String channelId;
    private String rtmpUrl;
    private String channelUrl;
    /**
     * True while a background job runs; disconnect reads it to decide whether the service may stop
     * itself.
     */
    private boolean busy = false;
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Log.w(TAG, "network disconnected");
            }
            else {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getState() != null) {
                    switch (networkInfo.getState()) {
                        case CONNECTED:
                            // After the network comes back, the URLs are fetched again only if a
                            // client exists, no RTMP URL is known yet and at least one session is
                            // open.
                            if (liveHouseClient != null && getRtmpUrl() == null && sessionCount > 0) {
                                Log.d(TAG, "update rtmp from mNetworkStateReceiver");
                                refreshRtmpUrl();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    private final Object stateLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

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
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    private void addListener(ICdnStateChangeListener listener) {
        listeners.add(listener);
    }

    private void removeListener(ICdnStateChangeListener listener) {
        listeners.remove(listener);
    }

    private void broadcastState(int stateCode) {
        broadcastStateWithMessage(stateCode, null);
    }

    private void broadcastStateWithMessage(int stateCode, String message) {
        // A RemoteException is logged per listener, so listeners after a failing one still get
        // this state.
        for (ICdnStateChangeListener l : listeners) {
            try {
                l.onStateChanged(stateCode, message);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "broadcastStateChanged: " + e.getMessage());
            }
        }
    }

    static class ServiceBinder extends CdnServiceStub {
        /**
         * The binder is handed to remote clients, so it holds the service only weakly and forwards
         * each call to the matching private method.
         */
        final WeakReference<LiveHouseInControlService> serviceRef;

        ServiceBinder(LiveHouseInControlService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void start2() {
            serviceRef.get().releaseResources();
        }

        @Override
        public void stop() {
            serviceRef.get().resetChannelInfo();
        }

        @Override
        public void addCallback(IConnectionChangeListener connection) throws RemoteException {
            serviceRef.get().connect(connection);
        }

        @Override
        public void removeCallback(IConnectionChangeListener connection) throws RemoteException {
            serviceRef.get().disconnect(connection);
        }

        @Override
        public void setRegion(String hostname) {
            // Starts the streaming watch; the hostname is passed through to startStreaming.
            serviceRef.get().startStreaming(hostname);
        }

        @Override
        public void setInterval(long ms) {
            serviceRef.get().stopStreaming(ms);
        }

        @Override
        public String getVersion() {
            // Returns the RTMP publish URL fetched by refreshRtmpUrl, or null before a fetch has
            // succeeded.
            return serviceRef.get().getRtmpUrl();
        }

        @Override
        public String getEndpoint() {
            return serviceRef.get().getChannelUrl();
        }

        @Override
        public void setConfigValue(int notify, String title) {
            serviceRef.get().updateChannelTitle(notify, title);
        }

        @Override
        public Bundle getBundle(int what) {
            Bundle bundle = null;
            // A code of 1 gives the channel title and description, 201 gives the viewer count, and
            // any other code gives null.
            switch (what) {
                case 1:
                    bundle = serviceRef.get().buildChannelBundle();
                    break;

                case 201:
                    bundle = serviceRef.get().buildViewerBundle();
                    break;
            }

            return bundle;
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
        public int getStatus() {
            // Always reports 0, whatever the service is doing.
            return 0;
        }
    }

    private void resetChannelInfo() {
        rtmpUrl = null;
        channelUrl = null;
        channelId = null;
    }

    private void connect(IConnectionChangeListener connection) throws RemoteException {
        sessionCount++;
        // The connection is reported before the fetch; onConnected does not wait for the RTMP URL.
        if (LiveHouseInToken.getToken(getBaseContext()) != null) {
            // token exist => you can connect
            Log.v(TAG, "you can connect to LIVEhouse.in");
            if (liveHouseClient == null) {
                liveHouseClient = new com.sollalor.libs.LiveHouseIn.LiveHouseInClient(LiveHouseInToken.getToken(getBaseContext()));
            }

            if (connection != null) {
                connection.onConnected();
            }

            // The first session always starts a fetch; later sessions start one only while the URL
            // is still null, and the fetch itself returns early once both URLs are known.
            if (rtmpUrl == null || sessionCount <= 1) {
                refreshRtmpUrl();
            }
        } else {
            Log.e(TAG, "!!! no token ...");
            if (connection != null) {
                connection.onConnectError();
            }
        }
    }

    private void disconnect(IConnectionChangeListener connection) throws RemoteException {
        sessionCount--;
        if (connection != null) {
            connection.onDisconnected();
        }

        // The service stops only when no background job is marked busy and the count has dropped
        // to zero or below.
        if (!isBusy() && sessionCount <= 0)
            stopSelf();
    }

    private void refreshRtmpUrl() {
        // Network calls run on a new thread, and stateLock makes concurrent fetches and title
        // updates run one at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        broadcastState(404);
                        return;
                    }

                    setBusy(true);

                    // ensureValidToken returns true when no usable token could be had, so true
                    // here means failure, reported as 401.
                    if (ensureValidToken()) {
                        Log.e(TAG, "invalid token");
                        broadcastState(401);
                        setBusy(false);
                        return;
                    }

                    if (channelUrl != null && rtmpUrl != null) {
                        setBusy(false);
                        return;
                    }

                    // The account email is fetched once and stored in CdnFactory slot 2; later
                    // fetches skip the user request.
                    CdnFactory cdn = new CdnFactory(getBaseContext());
                    if (cdn.getDisplayName(2) == null) {
                        User user = liveHouseClient.userClient().getMe();
                        if (user == null) {
                            Log.e(TAG, "no user data!");
                            broadcastState(404);
                            setBusy(false);
                            return;
                        }

                        cdn.setDisplayName(2, user.email);
                    }

                    ChannelList allChannel = liveHouseClient.channelClient().getList();
                    if (allChannel == null || allChannel.channels == null || allChannel.channels.size() <= 0) {
                        Log.e(TAG, "unable to get channel info");
                        broadcastState(404);
                    }
                    else {
                        // Only the first channel in the list is used; its id and page URL are kept
                        // even when the broadcast address request fails.
                        String cid = allChannel.channels.get(0).id;
                        channelUrl = allChannel.channels.get(0).url;
                        ChannelBroadcastAddress addr = liveHouseClient.channelClient().getBroadcastAddress(cid);
                        if (addr == null || addr.url == null) {
                            String errorDesc = null;
                            if (addr != null) {
                                errorDesc = addr.error_description;
                                Log.e(TAG, "get RTMP error: " + addr.error);
                            }
                            else {
                                Log.e(TAG, "unable to get rtmp url");
                            }

                            // The server's error description, if one came back, goes to listeners
                            // with the 404; otherwise the message is null.
                            broadcastStateWithMessage(404, errorDesc);
                        }
                        else {
                            rtmpUrl = addr.url;
                            broadcastState(200);
                        }

                        // Set in both branches, so buildViewerBundle can query viewers even when
                        // the RTMP URL failed.
                        channelId = cid;
                    }

                    setBusy(false);
                }
            }
        }).start();
    }

    private Bundle buildChannelBundle() {
        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
            return null;
        }

        // Only the token check holds stateLock; the channel request below runs on the calling
        // binder thread without it.
        synchronized (stateLock) {
            if (ensureValidToken()) {
                Log.e(TAG, "queryChannel invalid token");
                return null;
            }
        }

        if (liveHouseClient == null) {
            Log.e(TAG, "no access object");
            return null;
        }

        Bundle bundle = new Bundle();
        ChannelList allChannel = liveHouseClient.channelClient().getList();
        // With no channels the bundle is empty rather than null, so null still means no network,
        // no token or no client.
        if (allChannel != null && allChannel.channels != null && allChannel.channels.size() > 0) {
            ChannelList.Channel nowChannel = allChannel.channels.get(0);
            bundle.putString("cdn_title", nowChannel.name);
            bundle.putString("cdn_description", nowChannel.description);
        }

        return bundle;
    }

    private Bundle buildViewerBundle() {
        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
            return null;
        }

        synchronized (stateLock) {
            if (ensureValidToken()) {
                Log.e(TAG, "queryViewers invalid token");
                return null;
            }
        }

        if (liveHouseClient == null) {
            Log.e(TAG, "no access object");
            return null;
        }

        Bundle bundle = new Bundle();
        // Uses the channel id stored by the last fetch, which is null until a fetch has read the
        // channel list.
        ChannelLiveInfo info = liveHouseClient.channelClient().getLiveInfo(channelId);
        if (info != null && info.channel != null) {
            bundle.putInt("viewers", info.channel.viewers);
        }
        else {
            // Zero is reported both when the channel has no viewers and when the live info request
            // fails.
            bundle.putInt("viewers", 0);
        }

        return bundle;
    }

    private void releaseResources() {

    }

    private final AVerStreamWraper streamer = new AVerStreamWraper();
    private volatile boolean streaming = false;
    private void startStreaming(final String dummy) {
        // Listeners get 201, then 202, at once; whether the stream is live is reported later from
        // the watch thread.
        broadcastState(201);
        streaming = true;
        broadcastState(202);

        setBusy(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                double lastBitRate = 0;
                boolean isTheErrorCode = false;

                int tick = 0;
                // Polls the native streamer every 200 ms until stopStreaming clears the flag, the
                // stream is sending, or the timeout hits.
                while (streaming) {
                    lastBitRate = streamer.getSendBitrate();
                    IAVerStreamer.EnumRtmpStatus code
                            = IAVerStreamer.EnumRtmpStatus.valueOf(
                            streamer.getRtmpStatus());
                    if (code.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NORMAL)
                            || code.equals(IAVerStreamer.EnumRtmpStatus
                            .RTMP_STATUS_NET_BITRATE_WARNING)) {
                        // True here means the status is normal or only a bitrate warning; the loop
                        // exits only once the bitrate is also above zero.
                        isTheErrorCode = true;
                        if (lastBitRate > 0) {
                            break;
                        }
                    } else {
                        isTheErrorCode = false;
                    }

                    tick++;

                    // not sending after 30s
                    if (tick > 30 * (1000 / 200)) {
                        setBusy(false);
                        broadcastState(511);
                        return;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                setBusy(false);
                // When stopStreaming ends the loop first, both conditions may not hold, and no 203
                // is sent.
                if (lastBitRate > 0 && isTheErrorCode) {
                    // only broadcast started when the status of rtmp-stream is normal
                    broadcastState(203);
                }
            }
        }).start();
    }

    private void stopStreaming(final long dummy) {
        broadcastState(204);
        // Clearing this flag ends the watch loop of startStreaming at its next check.
        streaming = false;
        broadcastState(205);

        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // close stream at least 5s
                try {
                    // Listeners get 200 only after 5 s, and the service counts as busy until then.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                setBusy(false);
                broadcastState(200);
            }
        }).start();
    }

    private String getRtmpUrl() {
        return rtmpUrl;
    }

    private String getChannelUrl() {
        return channelUrl;
    }

    private void setBusy(boolean yes) {
        busy = yes;
    }

    private boolean isBusy() {
        return busy;
    }

    /**
     * Only code 1 asks for a title update. Any other code gets 322 at once without a request, the
     * same code a successful update sends.
     */
    private void updateChannelTitle(int what, String title) {
        final ChannelUpdate.Request channelPostData = new ChannelUpdate.Request();
        if (what != 1) {
            broadcastState(322);
            return;
        }
        channelPostData.title = title;

        // Checked here to fail fast without a thread, and checked again on the worker, since the
        // network may drop in between.
        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
            broadcastState(323);
            return;
        }

        broadcastState(321);
        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        broadcastState(323);
                        setBusy(false);
                        return;
                    }

                    if (ensureValidToken()) {
                        Log.e(TAG, "invalid token");
                        broadcastState(323);
                        setBusy(false);
                        return;
                    }

                    ChannelList allChannel = liveHouseClient.channelClient().getList();
                    if (allChannel != null && allChannel.channels != null && allChannel.channels.size() > 0) {
                        ChannelList.Channel nowChannel = allChannel.channels.get(0);
                        String cid = nowChannel.id;
                        // A null or empty title falls back to the current channel name, so the
                        // update always sends a title.
                        if (channelPostData.title == null || channelPostData.title.isEmpty())
                            channelPostData.title = nowChannel.name;

                        // A non-null update response means success (322); a failed update or an
                        // empty channel list falls through to 323.
                        if (liveHouseClient.channelClient().update(cid, channelPostData) != null) {
                            broadcastState(322);
                            setBusy(false);
                            return;
                        } else {
                            Log.e(TAG, "update failed");
                        }
                    } else
                        Log.e(TAG, "no channel found");

                    broadcastState(323);
                    setBusy(false);
                }
            }
        }).start();
    }

    /**
     * Returns true when no usable token could be had and false when the current or a refreshed
     * token is valid. It locks the service object, not stateLock, so callers holding stateLock
     * take both locks in that order.
     */
    synchronized private boolean ensureValidToken() {
        if (liveHouseClient == null || liveHouseClient.getToken() == null) {
            return true;
        }

        if (!liveHouseClient.getToken().isExpired())
            return false;

        Log.w(TAG, "expired, get a new access token");
        boolean refreshResult = false;
        // Tries up to three refreshes and stops at the first that succeeds and leaves a token in
        // the client.
        for (int i = 0; i < 3; ++i) {
            refreshResult = liveHouseClient.refreshToken(getBaseContext(), LiveHouseInFragment.createOAuth2Client());
            if (refreshResult && liveHouseClient.getToken() != null) {
                return false;
            }
            Log.w(TAG, "what??? no refresh???");
        }

        if (refreshResult && liveHouseClient.getToken() != null) {
            return false;
        }

        Log.e(TAG, "clear the token");
        return true;
    }
}
