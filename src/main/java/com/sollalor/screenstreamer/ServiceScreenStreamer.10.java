package com.sollalor.screenstreamer;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.network.NetworkUtils;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.ui.GameListActivity;
import com.sollalor.screenstreamer.ui.ShareHelper;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.UvcCameraHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;
import wei.mark.standout.ui.Window;

@TargetApi(21)
public class ServiceScreenStreamer extends AbstractScreenStreamer
		implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, CdnResultCallback {
	private static final String TAG = "ServiceScreenStreamer";
	private static final int BC_STATE_START_BROADCAST = 1002;
	private static final int BC_STATE_STOP_BROADCAST = 1003;
	private static final int BC_STATE_CALLING_COME_IN = 1004;
	private static final int BC_STATE_CALL_ENDED = 1005;
	private static final int MIC_MODE_NORMAL = 1001;
	private static final int MIC_MODE_PREPARE = 1002;
	private static final int MIC_MODE_BE_BACK = 1003;
	private static final int MIC_MODE_MUTE = 1004;
	private static final int BUBBLE_STATE_VISIBLE = 1001;
	private static final Set<Integer> windowIds = new HashSet<>();
	private AudioManager audioManager;
	private ImageView liveImage;
	private UvcCameraHelper uvcCameraHelper;
	private AnalyticsHelper analyticsHelper;
	private IAVerStreamer.EnumRtmpStatus rtmpStatus;
	private TextView bitrateText;
	int cameraWidth;
	int cameraHeight;
	private View cameraContainer;
	private Thread startThread;
	private View controlPanel;
	private TextView titleView;
	private Button actionButton;
	private AvtDevice device;
	CdnFactory cdnClient;
	private String cameraId;
	private CameraCaptureSession captureSession;
	private Size previewSize;
	private CaptureRequest.Builder requestBuilder;
	private CaptureRequest captureRequest;
	private int callState = 1003;
	private int micMode = MIC_MODE_NORMAL;
	private int bcStateCode = BC_STATE_START_BROADCAST;
	int cameraState2 = 0;
	private boolean cameraFailed = false;
	private final Semaphore cameraLock = new Semaphore(1);
	private int connectState = 0;
	private View bottomSpinner = null;
	private boolean dontShowLarge = false;
	private int bubbleState = BUBBLE_STATE_VISIBLE;
	final ArrayList<String> chatMessages = new ArrayList<>();
	private int chatMessageMode = 1001;
	private boolean autoScroll = true;
	private long timestampMillis = 0L;
	private boolean chatVisible = false;
	private final ArrayList<String> pendingMessages = new ArrayList<>();
	private int volumeIconRes = volumeIconIds[0];
	private boolean recording = false;
	private int previewWidth = 0;
	private int previewHeight = 0;
	private VolumeObserver volumeObserver = null;
	private int tutorialType = 1001;
	private boolean cameraOpened = false;
	String broadcastTitle = "";
	private final int frameRate;
	private TextView cdnNameText;
	private long elapsedSeconds;
	private long accumulatedTime;
	private long cameraOpenStart;
	private long streamStartMillis;
	private boolean isBroadcasting;
	private boolean isNetworkReady;
	private double uploadBitrateKbps;
	private int tutorialStep;
	private boolean receiverRegistered;
	private boolean ignoreBusy;
	private final BroadcastReceiver connectivityReceiver;
	private boolean busyFlag;

	private static class SizeComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareArea((Size) lhs, (Size) rhs);
		}

		/**
		 * The long casts keep width times height from overflowing int, and signum keeps the result
		 * in int range; 1920x1080 against 1280x720 gives 2073600 - 921600, so 1.
		 */
		public int compareArea(Size lhs, Size rhs) {
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
		}
	}

	private static class StreamHandler extends Handler {
		private final WeakReference<ServiceScreenStreamer> streamerRef;

		StreamHandler(ServiceScreenStreamer service) {
			streamerRef = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages 2011 and 2021 act only while live; 2012 clears the unstable warning in any
			// state.
			boolean isBroadcasting = streamerRef.get().isLiveStreaming();

			switch (msg.what) {
				case 2011:
					if (isBroadcasting) {
						streamerRef.get().showNetworkUnstable(true);
					}
					break;
				case 2012:
					streamerRef.get().showNetworkUnstable(false);
					break;
				case 2021:
					if (isBroadcasting) {
						Log.w(TAG, "GO! stop procedure");
						streamerRef.get().showNetworkDisconnected();
					}
					break;
			}
		}
	}

	private class VolumeObserver extends ContentObserver {
		VolumeObserver(Context context, Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// re-check the mic only when the media volume crosses between muted and audible
			if (lastVolume == 0) {
				lastVolume = streamVolume;
				if (streamVolume >= 1) {
					checkMicVolume();
				}
			}
			if (lastVolume >= 1) {
				lastVolume = streamVolume;
				if (streamVolume == 0) {
					checkMicVolume();
				}
			}
		}
	}

	private void startStreamTimer() {
		// Only one counter thread at a time: it is refused while isBroadcasting is set or a thread
		// is still held.
		if (!isBroadcasting && startThread == null) {
			startThread = new Thread(new Runnable() {
				@Override
				public void run() {
					isBroadcasting = true;
					// Starts at -1 so the first counted pass gives 0; the label stays blank while
					// the value is negative.
					elapsedSeconds = -1;
					while (isBroadcasting) {
						// Polls every 100 ms until the RTMP session leaves the ready-to-start
						// state and the camera state reaches 203; nothing is counted meanwhile.
						if (rtmpStatus == IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_READY_TO_START) {
							try {
								Thread.sleep(100L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							if (cameraState2 == 203) {
								if (isLiveStreaming()) {
									// Each counted pass ends with a 1 s sleep, so elapsedSeconds
									// is a pass count, not a clock reading.
									elapsedSeconds++;

									Window window = getWindow(806);
									if (window != null && window.visibility != 0) {
										updateCdnLabel();
									}
									if (isNetworkReady) {
										updateNotification();
									}

									try {
										Thread.sleep(1000L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									String format = String.format(Locale.US, "stream stopped? "
											+ "0x%X"
											+ " (time=%d)", rtmpStatus.value(), elapsedSeconds);
									Log.w(TAG, format);
									// Leaves the loop once the stream is no longer live, even if
									// isBroadcasting is still set.
									break;
								}
							} else {
								try {
									Thread.sleep(100L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}

					Log.v(TAG, "stream time counter ended!");
					updateCdnLabel();
				}
			});
			startThread.start();
		} else {
			Log.w(TAG, "stream time counter already started");
		}
	}

	private void stopStreamTimer() {
		// The counter loop sees the cleared flag and exits after its current sleep; dropping the
		// thread reference lets startStreamTimer create a new one.
		isBroadcasting = false;
		startThread = null;
	}

	private void showLargeSizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert)
				.setTitle(getString(R.string.large_title));

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_largesize, null);

		final CheckBox chk = (CheckBox) view.findViewById(R.id.check_largesize_dontshowagain);

		builder.setView(view);
		builder.setPositiveButton(getString(R.string.large_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (chk.isChecked()) {
					Log.w(TAG, "Don't show again");
					PreferenceStore.getInstance(getBaseContext()).showLargeSize();
				}
				// Streaming starts on OK whether or not the box is checked; the check only records
				// the preference.
				startStreaming(true);
			}
		});

		Dialog dialog = builder.create();
		if (dialog.getWindow() != null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
		dialog.show();
	}

	private String getMicModeLabel() {
		switch (micMode) {
			case MIC_MODE_NORMAL:
				return getString(R.string.ga_label_stream_mic_mode_normal);
			case MIC_MODE_PREPARE:
				return getString(R.string.ga_label_stream_mic_mode_prepare);
			case MIC_MODE_BE_BACK:
				return getString(R.string.ga_label_stream_mic_mode_be_back);
			case MIC_MODE_MUTE:
				return getString(R.string.ga_label_stream_mic_mode_mute);
		}

		// Any unknown mode is reported as normal.
		return getString(R.string.ga_label_stream_mic_mode_normal);
	}

	private void handleStreamEnded() {
		// The CDN type is read before stopStreaming so the right end state and analytics type are
		// used; -1 means no client.
		int CdnType = -1;
		if (cdnClient != null) {
			CdnType = cdnClient.getSwitchState(79111);
		}

		setLiveButtonEnabled(false);
		stopStreaming();

		// The flag keeps unregisterReceiver from being called twice, which would throw
		// IllegalArgumentException.
		if (connectivityReceiver != null && receiverRegistered) {
			unregisterReceiver(connectivityReceiver);
			receiverRegistered = false;
		}

		if (getResources().getBoolean(R.bool.feature_enable_wake_lock)) {
			releaseWakeLock();
		}

		if (cameraOpened) {
			analyticsHelper.sendCameraOpenStatus(getBaseContext(), cameraWidth, cameraHeight, isLandscapeMode());

			long current = System.currentTimeMillis();
			long openDuration;
			// If the camera was opened before the stream began, only the part after the stream
			// start counts.
			if (cameraOpenStart <= streamStartMillis) {
				openDuration = System.currentTimeMillis() - streamStartMillis;
			} else {
				openDuration = current - cameraOpenStart;
			}

			accumulatedTime += openDuration;
		}

		long totalStreamingDuration = 0;
		// Without a start timestamp the total falls back to the counter; 90 counted passes give
		// 90000 ms.
		if (streamStartMillis <= 0) {
			totalStreamingDuration = elapsedSeconds * 1000;
		} else {
			totalStreamingDuration = System.currentTimeMillis() - streamStartMillis;
		}

		if (cdnClient != null) {
			analyticsHelper.sendTotalBroadcastTime(CdnType, totalStreamingDuration);
		}
		analyticsHelper.sendCameraOpenTimeRatio(accumulatedTime, totalStreamingDuration);

		if (getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
			if (cdnClient != null && cdnClient.isSupportChatRoom()) {
				cdnClient.partChannel();
				chatMessages.clear();
				refreshChatRoom();
			}
		}

		// Type 1 ends in the call-ended state and type 5 clears the title; any other value, -1
		// included, leaves bcStateCode as it was.
		switch (CdnType) {
			case 0: {
				setStreamState(BC_STATE_START_BROADCAST);
				break;
			}
			case 1: {
				setStreamState(BC_STATE_CALL_ENDED);
				break;
			}
			case 2: {
				setStreamState(BC_STATE_START_BROADCAST);
				break;
			}
			case 3: {
				setStreamState(BC_STATE_START_BROADCAST);
				break;
			}
			case 5: {
				broadcastTitle = "";
				refreshControlPanel();
				break;
			}
		}

		updateNotification();
	}

	private void showShareDialog(final String tittle, final String message) {
		Dialog dialog = ShareHelper.createPreloadShareDialog(this, new ShareHelper.OnShareClickListener() {
			@Override
			public void onShareClick(int position, ResolveInfo resolveInfo) {
				if (getResources().getBoolean(R.bool.feature_enable_share_activity)) {
					shareWithResolveInfo(tittle, message, resolveInfo);
				} else {
					String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
					shareLiveLink(tittle, message, packageName);
				}
			}
		}, R.layout.game_item_dark);
		if (dialog.getWindow() != null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}

		dialog.show();
	}

	private void showShareDialogAlt(final String tittle, final String message) {
		Dialog dialog = ShareHelper.createShareDialog(this, new ShareHelper.OnShareClickListener() {
			@Override
			public void onShareClick(int position, ResolveInfo resolveInfo) {
				if (getResources().getBoolean(R.bool.feature_enable_share_activity)) {
					shareWithResolveInfo(tittle, message, resolveInfo);
				} else {
					String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
					shareLiveLink(tittle, message, packageName);
				}
			}
		}, R.layout.game_item_dark);
		if (dialog.getWindow() != null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}

		dialog.show();
	}

	private void shareLiveLink(String title, String message, String packageName) {
		Intent intent = ShareHelper.createPackageShareIntent(this, title, message, packageName, cdnClient.getShareUrl());

		startActivity(intent);

		hideWindow(806);
		setPopupTouchVisible(false);
	}

	private void shareWithResolveInfo(String title, String message, ResolveInfo resolveInfo) {
		Intent intent = ShareHelper.createShareIntentWithExtras(this, title, String.format("%s %s", title, message), resolveInfo, cdnClient.getShareUrl());

		String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
		// Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK
		// also clears the target task first.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);

		hideWindow(806);
		setPopupTouchVisible(false);

		analyticsHelper.sendShareAction(packageName, isLiveStreaming());
	}

	private void openGameList(boolean hasPermission) {
		Intent intent = new Intent(this, GameListActivity.class);
		// Same requirement as for sharing: an activity started from the Service needs a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bundle = new Bundle();
		bundle.putString("parent", "full_screen");

		bundle.putBoolean("forced_permission", hasPermission);

		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void applyEncoderSettings() {
		O111Settings settings = O111Settings.getInstance(getBaseContext());
		setMediaCodecBitRate(settings.getVideoBitrate());
		setMediaCodecFrameRate(settings.getVideoFrameRate());
		setMediaCodecIFrameInterval(settings.getVideoIFrame());

		// Needs cdnClient to be non-null.
		setGStreamerRtmpUrl(cdnClient.getRtmpUrl());
	}

	private void setStreamState(final int nextState) {
		// The state is set at once on the calling thread; the views are only touched from the main
		// looper.
		bcStateCode = nextState;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				refreshControlPanel();
				updateFullscreenLayout();
				updateMicButtons();
			}
		});
	}

	private void updateFullscreenLayout() {
		Window window = getWindow(806);
		if (window == null) {
			setSmallIconAlpha(false);
			return;
		}

		boolean newVisible = (window.visibility != 0);
		if (bcStateCode == BC_STATE_START_BROADCAST
				|| bcStateCode == BC_STATE_CALLING_COME_IN
				|| bcStateCode == BC_STATE_CALL_ENDED) {
			// Idle and call states share one layout; tutorial step 1 forces the false argument.
			setSmallIconAlpha(newVisible && tutorialStep != 1);
			setSmallIconState(false);
		} else {
			setSmallIconAlpha(newVisible);
			setSmallIconState(true);
		}
	}

	final void refreshControlPanel() {
		final Window window = getWindow(806);
		if (window == null || controlPanel == null) {
			return;
		}

		ImageView LiveImage = (ImageView) controlPanel.findViewById(R.id.image_live);
		updateLiveImage(LiveImage);
		updateCdnLabel();

		View btnOptions = controlPanel.findViewById(R.id.button_fullscreen_opitions);
		View btnFinish = controlPanel.findViewById(R.id.button_fullscreen_finish);
		TextView titleText = (TextView) controlPanel.findViewById(R.id.text_fullscreen_title);
		boolean newVisible = (window.visibility != 0);

		View btnShare = controlPanel.findViewById(R.id.button_fullscreen_share);
		if (btnShare != null) {
			btnShare.setEnabled(cdnClient != null && cdnClient.getShareUrl() != null);
			// The debug flag enables sharing even without a share URL.
			if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
				btnShare.setEnabled(true);
			}
		}

		if (bcStateCode == BC_STATE_START_BROADCAST
				|| bcStateCode == BC_STATE_CALLING_COME_IN
				|| bcStateCode == BC_STATE_CALL_ENDED) {
			setSmallIconAlpha(newVisible && tutorialStep != 1);
			if (btnOptions != null) {
				btnOptions.setEnabled(true);
			}

			if (btnFinish != null) {
				btnFinish.setEnabled(true);
			}

			if (titleText != null) {
				titleText.setText(getChannelTitle());
			}

			if (bitrateText != null) {
				bitrateText.setVisibility(View.INVISIBLE);
			}

		} else {
			if (btnOptions != null) {
				btnOptions.setEnabled(false);
			}

			if (btnFinish != null) {
				btnFinish.setEnabled(false);
			}

			setSmallIconAlpha(newVisible);

			if (titleText != null) {
				titleText.setText(broadcastTitle);
			}

			if (bitrateText != null) {
				bitrateText.setText(getString(R.string.upload_bitrate_k, uploadBitrateKbps));
				// While streaming, the bitrate shows only when the bubble is in its visible state.
				bitrateText.setVisibility(bubbleState == BUBBLE_STATE_VISIBLE
						? View.VISIBLE : View.INVISIBLE);
			}

		}

		refreshPopupView();
	}

	private String getChannelTitle() {
		if (cdnClient != null) {
			int cdnType = cdnClient.getSwitchState(79111);
			if (cdnType == 0) {
				return getString(R.string.title_twitch_channel);
			} else if (cdnType == 1) {
				return getString(R.string.title_youtube_channel);
			} else if (cdnType == 2) {
				return getString(R.string.title_livehousein_channel);
			} else if (cdnType == 3) {
				return "Ustream";
			} else if (cdnType == 5) {
				return getString(R.string.title_facebook_channel);
			}
		}
		// Returned both when there is no client and for an unknown CDN type.
		return "(null)";
	}

	private void updateLiveImage(final ImageView image) {
		if (image == null) {
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				switch (bcStateCode) {
					case BC_STATE_START_BROADCAST:
						image.setImageResource(R.drawable.control_panel_button_stream_on);
						break;
					case BC_STATE_STOP_BROADCAST:
						image.setImageResource(R.drawable.control_panel_button_stream_off);
						break;
					case BC_STATE_CALLING_COME_IN:
						// Call states disable the image but keep its current drawable.
						image.setEnabled(false);
						break;
					case BC_STATE_CALL_ENDED:
						image.setEnabled(false);
						break;
				}
			}
		});
	}

	private boolean isStreamActive() {
		boolean active = isLiveStreaming();
		// busyFlag counts only when ignoreBusy is set.
		if (ignoreBusy) {
			active = active && !busyFlag;
		}
		return active;
	}

	final void updateCdnLabel() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Runs on the main looper and dereferences cdnClient, so a client must be set
				// before this is posted.
				int cdnType = cdnClient.getSwitchState(79111);

				if (cdnNameText == null && controlPanel != null) {
					cdnNameText = (TextView) controlPanel.findViewById(R.id.text_cdnName);
				}

				if (cdnNameText != null) {
					if (elapsedSeconds < 0 || !isStreamActive()) {
						cdnNameText.setText("");
					} else {
						cdnNameText.setText(formatElapsed(elapsedSeconds));
					}
				}
				if (controlPanel != null) {
					View editText = controlPanel.findViewById(R.id.textview_pop_edit_twitch_game);
					if (editText != null) {
						editText.setVisibility(
								(cdnType == 0) ? View.VISIBLE : View.GONE);
					}
				}
			}
		});
	}

	private String formatElapsed(long elapsed) {
		// 3725 gives "1:02:05"; below one hour the hours part is dropped, so 125 gives "02:05".
		long seconds = elapsed % 60;
		long minutes = ((long) (elapsed / 60)) % 60;
		long hours = (long) (elapsed / (60 * 60));

		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}

		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	final void refreshTitle() {
		// Without a client only the panel is refreshed; no title is fetched.
		if (cdnClient == null) {
			refreshControlPanel();
			return;
		}

		// In the socket test build the title is left as it is.
		if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			return;
		}

		final View controlPanel = this.controlPanel;
		final TextView description = controlPanel == null ? null
				: (TextView) controlPanel.findViewById(R.id.textview_pop_description);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (description != null) {
					description.setText(getPopupTitleRes());
				}
			}
		});

		final int cdnType = cdnClient.getSwitchState(79111);
		switch (cdnType) {
			case 0:
			case 2:
			case 3:
				loadCdnTitle(cdnType);
				break;
			case 1:
				// For type 1 the remote title is fetched only with the gaming feature on; type 5
				// clears the title and other types change nothing.
				if (getResources().getBoolean(R.bool.feature_enable_youtube_gaming)) {
					loadCdnTitle(cdnType);
				} else {
					updateBroadcastTitle();
				}
				break;
			case 5:
				clearBroadcastTitle();
				break;
		}
	}

	private void loadCdnTitle(final int cdnType) {
		final O111Settings settings = O111Settings.getInstance(getBaseContext());
		final Handler handler = new Handler(Looper.getMainLooper());

		// The cached title is shown first, so the panel has text before or without a network
		// reply.
		broadcastTitle = settings.getCachedCdnTitle(cdnType);
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshControlPanel();
			}
		});

		// Offline, the cached title stays in place.
		if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
			Log.w(TAG, "no network, cannot get from server");
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String title = cdnClient.getCdnTitle();
				// A null reply keeps the cached title and does not overwrite the cache.
				if (title != null) {
					broadcastTitle = title;

					settings.putCachedCdnTitle(cdnType, broadcastTitle);
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshControlPanel();
					}
				});
			}
		}).start();
	}
}
