/*
 * Lets the user sign in to YouTube in one of two ways and reports the sign-in state to the hosting
 * activity through CdnResultCallback codes: 302 signed in, 304 signed out, 401 failed. The
 * checkbox picks the path and is saved in AppSettings. The OAuth2 path uses the base class's token
 * flow and YouTubeAPI's stored token, while the other path uses GoogleAccountCredential with an
 * Android account picker. After either login, a worker thread probes the upcoming live broadcasts
 * and reads the user's channel, storing names in CdnFactory. onAttach must run before clicks, and
 * onCreateView must bind the checkbox before onActivityCreated reads it.
 */
package com.sollalor.screenstreamer.cdn;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.libs.YouTubeLibs.BaseYouTubeFragment;
import com.sollalor.libs.YouTubeLibs.HttpErrorException;
import com.sollalor.libs.YouTubeLibs.YouTube;
import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeOAuth2;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;
import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.util.GoogleUtils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class CdnYouTubeFragment extends BaseYouTubeFragment
		implements View.OnClickListener, CdnResultCallback, LoginActions {
	private static final String TAG = "YouTubeFragment";
	/**
	 * Key in the default SharedPreferences that holds the account name chosen in the picker path;
	 * whether it is present decides the startup state in onActivityCreated.
	 */
	private static final String PREF_ACCOUNT_KEY = "youtube_account";

	/**
	 * Domain id passed to CdnFactory and to both settings stores; its string form "1" is the data
	 * sent with every onResult report.
	 */
	private static final int DOMAIN_YOUTUBE = 1;
	private static final int REQUEST_ACCOUNT_PICKER = 5201;
	private static final int REQUEST_LIVE_BROADCAST = 5202;
	private static final int REQUEST_ENABLE_LIVE = 5204;

	private View signInButton;
	private View signOutButton;
	private View refreshButton;

	/**
	 * Hosting activity, set in onAttach and cleared in onDetach, so every use first checks it for
	 * null.
	 */
	private CdnResultCallback stateListener;
	/**
	 * Created in onAttach with this fragment as its callback; holds the user and display names and
	 * the broadcast ids shown in the spinner.
	 */
	private CdnFactory cdnController;

	private Spinner broadcastSpinner;
	private Spinner privacySpinner;

	/**
	 * Credential for the picker path, created in onActivityCreated; its getToken call blocks, so
	 * it is only called on worker threads.
	 */
	private GoogleAccountCredential credential;
	/**
	 * Set to true when a recovery intent is launched, and reset when the REQUEST_LIVE_BROADCAST
	 * result arrives.
	 */
	private boolean awaitingAuthRecovery = false;

	private CheckBox useOAuthCheckBox;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		credential = GoogleUtils.createYouTubeClient(getActivity());

		// setChecked fires the checkbox listener, which writes the same value back to AppSettings.
		boolean useOAuth2 = AppSettings.getInstance(getActivity()).isYoutubeOauth2Enabled();
		useOAuthCheckBox.setChecked(useOAuth2);

		// OAuth2 path: signed in exactly when a stored token exists. Picker path: a saved account
		// is restored into the credential and then checked on a background thread.
		if (useOAuthCheckBox.isChecked()) {
			if (YouTubeAPI.getToken(getActivity()) != null) {
				updateButtonState(true);
			} else {
				updateButtonState(false);
			}
		} else {
			if (hasSavedAccount(getActivity())) {
				credential.setSelectedAccountName(getSavedAccountName(getActivity()));
				updateButtonState(true);
				verifyLiveBroadcasts();
			} else {
				updateButtonState(false);
			}
		}
	}

	@Override
	protected YouTubeOAuth2 getOAuth2() {
		return createOAuth2(getActivity());
	}

	/**
	 * Builds the client id by adding the fixed suffix to the resource string, e.g. "abc" becomes
	 * "abc.apps.googleusercontent.com"; the builder is sized for both parts up front.
	 */
	public static YouTubeOAuth2 createOAuth2(Context context) {
		String client = context.getString(R.string.google_client_id),
			   format = ".apps.googleusercontent.com";
		StringBuilder sb = new StringBuilder(client.length() + format.length());
		sb.append(client).append(format);

		return new YouTubeOAuth2(sb.toString());
	}

	@Override
	public void onTokenFailed() {
		Log.e(TAG, "onTokenFailed");
		if (getActivity() != null) {
			CdnFactory factory = new CdnFactory(getActivity());

			factory.setDisplayName(DOMAIN_YOUTUBE, null);
			factory.setUserName(DOMAIN_YOUTUBE, null);
			O110Settings.getInstance(getActivity()).putCachedCdnTitle(DOMAIN_YOUTUBE, null);
			O111Settings.getInstance(getActivity()).putCachedCdnTitle(DOMAIN_YOUTUBE, null);
		}

		updateButtonState(false);
		if (stateListener != null) {
			stateListener.onResult(401, String.valueOf(DOMAIN_YOUTUBE));
		}
	}

	@Override
	public void onTokenGot(Credential credential) {
		new YouTubeToken(credential.getAccessToken(),
						credential.getExpirationTimeMilliseconds() != null ? credential.getExpirationTimeMilliseconds() : 0L, credential.getRefreshToken());
		fetchLiveBroadcasts();
	}

	@Override
	public void onTokenDeleted() {
		updateButtonState(false);
		if (stateListener != null) {
			stateListener.onResult(304, String.valueOf(DOMAIN_YOUTUBE));
		}

		final AppSettings settings = AppSettings.getInstance(getActivity());
		SpinnerAdapter adapter = privacySpinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(settings.getYoutubePrivacy())) {
				privacySpinner.setSelection(i);
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Controls are found by framework ids button1, button2 and toggle, and each is
		// null-checked; the checkbox is still dereferenced without a check in onActivityCreated
		// and in the fetch methods.
		View contentView = inflater.inflate(R.layout.frgament_youtube_test, container, false);

		signInButton = contentView.findViewById(android.R.id.button1);
		if (signInButton != null) {
			signInButton.setOnClickListener(this);
		}
		signOutButton = contentView.findViewById(android.R.id.button2);
		if (signOutButton != null) {
			signOutButton.setOnClickListener(this);
		}

		useOAuthCheckBox = (CheckBox) contentView.findViewById(android.R.id.toggle);
		if (useOAuthCheckBox != null) {
			useOAuthCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Saves every toggle, so the next onActivityCreated, startLogin and logout
					// follow the chosen path.
					AppSettings.getInstance(getActivity()).setYoutubeOauth2(isChecked);
				}
			});
		}

		privacySpinner = (Spinner) contentView.findViewById(R.id.privacy_spinner);
		if (privacySpinner != null) {
			// Starts disabled; nothing in this class enables it.
			privacySpinner.setEnabled(false);
		}

		refreshButton = contentView.findViewById(R.id.button_refresh_broadcast);
		if (refreshButton != null) {
			refreshButton.setOnClickListener(this);
		}

		broadcastSpinner = (Spinner) contentView.findViewById(R.id.spinner_broadcastid);
		return contentView;
	}

	/**
	 * true means signed in: sign-in disabled, sign-out enabled. false means the reverse.
	 */
	private void updateButtonState(boolean updateSignInStatus) {
		if (signInButton != null) {
			signInButton.setEnabled(!updateSignInStatus); // true if signed out mode
		}
		if (signOutButton != null) {
			signOutButton.setEnabled(updateSignInStatus); // true if signed in mode
		}
	}

	/**
	 * Runs on the UI thread. signedIn true first applies the signed-out state and then disables
	 * sign-in, leaving both buttons disabled; false applies the signed-in state.
	 */
	private void updateSignInUi(final boolean signedIn) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (signedIn) {
						updateButtonState(false);
						signInButton.setEnabled(false);
					} else {
						updateButtonState(true);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// button1 starts login, button2 logs out, and the refresh button fills the broadcast
		// spinner.
		switch (v.getId()) {
			case android.R.id.button1:
				startLogin();
				break;
			case android.R.id.button2:
				logout();
				break;
			case R.id.button_refresh_broadcast:
				showBroadcastList();
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof CdnResultCallback) {
			stateListener = (CdnResultCallback) activity;
			cdnController = new CdnFactory(activity, this);
		} else {
			throw new RuntimeException("You MUST implement CdnStateChangeListener for Fragment");
		}
	}

	@Override
	public void onDetach() {
		// Cleared before super so that background threads finishing later skip their reports.
		stateListener = null;
		super.onDetach();
	}

	/**
	 * The picker's answer returns through onActivityResult as REQUEST_ACCOUNT_PICKER; credential
	 * is null until onActivityCreated has run.
	 */
	private void startAccountChooser() {
		if (credential != null)
			startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		else
			Log.e(TAG, "wtf!");
	}

	/**
	 * Local sign-out for the picker path: drops the selected account, the CdnFactory user name and
	 * the saved pref, then reports 304.
	 */
	private void clearAccountSelection() {
		if (credential != null)	{
			credential.setSelectedAccountName(null);
		}
		cdnController.setUserName(DOMAIN_YOUTUBE, null);
		saveAccountName(null);
		updateButtonState(false);
		if (stateListener != null) {
			stateListener.onResult(304, String.valueOf(DOMAIN_YOUTUBE));
		}
	}

	/**
	 * Calls logout first, which on the picker path already reports 304, so the listener then sees
	 * 304 followed by 401. It also restores the sensor orientation that showEnableLiveDialog
	 * locked.
	 */
	private void handleSignInFailure() {
		logout();
		if (credential != null)	{
			credential.setSelectedAccountName(null);
		}

		saveAccountName(null);
		updateButtonState(false);
		if (stateListener != null) {
			stateListener.onResult(401, String.valueOf(DOMAIN_YOUTUBE));
		}
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_ACCOUNT_PICKER:
				// Success needs RESULT_OK plus extras; the fetch runs even when the account name
				// extra is absent. Cancel or error resets everything through handleSignInFailure.
				if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getExtras() != null)) {
					String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						Log.i(TAG, accountName);
						credential.setSelectedAccountName(accountName);
					}
					// results reported, start to get result!
					fetchLiveBroadcasts();
				} else {
					// results cancelled or error, clears sign-in states
					handleSignInFailure();
				}
				break;
			case REQUEST_LIVE_BROADCAST:
				// Result of a recovery screen: OK retries the fetch, and anything else clears the
				// account selection.
				awaitingAuthRecovery = false;
				if (resultCode == Activity.RESULT_OK) {
					fetchLiveBroadcasts();
				}
				else {
					clearAccountSelection();
				}
				break;
		}
	}

	/**
	 * Reads the activity and the checkbox on the calling thread, then gets a token on a worker
	 * thread and lists upcoming broadcasts. The response is discarded, so the list call only tests
	 * access. The channel title becomes the user name. Each catch returns, so onSignInSuccess runs
	 * only when no exception was thrown.
	 */
	private void fetchLiveBroadcasts() {
		final Activity activity = getActivity();
		final boolean useOAuth = useOAuthCheckBox.isChecked();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					YouTubeToken token;
					if (useOAuth) {
						token = YouTubeAPI.getToken(activity);
					} else {
						// Blocking call that may raise the recoverable auth exceptions handled
						// below.
						String accessToken = credential.getToken(); // start to get token here.
						token = new YouTubeToken(accessToken, 0L, null);
					}

					YouTube youtube = new YouTube(YouTubeAPI.JSON_FACTORY, token);
					YouTube.LiveBroadcasts.List list = youtube.liveBroadcasts().list("id,snippet");
					list.setBroadcastStatus("upcoming");
					list.execute();

					Channel channel = fetchChannel();
					if (channel != null && channel.getSnippet() != null) {
						cdnController.setUserName(DOMAIN_YOUTUBE, channel.getSnippet().getTitle());
						// Display name is the channel title for OAuth2; the picker path uses the
						// account name instead, set below.
						if (useOAuth) {
							cdnController.setDisplayName(DOMAIN_YOUTUBE, channel.getSnippet().getTitle());
						}
					} else {
						Log.w(TAG, "no user name???");
					}

					if (!useOAuth) {
						cdnController.setDisplayName(DOMAIN_YOUTUBE, credential.getSelectedAccountName());
					}
				} catch (UserRecoverableAuthIOException e) {
					awaitingAuthRecovery = true;
					Log.w(TAG, "Start the user recoverable action for requestLiveEvents");
					// Launched directly from this worker thread; the result comes back as
					// REQUEST_LIVE_BROADCAST.
					startActivityForResult(e.getIntent(), REQUEST_LIVE_BROADCAST);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
					Log.e(TAG, "IOException: " + e.getMessage());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleLiveRequestError(e);
						}
					});
					return;
				} catch (final GoogleAuthException e) {
					e.printStackTrace();
					Log.e(TAG, "GoogleAuthException: " + e.getMessage());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A recoverable auth error opens the recovery screen; any other
							// GoogleAuthException counts as a sign-in failure.
							if (e instanceof UserRecoverableAuthException) {
								awaitingAuthRecovery = true;
								startActivityForResult(((UserRecoverableAuthException) e).getIntent(), REQUEST_LIVE_BROADCAST);
							} else {
								handleSignInFailure();
							}
						}
					});
					return;
				} catch (final HttpErrorException e) {
					e.printStackTrace();
					Log.e(TAG, "HttpErrorException: " + e.getMessage());
					Log.d(TAG, "  error code: " + e.getErrorCode());
					Log.d(TAG, "  reason: " + e.getDetailReason());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only a 403 with reason liveStreamingNotEnabled offers the enable
							// dialog; every other code or reason logs out.
							if (e.getErrorCode() == 403) {
								if (e.getDetailReason().equals("liveStreamingNotEnabled")) {
									showEnableLiveDialog();
								} else {
									logout();
								}
							} else {
								logout();
							}
						}
					});
					return;
				}
				// above lines should be matched to quit this function.
				onSignInSuccess();
			}
		});

		t.start();
	}

	/**
	 * Matches on the message text: "403 ... liveStreamingNotEnabled" shows the dialog, while "401
	 * Unauthorized" or a null message logs out.
	 */
	private void handleLiveRequestError(IOException e) {
		String message = e.getMessage();
		Log.e(TAG, "handleRequestLiveException: " + message);

		if (message != null && message.startsWith("403")) {
			if (message.contains("liveStreamingNotEnabled")) {
				showEnableLiveDialog();
			} else {
				logout();
			}
		} else {
			logout();
		}
	}

	private void showEnableLiveDialog() {
		if ((getActivity() != null) && (getFragmentManager() != null)) {
			// Orientation stays locked while the dialog is up; handleSignInFailure sets it back to
			// SENSOR on either button.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			EnableLiveDialog.newInstance(this).show(getFragmentManager(), "EnableLiveDialog");
		} else {
			Log.e(TAG, "unable to show dialog");
		}
	}

	@SuppressLint("ValidFragment")
	public static class EnableLiveDialog extends android.support.v4.app.DialogFragment
		implements DialogInterface.OnClickListener {
		final WeakReference<CdnYouTubeFragment> ownerRef;

		public EnableLiveDialog(CdnYouTubeFragment fragment) {
			ownerRef = new WeakReference<>(fragment);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstance) {
			return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.text_enable_youtube_dialog_title)
						.setMessage(R.string.text_enable_youtube_dialog_description)
						.setCancelable(false)
						.setNegativeButton(android.R.string.cancel, this)
						.setPositiveButton(R.string.text_enable_youtube_dialog_go, this)
						.create();
		}

		public static EnableLiveDialog newInstance(CdnYouTubeFragment fragment) {
			return new EnableLiveDialog(fragment);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ownerRef.get().enableLiveStreaming();
				break;
				case DialogInterface.BUTTON_NEGATIVE:
					ownerRef.get().handleSignInFailure();
					break;
			}
		}
	}

	/**
	 * Resets the sign-in state first, so the user signs in again after enabling live streaming,
	 * then opens the enable screen from GoogleUtils.
	 */
	private void enableLiveStreaming() {
		handleSignInFailure();
		startActivityForResult(GoogleUtils.requestLiveStreamingEnable(getActivity()), REQUEST_ENABLE_LIVE);
	}

	/**
	 * Called on the fetch worker thread. Saves the account name only on the picker path, posts the
	 * signed-in buttons and the 302 report to the UI thread, then starts another thread for the
	 * channel.
	 */
	private void onSignInSuccess() {
		if (useOAuthCheckBox != null && useOAuthCheckBox.isChecked()) {
			Log.v(TAG, "on OAuth2 sign in");
		} else {
			saveAccountName(credential.getSelectedAccountName());
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateButtonState(true);
				if (stateListener != null) {
					stateListener.onResult(302, String.valueOf(DOMAIN_YOUTUBE));
				}
			}
		});

		prefetchChannel();
	}

	/**
	 * null removes the key, so hasSavedAccount returns false on the next start.
	 */
	private void saveAccountName(String accountName) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

		if (accountName != null) {
			editor.putString(PREF_ACCOUNT_KEY, accountName);
		} else {
			editor.remove(PREF_ACCOUNT_KEY);
		}
		editor.apply();
	}

	private static boolean hasSavedAccount(Context context) {
		return getSavedAccountName(context) != null;
	}

	public static String getSavedAccountName(Context context) {
		// A null context yields null, the same as no saved account.
		if (context == null) return null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String accountName = prefs.getString(PREF_ACCOUNT_KEY, null);
		return accountName;
	}

	/**
	 * Startup check for a restored picker account. It lists upcoming broadcasts and reads the
	 * first title, but errors are only logged, so the buttons stay signed in even if the token
	 * fails.
	 */
	private void verifyLiveBroadcasts() {
		final boolean useOAuth = useOAuthCheckBox.isChecked();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					YouTubeToken token;
					if (useOAuth) {
						token = YouTubeAPI.getToken(getActivity());
					} else {
						String accessToken = credential.getToken(); // start to get token here.
						token = new YouTubeToken(accessToken, 0L, null);
					}

					YouTube youtube = new YouTube(YouTubeAPI.JSON_FACTORY, token);
					YouTube.LiveBroadcasts.List list = youtube.liveBroadcasts().list("id,snippet");
					list.setBroadcastStatus("upcoming");
					LiveBroadcastListResponse response = list.execute();
					if (response.getItems() == null || response.getItems().isEmpty()) {
						return;
					}
					LiveBroadcast liveEvent = response.getItems().get(0);

					liveEvent.getSnippet().getTitle();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "IOException: " + e.getMessage());
				} catch (GoogleAuthException e) {
					e.printStackTrace();
					Log.e(TAG, "GoogleAuthException: " + e.toString());
				} catch (HttpErrorException e) {
					e.printStackTrace();
					Log.e(TAG, "HttpErrorException: " + e.getDetailReason());
				}
			}
		});
		t.start();
	}

	/**
	 * Runs fetchChannel on its own thread and drops the result.
	 */
	private void prefetchChannel() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				fetchChannel();
			}
		});
		t.start();
	}

	/**
	 * Blocking: call it only off the UI thread. It returns the first channel of the signed-in
	 * user. It returns null when the list is empty and when any error occurs, after logging it.
	 */
	private Channel fetchChannel() {
		final boolean useOAuth = useOAuthCheckBox.isChecked();

		try {
			YouTubeToken token;
			if (useOAuth) {
				token = YouTubeAPI.getToken(getActivity());
			} else {
				String accessToken = credential.getToken(); // start to get token here.
				token = new YouTubeToken(accessToken, 0L, null);
			}

			YouTube youtube = new YouTube(YouTubeAPI.JSON_FACTORY, token);
			YouTube.Channels.List list = youtube.channels().list("id,snippet");
			list.setMine(true);
			ChannelListResponse response = list.execute();
			if (response == null || response.getItems() == null || response.getItems().size() <= 0) {
				return null;
			}

			String username = response.getItems().get(0).getSnippet().getTitle();
			return response.getItems().get(0);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IOException: " + e.getMessage());
		} catch (GoogleAuthException e) {
			e.printStackTrace();
			Log.e(TAG, "GoogleAuthException: " + e.toString());
		} catch (HttpErrorException e) {
			e.printStackTrace();
			Log.e(TAG, "HttpErrorException: " + e.getDetailReason());
		}

		return null;
	}

	@Override
	public void onResult(int errCode, String data) {
		switch (errCode) {
			case 200:
			case 322:
			{
				updateSignInUi(false);
			}
			break;
			case 321:
            {
				updateSignInUi(true);
			}
			break;
		}
	}

	private void showBroadcastList() {
		// null means CdnFactory has not loaded the list yet, so the user is asked to press again.
		final String[] ids = cdnController.getBroadcastIds();
		if (ids == null) {
			Toast.makeText(getActivity(), "Waiting for get list, press this button later.", Toast.LENGTH_SHORT).show();
			return;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ids);
		broadcastSpinner.setAdapter(adapter);
		broadcastSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same ids array passed to the adapter; the chosen id is
				// stored in cdnController.
				String broadcastId = ids[position];
				cdnController.setBroadcastId(broadcastId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public void startLogin() {
		if (useOAuthCheckBox != null && useOAuthCheckBox.isChecked()) {
			signInYouTube();
		} else {
			startAccountChooser();
		}
	}

	@Override
	public void logout() {
		if (useOAuthCheckBox != null && useOAuthCheckBox.isChecked()) {
			signOutYouTube();
		} else {
			clearAccountSelection();
		}
		if (getActivity() != null) {
			O110Settings.getInstance(getActivity()).putCachedCdnTitle(DOMAIN_YOUTUBE, null);
		}
	} 
}
