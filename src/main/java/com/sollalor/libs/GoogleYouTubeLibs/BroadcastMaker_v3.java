/*
 * Drives YouTube Data API live streaming for an Android app: it creates a broadcast and an RTMP
 * live stream, binds them, works out watch and ingestion URLs, polls until the stream is active
 * and the broadcast is live, ends or deletes broadcasts and streams, and edits their metadata. The
 * working broadcast sits in mLiveBroadcast, with cached URLs in rtmp_url and http_url and a local
 * State in current_state; results go to the IBroadcastUpdateCallback in MainCallback and to the
 * registered listener sets. A caller constructs it with a credential, fills mLiveBroadcast through
 * createBroadcast or resumeBroadcastById, and then calls sendStartEvent, which runs
 * startEventUntilStreamActive and then startEventUntilLive. Those loops stop early when isPaused
 * becomes true or canStreaming becomes false, and these flags can be set from another thread.
 * Every API call is a blocking execute(), and the start methods also sleep, so callers run them
 * away from the UI thread.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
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
 * The Parcelable methods write and read nothing, so an unparcelled instance has no credential,
 * callback or broadcast state. It still sees the static mYoutube client built most recently by any
 * instance.
 */
@Deprecated
public class BroadcastMaker_v3 implements Parcelable , IBroadcastMaker{

    // Constant for timeout threshold
    private static long TIMEOUT_LIMIT = 15 * 1000; // Broadcast transition has 15 seconds time-out limit
    private static int DELAY_TIME = 1 * 1000; // polling period of 1 second
    /**
     * This delay is used twice: it is added to the scheduled start time in createBroadcast, and it
     * is slept once in startEventUntilStreamActive before the first poll.
     */
    private static long INITIAL_BUFFERING_TIME = 3 *1000; // 3 sec buffering before polling the stream status

    public static final String CREATE_BROADCAST_FAILED = "_create_broadcast_failed";
    public static final String BROADCAST_TIMEOUT_NEEDDELETE = "_broadcast_timeout_needdelete";

    // Constants for broadcast list filters
    public static final int LIST_STATUS_ALL = 1001;
    /**
     * getList(String,int) maps these codes to the broadcastStatus filter: ALL (1001) to "all",
     * this one to "active", COMPLETED to "completed" and UPCOMING to "upcoming". Any other int
     * leaves the filter unset.
     */
    public static final int LIST_STATUS_ACTIVITY = 1002;
    public static final int LIST_STATUS_COMPLETED = 1003;
    public static final int LIST_STATUS_UPCOMING = 1004;

    // Constants for privacy settings
    public static final int PRIVACY_UNLISTED = 2001;
    /**
     * createBroadcast and UpdateLiveBroadcastPrivacy take the privacy as a String and pass it
     * straight to the API, not these int codes.
     */
    public static final int PRIVACY_PUBLIC = 2002;
    public static final int PRIVACY_PRIVATE = 2003;

    /**
     * Prefix for http_url, which createBroadcast and resumeBroadcastById build as this prefix plus
     * the broadcast id. getWatchUrl(LiveBroadcast) writes the same literal inline.
     */
    public static final String YOUTUBE_HTTP_PREFIX = "https://www.youtube.com/watch?v=";

    private String bitrate_str = new String("360p");

    // interface for broadcast / livestream state set change callbacks
    private HashSet <LiveBroadcastStateListener> registeredLiveBroadcastStateListenerSet =
            new HashSet <LiveBroadcastStateListener>();

    /**
     * Both listener sets are HashSets, so registering a listener twice keeps one entry, and the
     * order of notification is unspecified. Stream listeners only ever receive onActive, while
     * broadcast listeners receive onTesting, onLive, onAbort and onCreateFailed.
     */
    private HashSet <LiveStreamStateListener> registeredLiveStreamStateListenerSet =
            new HashSet <LiveStreamStateListener>();
    
    /**
     * Cached ingestion URL in the form "ingestionAddress/streamName". getRtmpUrl treats both null
     * and empty as not cached and then looks it up again. Abort, create failure, signOut and
     * onStopStreaming set it to null.
     */
    private String rtmp_url = new String();
    /**
     * Watch URL of the broadcast in use. getWatchUrl() falls back to it only when mLiveBroadcast
     * is null.
     */
    private String http_url = new String();
    /**
     * Volatile because the polling loops in the start methods read it while onActivityPaused,
     * onActivityResumed and the streaming callbacks may write it from another thread.
     */
    private volatile boolean isPaused = false;
    private boolean isCreating = false;
    /**
     * Gates the verbose logging. Error logs and some info logs are written whatever its value.
     */
    private boolean DEBUG = false;
	private GoogleAccountCredential mCredential;
	private String mAppName;
    /**
     * The broadcast in use. Each no-argument getter and updater passes it to its one-argument
     * overload, so they depend on it being non-null. It is replaced by the server's response after
     * every bind or update.
     */
    public LiveBroadcast mLiveBroadcast = null;
    /**
     * Must be non-null before createBroadcast, sendStartEvent or cleanBroadcastAndStream, because
     * those call it without a check. The two-argument constructor leaves it null, and
     * resetCallback sets it.
     */
    private IBroadcastUpdateCallback MainCallback = null;
    /**
     * Local view of the broadcast lifecycle. createBroadcast, refreshState, the start loops and
     * onStopStreaming write it; getState reads it.
     */
    private State current_state = State.uninitialized;

    /**
     * sendStartEvent sets this to true. Both start loops check it on every pass and return without
     * a result callback once setCanStreaming(false) clears it, which is how a caller cancels a
     * start in progress.
     */
    private volatile boolean canStreaming = false;



    /**
     * createBroadcast stores the last title, description, resolution and privacy here.
     * CloneNewBroadcast refills the title, description and privacy from mLiveBroadcast before
     * creating a copy.
     */
    private String mTtitle;
    private String mDescription;
    private String mPrivay;
    private String mResolution;
    // --------------------------------------------------------------------------
    // Constructor and Class Variable
    // --------------------------------------------------------------------------
	private static final String LOGTAG = "BroadcastMakerV3";

	private static final String TAG_CALLBACK = "CALLBACK";
	private static final String TAG_TIME_ELAPSED = "TIME_ELAPSED";
	/**
	 * Because this is false, timeElapsedDumper only logs when a caller passes log_it as true.
	 * Every call site in this class uses the three-argument form, so those calls log nothing.
	 */
	private static final boolean TIME_DUMP_FLAG = false;

	/** Global instance of the HTTP transport. */
	public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

	/** Global instance of the JSON factory. */
	public static final JsonFactory JSON_FACTORY = new JacksonFactory();

	/** Global instance of Youtube object to make all API requests. */
	private static YouTube mYoutube;

    /**
     * refreshState derives these values from the remote broadcast lifecycle status and stream
     * status. The start loops, createBroadcast and onStopStreaming set them directly.
     */
    public enum State {
        uninitialized,  // default state after BroadcastMgr is first created
        requested,      // broadcast has been configured on YT2.0 BUT NOT WRITTEN TO BACKEND
        ready,          // broadcast has been written to backend, user can start
        testing,        // broadcast is live, but only to broadcaster
        streaming,      // webcam test is complete, broadcast is visible to users
        ended          // broadcast has been ended
    };

    /**
     * Used by CREATOR when unparcelling. mCredential, mAppName and MainCallback stay null, and
     * mYoutube keeps whatever client was built last.
     */
    public BroadcastMaker_v3() {
    }

