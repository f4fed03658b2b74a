/*
 * Wraps the YouTube Data API client to create live broadcasts with a bound RTMP stream, drive them
 * to live, and end, delete, query or edit them. The two-argument constructor builds the YouTube
 * client into a static field that every instance then shares, and the other methods send their
 * requests through it. createBroadcast inserts a broadcast, inserts a stream, binds the two and
 * stores the watch URL and RTMP URL in fields that getWatchUrl and getRtmpUrl read back.
 * sendStartEvent polls in two phases, first until the bound stream is active and then until the
 * broadcast is live, reporting to the registered listeners and to a callback. Both phases stop
 * early once onActivityPaused or onStopStreaming sets the pause flag, and current_state, read by
 * getState, is updated along the way.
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
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Parcelable side carries no data: writeToParcel writes nothing and CREATOR builds a fresh
 * instance with the empty constructor. An unparcelled copy therefore has no credential, URLs,
 * listeners or state, though it still reaches the static YouTube client if one was built.
 */
@Deprecated
public class BroadcastMaker_v2 implements Parcelable {

    /**
     * Error key passed to IBroadcastUpdateCallback.SendErrorMessage together with a broadcast id
     * when the broadcast was inserted but creating or binding its stream then failed, so a remote
     * broadcast exists without a usable stream.
     */
    public static final String CREATE_BROADCAST_FAILED = "_create_broadcast_failed";
    /**
     * Error key sent by abortStartEvent when a start phase runs past TIMEOUT_LIMIT; it is paired
     * with the id of the broadcast that should be deleted.
     */
    public static final String BROADCAST_TIMEOUT_NEEDDELETE = "_broadcast_timeout_needdelete";
    private static final String LOGTAG = "BroadcastMaker";
    /**
     * Joined with a broadcast id to form the watch URL kept in http_url and returned by
     * getWatchUrl.
     */
    public static final String YOUTUBE_HTTP_PREFIX = "https://www.youtube.com/watch?v=";
    private static final String TAG_TIME_ELAPSED = "TIME_ELAPSED";
    private static final String TAG_CALLBACK = "CALLBACK";
    /**
     * Local lifecycle kept in current_state: requested once an insert starts or both remote
     * statuses read ready, ready after binding or once the stream is active, streaming after the
     * live transition, ended on stop or a remote "complete", and uninitialized after failures.
     * testing is never stored in current_state here; it only appears as the last_state passed to
     * abortStartEvent.
     */
    public enum State {
        uninitialized, requested, ready, testing, streaming, ended
    }

    /**
     * Integer privacy codes; the create and update methods shown here take a PrivacyType or a
     * plain privacy string instead of these values.
     */
    public static final int PRIVACY_UNLISTED = 2001;
    public static final int PRIVACY_PUBLIC = 2002;
    public static final int PRIVACY_PRIVATE = 2003;

    /**
     * Selectors for the LIST_STATUS argument of getList, each mapped to a broadcastStatus filter;
     * a value outside 1001 to 1004 leaves the filter unset.
     */
    public static final int LIST_STATUS_ALL  = 1001;
    public static final int LIST_STATUS_ACTIVITY  = 1002;
    public static final int LIST_STATUS_COMPLETED  = 1003;
    public static final int LIST_STATUS_UPCOMING = 1004;
    /** **************************************************************************************************************************/
    /*                                        Member Variable Definition                                                        */
    /** **************************************************************************************************************************/
    private static YouTube mYoutube;
    /**
     * Milliseconds slept between two polls in both start phases.
     */
    private static int DELAY_TIME = 1000;
    /**
     * Budget in milliseconds, 60 seconds, for each start phase, measured from that phase's own
     * start_checkTime; past it the phase aborts and returns.
     */
    private static long TIMEOUT_LIMIT = 60000;
    /**
     * Three seconds added to the current time for the scheduled start of a new broadcast, and
     * slept once before the stream polling begins.
     */
    private static long INITIAL_BUFFERING_TIME = 3000;

    private String bitrate_str = new String("360p");	//default value is 360p

    /**
     * Listener sets are HashSets, so registering the same listener twice keeps one entry, and the
     * order in which listeners are notified is not fixed.
     */
    private HashSet<LiveBroadcastStateListener> registeredLiveBroadcastStateListenerSet =
            new HashSet<LiveBroadcastStateListener>();

    private HashSet<LiveStreamStateListener> registeredLiveStreamStateListenerSet =
            new HashSet<LiveStreamStateListener>();

	// Internal variable to record the rtmp url.
    final String APP_NAME = "";
    /**
     * Holds the ingestion address, a slash and the stream name. It starts empty, which getRtmpUrl
     * treats like null by querying the API. Failures, aborts and onStopStreaming reset it to null.
     */
    private String rtmp_url = new String();
    private String http_url = new String();

    /**
     * volatile, so a write from another thread is seen by the running poll loops of
     * startEventUntilStreamActive and startEventUntilLive, which leave their loops as soon as it
     * is true.
     */
    private volatile boolean isPaused = false;
    private boolean isCreating = false;

    /**
     * Gates the verbose logging; errors and time dumps are logged whatever its value.
     */
    private boolean DEBUG = false;

    /**
     * Static switch; the four-argument timeElapsedDumper takes a parameter with the same name,
     * which hides this field inside that method.
     */
    private static final boolean TIME_DUMP_FLAG = true;

    /**
     * Returned by getUsingBroadcast. The void createBroadcast sets it to null on each of its
     * exits, and many methods take a parameter of the same name that hides this field.
     */
    LiveBroadcast mLiveBroadcast = null;
    /** **************************************************************************************************************************/
    /*                                        Internal Variables                                                                  */
    /** **************************************************************************************************************************/
    private boolean DEBUG_STATE = false;

    /**
     * Read by getState and by the readiness check in startEventUntilStreamActive; refreshState
     * overwrites it from the remote statuses.
     */
    private State current_state = State.uninitialized;
	
	/** **************************************************************************************************************************/
    /*                                       Parcel Related                                                                      */
    /** **************************************************************************************************************************/
    /** Define a Parcelable Creator object to hide parcel-related
     *  code.
     */
    public static final Parcelable.Creator<BroadcastMaker_v2> CREATOR =
            new Parcelable.Creator<BroadcastMaker_v2>() {
                // Ignores the parcel contents, matching writeToParcel, which writes nothing.
                @Override
                public BroadcastMaker_v2 createFromParcel(Parcel in) {
                    return new BroadcastMaker_v2();
                }

                @Override
                public BroadcastMaker_v2[] newArray(int size) {
                    return new BroadcastMaker_v2[size];
                }
            };
    /** Read from Parcel. Nothing is stored, so nothing is read.
     *
     * @param in            Input parcel
     */
    public void readFromParcel(Parcel in) {}

    /** Write to Parcel.
     *
     * @param out            Output parcel, supply by Parcelable.Creator *
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {}

    /** **************************************************************************************************************************/
    /*                                          Constructor and Accessors                                                      */
    /** **************************************************************************************************************************/
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    /**
     * Shared Android-compatible HTTP transport and Jackson JSON factory handed to the
     * YouTube.Builder in the constructor.
     */
    public static final JsonFactory JSON_FACTORY = new JacksonFactory();

    private GoogleAccountCredential mCredential;
    private String mAppName;
	
	
	
