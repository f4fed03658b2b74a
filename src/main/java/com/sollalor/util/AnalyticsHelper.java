package com.sollalor.util;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.screenstreamer.PreferenceStore;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.CustomRtmpStore;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Locale;

/**
 * Sends events to Google Analytics and Firebase.
 */
public class AnalyticsHelper
{
	private static final boolean DEBUG_LOG = false;
	private static final String TAG = "AnalyticsHelper";
	private final TrackerBuilder mBuilder;
	private final Context mContext;
	private final FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Setup GoogleAnalytics in Activity
	 * @param activity Activity to record
	 * @param screenName Activity's class name
	 */
	public AnalyticsHelper(Activity activity, String screenName)
	{
    	// The feature_analytics resource decides whether Google Analytics hits are sent at all.
    	this(activity, screenName, activity.getResources().getBoolean(R.bool.feature_analytics));
	}
	
	/**
	 * Setup GoogleAnalytics in Activity
	 * @param activity Activity to record
	 * @param screenName Activity's class name
	 * @param on record screen view or not
	 */
	public AnalyticsHelper(Activity activity, String screenName, boolean on)
	{
    	// The tracker comes from the application. The screen name set here is cleared again by
    	// dispose.
    	mBuilder = TrackerBuilder.create(activity.getApplication(), screenName, on);
    	mContext = activity;
		// Without the Firebase feature flag the instance stays null, and every Firebase call below
		// becomes a no-op.
		if (mContext.getResources().getBoolean(R.bool.feature_firebase_analytics)) {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
		} else {
			mFirebaseAnalytics = null;
		}
	}
	
	/**
	 * Setup GoogleAnalytics in Service
	 * @param service service to record
	 */
	public AnalyticsHelper(Service service)
	{
    	this(service, service.getResources().getBoolean(R.bool.feature_analytics));
	}
	
	/**
	 * Setup GoogleAnalytics in service
	 * @param service service to record
	 * @param on record screen view or not
	 */
	public AnalyticsHelper(Service service, boolean on)
	{
    	// Services pass no screen name, so the tracker's screen name is left as it was.
    	mBuilder = TrackerBuilder.create(service.getApplication(), null, on);
    	mContext = service;
		if (mContext.getResources().getBoolean(R.bool.feature_firebase_analytics)) {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
		} else {
			mFirebaseAnalytics = null;
		}
	}
    
    /**
     * Send screen view to GA.
     */
	public void setup()
	{
		if (mBuilder != null)
		{
			mBuilder.sendScreenView();
		}
	}
	