	/**
	 * Builds the API client from the credential and app name. Because mYoutube is static, the
	 * client belongs to the most recently constructed instance and is shared by all instances.
	 */
	public BroadcastMaker_v3(GoogleAccountCredential credential, String AppName, IBroadcastUpdateCallback callback) {
		
		mCredential = credential;
		mAppName = AppName;
		
		mYoutube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, mCredential)
	            .setApplicationName(mAppName).build();
		MainCallback = callback;
	}
	
	/**
	 * Returns null until createBroadcast or resumeBroadcastById succeeds, and again after signOut
	 * or a failed create or resume.
	 */
	public LiveBroadcast getUsingBroadcast() {
		return mLiveBroadcast;
	}
	
	public void resetCallback(IBroadcastUpdateCallback process_callback) {
        MainCallback = process_callback;
    }

    // --------------------------------------------------------------------------
    //  End Constructor and Class Variable
    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    //  Start Callback interface for livestream / broadcast state set change
    // --------------------------------------------------------------------------
    public void registerLiveStreamStateCallback(LiveStreamStateListener cb) {
        registeredLiveStreamStateListenerSet.add(cb);
    }


    public void registerLiveBroadcastStateCallback(LiveBroadcastStateListener cb) {
        registeredLiveBroadcastStateListenerSet.add(cb);
    }

    public void unregisterLiveStreamStateCallback(LiveStreamStateListener cb) {
        registeredLiveStreamStateListenerSet.remove(cb);
    }


    public void unregisterLiveBroadcastStateCallback(LiveBroadcastStateListener cb) {
        registeredLiveBroadcastStateListenerSet.remove(cb);
    }


    /**
     * Only "active" notifies listeners; any other value is only logged.
     * startEventUntilStreamActive is the only caller, and it always passes "active".
     */
    private void onLiveStreamStateChange(String new_state) {
        if(DEBUG) Log.v(TAG_CALLBACK,"LiveStream state Changed to:"+new_state);
        if(new_state.equals("active")) {
            for(LiveStreamStateListener l : registeredLiveStreamStateListenerSet)
                l.onActive();
        }
    }


    /**
     * "testing" maps to onTesting, while "live" and "liveStarting" both map to onLive; any other
     * status notifies no one. startEventUntilLive calls this with the final polled status, which
     * is always live or liveStarting.
     */
    private void onLiveBroadcastStateChange(String new_state) {
        if(DEBUG) Log.v(TAG_CALLBACK,"LiveBroadcast state changed to " + new_state);
        if(new_state.equals("testing")){
            for(LiveBroadcastStateListener l : registeredLiveBroadcastStateListenerSet)
                l.onTesting();
        } else if (new_state.equals("live") || new_state.equals("liveStarting")){
            for(LiveBroadcastStateListener l : registeredLiveBroadcastStateListenerSet)
                l.onLive();
        }
    }

    /**
     * Clears both URLs so that a later getRtmpUrl asks the API again instead of returning a stale
     * cached ingestion address.
     */
    private void onLiveBroadcastStartAbort() {
        Log.v(TAG_CALLBACK,"LiveBroadcast Starting FAILED");
        http_url = null;
        rtmp_url = null;
        for(LiveBroadcastStateListener l : registeredLiveBroadcastStateListenerSet)
            l.onAbort();
    }
    // -------------------------------------------
    //  END Callback interface for broadcast / livestream state set change
    // -------------------------------------------

	public YouTube getYouTube(){
		return mYoutube;
	}	
	

	
	/**
	 * Unlike the three-argument constructor, this one leaves MainCallback null, so resetCallback
	 * must run before any method that reports through it.
	 */
	public BroadcastMaker_v3(GoogleAccountCredential credential, String AppName) {
		
		mCredential = credential;
		mAppName = AppName;
		
		mYoutube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, mCredential)
				.setApplicationName(mAppName).build();
	}

	/**
	 * Requires mLiveBroadcast with a snippet and a status. It creates a brand-new broadcast and
	 * stream with the same title, description and privacy but the given resolution, and
	 * createBroadcast then replaces mLiveBroadcast with the new one.
	 */
	private void CloneNewBroadcast(String Resolution)
    {

        mTtitle = mLiveBroadcast.getSnippet().getTitle();
        mDescription = mLiveBroadcast.getSnippet().getDescription();
        mPrivay = mLiveBroadcast.getStatus().getPrivacyStatus();
        createBroadcast(mTtitle,mDescription,Resolution, mPrivay);
    }
    /**
     * Creates a new live broadcast
     * 
     * @param Title
     *            The title for the broadcast to be created
     */
    public void createBroadcast(String Title,String Description, String Resolution, String Privacy) {

		// Start time for timeElapsedDumper, which logs nothing here because of the three-argument
		// form.
		long start = System.currentTimeMillis();

        // The state is set to requested before any network call, and both failure paths below
        // reset it to uninitialized.
        current_state = State.requested;
        if(DEBUG) Log.i(LOGTAG,"You choose '"+Title+"' for broadcast title.");
        mTtitle = Title;
        mDescription = Description;
        mResolution = Resolution;
        mPrivay = Privacy;
        // Create a snippet with the title and scheduled times for the
        // broadcast.
        LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
        broadcastSnippet.setTitle(Title);
        broadcastSnippet.setDescription(Description);

        // The start time is scheduled INITIAL_BUFFERING_TIME ahead; for example, a call at
        // 1,000,000 ms schedules it at 1,003,000 ms.
        broadcastSnippet.setScheduledStartTime(new DateTime(System.currentTimeMillis()+ INITIAL_BUFFERING_TIME));

        LiveBroadcastStatus status = new LiveBroadcastStatus();
        status.setPrivacyStatus(Privacy);
        LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
        MonitorStreamInfo monitorStream = new MonitorStreamInfo();
        // The monitor stream is turned off, so the broadcast has no preview stream of its own.
        monitorStream.setEnableMonitorStream(false);
        contentDetails.setMonitorStream(monitorStream);

        // Create the API request object to make the insert livebroadcast
        LiveBroadcast broadcastToCreate = new LiveBroadcast();
        broadcastToCreate.setKind("youtube#liveBroadcast");
        broadcastToCreate.setSnippet(broadcastSnippet);
        broadcastToCreate.setStatus(status);
        broadcastToCreate.setContentDetails(contentDetails);

        LiveBroadcast returnedBroadcast;
        // Inserts this broadcast object and logs the result.
        try {
            // The first of three requests (insert broadcast, insert stream, bind). A failure at
            // any step ends in createBroadcastReady(false).
            returnedBroadcast = mYoutube.liveBroadcasts()
                    .insert("snippet,status,contentDetails", broadcastToCreate).execute();
        } catch (IOException e) {
            // Failure path: onLiveBroadcastCreateFailed clears both URLs and notifies listeners,
            // then mLiveBroadcast is set to null before the callback runs, so the callback sees no
            // broadcast.
            Log.e(LOGTAG, "IOException: " + e.getMessage() + "\nCreate Failed");
            current_state = State.uninitialized;
            onLiveBroadcastCreateFailed();  // callback to notify that LiveBroadcast Creation Failed
            mLiveBroadcast = null;
            MainCallback.createBroadcastReady(false);
            return;
        }

        // http_url is known as soon as the broadcast id exists, before the stream is created.
        http_url = YOUTUBE_HTTP_PREFIX + returnedBroadcast.getId();

        // Create a snippet for livestream using application name
        LiveStreamSnippet liveStreamSnippet = new LiveStreamSnippet();
        liveStreamSnippet.setTitle(mAppName);

        CdnSettings cdnSettings = new CdnSettings();
        // Resolution goes unchanged into cdn.format. The same value is used again when the start
        // loops call UpdateLiveStreamCDNFormat after a time-out.
        cdnSettings.setFormat(Resolution);
        cdnSettings.setIngestionType("rtmp");
        LiveStream liveStreamToCreate = new LiveStream();
        liveStreamToCreate.setKind("youtube#liveStream");
        liveStreamToCreate.setSnippet(liveStreamSnippet);
        liveStreamToCreate.setCdn(cdnSettings);

        if(DEBUG) Log.i(LOGTAG,"createBroadcast id="+returnedBroadcast.getId());
        // create a livestream
        try {

            LiveStream returnedStream = mYoutube.liveStreams().insert("snippet,cdn", liveStreamToCreate).execute();

            // Builds the publish URL as ingestion address, a slash and stream name, the same shape
            // that getRtmpUrl and UpdateLiveStreamCDNFormat produce.
            rtmp_url = returnedStream.getCdn().getIngestionInfo().getIngestionAddress()+"/"+
                    returnedStream.getCdn().getIngestionInfo().getStreamName();
            Log.i(LOGTAG,"createBroadcast rtmp="+rtmp_url);

            // Binding attaches the new stream to the broadcast. The call returns the broadcast
            // with all four parts, and that result becomes mLiveBroadcast.
            YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts()
                    .bind(returnedBroadcast.getId(), "id,snippet,status,contentDetails");
            liveBroadcastBind.setStreamId(returnedStream.getId());


            LiveBroadcast b = liveBroadcastBind.execute();
			timeElapsedDumper("createBroadcast: ", start, System.currentTimeMillis());

            // mLiveBroadcast is assigned before createBroadcastReady(true), so the callback can
            // read it. updateCategory runs last because it reads mLiveBroadcast's id.
            current_state = State.ready;
            if(DEBUG) Log.i(LOGTAG,"BroadCast succesful");
            mLiveBroadcast = b;
            MainCallback.createBroadcastReady(true);
            updateCategory();

        } catch (IOException e) {

            // If the stream insert or the bind fails, the broadcast inserted above stays on the
            // server; only the local state is reset.
            e.printStackTrace();
            Log.e(LOGTAG, "IOException: " + e.getMessage() + "\nOthers Failed");
            current_state = State.uninitialized;
            onLiveBroadcastCreateFailed();  // callback to notify that LiveBroadcast Creation Failed
            mLiveBroadcast = null;
            MainCallback.createBroadcastReady(false);
        }
 	}
    
    /**
     * Get watch URL with a LiveBroadcast Instance.
     * 
     * @param broadcast
     *            a LiveBroadcast Instance, may be broadcast returned from
     *            getList()
     *            or createBroadcast()
     *            
     * @return a watch URL corresponding to the specified broadcast.
     */
    public String getWatchUrl(LiveBroadcast broadcast) {

        // A non-null broadcast gives a URL built from its id. A null one gives the cached
        // http_url, which may itself be null.
        if(broadcast == null){

            if(http_url != null){

                return http_url;
            }

        } else {

            return "https://www.youtube.com/watch?v=" + broadcast.getId();
        }

        return null;
    }

    
    /**
     * Get watch URL
     * 
     * @return a watch URL corresponding to the broadcast in use.
     */
    public String getWatchUrl() {

        return getWatchUrl(mLiveBroadcast);
    }
    
    /**
     * Get RTMP address with a LiveBroadcast Instance.
     * 
     * @param broadcast
     *            a LiveBroadcast Instance, may be broadcast returned from
     *            getList()
     *            or createBroadcast()
     *            
     * @return a RTMP URL corresponding to the specified broadcast.
     */
    public String getRtmpUrl(LiveBroadcast broadcast) {


        // Any non-empty cached rtmp_url is returned whatever broadcast is passed.
        // resumeBroadcastById clears it first to force a lookup for the broadcast it loads.
        if(DEBUG) Log.i(LOGTAG,"Rtmp="+rtmp_url);
        if(rtmp_url != null && rtmp_url.length() != 0){

            return rtmp_url;
        }

        // Lookup chain: the broadcast's contentDetails, then its bound stream id, then that
        // stream's cdn ingestion info. Any exception, including a null broadcast or an empty
        // result list, is logged and yields null. A successful result is cached in rtmp_url.
        try{

            YouTube.LiveBroadcasts.List liveBroadcastRequest = mYoutube.liveBroadcasts().list("id,contentDetails");
            liveBroadcastRequest.setId(broadcast.getId());
            LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest.execute();

            List<LiveBroadcast> broadcastList = returnedListResponse.getItems();

            LiveBroadcast returnedBroadcast = broadcastList.get(0);

            LiveBroadcastContentDetails contentDetails = returnedBroadcast.getContentDetails();

            String boundStream = contentDetails.getBoundStreamId();
            YouTube.LiveStreams.List liveStreamRequest = mYoutube.liveStreams().list("cdn");
            liveStreamRequest.setId(boundStream);

            LiveStreamListResponse returnedStreamResponse = liveStreamRequest.execute();
            List<LiveStream> listStreams = returnedStreamResponse.getItems();

            LiveStream returnedStream = listStreams.get(0);

            rtmp_url = returnedStream.getCdn().getIngestionInfo().getIngestionAddress()+"/"+
                    returnedStream.getCdn().getIngestionInfo().getStreamName();

            return rtmp_url;

        } catch (Exception e){

            e.printStackTrace();
            Log.w(LOGTAG,"RTMP url is NOT ready.");
        }
        return null;

    }

    /**
     * Lists the current broadcast's bound stream and logs its ingestion URL for diagnostics.
     * Exceptions are only printed, and the cached rtmp_url is not touched.
     */
    public void getAllStream(){

        try {

            LiveBroadcastListResponse returndlist = mYoutube.liveBroadcasts().list("id,contentDetails")
                    .setId(mLiveBroadcast.getId()).execute();

            if(DEBUG) Log.i(LOGTAG,"Stream Size="+returndlist.getItems().size());
            for(int z=0;z<returndlist.getItems().size();z++){

                LiveBroadcastContentDetails details = returndlist.getItems().get(z).getContentDetails();

                String boundStream = details.getBoundStreamId();
                if(DEBUG) Log.i(LOGTAG,z+":"+boundStream);

                YouTube.LiveStreams.List liveStreamRequest = mYoutube.liveStreams().list("cdn");
                liveStreamRequest.setId(boundStream);

                LiveStreamListResponse returnedStreamResponse = liveStreamRequest.execute();
                List<LiveStream> listStreams = returnedStreamResponse.getItems();
                int list_size = listStreams.size();
                if(DEBUG) Log.i(LOGTAG,"list_size="+list_size);
                for(int j=0;j<list_size;j++){

                    LiveStream returnedStream = listStreams.get(j);

                    // A local variable that shadows the rtmp_url field, so the logged URL never
                    // changes the cache.
                    String rtmp_url = returnedStream.getCdn().getIngestionInfo().getIngestionAddress()+"/"+
                            returnedStream.getCdn().getIngestionInfo().getStreamName();

                    Log.i(LOGTAG,j+":"+rtmp_url);
                }
            }



        } catch (Exception e){

            e.printStackTrace();
        }
    }



    /**
     * Get RTMP address
     * 
     * @return a address corresponding to the broadcast in use
     */
    public String getRtmpUrl() {

        return getRtmpUrl(mLiveBroadcast);
    }

    public State getState() {

        return current_state;
    }

    /**
     * An IOException from getLiveBroadcast propagates to the caller. refreshState makes two more
     * requests and sets current_state from the remote status before the fields are updated.
     */
    public LiveBroadcast resumeBroadcastById(String LiveBroadcastId) throws IOException {

        Log.i(LOGTAG,"resumeBroadcastById:"+LiveBroadcastId);

        LiveBroadcast b = getLiveBroadcast(LiveBroadcastId);
        if(b != null){
            Log.i(LOGTAG,"resumeBroadcastById= here");

            refreshState(b);

            // UPDATE HIDDEN VARIABLE ON SUCCESSFULL RETRIEVAL
            mLiveBroadcast = b;
            // Both URLs are rebuilt for the resumed broadcast; the watch URL needs only its id.
            http_url = YOUTUBE_HTTP_PREFIX + mLiveBroadcast.getId();
            // getRtmpUrl reuses a non-empty cached value, so rtmp_url is cleared first and then
            // fetched from the resumed broadcast's bound stream.
            rtmp_url = null;
            rtmp_url = getRtmpUrl(mLiveBroadcast);            // also set rtmp_url automatically
            if(DEBUG) {
                Log.d(LOGTAG,"resume rtmp url: " + rtmp_url);
                Log.d(LOGTAG,"resume http url: " + http_url);
            }
            return mLiveBroadcast;

        } else {
            Log.i(LOGTAG,"resumeBroadcastById= null");

            // An unknown id clears every piece of broadcast state, so getters that use
            // mLiveBroadcast will fail or return null afterward.
            mLiveBroadcast = null;
            rtmp_url = null;
            http_url = null;
            current_state = State.uninitialized;
            return null;	
        }
    }
    	
	/**
	 * Clears the broadcast and both URLs but leaves current_state, the callback and the static
	 * client as they are.
	 */
	public void signOut()
	{
		mLiveBroadcast = null;
		rtmp_url=null;
		http_url=null;
	}
    /**
     * Get a LiveBroadcast with an ID
     * 
     * @param LiveBroadcastId
     *            a String Id for a LiveBroadcast
     */
    public LiveBroadcast getLiveBroadcast(String LiveBroadcastId) throws IOException {
        
        // Returns the first item that matches the id with all four parts, or null when the
        // response is null or empty. Request errors propagate as IOException.
        YouTube.LiveBroadcasts.List liveBroadcastRequest;
            liveBroadcastRequest = mYoutube.liveBroadcasts().list(
                    "id,snippet,status,contentDetails");
        liveBroadcastRequest.setId(LiveBroadcastId);			// A list of broadcast IDs that identify the broadcasts being retrieved
        LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest
                .execute();

        if(returnedListResponse == null || returnedListResponse.getItems().size() == 0){
            return null;
        }

        List<LiveBroadcast> broadcastList = new ArrayList<LiveBroadcast>(returnedListResponse.getItems());
        
        LiveBroadcast returnedLiveBroadcast = broadcastList.get(0);
        
        return returnedLiveBroadcast;
    }

	/**
	 * Get a list of LiveBroadcast with status === LIST_STATUS_ALL 
	 * 
	 */
	public List<LiveBroadcast> getList()
			throws IOException {
		
		// Requests all four parts with no status restriction.
		return getList("id,status,contentDetails,snippet", LIST_STATUS_ALL);
	}

	/**
	 * Get a list of LiveBroadcast with the specified status filter
	 * 
	 */
	public List<LiveBroadcast> getList(int status)
			throws IOException {

		return getList("id,status,contentDetails,snippet", status);
	}


    /**
     * Lists up to 50 upcoming broadcasts and finds the latest scheduled start, capped at the
     * current time. It then deletes every listed broadcast scheduled more than 86,400,000 ms (one
     * day) before that point.
     */
    public void removeUselessBraodcast() throws  IOException{

        //Remove all invalid broadcast

        YouTube.LiveBroadcasts.List liveBroadcastRequest = mYoutube.liveBroadcasts().list("id,status,contentDetails,snippet").setMaxResults(50l);
        liveBroadcastRequest.setBroadcastStatus("upcoming");

        // Request the LiveBroadcast list.
        LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest
                .execute();

        List<LiveBroadcast> returnedList = returnedListResponse.getItems();

        // With an empty list, lastTime stays 0, the limit becomes -86,400,000, and nothing is
        // deleted.
        long lastTime = 0;

        for (LiveBroadcast broadcast : returnedList) {

            if(broadcast.getSnippet().getScheduledStartTime().getValue() > lastTime){

                lastTime = broadcast.getSnippet().getScheduledStartTime().getValue();
            }

            if(DEBUG){

                Log.i(LOGTAG,broadcast.getSnippet().getScheduledStartTime().getValue()+"/"+System.currentTimeMillis());
            }
        }

        // Example: with the latest start at now + 3,000 ms, lastTime becomes now, so the limit is
        // now - 86,400,000. A broadcast at now - 90,000,000 then has a diff of -3,600,000 and is
        // deleted.
        if(System.currentTimeMillis() < lastTime){

            lastTime = System.currentTimeMillis();
        }
        if(DEBUG) Log.i(LOGTAG,"LastTime="+lastTime);

        // broadcasts scheduled more than one day before lastTime are removed
        long limit = lastTime - 86400000;

        if(DEBUG) Log.i(LOGTAG,"limit="+limit);

        for (LiveBroadcast broadcast : returnedList) {



            long cTime = broadcast.getSnippet().getScheduledStartTime().getValue();

            long diff = cTime - limit;
            // Only a strictly earlier start is removed; a broadcast scheduled exactly at the limit
            // is kept.
            if(diff < 0){
                broadcast.getSnippet().getScheduledStartTime().getValue();
                if(DEBUG) Log.i(LOGTAG,"Need Remove"+cTime+"/"+limit);

                // A failed delete returns null, and that result is ignored, so the loop goes on to
                // the next broadcast.
                DeleteLiveBroadCast(broadcast);
            }

        }
    }

	/**
	 * Get a list of LiveBroadcast with specified fields
	 * 
	 * 
	 * @param part
	 *            live-broadcast fields to be retrieved
	 */
	public List<LiveBroadcast> getList(String part, int status)
			throws IOException {

		// Construct the request for the user's broadcasts.

		YouTube.LiveBroadcasts.List liveBroadcastRequest = mYoutube.liveBroadcasts().list(part).setMaxResults(50l);


		// Only the first page of at most 50 items is requested; no page token is followed, so
		// longer histories are cut off.
		switch(status){
            case LIST_STATUS_ALL:
                liveBroadcastRequest.setBroadcastStatus("all");
                break;
            case LIST_STATUS_ACTIVITY:
                liveBroadcastRequest.setBroadcastStatus("active");
                break;
            case LIST_STATUS_COMPLETED:
                liveBroadcastRequest.setBroadcastStatus("completed");
                break;
            case LIST_STATUS_UPCOMING:
                liveBroadcastRequest.setBroadcastStatus("upcoming");
                break;
        }

        // Request the LiveBroadcast list.
        LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest
                .execute();

        // Items come back in the API's order; DEBUG only logs each id, lifecycle status and
        // scheduled start.
        List<LiveBroadcast> returnedList = returnedListResponse.getItems();

        if(DEBUG){
            Iterator<LiveBroadcast> iterator = returnedList.iterator();

            while (iterator.hasNext()) {
                LiveBroadcast broadcast = iterator.next();

                Log.i("getList","  - Id: " + broadcast.getId() + "/" + broadcast.getStatus().getLifeCycleStatus() + "/" + broadcast.getSnippet().getScheduledStartTime());
            }
        }

		return returnedList;
    }

