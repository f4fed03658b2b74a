/*
 * Shows the video quality preferences and applies changes to stream settings. The app mode, read
 * in onCreate, chooses the preference XML, the resolution and bitrate keys, and whether
 * O110Settings or O111Settings backs the screen. onAttach runs before onCreate and creates the CDN
 * client that onPreferenceChange uses to push a new resolution. Two feature booleans decide
 * whether the bandwidth switch and policy entries stay on the screen.
 */
package com.sollalor.screenstreamer.pref;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.averstreamerapp.StreamSettings;
import com.sollalor.network.NetworkUtils;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.ui.NetworkDisconnectedDialog;

import java.util.Locale;

public class VideoQualityFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "VideoQualityFragment";

	/**
	 * Holds 79111 until onCreate reads the real mode from the application, so the key and XML
	 * helpers fall back to their 79111 branch if they run earlier.
	 */
	private int appMode = 79111;

	private VideoBitratePreference videoBitratePreference;
	private TwoLineListPreference bandwidthPolicyPreference;

	private CdnFactory cdnClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appMode = ((StreamerApplication) getActivity().getApplication()).getAppMode();

		Log.d(TAG, "app mode = " + appMode);
		StreamSettings settings = getSettings();

		// Must run before any findPreference call, because the lookups below search the screen
		// this inflates.
		addPreferencesFromResource(getPreferenceXml());

		videoBitratePreference = (VideoBitratePreference) findPreference(getBitrateKey());
		if (videoBitratePreference != null) {
			videoBitratePreference.setOnPreferenceChangeListener(this);
		}

		TwoLineListPreference resPreference = (TwoLineListPreference) findPreference(getResolutionKey());
		if (resPreference != null) {
			resPreference.setOnPreferenceChangeListener(this);
			resPreference.setSummary(settings.getVideoResolution());
		}

		Preference bandwidthSwitch = findPreference("preference_bandwidth_control");
		if (bandwidthSwitch != null) {
			bandwidthSwitch.setOnPreferenceChangeListener(this);
			// The bandwidth switch is kept only when both features are on. If either is off, it is
			// removed from the screen.
			if (!getResources().getBoolean(R.bool.feature_control_bandwidth_independently)
					|| !getResources().getBoolean(R.bool.feature_enable_bandwidth_policy)) {
				getPreferenceScreen().removePreference(bandwidthSwitch);
			}
		}

		bandwidthPolicyPreference = (TwoLineListPreference) findPreference("preference_bandwidth_policy");
		if (bandwidthPolicyPreference != null) {
			// When the policy feature is off, the field is nulled so the later null checks in
			// onPreferenceChange skip it.
			if (!getResources().getBoolean(R.bool.feature_enable_bandwidth_policy)) {
				getPreferenceScreen().removePreference(bandwidthPolicyPreference);
				bandwidthPolicyPreference = null;
			} else if (!getResources().getBoolean(R.bool.feature_control_bandwidth_independently)) {
				// Without independent control there is no bandwidth switch to depend on, so the
				// dependency is cleared to keep the policy entry enabled.
				bandwidthPolicyPreference.setDependency(null);
				bandwidthPolicyPreference.setOnPreferenceChangeListener(this);
				bandwidthPolicyPreference.updateSummary();
			} else {
				bandwidthPolicyPreference.setOnPreferenceChangeListener(this);
				bandwidthPolicyPreference.updateSummary();
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		StreamSettings settings = getSettings();

		if (preference.getKey().equals(getResolutionKey())) {
			// Returning false rejects the change, so the preference keeps its old value while the
			// disconnected dialog is shown.
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				Log.e(TAG, "no network, show dialog and close");
				NetworkDisconnectedDialog.showMessage(getFragmentManager(),
						getString(R.string.o111_dialog_message_network_disconnected));
				return false;
			}

			String resolution = newValue.toString();
			settings.putVideoResolution(resolution);

			preference.setSummary(resolution);

			// In mode 79111 the chosen string is sent as is. Other modes send the smallest width
			// with a "p" suffix; for example, a smallest width of 720 gives "720p".
			String youtubeResolution =
					appMode == 79111 ? resolution : String
							.format(Locale.US, "%dp", settings.getVideoResolutionSmallestWidth());

			// The resolution is pushed to the CDN service only when its switch state for this mode
			// is 1. A RemoteException is logged and the local change is still accepted.
			if (cdnClient.getSwitchState(appMode) == 1) {
				try {
					cdnClient.updateCdnSetting2(2, youtubeResolution);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e(TAG, "update youtube resolution: " + e.getMessage());
				}
			}

			if (videoBitratePreference != null) {
				videoBitratePreference.setResolution(resolution);
			}
			if (bandwidthPolicyPreference != null) {
				bandwidthPolicyPreference.setEnabled(settings.getBandwidthControlEnabled());
			}
			return true;
		} else if (preference.getKey().equals(getBitrateKey())) {
			if (bandwidthPolicyPreference != null) {
				bandwidthPolicyPreference.setEnabled(settings.getBandwidthControlEnabled());
			}
			return true;
		} else if (preference.getKey().equals("preference_bandwidth_control")) {
			// The new value arrives as a Boolean object; its string form is parsed back.
			boolean isEnabled = Boolean.parseBoolean(newValue.toString());
			settings.setBandwidthControlEnabled(isEnabled);
			return true;
		} else if (preference.getKey().equals("preference_bandwidth_policy")) {
			// The policy value arrives as a string; Integer.parseInt throws if it is not numeric.
			settings.putBandwidthControlPolicy(Integer.parseInt(newValue.toString()));
			if (bandwidthPolicyPreference != null) {
				bandwidthPolicyPreference.updateSummary();
			}
			return true;
		}
		// Keys not handled above reject the change.
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Creating the client here means it exists before onCreate and any onPreferenceChange
		// call.
		cdnClient = new CdnFactory(activity);
	}

	/**
	 * Every mode other than 79110, including the default, uses O111Settings.
	 */
	private StreamSettings getSettings() {
		return appMode != 79110 ? O111Settings
				.getInstance(getActivity()) : O110Settings.getInstance(getActivity());
	}

	private int getPreferenceXml() {
		switch (appMode) {
			case 79110:
				return R.xml.pref_o110_video_quality;
			case 79111:
			default:
				return R.xml.pref_o111_video_quality;
		}
	}

	private String getResolutionKey() {
		switch (appMode) {
			case 79110:
				return "preference_resolution";
			case 79111:
			default:
				return "pref_video_resolution";
		}
	}

	private String getBitrateKey() {
		switch (appMode) {
			case 79110:
				return "preference_videoBitrate";
			case 79111:
			default:
				return "pref_video_bitrate";
		}
	}
}