    /**
     * Destroy all tracker.
     */
	public void dispose()
	{
		// A NullPointerException during teardown is logged and not rethrown.
		try
		{
			if (mBuilder != null)
			{
				mBuilder.destroy();
			}
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, "" + e.getMessage());
		}
	}
	
	/**
	 * send exit event to ga
	 */
	public void sendLeaveApp()
	{
		if (DEBUG_LOG) Log.v(TAG, "sendLeaveApp");
		if (mBuilder != null) 
		{
			mBuilder.sendEvent(
					getString(R.string.ga_category_stream), 
					getString(R.string.ga_action_stream_close_control), 
					null);
		}
	}
	
	private String getString(int id)
	{
		// Falls back to an empty string when there is no context; TrackerBuilder.sendEvent then
		// leaves an empty label off the hit.
		return mContext != null ? mContext.getString(id) : "";
	}
	
	private String getString(int id, Object... args)
	{
		return mContext != null ? mContext.getString(id, args) : "";
	}
	
	/**
	 * send click event of R.string.ga_action_stream_control to ga 
	 * @param resIdActionLabel
	 */
	public void sendClickAction(int resIdActionLabel)
	{
		this.sendClickAction(R.string.ga_action_stream_control, resIdActionLabel);
	}
	
	private void sendClickAction(int resIdAction, int resIdLabel)
	{
		String action = getString(resIdAction);
		String label = getString(resIdLabel);
		this.sendClickAction(action, label);
	}

	/**
	 * Each click goes to GA under the stream category and to Firebase as select_content, with the
	 * action as content type and the label as item id.
	 */
	private void sendClickAction(String action, String label)
	{
		if (DEBUG_LOG) Log.v(TAG, "sendClickAction: action: " + action + " label: " + label);
		if (mBuilder != null) 
		{
			mBuilder.sendEvent(
					getString(R.string.ga_category_stream), 
					action, 
					label);
		}

		logEventSelectContent(action, label);
	}
	
	/**
	 * send click event of R.string.ga_action_stream_control_o110 to ga 
	 * @param resIdActionLabel
	 */
	public void sendO110ClickAction(int resIdActionLabel)
	{
		this.sendClickAction(R.string.ga_action_stream_control_o110, resIdActionLabel);
	}

	/**
	 * send live microphone mode change to ga
	 * @param micMode
	 */
	public void sendLiveMicModeChange(String micMode)
	{
		if (DEBUG_LOG) Log.v(TAG, "sendLiveMicModeChange: micMode: " + micMode);
		if (mBuilder != null) 
		{
			mBuilder.sendEvent(
					getString(R.string.ga_category_stream), 
					getString(R.string.ga_action_stream_mic_mode), 
					micMode);
		}

		// Firebase
		Bundle param = new Bundle();
		param.putString("mic_mode", micMode);
		logEvent("live_mic_mode_change", param);
	}

	/**
	 * send start time interval. this api get current hour from default TimeZone,
	 * then send the label of its 2-hour interval to ga.
	 */
	public void sendStartLiveTimeInterval()
	{
		if (mContext != null && mBuilder != null)
		{
			// determine stream start time by 2 hours a session
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			String[] labels = mContext.getResources().getStringArray(R.array.ga_label_stream_start_time);
			// hour is 0–23, so index is 0–11, and ga_label_stream_start_time needs at least 12
			// entries. Example: hour 13 gives 13 / 2 = 6.5, floored to index 6.
			int index = (int) Math.floor((double) hour / 2);
			if (DEBUG_LOG) Log.v(TAG, "sendStartLiveTimeInterval: hour: " + hour + " index: " + index);
			mBuilder.sendEvent(
				getString(R.string.ga_category_stream), 
				getString(R.string.ga_action_stream_start_time), 
				labels[index]);

			// Firebase
			Bundle param = new Bundle();
			param.putString("interval", labels[index]);
			logEvent("start_broadcast", param);
		}
	}

	/**
	 * Send the packageName of share action to ga
	 * @param packageName
	 * @param isSharedBetweenStream if share during is streaming
	 */
	public void sendShareAction(String packageName, boolean isSharedBetweenStream)
	{
		if (DEBUG_LOG) Log.v(TAG, "sendShareAction: packageName: " + packageName + " isSharedBetweenStream: " + isSharedBetweenStream);
		if (mContext != null && mBuilder != null)
		{
			// send packageName to Google Analytics 
			mBuilder.sendEvent(
				getString(R.string.ga_category_share), 
				getString(isSharedBetweenStream ? R.string.ga_action_share_between_stream : R.string.ga_action_share_before_stream), 
				packageName);

			// get application name from packageName
			PackageManager manager = mContext.getPackageManager();
			ApplicationInfo info = null;
			try
			{
				info = manager.getApplicationInfo(packageName, 0);
			}
			catch (final PackageManager.NameNotFoundException e)
			{
				// fallback: if cannot find appName from package name,
				// fallback to show package name as app name label.
			}
			// GA receives the readable app name as the social network. Firebase below receives the
			// package name.
			String appName = info != null ? manager.getApplicationLabel(info).toString() : packageName;
			if (DEBUG_LOG) Log.v(TAG, "sendShareAction: appName: " + appName);

			// send app name to Google Analytics 
			mBuilder.sendSocialInteraction(appName, "share", null);

			// Firebase
			logEventShare("message", packageName);
		}
	}

	/**
	 * send total broadcast time to ga
	 * @param cdnId cdn name
	 * @param totalBroadcastTimeS
	 */
	private void sendTotalBroadcastTime(String cdnId, long totalBroadcastTimeS)
	{
		if (DEBUG_LOG) Log.v(TAG, "sendTotalBroadcastTime: cdnId: " + cdnId + " totalBroadcastTimeS: " + totalBroadcastTimeS);
		Log.v(TAG, String.format("total broadcast time = %d s", totalBroadcastTimeS));
		// Zero or negative durations are sent to neither GA nor Firebase. The log line above is
		// written either way.
		if (totalBroadcastTimeS > 0)
		{
			if (mBuilder != null)
			{
				mBuilder.sendTiming(
						getString(R.string.ga_category_stream),
						totalBroadcastTimeS,
						getString(R.string.ga_timing_stream_time),
						cdnId);
			}

			// Firebase use second
			Bundle param = new Bundle();
			param.putLong("value", totalBroadcastTimeS);
			logEvent("total_broadcast_time", param);
		}
	}
	
	/**
	 * send total broadcast time to ga
	 * @param cdnId cdn: 0 for Twitch; 1 for YouTube; 2 for Livehouse.in; 3 for Ustream; 5 for Facebook
	 * @param totalBroadcastTimeS
	 */
	public void sendTotalBroadcastTime(int cdnId, long totalBroadcastTimeS)
	{
		String cdnName = getCdnName(mContext, cdnId);
		this.sendTotalBroadcastTime(cdnName, totalBroadcastTimeS);
	}

	/**
	 * Ids with no case, 4 included, return the not-signed-in string. For 99, the selected custom
	 * RTMP host is appended after a colon. context must not be null.
	 */
	public static String getCdnName(Context context, int cdnId)
	{
		String cdn = context.getString(R.string.app_settings_manage_cdn_not_sign_in);
		switch (cdnId) 
		{
		case 0:
			cdn = context.getString(R.string.ga_cdn_twitch);
			break;
		case 1:
			cdn = context.getString(R.string.ga_cdn_youtube);
			break;
		case 2:
			cdn = context.getString(R.string.ga_cdn_livehousein);
			break;
		case 3:
			cdn = context.getString(R.string.ga_cdn_ustream);
			break;
		case 5:
			cdn = context.getString(R.string.ga_cdn_facebook);
			break;
		case 99:
			cdn = context.getString(R.string.ga_cdn_user_custom);
			CustomRtmpStore.Token token = CustomRtmpStore.create(context).getSelectedToken();
			if (token != null)
				cdn = cdn.concat(":").concat(token.getHost());
			break;
		}
		return cdn;
	}

	/**
	 * send settings click event to ga
	 * @param action
	 * @param label
	 */
	public void sendSettingsClick(String action, String label)
	{
		if (DEBUG_LOG) Log.v(TAG, "sendSettingLink: action: " + action + " label: " + label);
		if (mBuilder != null) 
		{
			mBuilder.sendEvent(
					getString(R.string.ga_category_settings), 
					action, 
					label);
		}

		logEventSelectContent(action, label);
	}

	/**
	 * send click event of resIdAction and text R.label of resIdLabel
	 * @param resIdAction
	 * @param resIdLabel
	 */
	public void sendSettingsClick(int resIdAction, int resIdLabel)
	{
		String action = getString(resIdAction);
		String label = getString(resIdLabel);
		
		this.sendSettingsClick(action, label);
	}

	/**
	 * send click event of R.string.ga_action_settings_bc310 to ga
	 * @param resIdLabel
	 */
	public void sendBc310SettingsClick(int resIdLabel)
	{
		this.sendSettingsClick(R.string.ga_action_settings_bc310, resIdLabel);
	}

	/**
	 * send broadcast config to ga 
	 * @param micMode
	 */
	public void sendBroadcastConfig(String micMode, String game)
	{
		if (DEBUG_LOG) Log.v(TAG, "sendBroadcastConfig: micMode: " + micMode);
		if (mContext != null && mBuilder != null)
		{
			// Resolution and bitrate are read from the O111 settings. The game goes to GA only and
			// is not put in the Firebase bundle.
			O111Settings settings = O111Settings.getInstance(mContext);

			String category = getString(R.string.ga_category_settings);

			// send video resolution to ga
			mBuilder.sendEvent(
					category,
					getString(R.string.ga_action_settings_video_resolution),
					settings.getVideoResolution());

			// send video bitrate to ga
			double m = settings.getVideoBitrate() / 1024;
			mBuilder.sendEvent(
				category, 
				getString(R.string.ga_action_settings_video_quality), 
				getString(R.string.upload_bitrate_m, m));
			
			// send microphone mode to ga
			mBuilder.sendEvent(
				category, 
				getString(R.string.ga_action_stream_mic_mode), 
				micMode);
			
			// send game category to ga
			mBuilder.sendEvent(
				category, 
				getString(R.string.ga_action_stream_game), 
				game);

			// Firebase
			Bundle param = new Bundle();
			param.putString("video_resolution", settings.getVideoResolution());
			param.putString("video_quality", getString(R.string.upload_bitrate_m, m));
			param.putString("mic_mode", micMode);
			logEvent("broadcast_config", param);
		}
	}
	
	/**
	 * send O110 broadcast config to ga 
	 * @param useCamera camera preview open when stream start ? "true" than "false"
	 */
	public void sendO110BroadcastConfig(String useCamera)
	{
		if (DEBUG_LOG) Log.v(TAG, "sendO110BroadcastConfig: camera open: " + useCamera);
		if (mContext != null && mBuilder != null)
		{
			// Same as sendBroadcastConfig, but it reads from the O110 settings and reports camera
			// use instead of mic mode and game.
			O110Settings settings = O110Settings.getInstance(mContext);

			String category = getString(R.string.ga_category_settings);

			// send video resolution to ga
			mBuilder.sendEvent(
					category,
					getString(R.string.ga_action_settings_video_resolution),
					settings.getVideoResolution());

			// send video bitrate to ga
			double m = settings.getVideoBitrate() / 1024;
			mBuilder.sendEvent(
				category, 
				getString(R.string.ga_action_settings_video_quality), 
				getString(R.string.upload_bitrate_m, m));
			
			// send camera usage to ga
			mBuilder.sendEvent(
				category, 
				getString(R.string.ga_action_use_camera), 
				useCamera);

			// Firebase
			Bundle param = new Bundle();
			param.putString("video_resolution", settings.getVideoResolution());
			param.putString("video_quality", getString(R.string.upload_bitrate_m, m));
			param.putString("use_camera", useCamera);
			logEvent("broadcast_config", param);
		}
	}

	/**
	 * Send area of camera preview, position of camera preview center.
	 * If both parameter is not zero, than send both value of area of camera preview and position of camera preview center.
	 * @param context
	 * @param screenWidth
	 * @param screenHeight
	 * @param landscape true in landscape orientation
	 */
	public void sendCameraOpenStatus(Context context, int screenWidth, int screenHeight, boolean landscape)
	{
		if (context == null || mBuilder == null) return;
		// If either dimension is zero or negative, the method returns before any event is sent.
		double screen_area = screenWidth * screenHeight;
		if(screen_area <= 0)
		{
			Log.e(TAG, "screen area should be a positive value");
			return;
		}

		PreferenceStore preference = PreferenceStore.getInstance(context);
		
		PreferenceStore.CameraSize camera = preference.loadCameraSize();
		// In landscape the longer camera side is taken as width; in portrait it is taken as
		// height.
		int width = landscape ? Math.max(camera.width, camera.height) : Math.min(camera.width, camera.height);
		int height = landscape ? Math.min(camera.width, camera.height) : Math.max(camera.width, camera.height);
		// This is the percentage of the screen covered by the preview, clamped to 0–100. Example:
		// 640×360 on 1920×1080 is 230400 / 2073600 ≈ 0.111, sent as "11".
		double area_rate = Math.round(((width * height) / screen_area) * 100);
		if(area_rate < 0)
			area_rate = 0;
		if(area_rate > 100)
			area_rate = 100;
		mBuilder.sendEvent(
			getString(R.string.ga_category_camera), 
			getString(R.string.ga_action_camera_preview_area_ratio), 
			String.format(Locale.US, "%d", (long) area_rate)
		);
		
		PreferenceStore.CameraPosition saveCameraPosition = preference.loadCameraPosition();
		// Half the preview size is added to the saved position to get the preview center. Example:
		// width 640 and positionX 100 give xcenter 420.
		int xcenter = width / 2;
		xcenter = xcenter + saveCameraPosition.positionX;
		int ycenter = height / 2;
		ycenter = ycenter + saveCameraPosition.positionY;

		String position = getPositionString(screenWidth, screenHeight, xcenter, ycenter);

		mBuilder.sendEvent(
				getString(R.string.ga_category_camera), 
				getString(R.string.ga_action_camera_position), 
				position
				);

		// Firebase
		Bundle param = new Bundle();
		param.putLong("area_ratio", Math.round(area_rate));
		param.putString("camera_position", position);
		logEvent("camera_window_status", param);
	}

	/**
	 * Each axis is split into quarter bands: up to a quarter is left/upper, below three quarters
	 * is center, and the rest is right/bottom. Example: with width 1920, x ≤ 480 is left, x < 1440
	 * is center, and 1440 and up is right. The result is the horizontal label followed by the
	 * vertical one.
	 */
	private String getPositionString(int screenWidth, int screenHeight, int xcenter, int ycenter)
	{
		String position_h;
		if(xcenter <= screenWidth / 4)
			position_h = getString(R.string.ga_label_camera_position_horizontal_left);
		else
		{
			if(xcenter < screenWidth * 0.75)
				position_h = getString(R.string.ga_label_camera_position_horizontal_center);
			else
				position_h = getString(R.string.ga_label_camera_position_horizontal_right);
		}
		String position_v;
		if(ycenter <= screenHeight / 4)
			position_v = getString(R.string.ga_label_camera_position_vertical_upper);
		else
		{
			if(ycenter < screenHeight * 0.75)
				position_v = getString(R.string.ga_label_camera_position_vertical_center);
			else
				position_v = getString(R.string.ga_label_camera_position_vertical_bottom);
		}
		return String.format(Locale.TAIWAN, "%s%s", position_h, position_v);
	}

	public void sendManualFocusArea(int screenWidth, int screenHeight, float x, float y) 
	{
		// The focus tap is first counted as an O110 control click; its position is sent after
		// that.
		sendO110ClickAction(R.string.ga_label_stream_control_manual_focus);

		String position = getPositionString(screenWidth, screenHeight, Math.round(x), Math.round(y));
		if (mBuilder != null)
		{
			mBuilder.sendEvent(
				getString(R.string.ga_category_camera), 
				getString(R.string.ga_action_focus_position), 
				position
				);
		}

		// Firebase
		Bundle param = new Bundle();
		param.putString("manual_focus", position);
		logEvent("camera_status", param);
	}
	
	/**
	 * send camera open time ratio
	 * @param cameraOpenTimeS
	 * @param totalBroadcastTimeS
	 */
	public void sendCameraOpenTimeRatio(long cameraOpenTimeS, long totalBroadcastTimeS)
	{
		if (DEBUG_LOG) Log.v(TAG, "sendCameraOpenTimeRatio: cameraOpenTimeS: " + cameraOpenTimeS + " totalBroadcastTimeS: " + totalBroadcastTimeS);
		double ratio;
		// With no broadcast time the ratio is 0, so nothing is divided by zero. Example: 30 s of
		// camera in 120 s gives 25. The result is clamped to 0–100.
		if (totalBroadcastTimeS > 0)
		{
			ratio = Math.round(((double) cameraOpenTimeS / totalBroadcastTimeS) * 100);
		}
		else
		{
			ratio = 0;
		}
		if(ratio < 0)
			ratio = 0;
		if(ratio > 100)
			ratio = 100;
		if (mBuilder != null) 
		{
			mBuilder.sendEvent(
					getString(R.string.ga_category_camera), 
					getString(R.string.ga_action_camera_preview_time_ratio), 
					String.format(Locale.US, "%d", (long) ratio)
			);
		}

		// Firebase
		Bundle param = new Bundle();
		param.putLong("total_broadcast", totalBroadcastTimeS);
		param.putLong("total_camera_open", cameraOpenTimeS);
		param.putLong("camera_open_ratio", Math.round(ratio));
		// The Firebase stop_broadcast event is logged even when GA is off.
		logEvent("stop_broadcast", param);
	}
	
	/**
	 * Send camera open time to GA and Firebase.
	 * @param cameraOpenTimeS
	 */
	public void sendCameraOpenTime(long cameraOpenTimeS)
	{
		if (DEBUG_LOG) Log.v(TAG, "sendCameraOpenTime: cameraOpenTimeS: " + cameraOpenTimeS);
		if (mBuilder != null)
		{
			mBuilder.sendTiming(
					getString(R.string.ga_category_camera),
					cameraOpenTimeS,
					getString(R.string.ga_timing_camera_preview_time),
					null);
		}

		Bundle param = new Bundle();
		param.putLong("value", cameraOpenTimeS);
		logEvent("camera_window", param);
	}

	private void setUserProperty(String name, String value)
	{
		if (mFirebaseAnalytics == null) return;
		mFirebaseAnalytics.setUserProperty(name, value);
	}

	public void changeAppMode(int productId)
	{
		// product ids: 2417 for the app, 79110 for O110, 79111 for O111
		String mode =
				productId == 2417 ? "App" :
						productId == 79110 ? "O110" :
								productId == 79111 ? "O111" : null;
		// Unknown product ids leave the Firebase mode property unchanged.
		if (mode == null) return;
		setUserProperty("mode", mode);
	}

	public void changeActiveCdn(int cdnId)
	{
		setUserProperty("cdn", getCdnName(mContext, cdnId));
	}

	public void logEvent(String name, Bundle param)
	{
		if (DEBUG_LOG) Log.v(TAG, "Firebase log event:" + name + ", " + param.toString());
		if (mFirebaseAnalytics == null) return;
		mFirebaseAnalytics.logEvent(name, param);
	}

	public void logEventViewItem(String itemId, String itemName, String itemCategory)
	{
		Bundle param = new Bundle();
		param.putString("item_id", itemId);
		param.putString("item_name", itemName);
		param.putString("item_category", itemCategory);
		logEvent("view_item", param);
	}

	public void logEventViewItemList(String itemCategory)
	{
		Bundle param = new Bundle();
		param.putString("item_category", itemCategory);
		logEvent("view_item_list", param);
	}

	public void logEventShare(String contentType, String itemId)
	{
		Bundle param = new Bundle();
		param.putString("content_type", contentType);
		param.putString("item_id", itemId);
		logEvent("share", param);
	}

	public void logEventSelectContent(String contentType, String itemId)
	{
		Bundle param = new Bundle();
		param.putString("content_type", contentType);
		param.putString("item_id", itemId);
		logEvent("select_content", param);
	}

	private String getTimeStringToFirebase(Calendar calendar)
	{
		return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	public void logEventSignIn(int cdnId)
	{
		Bundle param = new Bundle();
		// The CDN name is logged as the method of Firebase's sign_up event.
		param.putString("sign_up_method", getCdnName(mContext, cdnId));
		logEvent("sign_up", param);
	}

	/**
	 * Wraps the application's GA tracker. Every send and destroy is a no-op when the tracker is
	 * null or recording is off.
	 */
	private static class TrackerBuilder
	{
		public static TrackerBuilder create(Activity activity)
		{
			return TrackerBuilder.create(activity.getApplication(), 
					activity.getLocalClassName());
		}

		public static TrackerBuilder create(Service service)
		{
			return TrackerBuilder.create(service.getApplication(), null);
		}

		public static TrackerBuilder create(Application application,
				String screen)
		{
			return new TrackerBuilder(application, screen, application.getResources().getBoolean(R.bool.feature_analytics));
		}
		
		public static TrackerBuilder create(Application application,
				String screen, boolean on)
		{
			return new TrackerBuilder(application, screen, on);
		}

		private final Tracker mTracker;
		private final boolean mShouldRecord;

		private TrackerBuilder(Application application, String screen, boolean on)
		{
			// The application must be a StreamerApplication, or this cast throws
			// ClassCastException.
			mTracker = ((StreamerApplication) application).getAnalyticsTracker();
			// The screen name is set even when recording is off.
			if (mTracker != null && screen != null)
			{
				// GA: set screen view
				mTracker.setScreenName(screen);
			}
			mShouldRecord = on;
		}

		/**
		 * Send screen view to GA
		 */
		void sendScreenView()
		{
			if (mTracker != null && mShouldRecord)
			{
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}

		/**
		 * Send event to GA
		 * 
		 * @param category
		 *            category in ga
		 * @param action
		 *            action in ga
		 * @param label
		 *            label in ga, null is legal
		 */
		void sendEvent(String category, String action, String label)
		{
			// A value of 0 means no value is attached to the hit.
			sendEvent(category, action, label, 0);
		}

		/**
		 * Send event to GA
		 * 
		 * @param category
		 *            category in ga
		 * @param action
		 *            action in ga
		 * @param label
		 *            label in ga, null is legal
		 * @param value value
		 */
		void sendEvent(String category, String action, String label, long value)
		{
			if (mTracker != null && mShouldRecord)
			{
				HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
						.setCategory(category).setAction(action);

				// Null or empty labels are left off the hit, and the value is attached only when
				// it is positive.
				if (label != null && !label.isEmpty())
					builder.setLabel(label);
				
				if (value > 0)
					builder.setValue(value);
				
				mTracker.send(builder.build());
			}
		}
		
		/**
		 * Send timing to GA
		 * 
		 * @param category
		 *            category in ga
		 * @param value
		 *            value in ga
		 * @param variable
		 *            variable in ga
		 * @param label
		 *            label in ga, null is legal
		 */
		void sendTiming(String category, long value, String variable, String label)
		{
			if (mTracker != null && mShouldRecord)
			{
				HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
						.setCategory(category)
						.setValue(value);
				
				// An empty variable or label is left off the timing hit.
				if (variable != null && !variable.isEmpty())
					builder.setVariable(variable);

				if (label != null && !label.isEmpty())
					builder.setLabel(label);
				
				mTracker.send(builder.build());
			}
		}

		/**
		 * send social interaction to google analytics 
		 * @param network
		 * @param action
		 * @param target
		 */
		void sendSocialInteraction(String network, String action, String target)
		{
			if (mTracker != null && mShouldRecord)
			{
				HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder()
					.setNetwork(network)
					.setAction(action);
				
				// Unlike the event and timing hits, an empty target is still set here; only null
				// is skipped.
				if (target != null)
					builder.setTarget(target);
				
				mTracker.send(builder.build());
			}
		}
		
		void destroy()
		{
			if (mTracker != null && mShouldRecord)
			{
				// GA: make this tracker free for next record
				mTracker.setScreenName(null);
			}
		}
	}
}
