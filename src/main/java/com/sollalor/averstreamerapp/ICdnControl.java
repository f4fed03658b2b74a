package com.sollalor.averstreamerapp;

import android.content.Intent;
import android.widget.ImageView;

/**
 * Abstraction of a CDN broadcasting controller.
 */
public interface ICdnControl {
	/**
	 * Reports the state set through onActivityPaused and onActivityResumed.
	 */
	boolean isActivityPaused();

	void onActivityResumed();

	void signInToCdn();

	void signOutFromCdn();

	void updateUserProfilePhoto(ImageView profilePhoto);

	/**
	 * Receives the arguments of the activity's result callback. The Intent may be null when the
	 * started activity returned none.
	 */
	boolean handleActivityResult(int requestCode, int resultCode,
			Intent data);

	/**
	 * Obtain the RTMP URL for Streamer.
	 * @return RTMP URL
	 */
	String getRtmpUrl();

	/**
	 * Obtain an optional HTTP URL.
	 * @return an optional HTTP URL
	 */
	String getHttpUrl();

	boolean isAuthenticated();

	/**
	 * Start the broadcast task.
	 */
	void startLiveBroadcast(String broadcastTitle);

	/**
	 * Stop the broadcast task.
	 */
	void stopLiveBroadcast();

	/**
	 * Update related CDN setting.
	 *
	 * @param settingId Setting to change.
	 * @param value New setting value.
	 */
	void updateCdnSetting(int settingId, String value);

	/**
	 * Notify controller that Activity has paused.
	 */
	void onActivityPaused();

	String getAccessToken();
}
