/*
 * Exposes a binder through which clients sign in to a YouTube live account, create or resume a
 * live broadcast, start and stop it, change its settings and read its statistics; the YouTube
 * calls themselves go through a BroadcastMakerV4. Connecting (addCallback, then connectToCdn)
 * fetches a token on a worker thread, builds the maker, registers this service as its callback and
 * then runs createBroadcast. The maker reports back through the IBroadcastUpdateCallback methods,
 * which become integer state codes sent to every registered ICdnStateChangeListener. Ids of
 * completed and to-be-deleted broadcasts and streams are kept as slash-terminated strings in
 * SharedPreferences that are opened in onBind, so the methods that need them do nothing before a
 * bind.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.averstreamerapp.StreamSettings;
import com.sollalor.callback.CdnServiceStub;
import com.sollalor.callback.CoreCdnInterface;
import com.sollalor.callback.ICdnStateChangeListener;
import com.sollalor.callback.IConnectionChangeListener;
import com.sollalor.network.NetworkUtils;
import com.sollalor.libs.GoogleYouTubeLibs.BroadcastMakerV4;
import com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback;
import com.sollalor.libs.YouTubeLibs.HttpErrorException;
import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeOAuth2;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;
import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.util.GameListItem;
import com.sollalor.util.GoogleUtils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.VideoLiveStreamingDetails;
import com.google.api.services.youtube.model.VideoStatistics;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that controls YouTube live broadcasts through a BroadcastMakerV4.
 */
