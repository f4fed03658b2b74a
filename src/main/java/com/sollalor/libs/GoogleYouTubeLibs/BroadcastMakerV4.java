/*
 * Drives the YouTube Live API through the YouTube client wrapper. It creates a broadcast and an
 * RTMP stream and binds them, then starts the event by polling until the stream turns active and
 * the broadcast goes live. It also edits broadcast metadata, swaps in a new stream, reads video
 * data and cleans up old broadcasts and streams. State is shared through the static mYoutube
 * client, the current mLiveBroadcast, the cached rtmp_url and http_url, and current_state;
 * refreshYouTubeToken runs before each group of requests. createBroadcast or resumeBroadcastById
 * must set mLiveBroadcast before sendStartEvent. Results go to one IBroadcastUpdateCallback and to
 * registered listeners, while the volatile flags isPaused and canStreaming let other threads stop
 * the polling loops.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.sollalor.libs.YouTubeLibs.HttpErrorException;
import com.sollalor.libs.YouTubeLibs.YouTube;
import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeOAuth2;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoGetRatingResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoLiveStreamingDetails;
import com.google.api.services.youtube.model.VideoRating;
import com.google.api.services.youtube.model.VideoStatistics;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Works on one current broadcast at a time, held in mLiveBroadcast. Public operations act on it
 * and report through MainCallback when one is set. With no callback set, most failures are only
 * logged or printed, and the caller learns of them only through getState or the URL getters.
 */
public class BroadcastMakerV4 implements Parcelable, IBroadcastMaker {
    public static final String BROADCAST_TIMEOUT_NEEDDELETE = "_broadcast_timeout_needdelete";
    public static final String CREATE_BROADCAST_FAILED = "_create_broadcast_failed";
    /**
     * Nothing is read from the parcel: createFromParcel returns an instance from the no-argument
     * constructor, and writeToParcel writes nothing. A recreated instance therefore has no
     * context, credential, token or broadcast until the caller supplies them.
     */
    public static final Parcelable.Creator<BroadcastMakerV4> CREATOR = new Parcelable.Creator<BroadcastMakerV4>() {
        @Override // android.os.Parcelable.Creator
        public BroadcastMakerV4 createFromParcel(Parcel parcel) {
            return new BroadcastMakerV4();
        }

        @Override // android.os.Parcelable.Creator
        public BroadcastMakerV4[] newArray(int i) {
            return new BroadcastMakerV4[i];
        }
    };
    /**
     * Static, so every instance shares one client. The five-argument constructor,
     * refreshYouTubeToken and setRefreshToken each replace it, so a token refresh in one instance
     * changes the client that all other instances use.
     */
    private static YouTube mYoutube = null;
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final String LOGTAG = "BroadcastMakerV4";
    private static final boolean DEBUG = false;
    private static final boolean TIME_DUMP_FLAG = false;
    public static final int PRIVACY_UNLISTED = 2001;
    public static final int PRIVACY_PUBLIC = 2002;
    public static final int PRIVACY_PRIVATE = 2003;
    private static final String TAG_TIME_ELAPSED = "TIME_ELAPSED";
    /**
     * Time limits in milliseconds: TIMEOUT_LIMIT caps each start-up polling loop at 60000,
     * INITIAL_BUFFERING_TIME is the 3000 wait before the first stream poll, and DELAY_TIME is the
     * 1000 pause between polls.
     */
    private static long TIMEOUT_LIMIT = 60000;
    private static long INITIAL_BUFFERING_TIME = 3000;
    private static int DELAY_TIME = 1000;
    private static final String TAG_CALLBACK = "CALLBACK";
    /**
     * Volatile because another thread can clear it through setCanStreaming or stopBroadcast while
     * a polling loop in sendStartEvent reads it. Clearing it makes the loop return at its next
     * check without calling back.
     */
    private volatile boolean canStreaming = false;
    private Context mContext;
    private GoogleAccountCredential mCredential;
    private String mDescription;
    private YouTubeOAuth2 mOAuth2;
    private String mPrivay;
    private String mResolution;
    private YouTubeToken mToken;
    private String mTtitle;
    private String mAppName = null;
    private String bitrate_str = "360p";
    /**
     * HashSets, so registering the same listener twice adds it once. The notify helpers iterate
     * these sets with no defined order among listeners.
     */
    private HashSet<LiveBroadcastStateListener> registeredLiveBroadcastStateListenerSet = new HashSet<>();
    private HashSet<LiveStreamStateListener> registeredLiveStreamStateListenerSet = new HashSet<>();
    /**
     * Ingestion target built as ingestion address + "/" + stream name, for example address A and
     * name K give "A/K". Both "" and null mean not ready to getRtmpUrl. Abort, create failure,
     * sign-out and stop set it to null.
     */
    String rtmp_url = "";
    private String http_url = "";
    /**
     * Volatile pause flag set by the activity lifecycle hooks and read by both polling loops.
     * While it is true the loops exit and report nothing further.
     */
    private volatile boolean isPaused = false;
    private boolean isCreating = false;
    private static final String YOUTUBE_HTTP_PREFIX = "https://www.youtube.com/watch?v=";
    /**
     * Current broadcast as last returned by the server after a bind or update. null means none is
     * in use; sendStartEvent and the Update methods then report a failure instead of calling the
     * API.
     */
    LiveBroadcast mLiveBroadcast = null;
    private IBroadcastUpdateCallback MainCallback = null;
    private State current_state = State.uninitialized;

    /**
     * Local phases set by createBroadcast, the polling loops, refreshState and onStopStreaming.
     * The testing value is only passed to abortStartEvent to pick a log line and is never stored
     * in current_state.
     */
    public enum State {
        uninitialized,
        requested,
        ready,
        testing,
        streaming,
        ended
    }

