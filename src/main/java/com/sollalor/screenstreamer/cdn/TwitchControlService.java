/*
 * Bound Android service that keeps one Twitch API client and one IRC chat client and exposes them
 * to other processes through ControlBinder. Each addCallback counts a user, creates the API client
 * if needed, and on first use or while no ingest URL is known starts a background refresh of user,
 * channel, ingest URL and badges. Each removeCallback lowers the count and stops the service once
 * no user and no background job remains. The refresh, channel update and ingest fetch run on plain
 * threads under one shared lock, while the live monitor polls the native streamer; all of them
 * report integer status codes to the registered state listeners. A connectivity receiver drops
 * chat when the network is lost, and restores chat and retries the refresh when it returns.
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
import com.sollalor.callback.ChatChannelChangeListener;
import com.sollalor.callback.ChatEventListener;
import com.sollalor.callback.ICdnStateChangeListener;
import com.sollalor.callback.IConnectionChangeListener;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.libs.TwitchLibs.TwitchApiClient;
import com.sollalor.libs.TwitchLibs.irc.ChatUser;
import com.sollalor.libs.TwitchLibs.irc.TwitchIrcClient;
import com.sollalor.libs.TwitchLibs.json.TwitchBadges;
import com.sollalor.libs.TwitchLibs.json.TwitchChannel;
import com.sollalor.libs.TwitchLibs.json.TwitchStreams;
import com.sollalor.libs.TwitchLibs.json.TwitchUser;
import com.sollalor.screenstreamer.R;
import com.sollalor.network.NetworkUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TwitchControlService extends Service {
    private static final String TAG = "TwitchControlService";

    /**
     * Created lazily by connect or connectIrc, so it is null until a client has connected;
     * updateLiveStatus, getStreamStats and getChannelInfo return early on that state.
     */
    private TwitchApiClient twitchClient;
    private TwitchIrcClient ircClient;
    /**
     * Set under the service monitor while a connect thread runs, so another connectIrc call in
     * that window returns instead of starting a second connection.
     */
    private boolean ircConnecting = false;
    /**
     * Fetched during a refresh only when chat is enabled and a channel id is known; message
     * formatting adds no badge images while it is null.
     */
    private TwitchBadges badges;
    private String channelUrl;
    private String ingestUrl;
    private String channelName;
    private String channelId;
    private String userName;
    /**
     * Last status computed or dispatched; written by dispatchStatus, updateLiveStatus and the
     * worker threads.
     */
    private int statusCode;
    /**
     * Read once from a boolean resource at creation; gates the IRC work started by refresh,
     * disconnect and the network receiver, but not the binder's subscribe call.
     */
    private boolean chatEnabled = false;
    private boolean live;
    /**
     * Copy-on-write lists let dispatch loops iterate while binder threads add or remove listeners,
     * and let dispatchStatus remove a dead listener mid-loop without a
     * ConcurrentModificationException.
     */
    private final List<ICdnStateChangeListener> statusListeners =
            new CopyOnWriteArrayList<ICdnStateChangeListener>();

    private final List<ChatChannelChangeListener> channelListeners = new CopyOnWriteArrayList<ChatChannelChangeListener>();
    private final List<ChatEventListener> chatListeners = new CopyOnWriteArrayList<ChatEventListener>();
    /**
     * Number of connect calls minus disconnect calls, changed under the service monitor;
     * disconnect stops the service when it reaches zero.
     */
    private int useCount = 0;
    /**
     * Counts the background jobs running, so that a disconnect() arriving in the middle of one
     * does not stop the service.
     */
    private int busyCount = 0;
    /**
     * Built once, so every bind receives the same stub.
     */
    private final ControlBinder binder = new ControlBinder(this);

    @Override
    public void onCreate() {
        super.onCreate();
        chatEnabled = getResources().getBoolean(R.bool.feature_enable_twitch_chat_room);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service instance.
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
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all had unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Each setBusy(true) needs exactly one matching setBusy(false) on every exit path of its job;
     * an unmatched one leaves isBusy true and disconnect will never stop the service.
     */
    private synchronized void setBusy(boolean busy) {
        busyCount += busy ? 1 : -1;
    }

    private synchronized boolean isBusy() {
        return busyCount > 0;
    }

    /**
     * Forwards each CdnServiceStub call to a private method of the service; the weak reference
     * keeps the stub from holding the service reachable on its own.
     */
    static class ControlBinder extends CdnServiceStub {
        final WeakReference<TwitchControlService> service;

        ControlBinder(TwitchControlService service) {
            this.service = new WeakReference<TwitchControlService>(service);
        }

        @Override
        public void start2() {
            service.get().onIdle();
        }

        @Override
        public void stop() {
            service.get().clearStreamInfo();
        }

        @Override
        public void addCallback(IConnectionChangeListener listener) throws RemoteException {
            service.get().connect(listener);
        }

        @Override
        public void removeCallback(IConnectionChangeListener listener) throws RemoteException {
            service.get().disconnect(listener);
        }

        @Override
        public void setRegion(String streamUrl) {
            service.get().startLiveMonitor(streamUrl);
        }

        @Override
        public void setInterval(long delayMs) {
            service.get().stopLiveMonitor(delayMs);
        }

        @Override
        public String getVersion() {
            return service.get().getIngestUrl();
        }

        @Override
        public String getEndpoint() {
            return service.get().getChannelUrl();
        }

        @Override
        public void setConfigValue(int command, String data) {
            service.get().dispatchCommand(command, data);
        }

        @Override
        public Bundle getBundle(int type) {
            // Type 1 yields channel title and game, type 201 yields viewer, follower and view
            // counts; both make network calls on the calling binder thread.
            switch (type) {
                case 1:
                    return service.get().getChannelInfo();
                case 201:
                    return service.get().getStreamStats();
                default:
                    return null;
            }
        }

        @Override
        public void addListener(ICdnStateChangeListener listener) {
            service.get().addStatusListener(listener);
        }

        @Override
        public void removeListener(ICdnStateChangeListener listener) {
            service.get().removeStatusListener(listener);
        }

        @Override
        public int getStatus() {
            // Makes two API calls on the binder thread and reports 203 when a stream is live, 200
            // otherwise.
            return service.get().updateLiveStatus() ? 203 : 200;
        }

        @Override
        public boolean isReady() {
            return service.get().isChatRoomEnabled();
        }
        @Override
        public void subscribe(String channelName) {
            service.get().connectIrc(channelName);
        }

        @Override
        public void unsubscribe(String channelName) {
            service.get().disconnectIrc(channelName);
        }

        @Override
        public void addChannelListener(final ChatChannelChangeListener listener) {
            service.get().addChannelListener(listener);
        }

        @Override
        public void addEventListener(ChatEventListener listener) {
            service.get().addChatListener(listener);
        }

        @Override
        public void removeChannelListener(ChatChannelChangeListener listener) {
            service.get().removeChannelListener(listener);
        }

        @Override
        public void removeEventListener(ChatEventListener listener) {
            service.get().removeChatListener(listener);
        }
    }

    /**
     * Live means the stream lookup returned a container whose stream field is set; with no client
     * it returns false without touching live or statusCode.
     */
    private boolean updateLiveStatus() {
        if (twitchClient == null) {
            return false;
        }
        TwitchChannel channel = twitchClient.fetchChannel();
        TwitchStreams steamsContainer = twitchClient.fetchChannelStream(channel);
        live = (steamsContainer != null && steamsContainer.stream != null);
        statusCode = live ? 203 : 200;
        return live;
    }

    private void clearStreamInfo() {
        ingestUrl = null;
        channelUrl = null;
        channelName = null;
        userName = null;
    }

    /**
     * Counts the user, creates the API client on first use, acknowledges the listener, then
     * refreshes when this is the only user or the ingest URL is still unknown. Example: with two
     * users already connected and ingestUrl set, a third connect makes useCount 3 and skips the
     * refresh.
     */
    private void connect(IConnectionChangeListener listener) throws RemoteException {
        synchronized (this) {
            ++useCount;
        }
        if (twitchClient == null) {
            twitchClient = new TwitchApiClient(getApplicationContext(),
                    TwitchFragment.createTwitchConfig());
        }
        if (listener != null) {
            listener.onConnected();
        }
        if (ingestUrl == null || useCount <= 1) {
            refreshChannelInfo();
        }
    }

    /**
     * Always notifies the listener, but stops the service only when no users remain and no
     * background job is counted busy. Example: after connect, connect, disconnect, useCount is 1
     * and the service logs that it is still running.
     */
    private void disconnect(IConnectionChangeListener listener) throws RemoteException {
        synchronized (this) {
            --useCount;
        }
        if (listener != null) {
            listener.onDisconnected();
        }
        if (!isBusy() && useCount <= 0) {
            // Leaving the channel and closing the IRC socket before stopSelf keeps the chat
            // connection from outliving the service.
            if (chatEnabled) {
                disconnectIrc(null);
                if (ircClient != null) {
                    ircClient.disconnect();
                }
            }
            stopSelf();
            Log.v(TAG, "bye bye! no one is using me");
        }
        else {
            Log.v(TAG, "still running");
        }
    }

    /**
     * Native wrapper that the live monitor polls for send bitrate and RTMP status.
     */
    private final AVerStreamWraper streamWrapper = new AVerStreamWraper();
    /**
     * Volatile because the monitor thread reads it while a binder call clears it in
     * stopLiveMonitor.
     */
    private volatile boolean streaming = false;
    /**
     * Announces 201 and 202, marks the service busy so disconnect cannot stop it, then polls the
     * native streamer on a new thread.
     */
    private void startLiveMonitor(final String rtmpUrl) {
        notifyStatus(201);
        streaming = true;
        notifyStatus(202);
        setBusy(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                boolean statusIsGood = false;
                double rate = 0;
                // Polls every 200 ms until the RTMP status is normal or a bitrate warning with a
                // positive send bitrate, or until streaming is cleared. After 300 polls, about 60
                // s on top of the first 2 s pause, it reports 511 and releases the busy mark.
                for (int waitCount = 0; streaming; ++waitCount) {
                    rate = streamWrapper.getSendBitrate();
                    IAVerStreamer.EnumRtmpStatus status =
                            IAVerStreamer.EnumRtmpStatus.valueOf(streamWrapper.getRtmpStatus());
                    if (status.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NORMAL) ||
                            status.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NET_BITRATE_WARNING)) {
                        statusIsGood = true;
                        if (rate > 0) {
                            break;
                        }
                    } else {
                        statusIsGood = false;
                    }

                    if (waitCount >= 300) {
                        setBusy(false);
                        statusCode = 511;
                        notifyStatus(statusCode);
                        return;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A loop ended by stopLiveMonitor without a good reading sends nothing here; 203
                // goes out only when the last reading had a good status and a positive rate.
                setBusy(false);
                if (rate > 0 && statusIsGood) {
                    statusCode = 203;
                    notifyStatus(statusCode);
                }
            }
        }).start();
    }

    /**
     * Announces 204 and 205 and clears streaming so the monitor loop ends, then on a new thread
     * waits a fixed 5 s before reporting 200 and releasing the busy mark.
     */
    private void stopLiveMonitor(long delayMs) {
        notifyStatus(204);
        streaming = false;
        notifyStatus(205);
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
                statusCode = 200;
                notifyStatus(statusCode);
            }
        }).start();
    }

    private void onIdle() {

    }

    private String getIngestUrl() {
        return ingestUrl;
    }

    private String getChannelUrl() {
        return channelUrl;
    }

    /**
     * Command 302 refetches the ingest URL, 301 passes data as the status text, 1 passes data as
     * the game; any other command is answered at once with 322 and no payload.
     */
    private void dispatchCommand(int cmd, String data) {
        switch (cmd) {
            case 302:
                fetchIngestUrl();
                break;
            case 301:
                updateChannel(null, data);
                break;
            case 1:
                updateChannel(data, null);
                break;
            default:
                notifyStatus(322);
        }
    }

    private void addStatusListener(ICdnStateChangeListener listener) {
        statusListeners.add(listener);
    }

    private void removeStatusListener(ICdnStateChangeListener listener) {
        statusListeners.remove(listener);
    }

    private void notifyStatus(int status) {
        dispatchStatus(status, null);
    }

    /**
     * Every dispatched status is also stored in statusCode. A RemoteException from one listener
     * does not skip the others, and a listener whose process has died is removed.
     */
    private void dispatchStatus(int status, String bundle) {
        statusCode = status;
        for (final ICdnStateChangeListener listener : statusListeners) {
            try {
                // The string payload is null for plain status changes, channel JSON or the ingest
                // URL for 322 results.
                listener.onStateChanged(status, bundle);
            } catch (DeadObjectException e) {
                statusListeners.remove(listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once when both channel URL and ingest URL are known. Otherwise it reads the user,
     * whose display name, or login name when none, goes to CdnFactory.setDisplayName with index 0,
     * then stores channel name, id, ingest URL and URL, fetches badges and starts chat when
     * enabled, and finally reports 200 as not live.
     */
    private void refreshChannelInfo() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The busy mark is taken before waiting for the lock, so a refresh queued behind
                // another job already keeps disconnect from stopping the service.
                setBusy(true);
                synchronized (lock) {
                    boolean quit = channelUrl != null && ingestUrl != null;
                    if (quit) {
                        setBusy(false);
                        return;
                    }

                    // Without a network it reports 404 and leaves every stored field unchanged.
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        Log.w(TAG, "no network");
                        setBusy(false);
                        notifyStatus(404);
                        return;
                    }

                    CdnFactory factory = new CdnFactory(getBaseContext());
                    TwitchUser user = twitchClient.fetchUser();
                    if (user != null) {
                        String cdnName = user.display_name != null ?
                                user.display_name :
                                user.name;
                        factory.setDisplayName(0, cdnName);
                        userName = user.name;
                    }

                    TwitchChannel channel = twitchClient.fetchChannel();
                    if (channel != null) {
                        channelName = channel.name;
                        channelId = String.valueOf(channel._id);
                        ingestUrl = twitchClient.getIngestUrl(channel);
                        channelUrl = channel.url;
                    }
                    else {
                        // A failed channel fetch clears name and id but keeps any ingest URL and
                        // channel URL stored before.
                        channelName = null;
                        channelId = null;
                    }
                    if (chatEnabled) {
                        if (channelId != null) {
                            badges = twitchClient.fetchBadges(channelId);
                        }
                        // connectIrc needs userName, which is set above only when the user fetch
                        // succeeded; otherwise it logs and returns.
                        connectIrc(null);
                    }

                    live = false;
                    statusCode = 200;
                    notifyStatus(statusCode);
                    setBusy(false);
                }
            }
        }).start();
    }

    /**
     * Serialises refreshChannelInfo, updateChannel and fetchIngestUrl so that only one of them
     * talks to the API at a time.
     */
    private final Object lock = new Object();
    /**
     * Either argument may be null: command 1 passes only a game and 301 only a status text.
     * Reports 321 at once, then under the lock pushes the change, rereads the channel and sends it
     * as JSON with 322, or 323 when there is no network or the reread fails.
     */
    private void updateChannel(final String game, final String statusText) {
        notifyStatus(321);
        new Thread(new Runnable() {

            @Override
            public void run() {
                setBusy(true);

                synchronized (lock) {
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        notifyStatus(323);
                        setBusy(false);
                        return;
                    }

                    twitchClient.updateChannel(game, statusText, -1);
                    TwitchChannel channel = twitchClient.fetchChannel();
                    if (channel != null) {
                        Gson gson = new Gson();
                        String json = gson.toJson(channel);
                        dispatchStatus(322, json);
                    }
                    else {
                        notifyStatus(323);
                    }

                    setBusy(false);
                }
            }
        }).start();
    }

    /**
     * Follows the pattern of updateChannel: 321 at once, then under the lock stores the new ingest
     * URL and sends it as the 322 payload, or reports 323.
     */
    private void fetchIngestUrl() {
        notifyStatus(321);
        new Thread(new Runnable() {

            @Override
            public void run() {
                setBusy(true);

                synchronized (lock) {
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        notifyStatus(323);
                        setBusy(false);
                        return;
                    }


                    TwitchChannel channel = twitchClient.fetchChannel();
                    if (channel != null) {
                        ingestUrl = twitchClient.getIngestUrl(channel);
                        dispatchStatus(322, ingestUrl);
                    }
                    else {
                        notifyStatus(323);
                    }

                    setBusy(false);
                }
            }
        }).start();
    }

    /**
     * Returns null without a network or an API client; otherwise a bundle that stays empty when no
     * stream is returned. channelId is null until a refresh has fetched the channel.
     */
    private Bundle getStreamStats() {
        Bundle bundle = null;
        if (NetworkUtils.isNetworkAvailable(getBaseContext()) && twitchClient != null) {
            TwitchStreams streams = twitchClient.fetchStream(channelId);
            bundle = new Bundle();
            if (streams != null && streams.stream != null) {
                bundle.putInt("viewers", streams.stream.viewers);
                if (streams.stream.channel != null) {
                    bundle.putInt("followers", streams.stream.channel.followers);
                    bundle.putInt("views", streams.stream.channel.views);
                }
            }
        }

        return bundle;
    }

    /**
     * Returns null without a network or an API client; cdn_title holds the channel status text and
     * game is added only when set.
     */
    private Bundle getChannelInfo() {
        Bundle bundle = null;
        if (NetworkUtils.isNetworkAvailable(getBaseContext()) && twitchClient != null) {
            TwitchChannel channel = twitchClient.fetchChannel();
            bundle = new Bundle();
            if (channel != null) {
                bundle.putString("cdn_title", channel.status);
                if (channel.game != null) {
                    bundle.putString("game", channel.game);
                }
            }
        }

        return bundle;
    }

    /**
     * Reads the same resource as chatEnabled, so both answers agree.
     */
    private boolean isChatRoomEnabled() {
        return getResources().getBoolean(R.bool.feature_enable_twitch_chat_room);
    }

    /**
     * Duplicates are ignored, so a listener added twice receives each event once.
     */
    private void addChatListener(ChatEventListener listener) {
        if (!chatListeners.contains(listener)) {
            chatListeners.add(listener);
        }
    }

    private void removeChatListener(ChatEventListener listener) {
        if (chatListeners.contains(listener)) {
            chatListeners.remove(listener);
        }
    }

    private void addChannelListener(ChatChannelChangeListener listener) {
        if (!channelListeners.contains(listener)) {
            channelListeners.add(listener);
        }
    }

    private void removeChannelListener(ChatChannelChangeListener listener) {
        if (channelListeners.contains(listener)) {
            channelListeners.remove(listener);
        }
    }

    /**
     * Needs userName from a refresh. Builds the IRC client once with the API token, then either
     * starts a connect thread or, when already connected, attaches the listeners and joins
     * channelName directly. Being synchronized on the service, together with ircConnecting, allows
     * only one connect attempt at a time.
     */
    private synchronized void connectIrc(String channel) {
        if (userName == null) {
            Log.e(TAG, "no user name");
            return;
        }
        if (ircClient == null) {
            if (twitchClient == null) {
                twitchClient = new TwitchApiClient(getApplicationContext(),
                        TwitchFragment.createTwitchConfig());
            }
            ircClient = new TwitchIrcClient(userName, twitchClient.getToken());
        }
        if (ircConnecting) {
            return;
        }
        if (!ircClient.isConnected()) {
            ircConnecting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "connect to TwitchIRC");
                    ircClient.connect();
                    // Listeners are attached only when a channel name is known; a failed connect
                    // detaches them so no stale listener remains.
                    if (ircClient.isConnected()) {
                        if (channelName != null) {
                            ircClient.setEventListener(ircMembershipListener);
                            ircClient.setMessageListener(ircMessageListener);
                            ircClient.setClearChatListener(ircChannelListener);
                            ircClient.joinTwitchChannel(channelName);
                        }
                    } else {
                        Log.w(TAG, "what the ... not connected");
                        ircClient.setEventListener(null);
                        ircClient.setMessageListener(null);
                        ircClient.setClearChatListener(null);
                    }
                    // Reset under the same monitor connectIrc holds, so the next call sees the
                    // finished attempt.
                    synchronized (TwitchControlService.this) {
                        ircConnecting = false;
                    }
                }
            }).start();
        }
        else {
            if (channelName != null) {
                ircClient.setEventListener(ircMembershipListener);
                ircClient.setMessageListener(ircMessageListener);
                ircClient.setClearChatListener(ircChannelListener);
                ircClient.joinTwitchChannel(channelName);
            }
        }
    }

    /**
     * Leaves the stored channel and detaches the message and clear-chat listeners, while the
     * membership listener stays attached; does nothing when the client is absent or not connected.
     */
    private void disconnectIrc(String channel) {
        if (ircClient != null && ircClient.isConnected()) {
                ircClient.leaveChannel(channelName);
            ircClient.setMessageListener(null);
            ircClient.setClearChatListener(null);
        }
    }

    /**
     * Builds an HTML user name, prefixed with a badge image when badges and a badge URL exist, and
     * passes both raw and formatted text to each chat listener. A RemoteException from one
     * listener ends delivery to the listeners after it.
     */
    private final TwitchIrcClient.MessageListener ircMessageListener =
            new TwitchIrcClient.MessageListener() {
                @Override
                public void onMessage(String channel, ChatUser chatUser, String message) {
                    try {
                        String htmlName = chatUser.toHtmlName();
                        if (badges != null) {
                            String badgeUrl = chatUser.getBadgeUrl(badges);
                            if (badgeUrl != null) {
                                htmlName = String.format("<img src='%s' /> %s", badgeUrl, htmlName);
                            }
                        }

                        String htmlMessage = chatUser.formatMessage(message);
                        for (final ChatEventListener listener : chatListeners) {
                            listener.onMemberEvent(channel, chatUser.displayName, htmlName, message, htmlMessage);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Clear-chat events reach chat listeners through ChatEventListener.onMessage with the channel
     * and the affected user name.
     */
    private final TwitchIrcClient.ClearChatListener ircChannelListener =
            new TwitchIrcClient.ClearChatListener() {
                @Override
                public void onClearChat(String channel, String username) {
                    try {
                        for (final ChatEventListener listener : chatListeners) {
                            listener.onMessage(channel, username);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Joins and parts go to the channel listeners; other channel events are dropped.
     */
    private final TwitchIrcClient.ChannelEventListener ircMembershipListener =
            new TwitchIrcClient.ChannelEventListener() {
                @Override
                public void onChannelJoin(String channel, String userDisplayName) {
                    try {
                        for (final ChatChannelChangeListener l : channelListeners) {
                            l.onChannelJoined(channel, userDisplayName);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onChannelEvent(String channel, String type, String username, String channelLabel) {

                }

                @Override
                public void onChannelPart(String channel, String name) {
                    try {
                        for (final ChatChannelChangeListener l : channelListeners) {
                            l.onChannelLeft(channel, name);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * On loss of connectivity it closes chat. For an active network in state CONNECTED it retries
     * the refresh when a client exists, users are connected and the ingest URL is still missing,
     * and reconnects chat; in state DISCONNECTED it closes chat, and every other state is ignored.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                Log.w(TAG, "network disconnected");
                if (chatEnabled) {
                    disconnectIrc(null);
                    if (ircClient != null) {
                        ircClient.disconnect();
                    }
                }
            }
            else {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.getState() != null) {
                    switch (activeNetwork.getState()) {
                        case CONNECTED:
                            if (twitchClient != null && getIngestUrl() == null && useCount > 0) {
                                refreshChannelInfo();
                            }
                            if (chatEnabled) {
                                connectIrc(null);
                            }
                            break;

                        case DISCONNECTED:
                            if (chatEnabled) {
                                Log.d(TAG, "disconnect from TwitchIRC");
                                disconnectIrc(null);
                                if (ircClient != null) {
                                    ircClient.disconnect();
                                }
                            }
                            break;

                        case CONNECTING:
                        case DISCONNECTING:
                        case SUSPENDED:
                        case UNKNOWN:
                        default:
                            break;
                    }
                }
            }
        }
    };
}