public class YouTubeControlService extends Service
	implements IBroadcastUpdateCallback {
	
	private final static String TAG = "YouTubeControlService";
	/**
	 * Gates logMessage only; with false, just the direct Log calls print.
	 */
	private static boolean VERBOSE = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy. On CONNECTED it retries
	 * createBroadcast only when a maker exists but has no watch URL yet, so a network change
	 * before the first successful connect does nothing. Other states only log.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The extra defaults to false, so an intent without it goes on to inspect the active
            // network.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                Log.w(TAG, "network disconnected");
            } else {
                NetworkInfo info = conMgr.getActiveNetworkInfo();
                // With no active network info the broadcast ends quietly, with no state sent.
                if (info == null || info.getState() == null) {
                    return;
                }
                switch(info.getState()) {
                    case CONNECTED:
                        if (mBroadcastMaker != null && mBroadcastMaker.getWatchUrl() == null) {
                            Log.w(TAG, "try to create a new broadcast");
                            createBroadcast();
                        }
                        break;
                        case DISCONNECTED:
                        Log.w(TAG, "disconnected");
                        break;
                }
            } // end of if, onReceive
        }
    };
	/**
	 * Set only in fetchToken's credential path when no maker exists yet. It is passed to every new
	 * BroadcastMakerV4, and it can still be null when the OAuth2 path is used.
	 */
	private GoogleAccountCredential mCredential;
	/**
	 * Null until connectToCdn's worker thread builds it, and replaced on every reconnect; most
	 * binder methods check it before use.
	 */
	private BroadcastMakerV4 mBroadcastMaker;
	/**
	 * Opened in onBind, so it stays null before the first bind, and the methods that read or write
	 * the id lists return early.
	 */
	private SharedPreferences mPrefs;
	/**
	 * the key a list of complete broadcast
	 */
	private final String completeBroadcastKey = "complete_broadcast";
	/**
	 * The key of a list of expect to be deleted broadcast 
	 */
	private final String deleteBroadcastKey = "delete_broadcast";
	/**
	 * the key of a list of expect to be deleted streams
	 */
	private final String deleteStreamKey = "delete_stream";
	// saved live broadcast id
	private final String prefsBroadcastIdKey = "prefs_broadcast_id";
	/**
	 * Written on connectToCdn's worker thread, possibly with null; addCallback uses it together
	 * with the maker to skip reconnecting.
	 */
	private YouTubeToken mToken;

	/**
	 * Binder handed out by onBind; each method delegates to the maker or to this service's
	 * helpers.
	 */
	private final CoreCdnInterface.Stub binder = new CdnServiceStub() {
		// Serialises connectToCdn calls from addCallback; the worker thread each call starts runs
		// outside this lock.
		private final Object syncLock = new Object();
		@Override
		public void start2() {
			Log.i(TAG, "signInToCdn");
		}
		@Override
		public void stop() {
			logMessage("signOutFromCdn");
			if(mBroadcastMaker == null) {
				Log.w(TAG, "no BroadcastMaker, do nothing");
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// queue the active broadcast for deletion
					String id = mBroadcastMaker.getUsingBroadcast() != null
							? mBroadcastMaker.getUsingBroadcast().getId() : null;
					cleanupBroadcastAndStream(null, id);
				}
			}).start();
			saveBroadcastId(null);
		}
		@Override
		public void addCallback(final IConnectionChangeListener listener) throws RemoteException {
		    // With a valid token and a built maker, the listener is told it is connected and state
		    // 200 is sent at once, with no new token or broadcast.
		    if(YouTubeAPI.isTokenValid(mToken) && mBroadcastMaker != null) {
				if(listener != null) {
					listener.onConnected();
				}
				notifyState(200);
			} else {
				synchronized (syncLock) {
					YouTubeControlService.this.connectToCdn(listener);
				}
			}
		}
		@Override
		public void removeCallback(IConnectionChangeListener listener)
				throws RemoteException {
			// Only calls back onDisconnected; the maker, token and broadcast stay as they are.
			logMessage("disconnectFromCdn");
			if(listener != null) {
				listener.onDisconnected();
			}
		}
		@Override
		public void setRegion(final String resolution) {
			// State 202 is sent from the calling thread right away, before the worker runs. If no
			// broadcast is in use, StreamActiveTimeOut sends 502, but sendStartEvent still runs
			// with the given value.
			logMessage("startLiveBroadcast resolution=" + resolution);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(mBroadcastMaker == null) {
						Log.d(TAG, "0216 braodcast Maker is null");
						return;
					}
					if(mBroadcastMaker.getUsingBroadcast() == null) {
						StreamActiveTimeOut();
						Log.w(TAG, "0216 usingBroadcast is null, call timeout to recreate broadcast");
					}
					mBroadcastMaker.sendStartEvent(resolution);
				}
			}).start();
			notifyState(202);
		}
		@Override
		public void setInterval(final long timeout) {
			// Stops the in-use broadcast. Its id plus "/" is appended to the completed list; for
			// example, a saved "a/" and an id "b" give "a/b/". The broadcast is stopped on the
			// calling thread between states 204 and 205. A new thread then disables streaming, has
			// the maker clean the three lists and creates the next broadcast.
			if (mBroadcastMaker == null || mBroadcastMaker.getUsingBroadcast() == null) {
				Log.w(TAG, "already stopped");
				return;
			}
			notifyState(204);
			// the current broadcast id is appended to the completed list
			final String completeBroadcast = mPrefs.getString(
					completeBroadcastKey, "") 
					+ mBroadcastMaker.getUsingBroadcast().getId()
					+ "/";
			final String deleteBroadcast = mPrefs.getString(deleteBroadcastKey, "");
			final String deleteStream = mPrefs.getString(deleteStreamKey, "");
			// The worker uses this captured maker, so a reconnect that replaces mBroadcastMaker
			// does not change which maker is stopped and cleaned.
			final BroadcastMakerV4 maker = mBroadcastMaker;
			mBroadcastMaker.stopBroadcast();
			notifyState(205);
			logMessage("before:" + completeBroadcast);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// disable streaming
					maker.setCanStreaming(false);
					// we have all strings, ready to delete
					maker.cleanBroadcastAndStream(completeBroadcast, deleteBroadcast, deleteStream);
					// recreate a new one for next streaming
					createBroadcast();
				}
			}).start();
			
		}
		@Override
		public String getVersion() {
			// Returns the maker's RTMP address, or null before a connect has built a maker.
			if (mBroadcastMaker == null) {
				return null;
			}
			//  return rtmp address
			return mBroadcastMaker.getRtmpUrl();
		}
		@Override
		public String getEndpoint() {
			if (mBroadcastMaker == null) {
				return null;
			}
			// Watch URL of the current broadcast; null before a connect.
			return mBroadcastMaker.getWatchUrl();
		}
		@Override
		public void setConfigValue(final int type, final String value) {
			logMessage("updateCdnSetting:" + type + "/" + value);
			// State 321 acknowledges the request at once. 323 follows when there is no maker or no
			// network.
			notifyState(321);
			if(mBroadcastMaker == null) {
				Log.w(TAG, "mBroadcastMaker not ready");
				notifyState(323);
				return;
			}
			// The single-thread executor applies setting changes one at a time, in the order they
			// arrive.
			settingExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if(!NetworkUtils.isConnected(getBaseContext())) {
						Log.e(TAG, "no network");
						notifyState(323);
						return;
					}
					switch(type) {
					case 1: // broadcast title
						// The title is also kept in the field, so a broadcast that createBroadcast
						// makes later uses it.
						mBroadcastTitle = value;
						mBroadcastMaker.UpdateLiveBroadcastTitle(value);
						break;
					case 5: // broadcast description
						mBroadcastMaker.UpdateLiveBroadcastDescription(value);
						break;
					case 3: // broadcast privacy
						mBroadcastMaker.UpdateLiveBroadcastPrivacy(value);
						break;
					case 2: // stream format
						mBroadcastMaker.UpdateLiveStreamCDNFormat(value);
						break;
					case 101: // broadcast id
						// For type 101, value is taken as a broadcast id to resume on its own
						// thread.
						resumeBroadcast(value);
						break;
					default:
						// Any other type only sends state 322.
						notifyState(322);
						break;
					}; // end of switch
				}
			});
		}
		@Override
		public Bundle getBundle(int type) {
			// Type 101 returns the ids of the last loaded list under "youtube_broadcast_id"; the
			// array is null if no list has loaded yet. Type 201 builds statistics on the calling
			// thread. Any other type returns null.
			Bundle data = null;
			switch(type) {
			case 101: // broadcast ids
				String[] ids = getBroadcastIds();
				data = new Bundle();
				data.putStringArray("youtube_broadcast_id", ids);
				break;
			case 201: // statistics
				data = buildStatisticsBundle();
				break;
			}
			return data;
		}

		@Override
		public void addListener(ICdnStateChangeListener listener) {
			// The copy-on-write list lets listeners be added or removed while notifyStateChanged
			// iterates. A listener added twice is notified twice.
			listeners.add(listener);
		}
		@Override
		public void removeListener(
				ICdnStateChangeListener listener) {
			listeners.remove(listener);
		}
		@Override
		public int getStatus() {
			// Always reports 0, whatever the connection state.
			return 0;
		}
	};
	
	private final List<ICdnStateChangeListener> listeners = new CopyOnWriteArrayList<ICdnStateChangeListener>(); 
	@Override
	public void onCreate() {
		super.onCreate();
		StreamerApplication application = (StreamerApplication)getApplication();
		mCdnFactory = new CdnFactory(getBaseContext());
		// let mResolution equals to mOutputResolution
		int appMode = application.getAppMode();
		switch (appMode) {
		case 79111:
			resolution = O111Settings.getInstance(getBaseContext()).getVideoResolution();
			break;
		case 6667310:
			resolution = O110Settings.getInstance(getBaseContext()).getBc310VideoResolution();
			break;
		default:
			resolution = O110Settings.getInstance(getBaseContext()).getVideoResolutionSmallestWidth() + "p";
			break;
		}
		mBroadcastTitle = getString(R.string.app_name);
		
		registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		
	}
	/**
	 * Queues the broadcast in use for deletion before the service goes away.
	 */
	@Override
	public void onDestroy() {
		// The id is appended only when prefs were opened by a bind and a broadcast is in use;
		// apply writes asynchronously.
		if(mPrefs != null){
			String deleteBroadcast = mPrefs.getString(deleteBroadcastKey, "");
			if(mBroadcastMaker!=null && mBroadcastMaker.getUsingBroadcast()!=null){
				deleteBroadcast = deleteBroadcast.concat(mBroadcastMaker.getUsingBroadcast().getId().concat("/"));
				mPrefs.edit().putString(deleteBroadcastKey, deleteBroadcast).apply();
			}
		}
		unregisterReceiver(connectivityReceiver);
		// After shutdown, queued setting tasks still run, but new ones are rejected.
		settingExecutor.shutdown();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind reopens the same private preferences file, which is named after TAG.
		mPrefs = getBaseContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		return binder;
	}
	
	@Override
    public boolean onUnbind(Intent intent) {
        logMessage("onUnbind");
        return super.onUnbind(intent);
    }
	// -- Real Methods
	// - Core Cdn Methods
	/**
	 * Ask a broadcast creator to load a list of broadcast.
	 */
	private void loadBroadcasts(){
		try {
			broadcasts = mBroadcastMaker.getList(1004);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (HttpErrorException e) {
			e.printStackTrace();
			Log.e(TAG, "HttpErrorException: " + e.getDetailMessage());
		}	
	}
	/**
	 * Ask broadcast creator to remove useless broadcast
	 */
	private void removeUselessBroadcasts(){
		try {
			mBroadcastMaker.removeUselessBraodcast();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (HttpErrorException e) {
			e.printStackTrace();

			Log.e(TAG, "HttpErrorException: " + e.getDetailMessage());
		}
	}
	/**
	 * Creates a new broadcast on a worker thread unless one is already in use.
	 */
	private void createBroadcast() {
		if(!NetworkUtils.isConnected(getBaseContext())) {
			Log.e(TAG, "no network to createBroadcast");
			notifyState(404);
			// So we clear BroadcastMaker
			if(mBroadcastMaker != null) {
				mBroadcastMaker.signOut();
			}
			return;
		}
		notifyState(501);
		// defaultPrivacy is assigned in every switch branch. categoryId stays null for other modes
		// and later becomes "20".
		String defaultPrivacy, categoryId = null;
		int appMode = ((StreamerApplication)getApplication()).getAppMode();
		StreamSettings settings = null;
		switch (appMode) {
		case 79110:
			settings = O110Settings.getInstance(getBaseContext());
			defaultPrivacy = getString(R.string.default_preference_o110_youtube_privacy);
			categoryId = "19";
			break;
		case 79111:
			settings = O111Settings.getInstance(getBaseContext());
			defaultPrivacy = getString(R.string.default_preference_youtube_privacy);
			categoryId = "20";
			break;
		default:
			defaultPrivacy = "unlisted";
			break;
		}
		if (settings != null) {
			// A settings object exists only for modes 79110 and 79111, and its stored privacy
			// overrides the resource default.
			defaultPrivacy = settings.getCdnPrivacy(1);
		}
		Log.d(TAG, "privacy: " + defaultPrivacy);
		final String  finalPrivacy = defaultPrivacy;
		final String finalCategoryId = categoryId != null ? categoryId : "20";
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Holding lock makes the check and the creation one step, so two racing calls
				// cannot both see no broadcast and both create one.
				synchronized(lock) {
					// When a broadcast is already in use, nothing is created; the list is only
					// refreshed and pruned.
					if(mBroadcastMaker.getUsingBroadcast() != null) {
						Log.w(TAG, String.format("already have broadcast id: %s", mBroadcastMaker.getUsingBroadcast().getId()));
						loadBroadcasts();
						removeUselessBroadcasts();
						return;
					}
					// The description is empty, and the resolution is the one chosen in onCreate.
					mBroadcastMaker.createBroadcast(
							mBroadcastTitle, "", resolution, finalPrivacy);
					mBroadcastMaker.updateCategory(finalCategoryId);
					loadBroadcasts();
					if(mBroadcastMaker.getUsingBroadcast() != null){
						String broadcastId = mBroadcastMaker.getUsingBroadcast().getId();
						Log.v(TAG, "use broadcast id: " + broadcastId);
						saveBroadcastId(broadcastId);
					}		
					removeUselessBroadcasts();
				}
			}
		}).start();
		
	}
	/**
	 * Copies the ids in list order. It returns null before any successful load and an empty array
	 * for an empty list.
	 */
	private String[] getBroadcastIds() {
		String[] id = null;
		if(broadcasts == null) {
			return null;
		}
		id = new String[broadcasts.size()];
		for(int i = 0; i < id.length; i++){
			id[i] = broadcasts.get(i).getId();
		}
		return id;
	}
	/**
	 * If the maker still has no broadcast in use after the resume attempt, a fresh one is created.
	 * On success the stored resolution is reapplied as the stream format and 200 is sent. Errors
	 * are only logged, so no state is sent for them.
	 */
	private void resumeBroadcast(final String broadcastId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mBroadcastMaker.resumeBroadcastById(broadcastId);
					if(mBroadcastMaker.getUsingBroadcast() == null) {
						Log.w(TAG, "Resume failed");
						createBroadcast();
					} else {
						mBroadcastMaker.UpdateLiveStreamCDNFormat(resolution);
						notifyState(200);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpErrorException e) {
					e.printStackTrace();
					Log.e(TAG,"HttpErrorException: " + e.getDetailMessage());
				}
			}
		}).start();
	}
	/**
	 * Notify our UI that some state has changed
	 * @param stateId the new state
	 */
	private void notifyState(int stateId) {
		// Plain state changes carry no data string.
		notifyStateChanged(stateId, null);
	}
	private void notifyStateChanged(int stateId, String data) {
		logMessage("broadcastStateChanged");
		// Listeners are called on whichever thread calls notifyState. A RemoteException from one
		// listener is logged and the remaining listeners still get that state.
		for(ICdnStateChangeListener l : listeners) {
			try {
				l.onStateChanged(stateId, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	// -- Real Methods End

	// -- BroadcastUpdate callback start
	@Override
	public void UpdateSuccessfully(LiveBroadcast video) {
        // The broadcast is sent to listeners as JSON with state 322. If serialisation fails, the
        // data is null.
        JsonFactory jsonFactory = new JacksonFactory();
        String string = null;
        try {
			string = jsonFactory.toString(video);
		} catch (IOException e) {
			e.printStackTrace();
		}
		notifyStateChanged(322, string);
	}
	@Override
	public void UpdateFailed(Exception ex) {
		// State 323 carries the exception message as its data.
		notifyStateChanged(323, ex.getMessage());
	}
	@Override
	public void StreamActiveTimeOut() {
		logMessage("StreamActiveTimeOut");
		// Both timeouts report the same state, 502.
		notifyState(502);
	}
	@Override
	public void BroadcastLiveTimeOut() {
		logMessage("BroadcastLiveTimeOut");
		notifyState(502);
	}
	/**
	 * we let UI to start streaming
	 */
	@Override
	public void createBroadcastReady(boolean isSuccessful) {
		logMessage("0216 createBroadcastReady:" + isSuccessful);
		if(isSuccessful) {
			notifyState(200);
		}else{
			// all operation are related, we just abandon our operation
			// and exit the process
			Log.e(TAG, "0216 create broadcast failed, recreated");
			System.exit(1);
		}		
	}
	@Override
	public void StartEventResult(boolean isSuccessful) {
		logMessage("0219 StartEventResult:" + isSuccessful);
		if(isSuccessful) {
			notifyState(203);
		}else{
			notifyState(502);
			// reapply the stream format
			mBroadcastMaker.UpdateLiveStreamCDNFormat(resolution);
		}			
	}
	/**
	 * Stores the lists left after cleaning broadcasts and streams.
	 */
	@Override
	public void cleanBroadcastAndStreamResult(String completeBroadcasts, String deleteBroadcasts, String deleteStreams) {
		if(mPrefs == null) {
			return;
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(completeBroadcastKey, completeBroadcasts);
		editor.putString(deleteBroadcastKey, deleteBroadcasts);
		editor.putString(deleteStreamKey, deleteStreams);
		editor.apply();
		logMessage("after:" + mPrefs.getString(completeBroadcastKey, ""));
	}
	@Override
	public void SendErrorMessage(String message, String log) {
	}
	// -- BroadcastUpdate callback end
	// -- helper methods
	private void saveBroadcastId(String currentBroadcastId) {
		// Only a non-null id is stored; a null id commits an empty edit.
		if(mPrefs == null) {
			return;
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		if (currentBroadcastId != null) {
			editor.putString(prefsBroadcastIdKey, currentBroadcastId);
		}
		editor.apply();
	}
	/**
	 * Returns null with no network. The last non-null details and statistics are cached in fields,
	 * so a fetch that returns null reuses the earlier values. Missing counts become 0. The maker
	 * calls run on the caller's thread.
	 */
	private Bundle buildStatisticsBundle() {
		if(!NetworkUtils.isConnected(getBaseContext())) {
			Log.e(TAG, "no network, cannot update statistics");
			return null;
		}
		int viewers = 0, likes = 0, dislikes = 0;
		if(mBroadcastMaker != null) {
			VideoLiveStreamingDetails details = mBroadcastMaker.getLiveStreamingDetails();
			if(details != null) {
				liveStreamingDetails = details;
			}
		}
		viewers = liveStreamingDetails != null && liveStreamingDetails.getConcurrentViewers() != null
				? liveStreamingDetails.getConcurrentViewers().intValue() : 0;
		if(mBroadcastMaker != null) {
			VideoStatistics statistics = mBroadcastMaker.getVideoStatistics();
			if(statistics != null) {
				videoStatistics = statistics;
			}
		}
		if(videoStatistics != null) {
			likes = videoStatistics.getLikeCount() == null ? 0 : videoStatistics.getLikeCount().intValue();
			dislikes = videoStatistics.getDislikeCount() == null ? 0 : videoStatistics.getDislikeCount().intValue();
		}
		Bundle data = new Bundle();
		data.putInt("viewers", viewers);
		data.putInt("likes", likes);
		data.putInt("dislikes", dislikes);
		return data;
	}
	/**
	 * Each non-null id is appended with a "/" terminator, so a saved "x/" plus "y" gives "x/y/".
	 * Nothing is saved here; the maker's result callback writes the lists back. It does nothing
	 * without prefs or a maker.
	 */
	private void cleanupBroadcastAndStream(String addingCompleteBroadcast, String addingDeleteBroadcast) {
		if(mPrefs == null) {
			return;
		}
		String completeBroadcast = mPrefs.getString(completeBroadcastKey, "");
		if(addingCompleteBroadcast != null) {
			completeBroadcast += addingCompleteBroadcast.concat("/");
		}
		String deleteBroadcast = mPrefs.getString(deleteBroadcastKey, "");
		if(addingDeleteBroadcast != null) {
			deleteBroadcast += addingDeleteBroadcast.concat("/");
		}
		String deleteStream = mPrefs.getString(deleteStreamKey, "");
		if(mBroadcastMaker != null){
			mBroadcastMaker.cleanBroadcastAndStream(completeBroadcast, deleteBroadcast, deleteStream);
		}		
	}
	/**
	 * Called only from connectToCdn's worker thread, because the credential's getToken blocks. In
	 * both paths, an existing maker's in-use broadcast is queued for deletion first.
	 */
	private YouTubeToken fetchToken(boolean isOauth2Used, YouTubeOAuth2 oauth2) {
        YouTubeToken token = null;
        // set token after login result
        if (isOauth2Used) {
            // use oauth2, get token in pref
    		token = YouTubeAPI.getToken(getBaseContext());
    		// A saved token that is not valid is refreshed through OAuth2. The result may still be
    		// null, which the caller reports as 401.
    		if (!YouTubeAPI.isTokenValid(token)) {
    			token = YouTubeAPI.refreshToken(getBaseContext(), oauth2);
    		}
    		if(mBroadcastMaker != null) {
    			String broadcastIdToDelete = null;
    			if(mBroadcastMaker.getUsingBroadcast() != null) {
    				broadcastIdToDelete = mBroadcastMaker.getUsingBroadcast().getId();
    				Log.d(TAG, "we have previous id: " + broadcastIdToDelete);
    			}
    			cleanupBroadcastAndStream(null, broadcastIdToDelete);
    		}
        } else {
            // use credential of the saved account
            String accountName = CdnYouTubeFragment.getSavedAccountName(getBaseContext());
            // With a maker already built, the existing mCredential is reused; otherwise a new
            // credential is made for the saved account.
            if (mBroadcastMaker != null) {
                logMessage("(Credential) mBraodcastMaker is ready, use the old one");
                // broadcast clean code here
                String broadcastId = null;
                if (mBroadcastMaker.getUsingBroadcast() != null) {
                    broadcastId = mBroadcastMaker.getUsingBroadcast().getId();
                    Log.d(TAG, "delete previous id: " + broadcastId);
                }
                cleanupBroadcastAndStream(null, broadcastId);
            } else {
                // use new credential
                if (accountName != null) {
                    logMessage("New Credential");
                    mCredential = GoogleUtils.createYouTubeClient(getBaseContext());
                    mCredential.setSelectedAccountName(accountName);
                } else {
                    Log.e(TAG, "log out, stopped creating something");
                    // No saved account ends the connect with a null token.
                    return null;
                }
            }

            String sToken = null;
            try {
                sToken = mCredential.getToken();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
                Log.e(TAG, "GoogleAuthException: " + e.getMessage());
            }
            // A failed token fetch has already been logged, and returning null makes the caller
            // send 401.
            if (sToken == null) {
                return null;
            }
            // convert this token so we can do login, delete, resume working
            token = new YouTubeToken(sToken, 0, null);

        }
        return token;
    }
	/**
	 * The listener is told it is connected before the network check and before any token is
	 * fetched. The title is stamped first, even when there is no network, and the token and maker
	 * work then runs on a new thread.
	 */
	private void connectToCdn(final IConnectionChangeListener listener) throws RemoteException {
		final boolean isOauth2Used = AppSettings.getInstance(getBaseContext()).isYoutubeOauth2Enabled();
		if(listener != null) {
			listener.onConnected();
		}
		StreamerApplication app = (StreamerApplication)getApplication();
		String gameAlias = "";
		if (app.getGameListItem() != null) {
			final GameListItem item = app.getGameListItem();
			// The game alias falls back to the game name when the alias is empty.
			gameAlias = item.getAliasName().isEmpty() ? item.getName() : item.getAliasName();
		}
		String newName = null;
		// Outside mode 79111, the O110 cached title is used and the alias is cleared, so the
		// default title has no game part.
		if (app.getAppMode() != 79111) {
			 newName = O110Settings.getInstance(getBaseContext()).getCachedCdnTitle(1);
			 gameAlias = "";
		} else {
			newName = O111Settings.getInstance(getBaseContext()).getCachedCdnTitle(1);
		}
		String defaultBroadcastTitle = getString(
                R.string.title_youtube_default_broadcast_name,
                mCdnFactory.getUserName(1),
                gameAlias);
		// we stamp new title here
		mBroadcastTitle = newName != null ? newName : defaultBroadcastTitle;
		
		if (!NetworkUtils.isConnected(getBaseContext())) {
		    Log.e(TAG, "no network to connect to CDN");
			notifyState(404);
			return;
		}
		final String appName = getBaseContext().getResources().getString(R.string.app_name);

		new Thread(new Runnable() {
			@Override
			public void run() {
				YouTubeOAuth2 oauth2 = CdnYouTubeFragment.createOAuth2(getBaseContext());
				YouTubeToken token = fetchToken(isOauth2Used, oauth2);
				// special case, we got a null token
				mToken = token;
				if(token == null) {
					notifyState(401);
					Log.e(TAG, "no token, no access");
					return;
				}
				// Every connect builds a new maker and registers this service for its callbacks
				// before any broadcast is created.
				mBroadcastMaker = new BroadcastMakerV4(getBaseContext(), oauth2, token, mCredential, appName);
				mBroadcastMaker.resetCallback(YouTubeControlService.this);
				createBroadcast();
			}
		}).start();	
	}
	// -- helper methods end
	private void logMessage(String message) {
		if(VERBOSE) Log.i(TAG, message);
	}
	// -- Real data start
	private String resolution = "720p";
	private CdnFactory mCdnFactory;
	/**
	 * Last non-null statistics, kept so buildStatisticsBundle can fall back to them.
	 */
	private VideoStatistics videoStatistics;
	/**
	 * Last non-null live details, kept for the same fallback.
	 */
	private VideoLiveStreamingDetails liveStreamingDetails;
	/**
	 * Written by worker threads in loadBroadcasts and read by getBroadcastIds.
	 */
	private List<LiveBroadcast> broadcasts = null;
	/**
	 * Replaced by onCreate, connectToCdn and setting type 1, and read when creating a broadcast.
	 */
	private String mBroadcastTitle = "";
	// One thread applies the setting changes in the order they come.
	private final ExecutorService settingExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Guards only the check-then-create step in createBroadcast's worker thread.
	 */
	private final Object lock = new Object();
	// -- Real data end
}