    /** **************************************************************************************************************************/
    /*                                            APIs for public APP usage                                                     */
    /** **************************************************************************************************************************/
    /** Empty Constructor
     *
     */
    public BroadcastMaker_v2() {
        // Sets no credential or application name and leaves the static client untouched, so
        // requests go through whatever client the last two-argument constructor built, and throw
        // NullPointerException if none was built.
        return;
    }

    /**  Constructor
     *
     * @param Credential	Credential used for okAuth
     * @param String Application Name
     *
     * @return void
     */
    public BroadcastMaker_v2(GoogleAccountCredential Credential, String appName) {
        mCredential = Credential;
        mAppName = appName;
        // Replaces the static client, so every existing instance now sends its requests with this
        // credential and application name.
        mYoutube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, mCredential)
                .setApplicationName(mAppName)
                .build();
    }

    /**  getUsingBroadcast()
     *	 Return current broadcast
     * @param        void
     * @return       LiveBroadcast current broadcast
     */
    public LiveBroadcast getUsingBroadcast() {
        return mLiveBroadcast;
    }

    /**  registerLiveStreamStateCallback()
     *	 Register a callback for LiveStream state change.
     * @param        LiveStreamStateListener listener    Callback to be registered
     * @return       void
     */
    public void registerLiveStreamStateCallback(LiveStreamStateListener listener) {
        // Adding a listener that is already registered has no effect.
        registeredLiveStreamStateListenerSet.add(listener);
    }

    /**  registerLiveBroadcastStateCallback()
     *	 Register a callback for LiveBroadcast state change.
     * @param        LiveBroadcastStateListener listener    Callback to be registered
     * @return       void
     */
    public void registerLiveBroadcastStateCallback(LiveBroadcastStateListener listener) {
        registeredLiveBroadcastStateListenerSet.add(listener);
    }

    /**  unregisterLiveStreamStateCallback()
     *	 Unregister a preveously registered callback for LiveStream state change.
     * @param        LiveStreamStateListener listener    Callback to be unregistered
     * @return       void
     */
    public void unregisterLiveStreamStateCallback(LiveStreamStateListener listener) {
        // Removing a listener that was never registered is a no-op.
        registeredLiveStreamStateListenerSet.remove(listener);
    }

    public void unregisterLiveBroadcastStateCallback(LiveBroadcastStateListener listener) {
        registeredLiveBroadcastStateListenerSet.remove(listener);
    }

    /**  onLiveStreamStateChange()
     *	 A internal function for sending live stream state.
     * @param        String state   live stream state
     * @return       void
     */
    private void onLiveStreamStateChange(String state) {
    	
    	if (DEBUG)
    		Log.v(TAG_CALLBACK, "LiveStream state Changed to:" + state);

        // Only "active" reaches the listeners, as onActive; any other value is at most logged.
        if (state.equals("active")) {
            for (LiveStreamStateListener listener : registeredLiveStreamStateListenerSet) {
                listener.onActive();
            }
        }
    }

    /**  onLiveBroadcastStateChange()
     *	 A internal function for sending live broadcast state.
     * @param        String state   live broadcast state
     * @return       void
     */
    private void onLiveBroadcastStateChange(String state) {
    	
    	if (DEBUG)
    		Log.v(TAG_CALLBACK, "LiveBroadcast state changed to "+ state);
    	
        // "testing" maps to onTesting, while both "live" and "liveStarting" map to onLive; other
        // values are ignored.
        if (state.equals("testing")) {
            for (LiveBroadcastStateListener listener : registeredLiveBroadcastStateListenerSet) {
                listener.onTesting();
            }
        } else if(state.equals("live") || state.equals("liveStarting")) {
            for (LiveBroadcastStateListener listener : registeredLiveBroadcastStateListenerSet) {
                listener.onLive();
            }
        }

    }

    /**  onLiveBroadcastStartAbort()
     *	 A internal function that clears the urls and notifies listeners that starting was aborted.
     * @return       void
     */
    private void onLiveBroadcastStartAbort() {
    	
    	if (DEBUG)
    		Log.v(TAG_CALLBACK, "LiveBroadcast Starting FAILED");
        // Nulling both URLs makes getWatchUrl return null when called without a broadcast and
        // forces getRtmpUrl to query the API again.
        http_url = null;
        rtmp_url = null;

        for (LiveBroadcastStateListener listener : registeredLiveBroadcastStateListenerSet) {
            listener.onAbort();
        }
    }

    /** getYouTube()
     *  @param       void
     *  @return      YouTube object [NULL]  when login is failed
     *               YouTube createdYouTube    when login is successfully
     */
    public YouTube getYouTube() {
        return mYoutube;
    }

    /**
     * Convenience overload that schedules the start INITIAL_BUFFERING_TIME ahead of now and
     * delegates; a call at clock 1,000,000 ms schedules the start at 1,003,000 ms.
     */
    public LiveBroadcast createBroadcast(String broadcast_title, String CDN_format,
                                         String broadcast_description,
                                         PrivacyType broadcast_privacy,
                                         IBroadcastUpdateCallback callback
                                         ) {

        String LogTag = new String("TIME");
        DateTime start_time = new DateTime(System.currentTimeMillis() + INITIAL_BUFFERING_TIME);

        if(DEBUG)
            Log.i(LogTag, "Google DataTime.toString = " + start_time.toString() );

        return createBroadcast(broadcast_title, start_time, CDN_format,
                                broadcast_description, broadcast_privacy, callback);
    }

    /**  createBroadcast()
     *	 Create a session for live stream.
     * @param        String broadcast_title   Title shown on the live event
     * @param        DateTime broadcast_schedual_date
     * @param		 String	CDN_format
     * @param		 String broadcast_description
     * @param 		 PrivacyType broadcast_privacy
     * @param        IBroadcastUpdateCallback callback
     * @return   [NULL] 		  : error during creation
     *           broadcast object   : live broad cast object
     */
    public LiveBroadcast createBroadcast(String broadcast_title, DateTime broadcast_schedual_date, String CDN_format,
            String broadcast_description, PrivacyType broadcast_privacy,
                                         IBroadcastUpdateCallback callback) {

        // Wall-clock start used for the elapsed-time log once the bind succeeds.
        long stopWatch_StartTime = System.currentTimeMillis();
        current_state = State.requested;

        if (DEBUG)
        	Log.i(LOGTAG, "You choose '" + broadcast_title + "' for broadcast title.");

        LiveBroadcast broadcast;

        // ---------------------------------------------------------------------------------------------------------------------
        // Create the broadcast snippet.
        LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
        broadcastSnippet.setTitle(broadcast_title);
        broadcastSnippet.setDescription(broadcast_description);

        broadcastSnippet.setScheduledStartTime(broadcast_schedual_date);

         // ---------------------------------------------------------------------------------------------------------------------
        // Create the status of live broadcast
        LiveBroadcastStatus status = new LiveBroadcastStatus();
        // PrivacyType supplies the privacy string through getValue; a null broadcast_privacy
        // throws NullPointerException here, before any request is sent.
        status.setPrivacyStatus(broadcast_privacy.getValue());

        // ---------------------------------------------------------------------------------------------------------------------
        // Disable the monitor stream.
        LiveBroadcastContentDetails details = new LiveBroadcastContentDetails();
        MonitorStreamInfo monitorStream = new MonitorStreamInfo();
        monitorStream.setEnableMonitorStream(false);
        details.setMonitorStream(monitorStream);

        // ---------------------------------------------------------------------------------------------------------------------
        // Set the data and status to the broadcast.
        broadcast = new LiveBroadcast();
        broadcast.setKind("youtube#liveBroadcast");
        broadcast.setSnippet(broadcastSnippet);
        broadcast.setStatus(status);
        broadcast.setContentDetails(details);
        


        // Names the three resource parts filled in above; the API writes only the parts listed in
        // this argument.
        final String part = "snippet,status,contentDetails";
        // ---------------------------------------------------------------------------------------------------------------------
        // Create the broadcast by using YouTube.Builder object.
        //
        LiveBroadcast returnedBroadcast;
        
        try{
        	// If this insert fails, the state returns to uninitialized, the URLs are cleared,
        	// listeners get onCreateFailed and null is returned; the callback is not used on this
        	// path because no remote broadcast exists yet.
        	returnedBroadcast = mYoutube.liveBroadcasts().insert(part, broadcast).execute();

        } catch (IOException e) {
            Log.e(LOGTAG, "IOException: " +  e.getMessage() + "\nCreate Failed");
            current_state = State.uninitialized;
            onLiveBroadcastCreateFailed();
            return null;
        }

        // Set right after the insert, before the stream exists; if the later steps fail,
        // onLiveBroadcastCreateFailed clears it again.
        http_url = YOUTUBE_HTTP_PREFIX + returnedBroadcast.getId();

        
        // ---------------------------------------------------------------------------------------------------------------------
        // Preparing to create broadcast to get RTMP server address.
        LiveStreamSnippet stream_Snippet = new LiveStreamSnippet();
        // The stream is titled with the application name given to the constructor.
        stream_Snippet.setTitle(mAppName);

        CdnSettings cdnSettings = new CdnSettings();
        cdnSettings.setFormat(CDN_format);
        // RTMP ingestion is requested so the response carries the ingestion address and stream
        // name that make up rtmp_url; CDN_format is passed through unchanged.
        cdnSettings.setIngestionType("rtmp");

        LiveStream stream = new LiveStream();
        stream.setKind("youtube#liveStream");
        stream.setSnippet(stream_Snippet);
        stream.setCdn(cdnSettings);

        // ---------------------------------------------------------------------------------------------------------------------
        // Create the live stream via YouTube.Builder object.
        //
        try{
            // Inserting with the "snippet,cdn" parts returns the stream's id together with its
            // ingestion info.
            LiveStream returnedStream = mYoutube.liveStreams().insert("snippet,cdn", stream).execute();

            if (DEBUG)
            	Log.d(LOGTAG, "stream id: " + returnedStream.getId());

            // Example: ingestion address "A" and stream name "K" give rtmp_url "A/K".
            rtmp_url =  returnedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" +
                    returnedStream.getCdn().getIngestionInfo().getStreamName();

            // ---------------------------------------------------------------------------------------------------------------------
            // Bind the live stream to live broadcast.
            YouTube.LiveBroadcasts.Bind liveBroadcastBind =
                    mYoutube.liveBroadcasts().bind(returnedBroadcast.getId(), "id,snippet,status,contentDetails");
            // Binding links the new stream to the broadcast inserted above, so the broadcast's
            // contentDetails reports this stream as its bound stream.
            liveBroadcastBind.setStreamId(returnedStream.getId());
            returnedBroadcast = liveBroadcastBind.execute();

            timeElapsedDumper("createBroadcast: ", stopWatch_StartTime, System.currentTimeMillis());

            // Reaching ready means the broadcast, the stream and the binding all exist remotely.
            current_state = State.ready;
            
            if (DEBUG) {
            	Log.i(LOGTAG, "BroadCast succesful");
                Log.d(LOGTAG, "bind to " + returnedBroadcast.getContentDetails().getBoundStreamId());
            }
            
            // Returns the bind response, not the insert response, so its contentDetails already
            // holds the bound stream id.
            return returnedBroadcast;

        } catch (IOException e) {
            // Here the broadcast was inserted but the stream insert or the bind failed. Listeners
            // get onCreateFailed first, then the callback receives CREATE_BROADCAST_FAILED with
            // the broadcast id so the leftover broadcast can be removed; this path requires a
            // non-null callback.
            e.printStackTrace();
            Log.e(LOGTAG, "IOException: " +  e.getMessage() + "\nOthers Failed");
            current_state = State.uninitialized;

            onLiveBroadcastCreateFailed();
            callback.SendErrorMessage(CREATE_BROADCAST_FAILED, returnedBroadcast.getId());
            return null;
        }
    }

    /**
     * Variant taking the privacy as a raw string and always scheduling the start
     * INITIAL_BUFFERING_TIME ahead. It returns nothing and sends no error callback, so callers
     * read the result through getState, getWatchUrl and getRtmpUrl. Unlike the other variant, it
     * logs the title and the success unconditionally.
     */
    public void createBroadcast(String broadcast_title, String CDN_format,
                                String broadcast_description, String broadcast_privacy) {

        long stopWatch_StartTime = System.currentTimeMillis();
        current_state = State.requested;

        Log.i(LOGTAG, "You choose '" + broadcast_title + "' for broadcast title.");

        LiveBroadcast broadcast;

        // ---------------------------------------------------------------------------------------------------------------------
        // Create the broadcast snippet.
        LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
        broadcastSnippet.setTitle(broadcast_title);
        broadcastSnippet.setDescription(broadcast_description);

        DateTime schDate = new DateTime(System.currentTimeMillis() + INITIAL_BUFFERING_TIME);
        broadcastSnippet.setScheduledStartTime(schDate);

        // ---------------------------------------------------------------------------------------------------------------------
        // Create the status of live broadcast
        LiveBroadcastStatus status = new LiveBroadcastStatus();
        // The string is sent as the privacy status exactly as given, without mapping through
        // PrivacyType.
        status.setPrivacyStatus(broadcast_privacy);

        // ---------------------------------------------------------------------------------------------------------------------
        // Disable the monitor stream.
        LiveBroadcastContentDetails details = new LiveBroadcastContentDetails();
        MonitorStreamInfo monitorStream = new MonitorStreamInfo();
        monitorStream.setEnableMonitorStream(false);
        details.setMonitorStream(monitorStream);

        // ---------------------------------------------------------------------------------------------------------------------
        // Set the data and status to the broadcast.
        broadcast = new LiveBroadcast();
        broadcast.setKind("youtube#liveBroadcast");
        broadcast.setSnippet(broadcastSnippet);
        broadcast.setStatus(status);
        broadcast.setContentDetails(details);

        final String part = "snippet,status,contentDetails";
        // ---------------------------------------------------------------------------------------------------------------------
        // Create the broadcast by using YouTube.Builder object.
        //
        LiveBroadcast returnedBroadcast;
        try{
            returnedBroadcast = mYoutube.liveBroadcasts().insert(part, broadcast).execute();

        } catch (IOException e) {
            Log.e(LOGTAG, "IOException: " +  e.getMessage() + "\nCreate Failed");
            current_state = State.uninitialized;
            onLiveBroadcastCreateFailed();
            // Each exit of this method, failing or succeeding, leaves mLiveBroadcast null.
            mLiveBroadcast = null;
            return;
        }

        // The new broadcast's id is kept only inside this URL, since the method returns nothing
        // and mLiveBroadcast stays null.
        http_url = YOUTUBE_HTTP_PREFIX + returnedBroadcast.getId();
        // ---------------------------------------------------------------------------------------------------------------------
        // Preparing to create broadcast to get RTMP server address.
        LiveStreamSnippet stream_Snippet = new LiveStreamSnippet();
        stream_Snippet.setTitle(mAppName);

        CdnSettings cdnSettings = new CdnSettings();
        cdnSettings.setFormat(CDN_format);
        cdnSettings.setIngestionType("rtmp");

        LiveStream stream = new LiveStream();
        stream.setKind("youtube#liveStream");
        stream.setSnippet(stream_Snippet);
        stream.setCdn(cdnSettings);

        // ---------------------------------------------------------------------------------------------------------------------
        // Create the live stream via YouTube.Builder object.
        //
        try{
        	
            LiveStream returnedStream = mYoutube.liveStreams().insert("snippet,cdn", stream).execute();

            // Same composition as in the other variant: ingestion address, a slash, then the
            // stream name.
            rtmp_url =  returnedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" +
                    returnedStream.getCdn().getIngestionInfo().getStreamName();

            // ---------------------------------------------------------------------------------------------------------------------
            // Bind the live stream to live broadcast.
            YouTube.LiveBroadcasts.Bind liveBroadcastBind =
                    mYoutube.liveBroadcasts().bind(returnedBroadcast.getId(), "id,snippet,status,contentDetails");
            liveBroadcastBind.setStreamId(returnedStream.getId());
            returnedBroadcast = liveBroadcastBind.execute();

            timeElapsedDumper("createBroadcast: ", stopWatch_StartTime, System.currentTimeMillis());

            current_state = State.ready;

            Log.i(LOGTAG, "BroadCast succesful");

            // Even on success getUsingBroadcast returns null afterwards; the result is reachable
            // only through the URL fields and current_state.
            mLiveBroadcast = null;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOGTAG, "IOException: " +  e.getMessage() + "\nOthers Failed");
            // Reached after a failed stream insert or bind; the inserted broadcast stays on the
            // server, and only the listeners are told through onCreateFailed.
            current_state = State.uninitialized;
            onLiveBroadcastCreateFailed();
            mLiveBroadcast = null;
            return;
        }
    }
	
    /**  getWatchUrl()
     *	 Get the watch url of the given broadcast, or the last recorded one when it is null.
     * @param        LiveBroadcast broadcast
     * @return       http url
     */
    public String getWatchUrl(LiveBroadcast broadcast) {
    	
    	// A given broadcast wins over the stored URL, so the result always matches the argument's
    	// id; with null, the URL stored by the last create or resume is used.
    	if (broadcast != null)
    		return  YOUTUBE_HTTP_PREFIX + broadcast.getId();
    	
    	if(http_url !=null)
    		return http_url;
    	 
        return null;
    }
	
    /**  getRtmpUrl()
     *	 Get live RTMP url
     * @param        LiveBroadcast broadcast   queried when no url is recorded yet
     * @return       rtmp url
     */
    public String getRtmpUrl(LiveBroadcast broadcast) {
    	
    	// A stored non-empty URL is returned without checking that it belongs to the broadcast
    	// passed in; only an empty or null value leads to the two lookups below.
    	if (rtmp_url != null &&
    		rtmp_url.length() != 0)
    		return rtmp_url;

    	/** Query by broadcast */
		LiveBroadcastListResponse 	response;

		try {
			// A null broadcast, an empty result list or any request failure throws inside this
			// try, and the catch below turns every such case into a null return.
			response = mYoutube.liveBroadcasts().list("id,contentDetails").setId(broadcast.getId()).execute();

			// Local variable that hides the field of the same name; the field itself is not
			// changed.
			LiveBroadcast mLiveBroadcast = response.getItems().get(0);
			String stream_id = mLiveBroadcast.getContentDetails().getBoundStreamId();
			
			LiveStreamListResponse streamResponse;
			streamResponse =  mYoutube.liveStreams().list("cdn").setId(stream_id).execute();

            LiveStream listStream = streamResponse.getItems().get(0);

            // The looked-up URL is cached, so later calls return it without any request.
            rtmp_url =
            		listStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" +
            		listStream.getCdn().getIngestionInfo().getStreamName();
            
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(LOGTAG, "RTMP url is NOT ready.");
			return null;
        }
		
		return rtmp_url;
    }

    public State getState() {
        return current_state;
    }

    /**
     * @param broadcast_id - the broadcast instance's id that the user would like to claim the broadcast.
     * @return LiveBroadcast object if the broadcast_id passed in is exists. (No matter the state of the broadcast)
     * @throws IOException when a request fails
     */
    public LiveBroadcast resumeBroadcastById(String broadcast_id) throws IOException{

        // Request failures propagate as IOException. A found broadcast has its state refreshed
        // from the remote statuses and its watch and RTMP URLs rebuilt; an unknown id sets
        // uninitialized and returns null.
        LiveBroadcast resumeVideo = getLiveBroadcast(broadcast_id);
        if(resumeVideo!=null) {

            refreshState(resumeVideo);
            http_url = YOUTUBE_HTTP_PREFIX + resumeVideo.getId();

            String stream_id = resumeVideo.getContentDetails().getBoundStreamId();
            // The list call returns items, and get(0) throws IndexOutOfBoundsException if the
            // bound stream is not found; that exception is not caught here.
            LiveStreamListResponse streamResponse = mYoutube.liveStreams().list("cdn").setId(stream_id).execute();
            LiveStream listStream = streamResponse.getItems().get(0);
            
            rtmp_url =  listStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" +
                        listStream.getCdn().getIngestionInfo().getStreamName();
            
            return resumeVideo;
        }else{
            current_state = State.uninitialized;
        }
        return null;
    }

    /**
     * @param id - A query parameter that specifies a LiveBroadcast ID.
     * @return LiveBroadcast object if the broadcast_id passed in is exists. (No matter the state of the broadcast)
     * @throws IOException when the request fails
     */
    public LiveBroadcast getLiveBroadcast(String id) throws IOException{
        // Lists by id with all four parts, so the returned broadcast carries snippet, status and
        // contentDetails for later calls.
        YouTube.LiveBroadcasts.List list =	mYoutube.liveBroadcasts().list("id,snippet,status,contentDetails")
                .setId(id);

        LiveBroadcastListResponse response = list.execute();

        // An absent response or an empty item list, meaning no broadcast with that id, gives null
        // rather than an exception.
        if ((response == null) || response.getItems().size() == 0){

            return null;

        }
        ArrayList<LiveBroadcast> listresponse = new ArrayList<LiveBroadcast>(response.getItems());

        return listresponse.get(0);
    }

    /** getList()
     *  @param       void
     *  @return      List of LiveBroadcast object
     */
    public List<LiveBroadcast> getList() throws IOException{
        // Default parts with the "all" status filter.
        final String parts = "id,status,contentDetails,snippet";
        return getList(parts, LIST_STATUS_ALL);
    }

    public List<LiveBroadcast>getList(int LIST_STATUS) throws IOException {
        final String parts = "id,status,contentDetails,snippet";
        return getList(parts, LIST_STATUS);
    }
    /** getList()
     *  @param       java.lang.String part
     *  @return      List of LiveBroadcast object
     */
    public List<LiveBroadcast> getList(String part, int LIST_STATUS) throws IOException {

        // Asks for at most 50 items and sets no page token, so only the first page is returned.
        YouTube.LiveBroadcasts.List list =	mYoutube.liveBroadcasts().list(part).setMaxResults((long) 50);

        // Maps each LIST_STATUS code to a broadcastStatus filter; for example
        // LIST_STATUS_UPCOMING, 1004, sends "upcoming", and any unknown code sends no filter.
        switch(LIST_STATUS) {
            case LIST_STATUS_ACTIVITY:
                list.setBroadcastStatus("active");
                break;
            case LIST_STATUS_ALL:
                list.setBroadcastStatus("all");
                break;
            case LIST_STATUS_COMPLETED:
                list.setBroadcastStatus("completed");
                break;
            case LIST_STATUS_UPCOMING:
                list.setBroadcastStatus("upcoming");
                break;
            default:
                break;
        }

        LiveBroadcastListResponse response = list.execute();
        List<LiveBroadcast> listresponse = response.getItems();

        // Each item's status is dereferenced for the log, so the part string must include status.
        for(LiveBroadcast tmp: listresponse){
            Log.i("getList", "  - Id: " + tmp.getId() + "/" + tmp.getStatus().getLifeCycleStatus());
        }
        return listresponse;
    }

    /**  refreshState()
     *	 A private function for jumping to a specific internal state
     * @param        LiveBroadcast mLiveBroadcast  mLiveBroadcast would be set by createBroadcast().
     * @return       void
     */
    private void refreshState(LiveBroadcast mLiveBroadcast){
        //Check the state of the broadcast stream
        String remote_livebroadcast_state = null;
        String remote_livestream_state = null;
        
        String TAG = new String("REFRESH_STATE");

        if (DEBUG_STATE)
        	Log.v(TAG," refreshState() entry");
        
        // Both lookups hit the API and each returns null on any failure, which the branches below
        // treat as uninitialized.
        remote_livebroadcast_state = getBroadcastStatusString(mLiveBroadcast);
        remote_livestream_state = getStreamStatusString(mLiveBroadcast);

        if (DEBUG_STATE) {
        	Log.v(TAG, "remote_broadcast_state is " + remote_livebroadcast_state);
        	Log.v(TAG, "remote_livestream_state is " + remote_livestream_state);
        }
        
        // Maps the remote pair onto current_state. Broadcast "ready" with stream "ready" gives
        // requested; broadcast "ready" with stream "active" or "inactive" gives ready; broadcast
        // "testing", "testStarting", "live" or "liveStarting" gives streaming whatever the stream
        // status; "complete" gives ended. A null on either side gives uninitialized.
        if (remote_livebroadcast_state == null){
        	if (DEBUG_STATE)
        		Log.v(TAG," remote_broadcast_state = null, set uninitialized");
            current_state = State.uninitialized;
        }else if (remote_livestream_state == null){
        	if (DEBUG_STATE)
        		Log.v(TAG," remote_broadcast_state = null, set uninitialized");
            current_state = State.uninitialized;
        }else if (remote_livebroadcast_state.equals("ready") && remote_livestream_state.equals("ready")) {
            current_state = State.requested;
            if (DEBUG_STATE)
            	Log.v(TAG," set current_state to 'requested.'");
        }else if (remote_livebroadcast_state.equals("ready") &&
                 (remote_livestream_state.equals("active") ||   remote_livestream_state.equals("inactive"))) {
            current_state = State.ready;
            if (DEBUG_STATE)
            	Log.v(TAG," set current_state to 'ready.'");
        }else if (remote_livebroadcast_state.equals("testing") || remote_livebroadcast_state.equals("testStarting") ||
                 remote_livebroadcast_state.equals("live") || remote_livebroadcast_state.equals("liveStarting")) {
            current_state = State.streaming;
             if (DEBUG_STATE)
            	 Log.v(TAG," set current_state to 'streaming.'");
        }else if (remote_livebroadcast_state.equals("complete")){
            // In this case, the current state would be set as ended.
            current_state = State.ended;
            if (DEBUG_STATE)
            	Log.v(TAG," set current_state to 'ended.'");
            
        }else{
            // Any other pair leaves current_state as it was, and is only logged when DEBUG_STATE
            // is set.
            if (DEBUG_STATE) {
            	Log.v(TAG," here is else... remote_broadcast_state is " + remote_livebroadcast_state);
            	Log.v(TAG," here is else... remote_livestream_state is " + remote_livestream_state);
            }
        }

        if (DEBUG_STATE)
        	Log.v(TAG," refreshState() exit");
    }

    /**
     * Returns the bound stream's status string, or null when the broadcast has no contentDetails,
     * the request fails or no stream matches, since get(0) on an empty list throws inside the try.
     */
    public String getStreamStatusString(LiveBroadcast LiveBroadcast) {

        if (LiveBroadcast.getContentDetails() == null) return null;
        String boundStreamId = LiveBroadcast.getContentDetails().getBoundStreamId();

        if (DEBUG) Log.v(LOGTAG, "bound Stream ID:" + boundStreamId);

        LiveStream	boundStream;
        try {
            YouTube.LiveStreams.List list = mYoutube.liveStreams().list("id,status");
            list.setId(boundStreamId);

            LiveStreamListResponse response = list.execute();
            boundStream = response.getItems().get(0);

        } catch (Exception e) {
            Log.e(LOGTAG, "SOMETHING WRONG with listStream !! " + boundStreamId);

            // Renders the stack trace into a string so it goes to the Android log instead of
            // standard error.
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            Log.e(LOGTAG, result.toString());

            return null;
        }

        String stream_status = boundStream.getStatus().getStreamStatus();

        return stream_status;
    }

    /**
     * Returns the broadcast's lifecycle status, such as "ready" or "live". Any failure, including
     * a null broadcast or an empty result, is caught and yields null.
     */
    public String getBroadcastStatusString(LiveBroadcast mLiveBroadcast){

        try {
            LiveBroadcastListResponse response =
                    mYoutube.liveBroadcasts().list("status").setId(mLiveBroadcast.getId()).execute();
            //Get the broadcast from the response.
            LiveBroadcast returnedBroadcast = new ArrayList<LiveBroadcast>(response.getItems()).get(0);

            String boundbroadcast_status = returnedBroadcast.getStatus().getLifeCycleStatus();

            return boundbroadcast_status;

        } catch (Exception e) {
            Log.e(LOGTAG, " Failed during getting LiveBroadcast list:" );
            e.printStackTrace();

        }
        return null;
    }

    /** abortStartEvent()
     *			Reports a start timeout: asks the callback to delete the broadcast
     * 			and notifies the listeners that starting was aborted.
     */
    public void abortStartEvent(LiveBroadcast mLiveBroadcast, State last_state, IBroadcastUpdateCallback callback){

        // The callback must be non-null whenever the broadcast is; with a null broadcast the
        // delete request is skipped but the listeners are still told the start was aborted.
        if (mLiveBroadcast != null)
            callback.SendErrorMessage(BROADCAST_TIMEOUT_NEEDDELETE, mLiveBroadcast.getId());

        Log.e(LOGTAG, "TIME OUT!!");

        // last_state changes only the logging; the abort itself is the same for both phases.
        if(last_state == State.testing){

            Log.e(LOGTAG, "TIME OUT when the broadcast is TESTING!!");

        }

        // Clears both URLs and sends onAbort to every broadcast listener.
        onLiveBroadcastStartAbort();

    }

    /** startEventUntilStreamActive()
     *			Waits until the bound stream becomes "active".
     * 		    Once it fails to get "active" in time, the start event is aborted.
     */
    public void startEventUntilStreamActive(LiveBroadcast mLiveBroadcast, IBroadcastUpdateCallback callback)
            throws InterruptedException {
    	
    	if (DEBUG)
    		Log.v(LOGTAG, "sendStartEvent() TRIGGERED!");

        // The clock starts before refreshState and before the initial sleep, so the 60-second
        // budget includes the 3-second buffer; at most about 57 one-second polls fit, fewer when
        // requests are slow.
        final long start_checkTime = System.currentTimeMillis();
        refreshState(mLiveBroadcast);
        
        // Only requested or ready may continue. Otherwise the method returns silently, and
        // sendStartEvent then still runs startEventUntilLive.
        if ( (current_state != State.requested) &&
             (current_state != State.ready) ) {
        	
        	Log.e(LOGTAG, "The broadcast or the stream is NOT ready, ABORT!");
            return;
        }

        // Just wait for the bound_stream to be "active"
        Thread.sleep(INITIAL_BUFFERING_TIME);

        // Starts as a non-null value other than "active", so the loop body runs at least once
        // unless paused.
        String remote_livestream_state = new String("");
        while(!isPaused &&
              ((remote_livestream_state == null) || !remote_livestream_state.equals("active"))) {

            Thread.sleep(DELAY_TIME);
            remote_livestream_state = getStreamStatusString(mLiveBroadcast);
            
            if (DEBUG)
            	Log.i(LOGTAG, "(startEventUntilStreamActive) Bound stream status = " + remote_livestream_state);

            // A failed status read is logged and polling continues; only the timeout ends the loop
            // with a null status.
            if (remote_livestream_state == null) {
            	Log.e(LOGTAG, "Get stream_status Failed");
            }

        	// Checked after each poll, so the phase can overrun the limit by up to one sleep plus
        	// one request.
        	if ( (System.currentTimeMillis() - start_checkTime) > TIMEOUT_LIMIT) {
            	Log.w(LOGTAG, "(startEventUntilStreamActive) Bound stream status = " + remote_livestream_state);
            	
                // Sends the delete request to the callback and onAbort to the listeners, then
                // reports the timeout. The method returns without throwing, so sendStartEvent goes
                // on to the live phase.
                abortStartEvent(mLiveBroadcast, State.ready, callback);
                
                callback.StreamActiveTimeOut();
                
                return;
            }else if (DEBUG) {
            	Log.v(LOGTAG, "(startEventUntilStreamActive) Bound stream status = " + remote_livestream_state +
            							", time = " + (System.currentTimeMillis() - start_checkTime));
            }
        }
        
        // A paused exit skips the listener notification and leaves current_state unchanged.
        if (isPaused)
            return;

        // Fires onActive for every stream listener only after the stream really reported "active".
        onLiveStreamStateChange("active");

        current_state = State.ready;

        timeElapsedDumper("-> active: ", start_checkTime, System.currentTimeMillis());
    }

    public void startEventUntilLive(LiveBroadcast mLiveBroadcast, IBroadcastUpdateCallback callback)
            throws IOException , InterruptedException {

        // Seeded with "ready" so the loop condition holds on entry.
        String remote_livebroadcast_state = new String("ready");

        final long start_checkTime = System.currentTimeMillis();

        mYoutube.liveBroadcasts().transition("live", mLiveBroadcast.getId(), "status");

        // Keep requesting the transition to live until the broadcast reports live or liveStarting.
        while(!isPaused &&
                (remote_livebroadcast_state == null ||
                        (!remote_livebroadcast_state.equals("live") &&
                         !remote_livebroadcast_state.equals("liveStarting")))) {
            if (DEBUG)
                Log.i(LOGTAG, "startEventUntilLive in loop");

            // The transition to live is requested again on every pass, before the sleep and the
            // status read; an IOException from it is not caught and leaves the method.
            mYoutube.liveBroadcasts().transition("live", mLiveBroadcast.getId(), "status").execute();
            if (DEBUG)
                Log.i(LOGTAG, "trans execute");
            Thread.sleep(DELAY_TIME);
            // A null status counts as not live, so the loop continues until the timeout.
            remote_livebroadcast_state = getBroadcastStatusString(mLiveBroadcast);

         	// The timeout clock started before the first transition request; exceeding it aborts
         	// with last_state testing, then calls BroadcastLiveTimeOut.
         	if ((System.currentTimeMillis() - start_checkTime) > TIMEOUT_LIMIT) {

                abortStartEvent(mLiveBroadcast, State.testing, callback);

                callback.BroadcastLiveTimeOut();

                return;
            }else if (DEBUG) {
                Log.i(LOGTAG, "(startEventUntilStreamActive) Bound stream status = " + remote_livebroadcast_state +
                        ", time = " + (System.currentTimeMillis() - start_checkTime));
            }

            if(DEBUG)
                Log.i(LOGTAG, "(startEventUntilStreamActive) Broadcast Status = " + remote_livebroadcast_state);

        }

        if (isPaused)
            return;

        if(DEBUG)
            Log.i(LOGTAG, " Broadcast Status = " + remote_livebroadcast_state);

        timeElapsedDumper("-> live: ", start_checkTime, System.currentTimeMillis());

        // State becomes streaming before the listeners are told; the loop exits only on "live" or
        // "liveStarting", and both map to onLive.
        current_state = State.streaming;
        onLiveBroadcastStateChange(remote_livebroadcast_state);

        if(DEBUG)
            Log.i(LOGTAG, " YES, IT'S FINALLY LIVE");

        timeElapsedDumper("sendStartEvent: ", start_checkTime, System.currentTimeMillis());
    }

    /**
     * Runs both phases in order on the calling thread and blocks while they sleep, so it must not
     * run on a thread that has to stay responsive.
     */
    public void sendStartEvent(LiveBroadcast mLiveBroadcast, IBroadcastUpdateCallback callback)
            throws IOException, InterruptedException {

        startEventUntilStreamActive(mLiveBroadcast, callback);
        startEventUntilLive(mLiveBroadcast, callback);
    }

    /**
     * Same as the four-argument form with an empty message.
     */
    public void timeElapsedDumper(long start_time, long end_time, boolean TIME_DUMP_FLAG) {
        String time_msg = "";

        timeElapsedDumper(time_msg, start_time, end_time, TIME_DUMP_FLAG);
    }

    /**
     * Always logs, whatever the static TIME_DUMP_FLAG holds.
     */
    public void timeElapsedDumper(String time_msg, long start_time, long end_time) {
        timeElapsedDumper(time_msg, start_time, end_time, true);
    }

    /**
     * Formats a duration in milliseconds as minutes and seconds in UTC, so the epoch offset reads
     * as elapsed time. For example 75,500 ms prints "01:15"; hours are dropped, so 3,660,000 ms
     * prints "01:00".
     */
    public void timeElapsedDumper(String time_msg, long start_time, long end_time, boolean TIME_DUMP_FLAG) {

        if (TIME_DUMP_FLAG) {

            final long msecs_elapsed = (end_time - start_time);

            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Log.v(TAG_TIME_ELAPSED, String.format("%s%s", time_msg, formatter.format(msecs_elapsed)));
        }
    }
    public String DeleteLiveBroadCast(LiveBroadcast mLiveBroadcast){

        // Start and end are read back to back, so this logs a time near "00:00".
        timeElapsedDumper("sendStopEvent: ", System.currentTimeMillis(), System.currentTimeMillis());

        // The bound stream id is read before the delete and returned, for use with deleteStream;
        // it is returned on success and when the broadcast is already gone, and null on any other
        // failure.
        String stream_ID = mLiveBroadcast.getContentDetails().getBoundStreamId();

        try{
            mYoutube.liveBroadcasts().delete(mLiveBroadcast.getId()).execute();

        }catch (IOException e){
            // An error whose message says the broadcast is not found counts as already deleted,
            // not as a failure.
            if (e.getMessage().contains("Live broadcast not found")){
                Log.i(LOGTAG, "This Broadcast has deleted");
                return stream_ID;
            }
            else{
                stream_ID =  null;
                e.printStackTrace();
            }
        }

        return stream_ID;

    }

    /**
     * Moves the broadcast to complete and returns its bound stream id; an error saying the
     * transition is redundant counts as already completed, while any other error gives null.
     */
    public String CompleteLiveBroadCast(LiveBroadcast mLiveBroadcast){
    	
        timeElapsedDumper("sendStopEvent: ", System.currentTimeMillis(), System.currentTimeMillis());

        String stream_ID = mLiveBroadcast.getContentDetails().getBoundStreamId();

        try{
        mYoutube.liveBroadcasts().transition("complete", mLiveBroadcast.getId(), "status").execute();

        }catch (IOException e){
            if (e.getMessage().contains("Redundant transition")){
                Log.i(LOGTAG, "This Broadcast has completed");
                return stream_ID;
            }
            else{
                stream_ID =  null;
                e.printStackTrace();
            }
        }

        return stream_ID;

    }


    /** API for getting Video Rating ( get video rated) **/
    ArrayList<String> getRating(LiveBroadcast mLiveBroadcast){

        ArrayList<VideoRating> listresponse;
        VideoGetRatingResponse response;

        // The broadcast id is used as the video id; any failure gives null.
        try {
            response = mYoutube.videos().getRating(mLiveBroadcast.getId()).execute();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

        // Collects each rating string from the response items in order.
        listresponse = new ArrayList<VideoRating>(response.getItems());

        ArrayList<String> ratings = new ArrayList<String>();
        for (VideoRating rating : listresponse) {
            ratings.add(rating.getRating());
        }
        return ratings;
    }


    /** APIs for getting Video related **/
    public VideoStatistics getVideoStatistics(LiveBroadcast mLiveBroadcast){

        ArrayList<Video> listresponse;
        VideoListResponse response;

        try {
            // Looks up the video with the broadcast's id; returns the statistics of the first
            // match, or null when nothing matches or the request fails.
            response = mYoutube.videos().list("snippet,statistics").setId(mLiveBroadcast.getId()).execute();
            listresponse = new ArrayList<Video>(response.getItems());
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

        if(listresponse.size() > 0) {
            VideoStatistics statistics = listresponse.get(0).getStatistics();

            return statistics;
        }else
            return null;
    }

    /** APIs for getting Video related **/
    public VideoLiveStreamingDetails getLiveStreamingDetails(LiveBroadcast mLiveBroadcast){

        ArrayList<Video> listresponse;
        VideoListResponse response;

        try {
        	// Same lookup as getVideoStatistics with only the liveStreamingDetails part.
        	response = mYoutube.videos().list("liveStreamingDetails").setId(mLiveBroadcast.getId()).execute();
        	listresponse = new ArrayList<Video>(response.getItems());
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

        if(listresponse.size() > 0) {
            VideoLiveStreamingDetails liveStreamingDetails = listresponse.get(0).getLiveStreamingDetails();
            return liveStreamingDetails;
        }else{
            return null;
        }
    }

    /**
     * Fetches a fresh snippet from the server; a failed request, a null broadcast or an empty
     * result all end in null.
     */
    LiveBroadcastSnippet getLiveBroadcastSnippet(LiveBroadcast mLiveBroadcast) {

        try {
            LiveBroadcastListResponse response =
                    mYoutube.liveBroadcasts().list("snippet").setId(mLiveBroadcast.getId()).execute();

            ArrayList<LiveBroadcast> listresponse = new ArrayList<LiveBroadcast>(response.getItems());
            LiveBroadcastSnippet snippet = listresponse.get(0).getSnippet();

            return snippet;

        }catch (Exception e) {

            Log.e(LOGTAG, " Failed during getting LiveBroadcast list:" );
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Changes the given broadcast's own snippet in place for each non-null argument, then sends
     * only the snippet part. The object keeps those local changes even when the update fails, and
     * the method then returns null; the broadcast must already hold a snippet.
     */
    LiveBroadcast updateLiveBroadcastSnippet(LiveBroadcast mLiveBroadcast,
                                             String title, String description,
                                             DateTime startTime, DateTime endTime) {

        LiveBroadcastSnippet snippet = mLiveBroadcast.getSnippet();

        if (title != null)
            snippet.setTitle(title);

        if (description != null)
            snippet.setDescription(description);

        if (startTime != null)
            snippet.setScheduledStartTime(startTime);

        if (endTime != null)
            snippet.setScheduledEndTime(endTime);

        try {

            LiveBroadcast result
                    = mYoutube.liveBroadcasts().update("snippet", mLiveBroadcast).execute();

            return result;

        }catch (Exception e) {

            Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : " );
            e.printStackTrace();
        }

        return null;
    }
	
    /**
     * Clears both URLs and sends onCreateFailed to every broadcast listener; called by both
     * createBroadcast variants on failure.
     */
    private void onLiveBroadcastCreateFailed() {
    	
    	if (DEBUG)
    		Log.v(TAG_CALLBACK, "LiveBroadcast Create FAILED");
    	
        http_url = null;
        rtmp_url = null;

        for (LiveBroadcastStateListener listener : registeredLiveBroadcastStateListenerSet) {
            listener.onCreateFailed();
        }
    }

    /**
     * Sets the title on the local object, then writes all four parts of that object back, so any
     * stale local values in status or contentDetails are sent as well. The callback may be null.
     */
    public void UpdateLiveBroadcastTitle(LiveBroadcast mLiveBroadcast, String new_title, IBroadcastUpdateCallback callback) {
    		
    	if (DEBUG)    				
    		Log.d(LOGTAG, "UpdateLiveBroadcastTitle " + new_title);
    	
    	if (mLiveBroadcast == null) {
    		 Log.e(LOGTAG, " broadcast is null ");
    		 return;
    	}
    			    			
    	LiveBroadcastSnippet snippet = mLiveBroadcast.getSnippet();
    	
	    	snippet.setTitle(new_title);
	    	mLiveBroadcast.setSnippet(snippet);
    	
        try {
        	
        	LiveBroadcast result 
        			= mYoutube.liveBroadcasts().update("id,snippet,status,contentDetails", mLiveBroadcast).execute();
        	
        	if (callback != null)
        		callback.UpdateSuccessfully(result);

        }catch (Exception e) {
        	
        	Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : " + e.getMessage());
        	e.printStackTrace();
        	
        	if (callback != null)
        		callback.UpdateFailed(e);
        }
    }
    /**
     * Same update path as UpdateLiveBroadcastTitle, changing only the privacy status before the
     * full write.
     */
    public void UpdateLiveBroadcastPrivacy(LiveBroadcast mLiveBroadcast, PrivacyType type, IBroadcastUpdateCallback callback) {
		
    	if (DEBUG)    				
    		Log.d(LOGTAG, "UpdateLiveBroadcastPrivacy " + type.getValue());
    	
    	if (mLiveBroadcast == null) {
    		 Log.e(LOGTAG, " broadcast is null ");
    		 return;
    	}
    			    			
    	LiveBroadcastStatus status = mLiveBroadcast.getStatus();
	    	
	    	status.setPrivacyStatus(type.getValue());
	    	mLiveBroadcast.setStatus(status);
    	
        try {
        	
        	LiveBroadcast result 
        			= mYoutube.liveBroadcasts().update("id,snippet,status,contentDetails", mLiveBroadcast).execute();
        	
        	if (callback != null)
        		callback.UpdateSuccessfully(result);

        }catch (Exception e) {
        	
        	Log.e(LOGTAG, " Something wrong during updating LiveBroadcast snippet : " + e.getMessage());
        	e.printStackTrace();
        	
        	if (callback != null)
        		callback.UpdateFailed(e);
        }
    }
    
    /**
     * Swaps the broadcast's stream for one with a new format in four ordered steps: read the old
     * stream id, insert the new stream, bind it, then delete the old one. rtmp_url points to the
     * new stream right after the insert, before the bind; if the bind fails, it keeps that value
     * while the old stream stays bound.
     */
    public void UpdateLiveStreamCDNFormat(LiveBroadcast mLiveBroadcast, String new_format, IBroadcastUpdateCallback callback) {
		
    	if (DEBUG)    				
    		Log.d(LOGTAG, "UpdateLiveBroadcastPrivacy " + new_format);
    	
    	if (mLiveBroadcast == null) {
    		 Log.e(LOGTAG, " broadcast is null ");
    		 return;
    	}
    
    	String old_stream_id = null;
    	
    	/** 1. Get the original LiveStream ID */
    	try {
        	
        	LiveBroadcastListResponse response 
        			= mYoutube.liveBroadcasts().list("id,contentDetails").setId(mLiveBroadcast.getId()).execute();
        	LiveBroadcast returnedBroadcast = response.getItems().get(0);
        
        	old_stream_id = returnedBroadcast.getContentDetails().getBoundStreamId();

        	if (DEBUG)
        		Log.d(LOGTAG, "old stream id: " +  old_stream_id);
        	
		} catch (Exception e) {
			
			Log.e(LOGTAG, " Something wrong during updating Stream foramt : " + e.getMessage());
        	e.printStackTrace();
        	
        	if (callback != null)
        		callback.UpdateFailed(e);
        	// Without the old stream id nothing is created, so the broadcast is left as it was.
        	return;
		}

    	LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
	    streamSnippet.setTitle(mAppName);
	    	
	    CdnSettings cdnSettings = new CdnSettings();
	    cdnSettings.setFormat(new_format);
	    cdnSettings.setIngestionType("rtmp");
	
	    LiveStream newLiveStream = new LiveStream();
	    newLiveStream.setKind("youtube#liveStream");
	    newLiveStream.setSnippet(streamSnippet);
	    newLiveStream.setCdn(cdnSettings);
	    
        /** 2. Create the LiveStream with the new foramt */
       try {
	    	LiveStream returnedStream 
	    			= mYoutube.liveStreams().insert("snippet,cdn", newLiveStream).execute();
	
	    	if (DEBUG)
	    		Log.d(LOGTAG, "new stream id: " + returnedStream.getId());
	    	
	    	rtmp_url =  returnedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" +
	                    returnedStream.getCdn().getIngestionInfo().getStreamName();
	    	
	        /** 3. Bind the new LiveStream  */
	        YouTube.LiveBroadcasts.Bind liveBroadcastBind =
	                mYoutube.liveBroadcasts().bind(mLiveBroadcast.getId(), "id,snippet,status,contentDetails");
	        
	        liveBroadcastBind.setStreamId(returnedStream.getId());
	        
	        LiveBroadcast result = liveBroadcastBind.execute();

	        if (DEBUG)
	        	Log.d(LOGTAG, "bind to " +  result.getContentDetails().getBoundStreamId());
	        
	        /** 4. Delete the old LiveStream. */
	        deleteStream(old_stream_id);
	        
	        // deleteStream's result is not checked, so success is reported even if the old stream
	        // could not be deleted.
	        if (callback != null)
	    		callback.UpdateSuccessfully(result);
       } catch (Exception e) {
			
			Log.e(LOGTAG, " Something wrong during updating Stream foramt : " + e.getMessage());
			e.printStackTrace();
			
			if (callback != null)
				callback.UpdateFailed(e);
       }
    }
    
    /**
     * Returns true when the stream was deleted or was already gone, and false for any other
     * failure.
     */
    public boolean deleteStream (String old_stream_id) {

    	boolean isSuccess = true;
		
	    try {
	    	
	    	mYoutube.liveStreams().delete(old_stream_id).execute();
	    	Log.i(LOGTAG, "Delete LiveStream");
	    	
	    }catch (Exception e) {
	    	
	    	// A message saying the stream is not found counts as success, so deleting the same id
	    	// twice still returns true.
	    	if (e.getMessage().contains("Live stream not found")) {
                Log.i(LOGTAG, "This LiveStream has been remove");
            }
	    	else {
	    		Log.e(LOGTAG, " Something wrong during deleting Stream foramt : " + e.getMessage());
	    		isSuccess = false;
	    	}
	    } 
	    
	    return isSuccess;
    }
    
    public void onActivityPaused() {
        // Ends any running start-phase poll loop at its next check without firing listeners or
        // callbacks.
        isPaused = true;
    }

    public void onActivityResumed() {
        // Clears the pause so a later start can poll again.
        isPaused = false;
    }

    public void onLiveBroadCastCreating(Boolean isCreating) {
    	// Stores the flag as given.
    	this.isCreating = isCreating;
    }

    public void onStartStreaming() {
		if(DEBUG)
			Log.d(LOGTAG, "onStartStreaming called");
		// Clears the pause flag so sendStartEvent can poll.
		isPaused = false;

	}

	public void onStopStreaming() {
		if(DEBUG)
			Log.d(LOGTAG, "onStopStreaming called");

		// Stops any running start loops and drops the local URLs; the remote broadcast and stream
		// are not changed.
		isPaused = true;
        current_state = State.ended;
        rtmp_url = null;
        http_url = null;
	}

	@Override
	public int describeContents() {
		// Zero because the parcel holds no file descriptors.
		return 0;
	}
}