    /**
     * Filters for getList: 1001 to 1004 map to the "all", "active", "completed" and "upcoming"
     * broadcast status values.
     */
    public static final int LIST_STATUS_ALL = 1001;
    public static final int LIST_STATUS_ACTIVITY = 1002;
    public static final int LIST_STATUS_COMPLETED = 1003;
    public static final int LIST_STATUS_UPCOMING = 1004;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel parcel) {
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
    }

    public LiveBroadcast getUsingBroadcast() {
        return this.mLiveBroadcast;
    }

    public BroadcastMakerV4() {
    }

    /**
     * Builds the shared static client from the given token at once, so each new instance replaces
     * the client that any earlier instance was using.
     */
    public BroadcastMakerV4(Context mContext, YouTubeOAuth2 mOAuth2, YouTubeToken mToken, GoogleAccountCredential mCredential, String mAppName) {
        this.mContext = mContext;
        this.mOAuth2 = mOAuth2;
        this.mToken = mToken;
        mYoutube = new YouTube(YouTubeAPI.JSON_FACTORY, mToken);
        this.mCredential = mCredential;
        this.mAppName = mAppName;
    }

    /**
     * Replaces the single callback rather than adding one; passing null silences every
     * MainCallback report.
     */
    public void resetCallback(IBroadcastUpdateCallback callback) {
        this.MainCallback = callback;
    }

    public void registerLiveStreamStateCallback(LiveStreamStateListener listener) {
        this.registeredLiveStreamStateListenerSet.add(listener);
    }

    public void registerLiveBroadcastStateCallback(LiveBroadcastStateListener listener) {
        this.registeredLiveBroadcastStateListenerSet.add(listener);
    }

    public void unregisterLiveStreamStateCallback(LiveStreamStateListener listener) {
        this.registeredLiveStreamStateListenerSet.remove(listener);
    }

    public void unregisterLiveBroadcastStateCallback(LiveBroadcastStateListener listener) {
        this.registeredLiveBroadcastStateListenerSet.remove(listener);
    }

    public YouTubeToken getToken() {
        return this.mToken;
    }

    /**
     * Only the "active" value reaches listeners, through onActive; every other value is ignored.
     */
    private void onLiveStreamStateChange(String state) {
        if (state.equals("active")) {
            Iterator<LiveStreamStateListener> it = this.registeredLiveStreamStateListenerSet.iterator();
            while (it.hasNext()) {
                LiveStreamStateListener listener = it.next();
                listener.onActive();
            }
        }
    }

    /**
     * "testing" triggers onTesting, and both "live" and "liveStarting" trigger onLive. Any other
     * lifecycle value is dropped, and null is only logged.
     */
    private void onLiveBroadcastStateChange(String state) {
        if (state == null) {
            Log.e(LOGTAG, "0216 state error is null");
        } else if (state.equals("testing")) {
            Iterator<LiveBroadcastStateListener> it = this.registeredLiveBroadcastStateListenerSet.iterator();
            while (it.hasNext()) {
                LiveBroadcastStateListener listener = it.next();
                listener.onTesting();
            }
        } else if (state.equals("live") || state.equals("liveStarting")) {
            Iterator<LiveBroadcastStateListener> it2 = this.registeredLiveBroadcastStateListenerSet.iterator();
            while (it2.hasNext()) {
                LiveBroadcastStateListener listener2 = it2.next();
                listener2.onLive();
            }
        }
    }

    /**
     * Clears both URLs before notifying, so a listener that asks for getRtmpUrl gets null and the
     * no-argument getWatchUrl falls back to the broadcast id only while mLiveBroadcast is still
     * set.
     */
    private void onLiveBroadcastStartAbort() {
        this.rtmp_url = null;
        this.http_url = null;
        Iterator<LiveBroadcastStateListener> it = this.registeredLiveBroadcastStateListenerSet.iterator();
        while (it.hasNext()) {
            LiveBroadcastStateListener listener = it.next();
            listener.onAbort();
        }
    }

    YouTube getYouTube() {
        return mYoutube;
    }

    /**
     * Synchronized so that two threads do not rebuild the token and the shared client at the same
     * time. With a credential it always fetches a token from it and rebuilds the client. On
     * IOException or GoogleAuthException the old token and client stay in place. Without a
     * credential it goes through YouTubeAPI instead.
     */
    synchronized void refreshYouTubeToken() {
        if (this.mCredential != null) {
            try {
                String refreshToken = this.mCredential.getToken();
                this.mToken = new YouTubeToken(refreshToken, 0L, null);
                mYoutube = new YouTube(YouTubeAPI.JSON_FACTORY, this.mToken);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e2) {
                e2.printStackTrace();
                Log.e(LOGTAG, "refresh GoogleAuthException: " + e2.getMessage());
            }
        } else {
            // The refresh runs only when YouTubeAPI.isTokenValid returns false. If
            // YouTubeAPI.refreshToken returns null, mToken becomes null but the old client is
            // kept.
            boolean isTokenExpired = YouTubeAPI.isTokenValid(this.mToken);
            if (!isTokenExpired) {
                Log.w(LOGTAG, "refresh new YouTube access token");
                this.mToken = YouTubeAPI.refreshToken(this.mContext, this.mOAuth2);
                if (this.mToken != null) {
                    mYoutube = new YouTube(YouTubeAPI.JSON_FACTORY, this.mToken);
                }
            }
        }
    }

    /**
     * Starts a second broadcast with the current title, description and privacy but a new CDN
     * format. mLiveBroadcast and its snippet and status must be non-null, and createBroadcast then
     * replaces mLiveBroadcast with the new one.
     */
    private void CloneNewBroadcast(String SourceFormat) {
        this.mTtitle = this.mLiveBroadcast.getSnippet().getTitle();
        this.mDescription = this.mLiveBroadcast.getSnippet().getDescription();
        this.mPrivay = this.mLiveBroadcast.getStatus().getPrivacyStatus();
        createBroadcast(this.mTtitle, this.mDescription, SourceFormat, this.mPrivay);
    }

    /**
     * Blocking two-step setup. First it inserts the broadcast. Then it inserts an RTMP stream in
     * the given format, records its ingestion URL and binds it to the broadcast. Only after the
     * bind succeeds does the state become ready, mLiveBroadcast become the bound broadcast and the
     * callback get true. Any caught failure sets the state back to uninitialized, clears the URLs,
     * notifies onCreateFailed listeners and reports false.
     */
    public void createBroadcast(String Title, String Description, String Format, String Privacy) {
        long overallStartMillis = System.currentTimeMillis();
        refreshYouTubeToken();
        this.current_state = State.requested;
        this.mTtitle = Title;
        this.mDescription = Description;
        this.mResolution = Format;
        this.mPrivay = Privacy;
        LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
        broadcastSnippet.setTitle(Title);
        broadcastSnippet.setDescription(Description);
        // The scheduled start is set three seconds ahead of the device clock at request time,
        // which is the time the API receives in the snippet.
        broadcastSnippet.setScheduledStartTime(new DateTime(System.currentTimeMillis() + 3000));
        LiveBroadcastStatus status = new LiveBroadcastStatus();
        status.setPrivacyStatus(Privacy);
        LiveBroadcastContentDetails broadcastContentDetails = new LiveBroadcastContentDetails();
        MonitorStreamInfo monitorStream = new MonitorStreamInfo();
        monitorStream.setEnableMonitorStream(false);
        broadcastContentDetails.setMonitorStream(monitorStream);
        LiveBroadcast broadcast = new LiveBroadcast();
        broadcast.setKind("youtube#liveBroadcast");
        broadcast.setSnippet(broadcastSnippet);
        broadcast.setStatus(status);
        broadcast.setContentDetails(broadcastContentDetails);
        LiveBroadcast insertedBroadcast;
        try {
            YouTube.LiveBroadcasts.Insert liveBroadcastInsert = mYoutube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast);
            insertedBroadcast = liveBroadcastInsert.execute();
        } catch (IOException e) {
            Log.e(LOGTAG, "IOException: " + e.getMessage() + "\nCreate Failed");
            insertedBroadcast = null;
        } catch (HttpErrorException e2) {
            e2.printStackTrace();
            Log.e(LOGTAG, "insert LiveBroadcast HttpErrorException: " + e2.getMessage());
            insertedBroadcast = null;
        }
        // On a failed insert no stream is created and http_url keeps no value, because
        // onLiveBroadcastCreateFailed sets both URLs to null.
        if (insertedBroadcast == null) {
            this.current_state = State.uninitialized;
            onLiveBroadcastCreateFailed();
            this.mLiveBroadcast = null;
            if (this.MainCallback != null) {
                this.MainCallback.createBroadcastReady(false);
                return;
            }
            return;
        }
        // The watch URL is known as soon as the broadcast has an id, before any stream exists, so
        // getWatchUrl works even if the stream step fails later.
        this.http_url = "https://www.youtube.com/watch?v=" + insertedBroadcast.getId();
        LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
        streamSnippet.setTitle(this.mAppName);
        CdnSettings cdnSettings = new CdnSettings();
        cdnSettings.setFormat(Format);
        cdnSettings.setIngestionType("rtmp");
        LiveStream stream = new LiveStream();
        stream.setKind("youtube#liveStream");
        stream.setSnippet(streamSnippet);
        stream.setCdn(cdnSettings);
        // The token is refreshed again between the broadcast insert and the stream insert, so the
        // second request gets a new client if the token went invalid in between.
        refreshYouTubeToken();
        try {
            YouTube.LiveStreams.Insert liveStreamInsert = mYoutube.liveStreams().insert("snippet,cdn", stream);
            LiveStream returnedStream = liveStreamInsert.execute();
            // A null stream response skips both the bind and the callback. current_state then
            // stays requested and mLiveBroadcast keeps whatever it held before this call.
            if (returnedStream != null) {
                if (returnedStream.getCdn() != null && returnedStream.getCdn().getIngestionInfo() != null) {
                    // rtmp_url is updated only when the CDN and its ingestion info are both
                    // present; otherwise it keeps its earlier value.
                    this.rtmp_url = returnedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + returnedStream.getCdn().getIngestionInfo().getStreamName();
                }
                // Binding attaches the new stream to the broadcast. The returned broadcast carries
                // the bound stream id that later status checks, stream swaps and cleanup read.
                YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts().bind(insertedBroadcast.getId(), "id,snippet,status,contentDetails");
                liveBroadcastBind.setStreamId(returnedStream.getId());
                LiveBroadcast returnedBroadcast = liveBroadcastBind.execute();
                timeElapsedDumper("createBroadcast: ", overallStartMillis, System.currentTimeMillis());
                this.current_state = State.ready;
                this.mLiveBroadcast = returnedBroadcast;
                if (this.MainCallback != null) {
                    this.MainCallback.createBroadcastReady(true);
                }
            }
        } catch (IOException e3) {
            e3.printStackTrace();
            Log.e(LOGTAG, "IOException: " + e3.getMessage() + "\nOthers Failed");
            this.current_state = State.uninitialized;
            onLiveBroadcastCreateFailed();
            this.mLiveBroadcast = null;
            if (this.MainCallback != null) {
                this.MainCallback.createBroadcastReady(false);
            }
        } catch (HttpErrorException e4) {
            e4.printStackTrace();
            Log.e(LOGTAG, "insert LiveStream HttpErrorException: " + e4.getMessage());
            this.current_state = State.uninitialized;
            onLiveBroadcastCreateFailed();
            this.mLiveBroadcast = null;
            if (this.MainCallback != null) {
                this.MainCallback.createBroadcastReady(false);
            }
        }
    }

    /**
     * A non-null broadcast gives the watch prefix plus its id. null falls back to the cached
     * http_url, which may be null or empty.
     */
    public String getWatchUrl(LiveBroadcast broadcast) {
        return broadcast != null ? "https://www.youtube.com/watch?v=" + broadcast.getId() : this.http_url != null ? this.http_url : null;
    }

    public String getWatchUrl() {
        return getWatchUrl(this.mLiveBroadcast);
    }

    /**
     * Reads only the cached rtmp_url; the broadcast argument is not used. An empty or null value
     * logs a warning and returns null.
     */
    public String getRtmpUrl(LiveBroadcast broadcast) {
        String str;
        if (this.rtmp_url == null || this.rtmp_url.length() == 0) {
            Log.w(LOGTAG, "RTMP url is NOT ready.");
            str = null;
        } else {
            str = this.rtmp_url;
        }
        return str;
    }

    /**
     * Diagnostic only. It lists the bound stream of the current broadcast and logs each ingestion
     * URL with its index. Every exception, including one from a null mLiveBroadcast, is caught and
     * printed, and nothing is returned or stored.
     */
    public void getAllStream() {
        refreshYouTubeToken();
        try {
            YouTube.LiveBroadcasts.List broadcastsList = mYoutube.liveBroadcasts().list("id,contentDetails");
            YouTube.LiveBroadcasts.List broadcastsList2 = broadcastsList.setId(this.mLiveBroadcast.getId());
            LiveBroadcastListResponse listResponse = broadcastsList2.execute();
            int i3 = 0;
            List<LiveBroadcast> items = listResponse.getItems();
            while (i3 < items.size()) {
                LiveBroadcast broadcast = items.get(i3);
                String boundStreamId = broadcast.getContentDetails().getBoundStreamId();
                refreshYouTubeToken();
                YouTube.LiveStreams.List streamsList = mYoutube.liveStreams().list("cdn");
                LiveStreamListResponse response = streamsList.setId(boundStreamId).execute();
                List<LiveStream> tempList = response.getItems();
                int i4 = 0;
                int N = tempList.size();
                while (i4 < N) {
                    LiveStream stream = tempList.get(i4);
                    String liveStreamIngestionUrl = stream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + stream.getCdn().getIngestionInfo().getStreamName();
                    Log.i(LOGTAG, i4 + ":" + liveStreamIngestionUrl);
                    i4++;
                }
                i3++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getRtmpUrl() {
        return getRtmpUrl(this.mLiveBroadcast);
    }

    public State getState() {
        return this.current_state;
    }

    /**
     * Returns the cached broadcast whenever one exists, without looking at the id. Otherwise it
     * fetches the broadcast by id and sets current_state from the server's broadcast and stream
     * status before caching it. A missing broadcast clears all cached state. API errors from the
     * fetch propagate to the caller.
     */
    public LiveBroadcast resumeBroadcastById(String liveBroadcastId) throws HttpErrorException, IOException {
        if (this.mLiveBroadcast != null) {
            return this.mLiveBroadcast;
        }
        LiveBroadcast broadcast = getLiveBroadcast(liveBroadcastId);
        if (broadcast != null) {
            Log.i(LOGTAG, "resumeBroadcastById= here");
            refreshState(broadcast);
            this.mLiveBroadcast = broadcast;
            this.http_url = "https://www.youtube.com/watch?v=" + this.mLiveBroadcast.getId();
            // No stream lookup is made: this keeps the cached rtmp_url if it is non-empty and sets
            // it to null otherwise.
            this.rtmp_url = getRtmpUrl(this.mLiveBroadcast);
            return this.mLiveBroadcast;
        }
        Log.w(LOGTAG, "resumeBroadcastById= null");
        this.mLiveBroadcast = null;
        this.rtmp_url = null;
        this.http_url = null;
        this.current_state = State.uninitialized;
        return null;
    }

    /**
     * Clears only the cached broadcast and URLs. Tokens, credential, the shared client and
     * current_state are kept.
     */
    public void signOut() {
        this.mLiveBroadcast = null;
        this.rtmp_url = null;
        this.http_url = null;
    }

    /**
     * Returns the first item of an id lookup, or null for a null response or an empty list. Unlike
     * most readers here, it lets API exceptions reach the caller.
     */
    private LiveBroadcast getLiveBroadcast(String liveBroadcastId) throws HttpErrorException, IOException {
        refreshYouTubeToken();
        YouTube.LiveBroadcasts.List broadcastList = mYoutube.liveBroadcasts().list("id,snippet,status,contentDetails");
        YouTube.LiveBroadcasts.List broadcastList2 = broadcastList.setId(liveBroadcastId);
        LiveBroadcastListResponse broadcastListResp = broadcastList2.execute();
        if (broadcastListResp != null) {
            List<LiveBroadcast> broadcastList3 = broadcastListResp.getItems();
            if (broadcastList3.size() != 0) {
                return broadcastList3.get(0);
            }
            return null;
        }
        return null;
    }

    /**
     * Both overloads request id, status, contentDetails and snippet; only the status filter
     * differs.
     */
    public List<LiveBroadcast> getList() throws HttpErrorException, IOException {
        return getList("id,status,contentDetails,snippet", LIST_STATUS_ALL);
    }

    public List<LiveBroadcast> getList(int type) throws HttpErrorException, IOException {
        return getList("id,status,contentDetails,snippet", type);
    }

    // Deletes upcoming broadcasts scheduled more than a day before the latest scheduled start (or now, if earlier).
    public void removeUselessBraodcast() throws HttpErrorException, IOException {
        refreshYouTubeToken();
        YouTube.LiveBroadcasts.List broadcastList = mYoutube.liveBroadcasts().list("id,status,contentDetails,snippet");
        YouTube.LiveBroadcasts.List broadcastList2 = broadcastList.setMaxResults(50L);
        broadcastList2.setBroadcastStatus("upcoming");
        LiveBroadcastListResponse liveBroadcastListResponse = broadcastList2.execute();
        List<LiveBroadcast> broadcastList3 = liveBroadcastListResponse.getItems();
        // timeMax ends as the latest scheduled start, capped at now. An empty list leaves it at 0,
        // and the delete loop then runs over no items.
        long timeMax = 0;
        for (LiveBroadcast b : broadcastList3) {
            if (timeMax < b.getSnippet().getScheduledStartTime().getValue()) {
                timeMax = b.getSnippet().getScheduledStartTime().getValue();
            }
        }
        if (System.currentTimeMillis() < timeMax) {
            timeMax = System.currentTimeMillis();
        }
        // One day is 86400000 ms. Example: if now is 100,000,000 and the latest start is
        // 150,000,000, timeMax is capped to 100,000,000 and the line is 13,600,000. A broadcast
        // scheduled at 10,000,000 gives 10,000,000 - 13,600,000 < 0 and is deleted, while one at
        // 20,000,000 is kept.
        long invalidLine = timeMax - 86400000;
        for (LiveBroadcast b2 : broadcastList3) {
            long time = b2.getSnippet().getScheduledStartTime().getValue() - invalidLine;
            if (time < 0) {
                long timeCreate = b2.getSnippet().getScheduledStartTime().getValue();
                // DeleteLiveBroadCast returns the bound stream id, but the result is dropped here,
                // so the streams of deleted broadcasts are not removed by this method.
                DeleteLiveBroadCast(b2);
            }
        }
    }

    /**
     * Requests at most 50 broadcasts in one page. An unknown type sets no broadcastStatus filter
     * and sends the request as built.
     */
    private List<LiveBroadcast> getList(String part, int type) throws HttpErrorException, IOException {
        List<LiveBroadcast> broadcastList;
        refreshYouTubeToken();
        YouTube.LiveBroadcasts.List broadcastList2 = mYoutube.liveBroadcasts().list(part);
        YouTube.LiveBroadcasts.List broadcastList3 = broadcastList2.setMaxResults(50L);
        switch (type) {
            case LIST_STATUS_ALL:
                broadcastList3.setBroadcastStatus("all");
                break;
            case LIST_STATUS_ACTIVITY:
                broadcastList3.setBroadcastStatus("active");
                break;
            case LIST_STATUS_COMPLETED:
                broadcastList3.setBroadcastStatus("completed");
                break;
            case LIST_STATUS_UPCOMING:
                broadcastList3.setBroadcastStatus("upcoming");
                break;
        }
        LiveBroadcastListResponse liveBroadcastListResponse = broadcastList3.execute();
        broadcastList = liveBroadcastListResponse.getItems();
        return broadcastList;
    }

    /**
     * Maps the broadcast lifecycle and the stream status onto State. ready/ready becomes
     * requested. ready with an active or inactive stream becomes ready. testing, testStarting,
     * live and liveStarting all become streaming, and complete becomes ended. A null from either
     * lookup becomes uninitialized; any other pair leaves current_state unchanged.
     */
    private void refreshState(LiveBroadcast broadcast) {
        String b_state = getBroadcastStatusString(broadcast);
        String s_state = getStreamStatusString(broadcast);
        if (b_state == null) {
            this.current_state = State.uninitialized;
        } else if (s_state == null) {
            this.current_state = State.uninitialized;
        } else if (b_state.equals("ready") && s_state.equals("ready")) {
            this.current_state = State.requested;
        } else if (b_state.equals("ready") && (s_state.equals("active") || s_state.equals("inactive"))) {
            this.current_state = State.ready;
        } else if (b_state.equals("testing") || b_state.equals("testStarting")) {
            this.current_state = State.streaming;
        } else if (b_state.equals("live") || b_state.equals("liveStarting")) {
            this.current_state = State.streaming;
        } else if (b_state.equals("complete")) {
            this.current_state = State.ended;
        }
    }

    /**
     * Looks up the bound stream by id and returns its streamStatus. A broadcast without content
     * details returns null before any request. A list with no items makes get(0) throw, and the
     * catch turns that into null as well.
     */
    private String getStreamStatusString(LiveBroadcast broadcast) {
        String streamId;
        if (broadcast != null && broadcast.getContentDetails() != null) {
            streamId = broadcast.getContentDetails().getBoundStreamId();
        } else {
            return null;
        }
        refreshYouTubeToken();
        LiveStream liveStream;
        try {
            YouTube.LiveStreams.List liveStreamList = mYoutube.liveStreams().list("id,status").setId(streamId);
            if (liveStreamList == null) {
                return null;
            }
            liveStream = liveStreamList.execute().getItems().get(0);
        } catch (Exception e2) {
            Log.e(LOGTAG, "SOMETHING WRONG with listStream !! " + e2.getMessage());
            StringWriter errors = new StringWriter();
            e2.printStackTrace(new PrintWriter(errors));
            Log.e(LOGTAG, errors.toString());
            return null;
        }
        return liveStream.getStatus().getStreamStatus();
    }

    private String getStreamStatusString() {
        return getStreamStatusString(this.mLiveBroadcast);
    }

    private String getBroadcastStatusString() {
        return getBroadcastStatusString(this.mLiveBroadcast);
    }

    /**
     * Returns the lifecycle status of the broadcast's first list item. A null argument fails on
     * getId inside the try and ends as null. A missing status on a found item also returns null.
     */
    private String getBroadcastStatusString(LiveBroadcast broadcast) {
        String status = null;
        refreshYouTubeToken();
        try {
            LiveBroadcastListResponse listResponse = mYoutube.liveBroadcasts().list("status").setId(broadcast.getId()).execute();
            if (listResponse != null && listResponse.getItems() != null && listResponse.getItems().size() > 0) {
                LiveBroadcastStatus lBroadcastStatus = listResponse.getItems().get(0).getStatus();
                if (lBroadcastStatus != null) {
                    status = lBroadcastStatus.getLifeCycleStatus();
                }
                return status;
            }
        } catch (Exception e) {
            Log.e(LOGTAG, " Failed during getting LiveBroadcast list:");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only current_state is read, to add a second log line for the testing phase. The broadcast
     * and callback arguments are not used, and the actual abort goes to onLiveBroadcastStartAbort.
     */
    private void abortStartEvent(LiveBroadcast broadcast, State current_state, IBroadcastUpdateCallback callback) {
        Log.e(LOGTAG, "TIME OUT!!");
        if (current_state == State.testing) {
            Log.e(LOGTAG, "TIME OUT when the broadcast is TESTING!!");
        }
        onLiveBroadcastStartAbort();
    }

    /**
     * First polling phase of sendStartEvent. It returns true once the bound stream reports
     * "active". The deadline counts from entry, so the 3000 ms buffering uses part of it: with no
     * network delay, 3000 + 57 × 1000 = 60000 is not over the limit, and the 58th poll (61000)
     * times out.
     */
    private boolean startEventUntilStreamActive(String mResolution) {
        long overallStartMillis = System.currentTimeMillis();
        refreshState(this.mLiveBroadcast);
        // Proceeds only from requested or ready, as set just above by refreshState. Any other
        // state, including uninitialized after a failed lookup, reports StreamActiveTimeOut and
        // returns false.
        if (this.current_state != State.requested && this.current_state != State.ready) {
            Log.e(LOGTAG, "The broadcast or the stream is NOT ready, ABORT! current_state=" + this.current_state);
            if (this.MainCallback != null) {
                this.MainCallback.StreamActiveTimeOut();
            }
            return false;
        }
        // On interrupt the flag is restored before returning, so code later on this thread can
        // still see the interrupt.
        try {
            Thread.sleep(INITIAL_BUFFERING_TIME);
        } catch (InterruptedException e) {
            if (this.MainCallback != null) {
                this.MainCallback.StartEventResult(false);
            }
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }
        String streamStatus = "";
        // Starting from "" rather than null makes the loop run at least once. A null status from a
        // failed lookup is treated like not-yet-active and the loop keeps polling.
        while (!this.isPaused && (streamStatus == null || !streamStatus.equals("active"))) {
            try {
                Thread.sleep(DELAY_TIME);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                if (this.MainCallback != null) {
                    this.MainCallback.StartEventResult(false);
                }
                Thread.currentThread().interrupt();
                return false;
            }
            streamStatus = getStreamStatusString(this.mLiveBroadcast);
            // canStreaming is checked after the status fetch, so a stop request costs at most one
            // more poll and then returns false with no callback.
            if (!this.canStreaming) {
                Log.e(LOGTAG, "The streaming has stopped");
                return false;
            } else if (streamStatus == null) {
                Log.e(LOGTAG, "Get stream_status Failed");
            }
            // On timeout the start is aborted and a new stream in the same format replaces the
            // bound one. That changes rtmp_url, so listeners first see null from the abort and
            // then the new ingestion URL.
            long time_escaped = System.currentTimeMillis() - overallStartMillis;
            if (time_escaped > TIMEOUT_LIMIT) {
                abortStartEvent(this.mLiveBroadcast, State.ready, this.MainCallback);
                UpdateLiveStreamCDNFormat(mResolution);
                if (this.MainCallback != null) {
                    this.MainCallback.StreamActiveTimeOut();
                }
                return false;
            }
        }
        // A pause ends the loop early; returning false here keeps startEventUntilLive from running
        // after the activity has paused.
        if (this.isPaused) {
            return false;
        }
        onLiveStreamStateChange("active");
        this.current_state = State.ready;
        timeElapsedDumper("-> active: ", overallStartMillis, System.currentTimeMillis());
        return true;
    }

    /**
     * Second polling phase. Each pass sends a transition-to-live request, waits DELAY_TIME and
     * reads the lifecycle status, until it is live or liveStarting. On success it sets streaming,
     * notifies onLive listeners and reports StartEventResult(true). IOException,
     * HttpErrorException and interrupts report false.
     */
    private void startEventUntilLive(String mResolution) {
        refreshYouTubeToken();
        String broadcastStatus = "ready";
        long overallStartMillis = System.currentTimeMillis();
        try {
            mYoutube.liveBroadcasts().transition("live", this.mLiveBroadcast.getId(), "status");
            // The loop starts from the "ready" value set above, so it makes at least one
            // transition request. A null status from a failed read keeps it looping until the
            // deadline.
            while (!this.isPaused && (broadcastStatus == null || (!broadcastStatus.equals("live") && !broadcastStatus.equals("liveStarting")))) {
                if (!this.canStreaming) {
                    Log.e(LOGTAG, "cancel the streaming");
                    return;
                }
                // The transition is sent again on every pass, not once, so a request the API
                // refuses while the broadcast is not yet ready is retried each second.
                YouTube.LiveBroadcasts.Transition broadcastTransition = mYoutube.liveBroadcasts().transition("live", this.mLiveBroadcast.getId(), "status");
                broadcastTransition.execute();
                Thread.sleep(DELAY_TIME);
                broadcastStatus = getBroadcastStatusString(this.mLiveBroadcast);
                long time_escaped = System.currentTimeMillis() - overallStartMillis;
                // On timeout, State.testing is passed only to pick the log line. The stream is
                // then replaced as in the first phase, and BroadcastLiveTimeOut is reported
                // instead of StartEventResult.
                if (time_escaped > TIMEOUT_LIMIT) {
                    abortStartEvent(this.mLiveBroadcast, State.testing, this.MainCallback);
                    UpdateLiveStreamCDNFormat(mResolution);
                    if (this.MainCallback != null) {
                        this.MainCallback.BroadcastLiveTimeOut();
                    }
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (this.MainCallback != null) {
                this.MainCallback.StartEventResult(false);
            }
            return;
        } catch (InterruptedException e1) {
            Log.e(LOGTAG, "InterruptedException: " + e1.getMessage());
            e1.printStackTrace();
            if (this.MainCallback != null) {
                this.MainCallback.StartEventResult(false);
            }
            Thread.currentThread().interrupt();
            return;
        } catch (HttpErrorException e2) {
            Log.e(LOGTAG, "HttpErrorException: " + e2.getMessage());
            e2.printStackTrace();
            if (this.MainCallback != null) {
                this.MainCallback.StartEventResult(false);
            }
            return;
        }
        if (this.isPaused) {
            return;
        }
        timeElapsedDumper("-> live: ", overallStartMillis, System.currentTimeMillis());
        // Reached only when the loop ended on live or liveStarting without a pause, so
        // onLiveBroadcastStateChange always gets one of the two values that fire onLive.
        this.current_state = State.streaming;
        onLiveBroadcastStateChange(broadcastStatus);
        Log.v(LOGTAG, " YES, IT'S FINALLY LIVE");
        timeElapsedDumper("sendStartEvent: ", overallStartMillis, System.currentTimeMillis());
        if (this.MainCallback != null) {
            this.MainCallback.StartEventResult(true);
        }
    }

    /**
     * Blocks the calling thread through both polling phases, each bounded by TIMEOUT_LIMIT.
     * Without a current broadcast it reports createBroadcastReady(false) so the caller can create
     * one. The resolution argument is used only for the new stream made after a timeout.
     */
    public void sendStartEvent(String mResolution) {
        if (this.mLiveBroadcast == null) {
            Log.e(LOGTAG, "0216 broadacast is null recreate");
            if (this.MainCallback != null) {
                this.MainCallback.createBroadcastReady(false);
            }
            return;
        }
        // canStreaming is set to true here, so a stopBroadcast that came before this call does not
        // cancel the new start.
        setCanStreaming(true);
        boolean isActive = startEventUntilStreamActive(mResolution);
        if (isActive) {
            startEventUntilLive(mResolution);
        } else {
            return;
        }
    }

    /**
     * This form passes dump as false, so every call site through it logs nothing.
     */
    private void timeElapsedDumper(String prefixOfElaspedTimeDump, long baseTime, long curTime) {
        timeElapsedDumper(prefixOfElaspedTimeDump, baseTime, curTime, false);
    }

    /**
     * Formats the elapsed milliseconds with the mm:ss pattern and logs it under TAG_TIME_ELAPSED,
     * but only when dump is true.
     */
    private void timeElapsedDumper(String prefixOfElaspedTimeDump, long baseTime, long curTime, boolean dump) {
        if (dump) {
            long time_escaped = curTime - baseTime;
            String disp_info = new SimpleDateFormat("mm:ss", Locale.US).format(Long.valueOf(time_escaped));
            Log.v(TAG_TIME_ELAPSED, String.format("%s%s", prefixOfElaspedTimeDump, disp_info));
        }
    }

    /**
     * Deletes the broadcast and returns its bound stream id so the caller can delete the stream as
     * well. A "Live broadcast not found" message counts as already deleted and still returns the
     * id. Any other IOException returns null, and a null broadcast returns null with no request.
     */
    private String DeleteLiveBroadCast(LiveBroadcast mLiveBroadcast) {
        if (mLiveBroadcast == null) {
            return null;
        }
        refreshYouTubeToken();
        long overallStartMillis = System.currentTimeMillis();
        String mBoundStreamId = null;
        if (mLiveBroadcast.getContentDetails() != null) {
            mBoundStreamId = mLiveBroadcast.getContentDetails().getBoundStreamId();
        }
        timeElapsedDumper("sendStopEvent: ", overallStartMillis, System.currentTimeMillis());
        try {
            YouTube.LiveBroadcasts.Delete liveBroadcastDelete = mYoutube.liveBroadcasts().delete(mLiveBroadcast.getId());
            liveBroadcastDelete.execute();
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains("Live broadcast not found")) {
                Log.v(LOGTAG, "This Broadcast has deleted");
            } else {
                e.printStackTrace();
                mBoundStreamId = null;
            }
        }
        return mBoundStreamId;
    }

    /**
     * Transitions the broadcast to complete and returns its bound stream id, or null on an
     * unrecognized failure. "StateError" is a marker that cleanBroadcastAndStream reads as needing
     * deletion instead of completion.
     */
    private String CompleteLiveBroadCast(LiveBroadcast mLiveBroadcast) {
        if (mLiveBroadcast == null) {
            return null;
        }
        long overallStartMillis = System.currentTimeMillis();
        String mBoundStreamId = null;
        if (mLiveBroadcast.getContentDetails() != null) {
            mBoundStreamId = mLiveBroadcast.getContentDetails().getBoundStreamId();
        }
        timeElapsedDumper("sendStopEvent: ", overallStartMillis, System.currentTimeMillis());
        refreshYouTubeToken();
        try {
            YouTube.LiveBroadcasts.Transition liveBroadcastTransition = mYoutube.liveBroadcasts().transition("complete", mLiveBroadcast.getId(), "status");
            liveBroadcastTransition.execute();
        } catch (IOException e) {
            // "Redundant transition" means the broadcast is already complete, so it counts as
            // success. Without a bound stream id it returns the "StateError" marker. "Invalid
            // transition" always returns "StateError".
            if (e.getMessage() != null && e.getMessage().contains("Redundant transition")) {
                Log.v(LOGTAG, "This Broadcast has completed");
                return mBoundStreamId != null ? mBoundStreamId : "StateError";
            } else if (e.getMessage() != null && e.getMessage().contains("Invalid transition")) {
                return "StateError";
            } else {
                e.printStackTrace();
                mBoundStreamId = null;
            }
        } catch (HttpErrorException e2) {
            e2.printStackTrace();
            if (e2.getMessage() != null && e2.getMessage().contains("Redundant transition")) {
                Log.v(LOGTAG, "This Broadcast has completed");
                return mBoundStreamId != null ? mBoundStreamId : "StateError";
            } else if (e2.getMessage() != null && e2.getMessage().contains("Invalid transition")) {
                return "StateError";
            } else {
                mBoundStreamId = null;
            }
        }
        return mBoundStreamId;
    }

    /**
     * Returns one rating string per item of the rating response for the broadcast id. Any
     * exception, a null response or null items returns null instead of an empty list.
     */
    private ArrayList<String> getRating(LiveBroadcast mLiveBroadcast) {
        if (mLiveBroadcast == null) {
            return null;
        }
        refreshYouTubeToken();
        List<VideoRating> tempList = null;
        try {
            YouTube.Videos.GetRating videoGetRating = mYoutube.videos().getRating(mLiveBroadcast.getId());
            VideoGetRatingResponse videoGetRatingResponse = videoGetRating.execute();
            if (videoGetRatingResponse != null && videoGetRatingResponse.getItems() != null) {
                tempList = videoGetRatingResponse.getItems();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tempList != null) {
            ArrayList<String> strList = new ArrayList<>();
            for (VideoRating v : tempList) {
                strList.add(v.getRating());
            }
            return strList;
        }
        return null;
    }

    /**
     * Reads the video resource that shares the broadcast id and returns its statistics. Any
     * failure or an empty result gives null, with exceptions only printed.
     */
    private VideoStatistics getVideoStatistics(LiveBroadcast mLiveBroadcast) {
        if (mLiveBroadcast == null) {
            return null;
        }
        refreshYouTubeToken();
        VideoListResponse videoListResponse = null;
        try {
            YouTube.Videos.List videoList = mYoutube.videos().list("snippet,statistics").setId(mLiveBroadcast.getId());
            videoListResponse = videoList.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoListResponse != null && videoListResponse.getItems() != null && videoListResponse.getItems().size() > 0) {
            Video video = videoListResponse.getItems().get(0);
            return video.getStatistics();
        }
        return null;
    }

    public VideoStatistics getVideoStatistics() {
        return getVideoStatistics(this.mLiveBroadcast);
    }

    /**
     * Same lookup as getVideoStatistics but for the liveStreamingDetails part; failures and empty
     * results give null.
     */
    private VideoLiveStreamingDetails getLiveStreamingDetails(LiveBroadcast mLiveBroadcast) {
        if (mLiveBroadcast == null) {
            return null;
        }
        refreshYouTubeToken();
        VideoListResponse videoListResponse = null;
        try {
            YouTube.Videos.List videoList = mYoutube.videos().list("liveStreamingDetails").setId(mLiveBroadcast.getId());
            videoListResponse = videoList.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoListResponse != null && videoListResponse.getItems() != null && videoListResponse.getItems().size() > 0) {
            Video video = videoListResponse.getItems().get(0);
            return video.getLiveStreamingDetails();
        }
        return null;
    }

    public VideoLiveStreamingDetails getLiveStreamingDetails() {
        return getLiveStreamingDetails(this.mLiveBroadcast);
    }

    /**
     * Fetches a fresh snippet from the server instead of using the cached broadcast's copy;
     * failures or no items give null.
     */
    private LiveBroadcastSnippet getLiveBroadcastSnippet(LiveBroadcast mLiveBroadcast) {
        if (mLiveBroadcast == null) {
            return null;
        }
        refreshYouTubeToken();
        LiveBroadcastListResponse listResponse = null;
        try {
            YouTube.LiveBroadcasts.List liveBroadcastList = mYoutube.liveBroadcasts().list("snippet").setId(mLiveBroadcast.getId());
            listResponse = liveBroadcastList.execute();
        } catch (Exception e) {
            Log.e(LOGTAG, " Failed during getting LiveBroadcast list:");
            e.printStackTrace();
        }
        if (listResponse != null && listResponse.getItems() != null && listResponse.getItems().size() > 0) {
            LiveBroadcastSnippet snippet = listResponse.getItems().get(0).getSnippet();
            return snippet;
        }
        return null;
    }

    /**
     * Null arguments leave those snippet fields as they are. The passed broadcast's snippet is
     * changed in place before the request, so the local object holds the new values even when the
     * update fails and null is returned.
     */
    private LiveBroadcast updateLiveBroadcastSnippet(LiveBroadcast mLiveBroadcast, String title, String description, DateTime scheduledStartTime, DateTime scheduledEndTime) {
        if (mLiveBroadcast == null) {
            return null;
        }
        LiveBroadcastSnippet snippet = mLiveBroadcast.getSnippet();
        if (title != null) {
            snippet.setTitle(title);
        }
        if (description != null) {
            snippet.setDescription(description);
        }
        if (scheduledStartTime != null) {
            snippet.setScheduledStartTime(scheduledStartTime);
        }
        if (scheduledEndTime != null) {
            snippet.setScheduledEndTime(scheduledEndTime);
        }
        refreshYouTubeToken();
        LiveBroadcast response = null;
        try {
            YouTube.LiveBroadcasts.Update liveBroadcastUpdate = mYoutube.liveBroadcasts().update("snippet", mLiveBroadcast);
            response = liveBroadcastUpdate.execute();
        } catch (Exception e) {
            Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : ");
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Clears both URLs and notifies every listener's onCreateFailed. It is called on each failure
     * path of createBroadcast before MainCallback learns of the result.
     */
    private void onLiveBroadcastCreateFailed() {
        Log.e(TAG_CALLBACK, "LiveBroadcast Create FAILED");
        this.http_url = null;
        this.rtmp_url = null;
        Iterator<LiveBroadcastStateListener> it = this.registeredLiveBroadcastStateListenerSet.iterator();
        while (it.hasNext()) {
            LiveBroadcastStateListener listener = it.next();
            listener.onCreateFailed();
        }
    }

    /**
     * Changes the title on the cached snippet, then sends the whole broadcast with the id,
     * snippet, status and contentDetails parts. On success mLiveBroadcast becomes the server
     * response. On failure the cached object keeps the new title while the server may not.
     */
    @Override // com.sollalor.libs.GoogleYouTubeLibs.IBroadcastMaker
    public void UpdateLiveBroadcastTitle(String mTtitle) {
        if (this.mLiveBroadcast == null) {
            Log.e(LOGTAG, " broadcast is null Title");
            if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("no LiveBroadcast"));
            }
        } else if (mTtitle == null) {
            if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("no title"));
            }
        } else {
            refreshYouTubeToken();
            LiveBroadcast response = null;
            LiveBroadcastSnippet snippet = this.mLiveBroadcast.getSnippet();
            if (snippet != null) {
                snippet.setTitle(mTtitle);
                this.mLiveBroadcast.setSnippet(snippet);
                try {
                    YouTube.LiveBroadcasts.Update liveBroadcastUpdate = mYoutube.liveBroadcasts().update("id,snippet,status,contentDetails", this.mLiveBroadcast);
                    response = liveBroadcastUpdate.execute();
                    this.mLiveBroadcast = response;
                    if (this.MainCallback != null) {
                        this.MainCallback.UpdateSuccessfully(this.mLiveBroadcast);
                    } else {
                        Log.e(LOGTAG, "no callback");
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : " + e.getMessage());
                    e.printStackTrace();
                    if (this.MainCallback != null) {
                        this.MainCallback.UpdateFailed(e);
                    } else {
                        Log.e(LOGTAG, "no callback");
                    }
                }
            } else if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("snippet null"));
            }
        }
    }

    /**
     * Same flow as UpdateLiveBroadcastTitle for the description: it edits the cached snippet,
     * sends a full update and replaces mLiveBroadcast only when the update succeeds.
     */
    @Override // com.sollalor.libs.GoogleYouTubeLibs.IBroadcastMaker
    public void UpdateLiveBroadcastDescription(String mDescription) {
        if (this.mLiveBroadcast == null) {
            Log.e(LOGTAG, " broadcast is null Description");
            if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("no LiveBroadcast"));
            }
        } else if (mDescription == null) {
            if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("no description"));
            }
        } else {
            refreshYouTubeToken();
            LiveBroadcast response = null;
            LiveBroadcastSnippet snippet = this.mLiveBroadcast.getSnippet();
            if (snippet != null) {
                snippet.setDescription(mDescription);
                this.mLiveBroadcast.setSnippet(snippet);
                try {
                    YouTube.LiveBroadcasts.Update liveBroadcastUpdate = mYoutube.liveBroadcasts().update("id,snippet,status,contentDetails", this.mLiveBroadcast);
                    response = liveBroadcastUpdate.execute();
                    this.mLiveBroadcast = response;
                    if (this.MainCallback != null) {
                        this.MainCallback.UpdateSuccessfully(this.mLiveBroadcast);
                    } else {
                        Log.e(LOGTAG, "no callback");
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : " + e.getMessage());
                    e.printStackTrace();
                    if (this.MainCallback != null) {
                        this.MainCallback.UpdateFailed(e);
                    } else {
                        Log.e(LOGTAG, "no callback");
                    }
                }
            } else if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("snippet null"));
            }
        }
    }

    /**
     * Edits the cached status rather than the snippet. With no callback set, both success and
     * failure are silent here, unlike the title and description updates, which log the missing
     * callback.
     */
    @Override // com.sollalor.libs.GoogleYouTubeLibs.IBroadcastMaker
    public void UpdateLiveBroadcastPrivacy(String mPrivacy) {
        if (this.mLiveBroadcast == null) {
            Log.e(LOGTAG, " broadcast is null Privacy");
            if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("no LiveBroadcast"));
            }
        } else if (mPrivacy == null) {
            if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("no privacy"));
            }
        } else {
            refreshYouTubeToken();
            LiveBroadcast response = null;
            LiveBroadcastStatus mLiveBroadcastStatus = this.mLiveBroadcast.getStatus();
            if (mLiveBroadcastStatus != null) {
                mLiveBroadcastStatus.setPrivacyStatus(mPrivacy);
                this.mLiveBroadcast.setStatus(mLiveBroadcastStatus);
                try {
                    YouTube.LiveBroadcasts.Update liveBroadcastUpdate = mYoutube.liveBroadcasts().update("id,snippet,status,contentDetails", this.mLiveBroadcast);
                    response = liveBroadcastUpdate.execute();
                    this.mLiveBroadcast = response;
                    if (this.MainCallback != null) {
                        this.MainCallback.UpdateSuccessfully(this.mLiveBroadcast);
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : " + e.getMessage());
                    e.printStackTrace();
                    if (this.MainCallback != null) {
                        this.MainCallback.UpdateFailed(e);
                    }
                }
            } else if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("status null"));
            }
        }
    }

    /**
     * Swaps the stream bound to the current broadcast for a new RTMP stream in CDNFormat. Any
     * exception stops the swap where it happened and reports UpdateFailed. The polling phases call
     * this after a timeout, so the next start uses a fresh ingestion URL.
     */
    @Override // com.sollalor.libs.GoogleYouTubeLibs.IBroadcastMaker
    public void UpdateLiveStreamCDNFormat(String CDNFormat) {
        if (this.mLiveBroadcast == null) {
            Log.e(LOGTAG, " broadcast is null CDNFormat");
            if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(new NullPointerException("no LiveBroadcast"));
                return;
            }
            return;
        }
        try {
            refreshYouTubeToken();
            String oldLiveStreamId = null;
            CdnSettings cdnSettings = new CdnSettings();
            cdnSettings.setFormat(CDNFormat);
            cdnSettings.setIngestionType("rtmp");
            // The old stream id is read from the server, not the cache. If the lookup finds
            // nothing, oldLiveStreamId stays null and the later deleteStream returns false without
            // a request.
            YouTube.LiveBroadcasts.List oldLiveBroadcastList = mYoutube.liveBroadcasts().list("id,contentDetails");
            LiveBroadcastListResponse oldLiveBroadcastListResp = oldLiveBroadcastList.setId(this.mLiveBroadcast.getId()).execute();
            if (oldLiveBroadcastListResp != null && oldLiveBroadcastListResp.getItems() != null && oldLiveBroadcastListResp.getItems().size() > 0) {
                LiveBroadcast oldBroadcast = oldLiveBroadcastListResp.getItems().get(0);
                if (oldBroadcast != null && oldBroadcast.getContentDetails() != null) {
                    oldLiveStreamId = oldBroadcast.getContentDetails().getBoundStreamId();
                }
            }
            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle(this.mAppName);
            LiveStream stream = new LiveStream();
            stream.setKind("youtube#liveStream");
            stream.setSnippet(streamSnippet);
            stream.setCdn(cdnSettings);
            refreshYouTubeToken();
            YouTube.LiveStreams.Insert streamsInsert = mYoutube.liveStreams().insert("snippet,cdn", stream);
            LiveStream returnedStream = streamsInsert.execute();
            // rtmp_url changes before the bind, so if the bind then fails the cached URL points at
            // a stream that is not bound to the broadcast.
            this.rtmp_url = returnedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + returnedStream.getCdn().getIngestionInfo().getStreamName();
            YouTube.LiveBroadcasts.Bind liveBroadcastUpdate = mYoutube.liveBroadcasts().bind(this.mLiveBroadcast.getId(), "id,snippet,status,contentDetails");
            liveBroadcastUpdate.setStreamId(returnedStream.getId());
            this.mLiveBroadcast = liveBroadcastUpdate.execute();
            // The old stream is deleted only after the new one is bound, so a failure before this
            // point leaves the old stream in place. The result of deleteStream is not checked.
            deleteStream(oldLiveStreamId);
            if (this.MainCallback != null) {
                this.MainCallback.UpdateSuccessfully(this.mLiveBroadcast);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, " Something wrong during updating Stream foramt : " + e.getMessage());
            e.printStackTrace();
            if (this.MainCallback != null) {
                this.MainCallback.UpdateFailed(e);
            }
        }
    }

    /**
     * Sets the category id on the video with the broadcast's id and sends a snippet and statistics
     * update. Errors are only logged. The return is the cached mLiveBroadcast, not refreshed; a
     * null one fails the lookup inside the try, skips the update and returns null.
     */
    public LiveBroadcast updateCategory(String category) {
        refreshYouTubeToken();
        List<Video> tempList = null;
        try {
            YouTube.Videos.List videoList = mYoutube.videos().list("snippet,statistics").setId(this.mLiveBroadcast.getId());
            VideoListResponse videoListResponse = videoList.execute();
            if (videoListResponse != null && videoListResponse.getItems() != null) {
                tempList = videoListResponse.getItems();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOGTAG, "error " + e.getMessage());
        }
        if (tempList != null && tempList.size() > 0) {
            Video video = tempList.get(0);
            video.getSnippet().setCategoryId(category);
            try {
                YouTube.Videos.Update videoUpdate = mYoutube.videos().update("snippet,statistics", video);
                videoUpdate.execute();
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e(LOGTAG, "ERROR " + e1.getMessage());
            } catch (HttpErrorException e2) {
                e2.printStackTrace();
                Log.e(LOGTAG, "HttpError " + e2.getMessage());
            }
        }
        return this.mLiveBroadcast;
    }

    /**
     * Each argument is a slash-separated id list. Phase one completes each broadcast, phase two
     * deletes pending ones, and phase three deletes collected streams. Example: ids "a/b" with
     * pending "" and streams "". a completes with stream s1, and b hits an invalid transition, so
     * pending becomes "/b" and streams "/s1". b is deleted with stream s2, and s1 and s2 are
     * deleted; each list ends as "/".
     */
    public void cleanBroadcastAndStream(String liveBroadCastIds, String pendingIds, String removeStreamIds) {
        String[] parts = liveBroadCastIds.split("/");
        refreshYouTubeToken();
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].equals("")) {
                try {
                    LiveBroadcast broadcast = getLiveBroadcast(parts[i]);
                    if (broadcast != null) {
                        String streamID = CompleteLiveBroadCast(broadcast);
                        // "StateError" moves the id to the pending list for deletion. A real
                        // stream id queues that stream for removal. A null result leaves the id in
                        // place. Both handled cases strip the id from liveBroadCastIds with
                        // replace, which removes every occurrence of that text.
                        if (streamID != null && streamID.equals("StateError")) {
                            pendingIds = pendingIds + "/" + parts[i];
                            liveBroadCastIds = liveBroadCastIds.replace(parts[i], "");
                        }
                        if (streamID != null && !streamID.equals("StateError")) {
                            removeStreamIds = removeStreamIds + "/" + streamID;
                            liveBroadCastIds = liveBroadCastIds.replace(parts[i], "");
                        }
                    } else {
                        // A broadcast the server no longer has counts as handled and is dropped
                        // from the list. An exception from the lookup keeps the id.
                        liveBroadCastIds = liveBroadCastIds.replace(parts[i], "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Removing ids leaves runs of slashes such as "a//c", which collapse to "a/c". An emptied
        // list becomes "/" rather than "".
        String liveBroadCastIds2 = liveBroadCastIds.replaceAll("[/]+", "/");
        // The pending list is split only after phase one, so ids moved there in phase one are
        // deleted in this same call.
        String[] parts2 = pendingIds.split("/");
        for (int i2 = 0; i2 < parts2.length; i2++) {
            if (!parts2[i2].equals("")) {
                try {
                    LiveBroadcast broadcast2 = getLiveBroadcast(parts2[i2]);
                    if (broadcast2 != null) {
                        String streamID2 = DeleteLiveBroadCast(broadcast2);
                        if (streamID2 != null) {
                            removeStreamIds = removeStreamIds + "/" + streamID2;
                            pendingIds = pendingIds.replace(parts2[i2], "");
                        }
                    } else {
                        pendingIds = pendingIds.replace(parts2[i2], "");
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        String pendingIds2 = pendingIds.replaceAll("[/]+", "/");
        // A stream id stays in the list only when deleteStream returns false; ids already gone on
        // the server count as removed.
        String[] parts3 = removeStreamIds.split("/");
        for (int i3 = 0; i3 < parts3.length; i3++) {
            if (!parts3[i3].equals("") && deleteStream(parts3[i3])) {
                removeStreamIds = removeStreamIds.replace(parts3[i3], "");
            }
        }
        String removeStreamIds2 = removeStreamIds.replaceAll("[/]+", "/");
        // The callback gets the three lists with only unprocessed ids left, after slash
        // collapsing.
        if (this.MainCallback != null) {
            this.MainCallback.cleanBroadcastAndStreamResult(liveBroadCastIds2, pendingIds2, removeStreamIds2);
        }
    }

    /**
     * true on a successful delete, and also when the message says the stream is not found, so the
     * result means the stream is gone. Returns false for a null id or for any other error.
     */
    private boolean deleteStream(String mBoundStreamId) {
        if (mBoundStreamId == null) {
            return false;
        }
        refreshYouTubeToken();
        try {
            YouTube.LiveStreams.Delete liveStreamDelete = mYoutube.liveStreams().delete(mBoundStreamId);
            liveStreamDelete.execute();
            return true;
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("Live stream not found")) {
                Log.e(LOGTAG, "This LiveStream has been remove");
                return true;
            }
            Log.e(LOGTAG, " Something wrong during deleting Stream format : " + e.getMessage());
            return false;
        }
    }

    /**
     * These lifecycle hooks only flip isPaused; a paused polling loop exits and reports nothing
     * further.
     */
    @Override // com.sollalor.libs.GoogleYouTubeLibs.IBroadcastMaker
    public void onActivityPaused() {
        this.isPaused = true;
    }

    @Override // com.sollalor.libs.GoogleYouTubeLibs.IBroadcastMaker
    public void onActivityResumed() {
        this.isPaused = false;
    }

    /**
     * The value is stored in isCreating but not read anywhere in this class.
     */
    @Override // com.sollalor.libs.GoogleYouTubeLibs.IBroadcastMaker
    public void onLiveBroadCastCreating(Boolean creating) {
        this.isCreating = creating.booleanValue();
    }

    @Override // com.sollalor.libs.GoogleYouTubeLibs.IBroadcastMaker
    public void onStartStreaming() {
        this.isPaused = false;
    }

    /**
     * Sets isPaused so any running polling loop stops, marks the state ended and clears both URLs.
     * mLiveBroadcast is kept.
     */
    @Override // com.sollalor.libs.GoogleYouTubeLibs.IBroadcastMaker
    public void onStopStreaming() {
        this.isPaused = true;
        this.current_state = State.ended;
        this.rtmp_url = null;
        this.http_url = null;
    }

    public void setCanStreaming(boolean canStreaming) {
        this.canStreaming = canStreaming;
    }

    /**
     * Stops polling at its next canStreaming check and drops the cached broadcast. The next
     * sendStartEvent then reports createBroadcastReady(false), and resumeBroadcastById fetches
     * anew.
     */
    public void stopBroadcast() {
        setCanStreaming(false);
        this.mLiveBroadcast = null;
    }

    /**
     * Stores the new auth sources and refreshes through refreshYouTubeToken. It then always asks
     * YouTubeAPI.refreshToken for a token from the OAuth2 object and rebuilds the shared client
     * from that result with this class's JSON factory, so this client replaces the one just built.
     */
    public void setRefreshToken(YouTubeOAuth2 mOAuth2, GoogleAccountCredential mCredential) {
        this.mOAuth2 = mOAuth2;
        this.mCredential = mCredential;
        refreshYouTubeToken();
        this.mToken = YouTubeAPI.refreshToken(this.mContext, this.mOAuth2);
        Log.i(LOGTAG, "0216 setRefreshToken ");
        mYoutube = new YouTube(JSON_FACTORY, this.mToken);
    }
}