/*
API provide status list
created,ready,testing,live,complete,revoked,testStarting,liveStarting => broadcast status

created,ready,active => stream status
* */
    private void refreshState(LiveBroadcast broadcast) {
        String TAG = "REFRESH_STATE";

    	if(DEBUG) Log.v(TAG," refreshState() entry");

        // Each getter sends its own list request and returns null on any failure, and a null from
        // either one makes the state uninitialized.
        String remote_broadcast_state = getBroadcastStatusString(broadcast);
        String remote_livestream_state = getStreamStatusString(broadcast);

    	if(DEBUG) Log.v(TAG,"remote_broadcast_state is " + remote_broadcast_state);
    	if(DEBUG) Log.v(TAG,"remote_livestream_state is " + remote_livestream_state);

        // Map the remote broadcast lifecycle status and bound stream status to the local state
        if(remote_broadcast_state == null){
            if(DEBUG) Log.v(TAG," remote_broadcast_state = null, set uninitialized");
            current_state = State.uninitialized;
        } else if(remote_livestream_state == null){
            if(DEBUG) Log.v(TAG," remote_broadcast_state = null, set uninitialized");
            current_state = State.uninitialized;
        } else if (remote_broadcast_state.equals("ready") && remote_livestream_state.equals("ready")) {
            current_state = State.requested;
            if(DEBUG) Log.v(TAG," set current_state to 'requested.'");
        } else if ((remote_broadcast_state.equals("ready")) &&
                (remote_livestream_state.equals("active") || remote_livestream_state.equals("inactive")) ) {
            // Broadcast "ready" with stream "active" or "inactive" counts as ready to start.
            current_state = State.ready;
            if(DEBUG) Log.v(TAG," set current_state to 'ready.'");
        } else if (remote_broadcast_state.equals("testing") || remote_broadcast_state.equals("testStarting") ||
                remote_broadcast_state.equals("live") || remote_broadcast_state.equals("liveStarting")) {
            // broadcast has now sent RTMP live data, broadcast is visible to user
            current_state = State.streaming;
            // Any testing or live lifecycle status maps to streaming, whatever the stream status
            // is.
            if(DEBUG) Log.v(TAG," set current_state to 'streaming.'");
        } else if (remote_broadcast_state.equals("complete")) {
            // broadcast has been ended
            current_state = State.ended;
            if(DEBUG) Log.v(TAG," set current_state to 'ended.'");
        } else {
            // Other combinations, such as a "created" or "revoked" broadcast, leave current_state
            // as it was.
            if(DEBUG) Log.v(TAG," here is else... remote_broadcast_state is " + remote_broadcast_state);
            if(DEBUG) Log.v(TAG," here is else... remote_livestream_state is " + remote_livestream_state);
        }
    	if(DEBUG) Log.v(TAG," refreshState() exit");
    }

    // Get status of the LiveStream bound to the broadcast
    public String getStreamStatusString(LiveBroadcast broadcast) {

        // The broadcast must be non-null, because this check runs outside the try. A broadcast
        // without contentDetails gives null without any request.
        if(broadcast.getContentDetails() == null){

            return null;
        }

        String boundStream = broadcast.getContentDetails().getBoundStreamId();
        if(DEBUG) Log.v(LOGTAG, "bound Stream ID:" + boundStream);

        try{

            YouTube.LiveStreams.List liveStreamRequest = mYoutube.liveStreams().list("id,status");
            if(liveStreamRequest == null){

                return null;
            }

            liveStreamRequest.setId(boundStream);

            LiveStreamListResponse returnedStreamResponse = liveStreamRequest.execute();
            List<LiveStream> listStreams = returnedStreamResponse.getItems();
            // An empty result makes get(0) throw; the catch below logs it and the method returns
            // null.
            return listStreams.get(0).getStatus().getStreamStatus();

        }catch (Exception e){

            Log.e(LOGTAG, "SOMETHING WRONG with listStream !!");
            // The full stack trace is turned into one string so it can be written through a single
            // Log.e call.
            StringWriter result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            Log.e(LOGTAG, stacktrace);
        }

        return null;
    }
    
    /**
     * RTMP connect state
     * 
     * @return connect state of the stream bound to the broadcast in use
     */
    public String getStreamStatusString() {
    	
    	return getStreamStatusString(mLiveBroadcast);
    }
    
    /**
     * Get broadcast state
     * 
     * @return status of the LiveBroadcast in use
     */
    public String getBroadcastStatusString() {
    	
    	return getBroadcastStatusString(mLiveBroadcast);

    }

    /**
     * Get broadcast state with LiveBroadcast
     * 
     * @return status corresponding to specified LiveBroadcast state
     */
	public String getBroadcastStatusString(LiveBroadcast broadcast) {

		// Dereferences the broadcast only when DEBUG is on. Otherwise a null broadcast throws
		// inside the try and the method returns null.
		if(DEBUG) Log.i(LOGTAG,"getBroadcastStatusStr:"+broadcast.getId());
		try {

			YouTube.LiveBroadcasts.List liveBroadcastRequest = mYoutube
					.liveBroadcasts().list("status");

			liveBroadcastRequest.setId(broadcast.getId());
			LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest
					.execute();

			List<LiveBroadcast> broadcastList = new ArrayList<LiveBroadcast>(
					returnedListResponse.getItems());

			LiveBroadcast l = broadcastList.get(0);

			// Returns the lifecycle status, for example "ready", "testing", "live" or "complete",
			// which refreshState and startEventUntilLive compare against.
			return l.getStatus().getLifeCycleStatus();

		} catch (Exception e) {

			Log.e(LOGTAG, " Failed during getting LiveBroadcast list:");
			e.printStackTrace();

		}
		return null;
	}

    /**
     * Log a start time-out and notify the listeners that starting was aborted.
     * 
     * @param broadcast
     *            the LiveBroadcast being started
     * @param has_state
     *            the state the broadcast had when the time-out occurred
     * @param MainCallback
     *            the update callback of the start request
     */
    private void abortStartEvent(LiveBroadcast broadcast, State has_state,
                                 IBroadcastUpdateCallback MainCallback) {
        // time out
        Log.e(LOGTAG, "TIME OUT!!");
        // Only has_state changes what is logged. In every case, listeners receive onAbort through
        // onLiveBroadcastStartAbort, which also clears both URLs.
        if(has_state == State.testing) {
            Log.e(LOGTAG, "TIME OUT when the broadcast is TESTING!!");
        }
        onLiveBroadcastStartAbort();  // callback
    }

	/**
	 * Returns true only once the bound stream reports "active" while not paused. Every false
	 * return except a pause also reports through MainCallback, apart from the canStreaming cancel,
	 * which returns silently.
	 */
	private boolean startEventUntilStreamActive(String Resolution){
		
    	Log.v(LOGTAG,"sendStartEvent() TRIGGERED!");
        long start = System.currentTimeMillis();
        // refreshState makes two network calls. Only the requested or ready states may proceed;
        // for example, a broadcast that is already streaming or ended aborts here with
        // StreamActiveTimeOut.
        refreshState(mLiveBroadcast);

        if(current_state != State.requested && current_state != State.ready) {
            Log.e(LOGTAG, "The broadcast or the stream is NOT ready, ABORT! current_state=" + current_state);
            MainCallback.StreamActiveTimeOut();
            return false;
        }

        try{
            Thread.sleep(INITIAL_BUFFERING_TIME);
        } catch (InterruptedException e){
            MainCallback.StartEventResult(false);
            e.printStackTrace();
            return false;
        }

        // Wait for the streamStatus to turn active
        String temp_status = new String("");
        // The loop keeps polling on a null status, and it leaves on "active" or when isPaused is
        // set.
        while(!isPaused && (temp_status == null || !temp_status.equals("active")))
        {

            try{
                // The time-out is measured from the method start, including the 3,000 ms
                // buffering. Ignoring request time, the checks fall at 4,000, 5,000 ms and so on,
                // and the first one past 15,000 ms is at 16,000 ms, after about 13 polls.
                Thread.sleep(DELAY_TIME);
            } catch (InterruptedException e){
                e.printStackTrace();
                MainCallback.StartEventResult(false);
                return false;
            }
            
            temp_status = getStreamStatusString(mLiveBroadcast);
            // Cancelling through setCanStreaming(false) returns without any callback or listener
            // notice.
            if(!canStreaming) {
                Log.e(LOGTAG, "The streaming has stopped");
                return false;
            }
            if(DEBUG) Log.i(LOGTAG, "(startEventUntilStreamActive) Bound stream status = " + temp_status);
            if(temp_status == null) Log.e(LOGTAG, "Get stream_status Failed");
            if(System.currentTimeMillis()-start > TIMEOUT_LIMIT){
                if(DEBUG) Log.i(LOGTAG, "(startEventUntilStreamActive) Bound stream status = " + temp_status);
                abortStartEvent(mLiveBroadcast, State.ready, MainCallback);
                // On time-out, a new stream with the same format is created and bound in place of
                // the old one, which gives rtmp_url a fresh ingestion URL before
                // StreamActiveTimeOut is reported.
                UpdateLiveStreamCDNFormat(Resolution);
                MainCallback.StreamActiveTimeOut();
                return false;
            } else {
                if(DEBUG) Log.v(LOGTAG, "(startEventUntilStreamActive) Bound stream status = " + temp_status
                        + ", time = " + (System.currentTimeMillis()-start));
            }
        }
        // A pause ends the wait with false; sendStartEvent then reports StreamActiveTimeOut if
        // canStreaming is still true.
        if(isPaused) return false;
        onLiveStreamStateChange("active");  // callback
        current_state = State.ready;
        timeElapsedDumper("-> active: ", start, System.currentTimeMillis());
        return true;
	}

	/**
	 * Repeats the "live" transition until the lifecycle status reads live or liveStarting, a pause
	 * ends it, canStreaming is cleared, or 15,000 ms pass from this method's own start. An
	 * IOException from any request ends it at once with StartEventResult(false), with no retry.
	 */
	private void startEventUntilLive(String Resolution) {

        String temp_status = new String("ready");
        long start = System.currentTimeMillis();

        try {

            // Builds a 'live' transition request without executing it.

            mYoutube.liveBroadcasts().transition(
                    "live", mLiveBroadcast.getId(), "status");

            // Transition the broadcast from 'ready' (write data) to 'live' (view data).
            while(!isPaused && (temp_status == null || (!temp_status.equals("live") &&
                    !temp_status.equals("liveStarting")))) {

                if(!canStreaming) {

                    Log.e(LOGTAG, "cancel the streaming");
                    return;
                }
                if(DEBUG) Log.i(LOGTAG, "startEventUntilLive in loop");
                // The transition is sent again on every pass, followed by a 1,000 ms sleep, before
                // the status is read back.
                mYoutube.liveBroadcasts().transition(
                        "live", mLiveBroadcast.getId(), "status").execute();

                if(DEBUG) Log.i(LOGTAG, "trans execute");
                Thread.sleep(DELAY_TIME);
                temp_status = getBroadcastStatusString(mLiveBroadcast);

                // A time-out aborts the start, rebinds a new stream with the given format, and
                // reports BroadcastLiveTimeOut instead of StartEventResult.
                if(System.currentTimeMillis()-start > TIMEOUT_LIMIT) {
                    abortStartEvent(mLiveBroadcast, State.testing, MainCallback);
                    UpdateLiveStreamCDNFormat(Resolution);
                    MainCallback.BroadcastLiveTimeOut();
                    return;
                } else {
                    if(DEBUG) Log.i(LOGTAG, "(startEventUntilStreamActive) Bound stream status = " + temp_status
                            + ", time = " + (System.currentTimeMillis()-start));
                }
            }
        } catch (IOException e){
            Log.i(LOGTAG,"Start failed");
            e.printStackTrace();
            MainCallback.StartEventResult(false);
            return;
        } catch (InterruptedException e){
            Log.i(LOGTAG,"Start interrupted");
            e.printStackTrace();
            MainCallback.StartEventResult(false);
            return;
        }

        // If paused after reaching live, the method returns without setting streaming or calling
        // back.
        if(isPaused) return;
        if(DEBUG) Log.i(LOGTAG," Broadcast Status = " + temp_status);
        timeElapsedDumper("-> live: ", start, System.currentTimeMillis());
        // The state is set first, then listeners receive onLive through the polled status, and
        // StartEventResult(true) is reported last.
        current_state = State.streaming;
        onLiveBroadcastStateChange(temp_status);  // callback
        Log.v(LOGTAG, " YES, IT'S FINALLY LIVE");
        timeElapsedDumper("sendStartEvent: ", start, System.currentTimeMillis());
        MainCallback.StartEventResult(true);
        return;
    }

    /**
     * Start the specified broadcast
     */
    public void sendStartEvent(String Resolution)  {

        Log.i(LOGTAG,"sendStartEvent 1105");
        // This re-arms cancellation before both phases, so a setCanStreaming(false) issued before
        // this call has no effect. The whole call blocks for up to about 15 seconds per phase.
        setCanStreaming(true);
        // The second phase runs only when the first returns true; a false from the stream phase
        // has already been reported, except in the pause case handled below.
        if(startEventUntilStreamActive(Resolution)) {
            // livestream has signaled active, so begin broadcasting
            startEventUntilLive(Resolution);
        } else if(canStreaming && isPaused) {
            // when unable to connect and stop streaming from connect activity
            MainCallback.StreamActiveTimeOut();
        }
    }

    /**
     * Forwards an empty prefix; the overloads meet in the four-argument form, which alone decides
     * whether to log.
     */
    public void timeElapsedDumper(long start, long end, boolean log_it) {
        String head = "";
        timeElapsedDumper(head, start, end, log_it);
    }

    public void timeElapsedDumper(String head, long start, long end) {
        timeElapsedDumper(head, start, end, false);
    }

    /**
     * Logs only when TIME_DUMP_FLAG or log_it is true. It formats the elapsed milliseconds with
     * the "mm:ss" pattern after the head text.
     */
    public void timeElapsedDumper(String head, long start, long end, boolean log_it) {
        if(TIME_DUMP_FLAG || log_it) {
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.US);
            String msg = String.format("%s%s", head, sdf.format(end-start));
            Log.v(TAG_TIME_ELAPSED, msg);
        }
    }

    /**
     * Delete a specified broadcast.
     *
     * @param broadcast
     *            a specified LiveBroadcast instance to be deleted
     * @return the bound stream ID, or null on failure
     */
    public String DeleteLiveBroadCast(LiveBroadcast broadcast) {

        long start = System.currentTimeMillis();
        timeElapsedDumper("sendStopEvent: ", start, System.currentTimeMillis());
        // The bound stream id is read before the delete so that the caller can delete the stream
        // separately; cleanBroadcastAndStream collects these ids. The broadcast must carry
        // contentDetails.
        LiveBroadcastContentDetails b = broadcast.getContentDetails();
        String streamID = b.getBoundStreamId();
        try{

            mYoutube.liveBroadcasts().delete(broadcast.getId()).execute();
            return streamID;

        }catch(IOException e) {

            // A "Live broadcast not found" error means the broadcast is already gone, so it counts
            // as success and still returns the stream id.
            if(e.getMessage().contains("Live broadcast not found")){

                if(DEBUG) Log.i(LOGTAG,"This Broadcast has deleted");
                return streamID;

            } else {

                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Complete a specified broadcast.
     *
     * @param broadcast
     *            a specified LiveBroadcast instance to be completed
     * @return the bound stream ID, "StateError" on an invalid transition, or null on failure
     */
    public String CompleteLiveBroadCast(LiveBroadcast broadcast) {

        long start = System.currentTimeMillis();
        timeElapsedDumper("sendStopEvent: ", start, System.currentTimeMillis());
        // The complete transition is requested; the bound stream id is returned so that the caller
        // can delete the stream afterward.
        LiveBroadcastContentDetails b = broadcast.getContentDetails();
        String streamID = b.getBoundStreamId();
        try {

            mYoutube.liveBroadcasts().transition("complete", broadcast.getId(), "status").execute();
            return streamID;

        } catch(IOException e) {

            // An error saying "Redundant transition" counts as already completed and returns the
            // stream id.
            if(e.getMessage().contains("Redundant transition")){

                Log.i(LOGTAG,"This Broadcast has completed");
                return streamID;

            } else if(e.getMessage().contains("Invalid transition")){

                // The sentinel "StateError" tells cleanBroadcastAndStream to move this broadcast
                // id from the complete list to the delete list.
                return "StateError";


            } else {

                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Uses the broadcast id as a video id. It returns the rating strings of the response items, or
     * null when the request fails.
     */
    private ArrayList<String> getRating(LiveBroadcast b) {

        VideoGetRatingResponse response;
        try {
            response = mYoutube.videos().getRating(b.getId())
                    .execute();
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
        ArrayList<String> ratings = new ArrayList<String>();
        for (VideoRating rating : response.getItems()) {
            ratings.add(rating.getRating());
        }
        return ratings;
    }

    /**
     * Returns the statistics of the first video with the broadcast's id. It returns null on a
     * request failure or when no video matches.
     */
    private VideoStatistics getVideoStatistics(LiveBroadcast b) {

        VideoListResponse response;
        ArrayList<Video> list=null;
        try {
            response = mYoutube.videos().list("snippet,statistics").setId(b.getId())
                    .execute();
            list = new ArrayList<Video>(response.getItems());
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }

        if(list.size() > 0){

            Video m = list.get(0);

            VideoStatistics s = m.getStatistics();

            return s;
        }
        return null;
    }

    public VideoStatistics getVideoStatistics() {

        return getVideoStatistics(mLiveBroadcast);
    }

    /**
     * Same lookup pattern as getVideoStatistics, but requests only the liveStreamingDetails part.
     */
    private VideoLiveStreamingDetails getLiveStreamingDetails(LiveBroadcast b) {

        VideoListResponse response;
        ArrayList<Video> list=null;
        try {
            response = mYoutube.videos().list("liveStreamingDetails").setId(b.getId())
                    .execute();
            list = new ArrayList<Video>(response.getItems());
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }

        if(list.size() > 0){

            Video m = list.get(0);

            VideoLiveStreamingDetails s = m.getLiveStreamingDetails();

            return s;
        }
        return null;
    }

    public VideoLiveStreamingDetails getLiveStreamingDetails() {

        return getLiveStreamingDetails(mLiveBroadcast);
    }

    /**
     * Fetches only the snippet part for the broadcast's id. Any failure, including no match,
     * returns null.
     */
    LiveBroadcastSnippet getLiveBroadcastSnippet(LiveBroadcast broadcast) {

        try{
            YouTube.LiveBroadcasts.List liveBroadcastRequest = mYoutube.liveBroadcasts().list("snippet");
            liveBroadcastRequest.setId(broadcast.getId());

            LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest.execute();
            List<LiveBroadcast> broadcastList = new ArrayList<LiveBroadcast>(returnedListResponse.getItems());

            LiveBroadcast returnedLiveBroadcast = broadcastList.get(0);

            return returnedLiveBroadcast.getSnippet();

        } catch (Exception e){

            Log.e(LOGTAG, " Failed during getting LiveBroadcast list:");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null arguments leave those fields unchanged. The passed broadcast's own snippet is changed
     * in place before the request, so the caller's object holds the new values even if the update
     * fails and null is returned.
     */
    LiveBroadcast updateLiveBroadcastSnippet(LiveBroadcast broadcast, String title, String description, DateTime scheduledStartTime, DateTime scheduledEndTime) {
        LiveBroadcastSnippet snippet = broadcast.getSnippet();

        if(title != null) snippet.setTitle(title);
        if(description != null) snippet.setDescription(description);
        if(scheduledStartTime != null) snippet.setScheduledStartTime(scheduledStartTime);
        if(scheduledEndTime != null) snippet.setScheduledEndTime(scheduledEndTime);

        try{

            return mYoutube.liveBroadcasts().update("snippet", broadcast).execute();

        } catch (Exception e){

            Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : ");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called from both failure paths of createBroadcast; it clears both URLs before notifying
     * listeners with onCreateFailed.
     */
    private void onLiveBroadcastCreateFailed() {
        Log.v(TAG_CALLBACK,"LiveBroadcast Create FAILED");
        http_url = null;
        rtmp_url = null;
        for(LiveBroadcastStateListener l : registeredLiveBroadcastStateListenerSet)
            l.onCreateFailed();
    }

    /**
     * The title is set on the local snippet, and then all four parts are sent. On success,
     * mLiveBroadcast becomes the server's copy; on failure, the local object keeps the new title
     * and UpdateFailed receives the exception.
     */
    @Override
    public void UpdateLiveBroadcastTitle(String title) {
        if(DEBUG) Log.d(LOGTAG, "UpdateLiveBroadcastTitle " + title);
        if(mLiveBroadcast == null) {
            Log.e(LOGTAG, " broadcast is null ");
            return;
        }

        Log.i(LOGTAG, "UpdateLiveBroadcastTitle " + mLiveBroadcast.getId());
        LiveBroadcastSnippet newSnipper = mLiveBroadcast.getSnippet();
        newSnipper.setTitle(title);
        mLiveBroadcast.setSnippet(newSnipper);
        try {
            mLiveBroadcast = mYoutube.liveBroadcasts().update("id,snippet,status,contentDetails", mLiveBroadcast).execute();
            if(MainCallback != null) {
                MainCallback.UpdateSuccessfully(mLiveBroadcast);
            } else {
                Log.e(LOGTAG, "no callback");
            }
        } catch (Exception e){
            Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : " + e.getMessage());
            e.printStackTrace();
            if(MainCallback != null) {
                MainCallback.UpdateFailed(e);
            } else {
                Log.e(LOGTAG, "no callback");
            }
        }
    }

    /**
     * Same flow as UpdateLiveBroadcastTitle, applied to the description.
     */
    @Override
    public void UpdateLiveBroadcastDescription(String description) {
        if(DEBUG) Log.d(LOGTAG, "UpdateLiveBroadcastDescription " + description);
        if(mLiveBroadcast == null) {
            Log.e(LOGTAG, " broadcast is null ");
            return;
        }

        LiveBroadcastSnippet newSnipper = mLiveBroadcast.getSnippet();
        newSnipper.setDescription(description);
        mLiveBroadcast.setSnippet(newSnipper);
        try {
            mLiveBroadcast = mYoutube.liveBroadcasts().update("id,snippet,status,contentDetails", mLiveBroadcast).execute();
            if(MainCallback != null) {
                MainCallback.UpdateSuccessfully(mLiveBroadcast);
            } else {
                Log.e(LOGTAG, "no callback");
            }
        } catch (Exception e){
            Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : " + e.getMessage());
            e.printStackTrace();
            if(MainCallback != null) {
                MainCallback.UpdateFailed(e);
            } else {
                Log.e(LOGTAG, "no callback");
            }
        }
    }

    /**
     * Same flow applied to status.privacyStatus. A null callback is skipped without the "no
     * callback" log that the title and description updates write.
     */
    @Override
    public void UpdateLiveBroadcastPrivacy(String privacy) {
        Log.d(LOGTAG, "UpdateLiveBroadcastPrivacy " + privacy);
        if(mLiveBroadcast == null) {
            Log.e(LOGTAG, " broadcast is null ");
            return;
        }

        LiveBroadcastStatus status = mLiveBroadcast.getStatus();
        status.setPrivacyStatus(privacy);
        mLiveBroadcast.setStatus(status);
        try {
            mLiveBroadcast = mYoutube.liveBroadcasts().update("id,snippet,status,contentDetails", mLiveBroadcast).execute();
            if(MainCallback != null) {
                MainCallback.UpdateSuccessfully(mLiveBroadcast);
            }
        } catch (Exception e){
            Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : " + e.getMessage());
            e.printStackTrace();
            if(MainCallback != null) {
                MainCallback.UpdateFailed(e);
            }
        }
    }

    /**
     * Swaps the bound stream for a new one with the given cdn format. It reads the current stream
     * id from the server, inserts the new stream, updates rtmp_url, binds, replaces mLiveBroadcast
     * with the bind result, and only then deletes the old stream.
     */
    @Override
    public void UpdateLiveStreamCDNFormat(String format) {

        Log.d(LOGTAG, "UpdateLiveBroadcastPrivacy " + format);
        if(mLiveBroadcast == null) {
            Log.e(LOGTAG, " broadcast is null ");
            return;
        }
        try {

            CdnSettings cdnSettings = new CdnSettings();
            cdnSettings.setFormat(format);
            cdnSettings.setIngestionType("rtmp");

            YouTube.LiveBroadcasts.List liveBroadcastRequest = mYoutube.liveBroadcasts().list("id,contentDetails");
            liveBroadcastRequest.setId(mLiveBroadcast.getId());
            LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest.execute();

            List<LiveBroadcast> broadcastList = returnedListResponse.getItems();

            LiveBroadcast returnedBroadcast = broadcastList.get(0);

            LiveBroadcastContentDetails contentDetails = returnedBroadcast.getContentDetails();

            String oldStream = contentDetails.getBoundStreamId();

            // Create a snippet for livestream using application name
            LiveStreamSnippet liveStreamSnippet = new LiveStreamSnippet();
            liveStreamSnippet.setTitle(mAppName);

            LiveStream liveStreamToCreate = new LiveStream();
            liveStreamToCreate.setKind("youtube#liveStream");
            liveStreamToCreate.setSnippet(liveStreamSnippet);
            liveStreamToCreate.setCdn(cdnSettings);


            LiveStream returnedStream = mYoutube.liveStreams().insert("snippet,cdn", liveStreamToCreate).execute();

            rtmp_url = returnedStream.getCdn().getIngestionInfo().getIngestionAddress()+"/"+
                    returnedStream.getCdn().getIngestionInfo().getStreamName();


            YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts()
                    .bind(mLiveBroadcast.getId(), "id,snippet,status,contentDetails");
            liveBroadcastBind.setStreamId(returnedStream.getId());
            mLiveBroadcast = liveBroadcastBind.execute();

            // deleteStream's result is ignored, so a failed delete of the old stream still reports
            // success.
            deleteStream(oldStream);


            if(MainCallback != null) {
                MainCallback.UpdateSuccessfully(mLiveBroadcast);
            }
        } catch (Exception e){
            Log.e(LOGTAG, " Something wrong during updating Stream foramt : " + e.getMessage());
            e.printStackTrace();
            if(MainCallback != null) {
                MainCallback.UpdateFailed(e);
            }
        }
    }

    /**
     * Looks up the video that has the broadcast's id and sets its snippet category id to "20",
     * then updates it. Lookup and update errors are only logged, and the method returns
     * mLiveBroadcast in every case.
     */
    public LiveBroadcast updateCategory() {

        if(DEBUG) Log.i(LOGTAG,"updateCategory id=:"+mLiveBroadcast.getId());
        ArrayList<Video> video_list;
        try {
            VideoListResponse response = mYoutube.videos().list("snippet,statistics").setId(mLiveBroadcast.getId())
                    .execute();
            video_list = new ArrayList<Video>(response.getItems());
            if(DEBUG) Log.i(LOGTAG,"video_list success:");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOGTAG,"error "+e.getMessage());
            return mLiveBroadcast;
        }

        if(DEBUG) Log.i(LOGTAG,"video_list size="+video_list.size());

        if(video_list.size() > 0) {
            Video video = video_list.get(0);
            video.getSnippet().setCategoryId("20");

            try {

                mYoutube.videos().update("snippet,statistics", video).execute();
                if(DEBUG) Log.i(LOGTAG,"update ok1");

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOGTAG,"ERROR "+e.getMessage());
            }
        }

        return mLiveBroadcast;
    }

    /**
     * Takes "/"-joined id lists, such as "/a/b", of broadcasts to complete, broadcasts to delete,
     * and streams to delete. Each id it handles is removed from its list, and whatever remains
     * goes back through cleanBroadcastAndStreamResult.
     */
    public void cleanBroadcastAndStream(String s_id, String d_id,String streamID){

        // Example: for s_id "/a/b", the split gives "", "a" and "b". If "a" completes with stream
        // "sa", then streamID becomes "/sa" and s_id becomes "/b". If "b" returns StateError, then
        // d_id becomes "/b" and s_id becomes "".
        String s[] = s_id.split("/");

        for(int i=0;i< s.length;i++){

            // The leading "/" yields an empty first element, which is skipped.
            if(s[i].equals("")) continue;

            if(DEBUG) Log.i("BroadcastMakerV3",i+"unComplete:"+s[i]);

            try{

                LiveBroadcast lb = getLiveBroadcast(s[i]);

                // A broadcast that no longer exists is dropped from the list. An exception leaves
                // its id in place, so the caller can retry it.
                if(lb != null) {

                    String ID = CompleteLiveBroadCast(lb);

                    if(ID != null && ID.equals("StateError")) {

                        d_id += "/" + s[i];
                        s_id = s_id.replace("/"+s[i],"");
                    }

                    if(DEBUG) Log.i("BroadcastMakerV3","Broadcast"+i+":Stream ID is"+ID);
                    if(ID != null && !ID.equals("StateError"))
                    {
                        streamID += ("/"+ ID);
                        if(DEBUG) Log.i("BroadcastMakerV3","before:"+s_id);
                        s_id = s_id.replace("/"+s[i],"");
                        if(DEBUG) Log.i("BroadcastMakerV3","after:"+s_id);
                    }
                }
                else
                    s_id = s_id.replace("/"+s[i],"");

            } catch (Exception e){
                e.printStackTrace();
            }

        }

        // This pass also covers ids moved here by StateError. Continuing the example, deleting "b"
        // with stream "sb" makes streamID "/sa/sb" and d_id "".
        s = d_id.split("/");

        for(int i=0;i< s.length;i++){

            if(s[i].equals("")) continue;
            if(DEBUG) Log.i("BroadcastMakerV3",i+"Delete:"+s[i]);
            try{

                LiveBroadcast liveBroadcast = getLiveBroadcast(s[i]);
                if(DEBUG) Log.i("BroadcastMakerV3",i+":"+liveBroadcast);
                if(liveBroadcast != null) {

                    String ID = DeleteLiveBroadCast(liveBroadcast);


                    if(ID != null)
                    {
                        streamID += ("/"+ ID);
                        d_id = d_id.replace("/"+s[i],"");
                    }
                }
                else
                    d_id = d_id.replace("/"+s[i],"");

            } catch (Exception e){
                e.printStackTrace();
            }

        }

        // Each stream deleted, or already gone, is removed; in the example, streamID ends as "",
        // and all three lists come back empty.
        s = streamID.split("/");

        for(int i=0;i< s.length;i++){

            if(DEBUG) Log.i("BroadcastMakerV3","Stream/"+i+":"+s[i]);

            if(s[i].equals("")) continue;

            if(deleteStream(s[i])){

                streamID = streamID.replace("/"+s[i], "");
            }
        }

        MainCallback.cleanBroadcastAndStreamResult(s_id,d_id,streamID);
    }

    /**
     * Returns true on success or when the error says "Live stream not found", and false for any
     * other failure.
     */
    public boolean deleteStream(String stream_id) {

        try {

            mYoutube.liveStreams().delete(stream_id).execute();
            if(DEBUG) Log.i("BroadcastMakerV3","Delete LiveStream");
            return true;

        } catch (Exception e) {

            if (e.getMessage().contains("Live stream not found")) {

                if(DEBUG) Log.i(LOGTAG, "This LiveStream has been remove");
                return true;

            } else {

                Log.e(LOGTAG, " Something wrong during deleting Stream foramt : " + e.getMessage());
                return false;
            }


        }


    }

    /**
     * Both start loops see this at their next check and end; the live phase then returns without a
     * result callback.
     */
    @Override
    public void onActivityPaused() {
        isPaused = true;
    }

    @Override
    public void onActivityResumed() {
        isPaused = false;
    }

    /**
     * Only stores the flag.
     */
    @Override
    public void onLiveBroadCastCreating(Boolean creating){
        isCreating = creating;
    }

    /**
     * Clears the pause flag only; canStreaming and current_state are left unchanged.
     */
    @Override
    public void onStartStreaming() {

        if(DEBUG)  Log.d(LOGTAG, "onStartStreaming called");

        isPaused = false;
    }

    /**
     * Stops the polling loops, marks the state ended, and clears both URLs so the next getRtmpUrl
     * looks the address up again.
     */
    @Override
    public void onStopStreaming() {

        if(DEBUG) Log.d(LOGTAG, "onStopStreaming called");

        isPaused = true;
        current_state = State.ended;

        rtmp_url = null;
        http_url = null;
    }

    /**
     * Passing false cancels a start in progress at the loop's next check; sendStartEvent sets it
     * back to true each time it runs.
     */
    public void setCanStreaming(boolean can) {
        canStreaming = can;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Unparcelling ignores the parcel and returns a blank instance built by the no-argument
     * constructor.
     */
    public static final Creator<BroadcastMaker_v3> CREATOR = new Creator<BroadcastMaker_v3>() {
        @Override
        public BroadcastMaker_v3 createFromParcel(Parcel source) {
            return new BroadcastMaker_v3(); //using parcelable constructor
        }

        @Override
        public BroadcastMaker_v3[] newArray(int size) {
            return new BroadcastMaker_v3[size];
        }
    };

    /**
     * Reads nothing, matching writeToParcel, which writes nothing.
     */
    public void readFromParcel(Parcel source) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
