package com.sollalor.screenstreamer;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.callback.ConnectCallback;
import com.sollalor.callback.ChatListener;
import com.sollalor.callback.ChatRoomCallback;
import com.sollalor.callback.CdnClient;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.AvtToast;
import com.sollalor.util.UvcCameraHelper;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import wei.mark.standout.ui.Window;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenStreamer extends AbstractScreenStreamer
        implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CdnResultCallback {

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

			// Calls checkMicVolume only when the music stream crosses zero. For example, 0 to 5
			// makes one call, 5 to 0 makes one call, and 5 to 7 makes none.
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (lastVolume == 0) {
				lastVolume = currentVolume;
				if (lastVolume >= 1) {
					checkMicVolume();
				}
			}

			// This also runs right after the block above has moved lastVolume off zero. It then
			// assigns the same value again and makes no second call.
			if (lastVolume >= 1) {
				lastVolume = currentVolume;
				if (lastVolume == 0)
					checkMicVolume();
			}
		}
	}

	private static class SizeComparator implements Comparator {
		@Override public int compare(Object lhs, Object rhs) {
			return compareArea((Size) lhs, (Size) rhs); }
		public int compareArea(Size lhs, Size rhs) {
			// Widths and heights are widened to long before multiplying so large sizes cannot
			// overflow int, e.g. 1920 x 1080 gives 2,073,600. Long.signum reduces the difference
			// to -1, 0 or 1.
			long l = (long) lhs.getWidth() * lhs.getHeight();
			long r = (long) rhs.getWidth() * rhs.getHeight();
			return Long.signum(l - r);
		}
	}

	// maps the microphone level (0..100) to one of the volume icons
	@Override
	protected void onVolume(Integer volumeLevel) {
		Window window = getWindow(806);
		if(window == null || window.visibility == View.VISIBLE)
			return;

		// Maps the level onto the icon array and rounds up. With five icons, level 30 gives 4 x
		// 0.3 = 1.2, which becomes index 2. Level 0 gives index 0, level 100 gives the last icon,
		// and any level above 0 gives at least index 1.
		final double ratio = ((double) volumeLevel) / 100;
		final double index = (volumeIconIds.length - 1) * ratio;
		final int calIndex = (int) Math.ceil(index);

		if(currentStyle != volumeIconIds[calIndex]) {
			// When micMode is anything other than 1001, the first icon is always shown, whatever
			// the level.
			if(micMode == 1001)
				currentStyle = volumeIconIds[calIndex];
			else
				currentStyle = volumeIconIds[0];

			if(liveImage != null) {
				// The image change is posted to the main looper because this callback can run off
				// the UI thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						liveImage.setImageResource(currentStyle);
					}
				});
			}
		}
	}

	@Override
	public void onResult(int state, String msg) {
		Handler handler = new Handler(Looper.getMainLooper());
		// The delay is clamped to at least 1 ms.
		int delay = getResources().getInteger(R.integer.feature_delay_enable_stream_button);
		if(delay <= 0) delay = 1;

		// Every state code is stored here, including the ones the switch ignores.
		cameraState2 = state;
		switch (state) {
			case 200:
				fps = 0;
				uploadBitrateKbps = 0;
				setGStreamerRtmpUrl(cdnClient.getRtmpUrl());
				Log.v("ServiceScreenStreamer", "ready RTMP url = " + getGStreamerRtmpUrl());
				setStreamState(1002);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startStreaming(true);
					}
				}, delay);

				if(broadcastTitle == null || broadcastTitle.isEmpty()) {
					refreshTitle();
				}
				break;

			case 401:
				Log.w("ServiceScreenStreamer", "FIXME: SIGN_IN_REQUIRED");
				updateCdnLabel();
				refreshTitle();
				break;

			case 302:
			case 304:
				updateCdnLabel();
				break;

			case 205:
				if(rtmpStatus != null) {
					Log.v("ServiceScreenStreamer", String.format("rtmp status: 0x%x", rtmpStatus.value()));
				}
				((StreamerApplication) getApplication()).setHdrEnabled(false);
				setStreamState(1004);
				refreshPopupView();

				// No end toast when rtmpStatus is null, a URL error, or still ready-to-start.
				if(rtmpStatus != null && !rtmpStatus.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_RTMP_URL_ERROR) &&
						!rtmpStatus.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_READY_TO_START)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							AvtToast.makeText(getBaseContext(), R.string.toast_end, Toast.LENGTH_LONG).show();
						}
					});
				}

				// Pending 2011 and 2021 messages are removed so that no unstable or disconnected
				// notice fires after the stream has ended.
				stopStreamTimer();
				if(streamHandler != null) {
					streamHandler.removeMessages(2011);
					streamHandler.removeMessages(2021);
				}
				hideWindow(821);
				break;

			case 203:
				((StreamerApplication) getApplication()).setHdrEnabled(true);

				handler.post(new Runnable() {
					@Override
					public void run() {
						AvtToast.makeText(ServiceScreenStreamer.this, getString(R.string.toast_live), Toast.LENGTH_SHORT).show();
						updateStateWindow(813);

						// When switch state 79111 equals 1, streaming restarts at once. Otherwise
						// only the live button is re-enabled, after a delay.
						if(cdnClient.getSwitchState(79111) != 1) {
							enableLiveButtonDelayed();
						} else {
							startStreaming(true);
						}
					}
				});

				updateNotification();
				break;

			case 202:
				refreshPopupView();
				break;

			case 404:
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(controlPanel == null) {
							return;
						}

						View fullShareButton = controlPanel.findViewById(R.id.button_fullscreen_share);
						if(fullShareButton != null) {
							fullShareButton.setEnabled(cdnClient != null && cdnClient.getStreamInfo() != null);
							if(getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
								fullShareButton.setEnabled(true);
							}
						}
					}
				});
				break;

			case 511:
				Log.w("ServiceScreenStreamer", "CDN start stream timeout");

				if(streamHandler != null) {
					streamHandler.removeMessages(2011);
					streamHandler.removeMessages(2021);
				}
				hideWindow(821);

				// On a start timeout, streaming is stopped and then retried after the same delay.
				stopStreaming();
				stopStreamTimer();

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startStreaming(true);
					}
				}, delay);
				break;

			case 502:
				Log.w("ServiceScreenStreamer", "STATE_YOUTUBE_TIME_OUT");
				stopStreaming();
				setStreamState(1005);
				stopStreamTimer();
				handler.post(new Runnable() {
					@Override
					public void run() {
						AvtToast.makeText(getBaseContext(), R.string.toast_end, Toast.LENGTH_LONG).show();
					}
				});
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startStreaming(true);
						updateStateWindow(813);
					}
				}, delay);
				break;

			case 501:
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(controlPanel == null) {
							return;
						}

						View fullShareButton = controlPanel.findViewById(R.id.button_fullscreen_share);
						if(fullShareButton != null) {
							fullShareButton.setEnabled(false);
							if(getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
								fullShareButton.setEnabled(true);
							}
						}
					}
				});
				break;

			case 321:
			case 322:
				break;
		}
	}

	@Override
	public void startShareScreen() {
		super.startShareScreen();
		showWindow(801);
		// When debug_bc310_socket_test is set, the live icon is switched and streaming begins with
		// startStreaming(false).
		if(getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					setSmallIconState(true);
					if(controlPanel != null) {
						ImageView imageView = controlPanel.findViewById(R.id.image_live);
						if(imageView != null) {
							imageView.setImageResource(R.drawable.control_panel_button_stream_off);
						}
					}
					startStreaming(false);
				}
			});
		}
	}

	@Override
	protected void stopShareScreen() {
		super.stopShareScreen();
		// hideWindow is posted to the main looper rather than called directly.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideWindow(801);
			}
		});

		// In the same debug mode, stopping the share restores the icon and calls
		// startStreaming(false) again.
		if(getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(controlPanel != null) {
						ImageView imageView = (ImageView) controlPanel.findViewById(R.id.image_live);
						if (imageView != null) {
							imageView.setImageResource(R.drawable.control_panel_button_stream_on);
						}
					}
					startStreaming(false);
					setSmallIconState(false);
				}
			});
		}
	}

	final void initCdnAndStart() {
		if(getResources().getBoolean(R.bool.feature_firebase_analytics)) {
			int cdn = -1;
			if(cdnClient != null) {
				cdn = cdnClient.getSwitchState(79111);
			}
			analyticsHelper.changeActiveCdn(cdn);
		}

		if(cdnClient != null && cdnClient.isSupportChatRoom()) {
			cdnClient.setChatRoomCallback(cdnStateListener);
			cdnClient.setChatListener(cdnEventListener);
			if(!getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
				// joinChannel runs on its own thread so it does not block the caller. It is
				// skipped when chat is limited to the time spent streaming.
				new Thread(new Runnable() {
					@Override
					public void run() {cdnClient.joinChannel();
					}
				}).start();
			}
		}

		refreshChatRoom();
		updateCdnLabel();
		refreshTitle();
		updateNotification();
	}

	/**
	 * Static, so the set of window IDs is shared by every instance of the service. Only showWindow
	 * adds to it, and only closeWindow and closeAllWindows remove from it. hideWindow leaves it
	 * unchanged.
	 */
	private static final Set<Integer> windowIds = new HashSet<>();

	private void showWindow(int aWindowID) {
		if (!windowIds.contains(aWindowID)) {
			// The ID is recorded before show is called, so it stays in the set even if show
			// throws.
			windowIds.add(aWindowID);
		}

		try {
			show(aWindowID);
		} catch (java.lang.RuntimeException e) {
			Log.e("ServiceScreenStreamer", "showStandOutWindow: " + e.getMessage());
			return;
		}

		if(!getResources().getBoolean(R.bool.feature_enable_sort_window)) {
			return;
		}

		O111Settings settings = O111Settings.getInstance(getApplicationContext());
		if(getResources().getBoolean(R.bool.feature_enable_sort_camera)) {
			if (cameraOpened && windowIds.contains(804) && aWindowID != 804) {
				Log.w("ServiceScreenStreamer", "FIXME: can't close open suddenly");
			}
		}

		if(settings.isShowQuickButton()) {
			// When quick buttons are shown, opening any other window raises 822 and then 809.
			// Because 809 is raised last, it ends up on top.
			if (aWindowID != 809 &&
					aWindowID != 813 && aWindowID != 821) {
				if (windowIds.contains(822) && aWindowID != 822) {
					bringToFront(822);
				}

				if (windowIds.contains(809)) {
					bringToFront(809);
				}
			}
		}
	}

	private void closeWindow(int aWindowID) {
		// Only windows tracked in windowIds are closed, and untracked IDs are ignored.
		if(windowIds.contains(aWindowID)) {
			close(aWindowID);
			windowIds.remove(aWindowID);
		}
	}

	final void closeAllWindows() {
		// closeAll is skipped when nothing has been shown through showWindow.
		if (!windowIds.isEmpty()) {
			closeAll();
			windowIds.clear();
		} else {
			Log.w("ServiceScreenStreamer", "aWindowID is empty");
		}
	}

	private boolean isWindowOpen(int aWindowID) {
		return windowIds.contains(aWindowID);
	}

	private void hideWindow(int aWindowID) {
		if (getWindow(aWindowID) != null
				&& getWindow(aWindowID).visibility != View.VISIBLE) {
			hide(aWindowID);
			if (getWindow(aWindowID).visibility != View.VISIBLE )
				close(aWindowID);
		}
	}

	private void hideStreamingWindows() {
		hideWindow(806);
		setPopupTouchVisible(false);
		// Windows 822 and 809 and the audio recorder are torn down only when live is not running.
		if(!isLiveRunning()) {
			closeWindow(822);
			closeWindow(809);
			stopAudioRecorder();
		}
	}

	private void focusWindow(int aWindowID) {
		if (getWindow(aWindowID) != null)
			focus(aWindowID);
	}

	private void unfocusWindow(int aWindowID) {
		if (getWindow(aWindowID) != null)
			unfocus(aWindowID);
	}

	final void setupStreamingMode() {
		appState = 101;
		StreamerApplication application = (StreamerApplication) getApplication();
		// The app mode and analytics are updated only when the mode actually changes.
		if(application.getAppMode() != 79111) {
			application.setAppMode(79111);
			if(analyticsHelper != null) {
				analyticsHelper.changeAppMode(79111);
			}
		}

		O111Settings settings = O111Settings.getInstance(getApplicationContext());

		if(cdnClient != null && !cdnClient.isBound()) {
			Log.w("ServiceScreenStreamer", "try to bind back CDN");
			// Rebinding is asynchronous. initCdnAndStart runs only after the connection succeeds,
			// and a failure is only logged.
			cdnClient.launchForSwitch(79111, new ConnectCallback() {
				@Override
				public void onConnected() {
					initCdnAndStart();
				}
				@Override
				public void onConnectFailed() {
					Log.e("ServiceScreenStreamer", "no connection");
				}
			});
		}

		if(settings.isLandscapeLockEnabled()) {
			setOverlayOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setOverlayOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		if(settings.isShowQuickButton()) {
			if (settings.isShowChatMessage() || settings.isShowViewerInfo()) {
				if (!windowIds.contains(822)) {
					showWindow(822);
				}
				// init state
				chatMessageMode = 1001;
			}
			// Pending messages are flushed whenever quick buttons are shown, even if chat and
			// viewer info are both off.
			flushPendingMessages();
		}

		updateChatRoomView();
		showWindow(806);
		refreshWindow(806);
		setLiveButtonEnabled(chatVisible2);
		if(settings.isShowQuickButton()) {
			showWindow(809);
			// showWindow returns before its own ordering when window sorting is disabled. Without
			// sorting, 809 has to be raised here.
			if(!getResources().getBoolean(R.bool.feature_enable_sort_window)) {
				bringToFront(809);
			}
		}
		updateNotification();

		if(cameraOpened) {
			showWindow(804);
		}

		// Done after the other windows are shown in this method, so 821 ends up above them.
		if(getWindow(821) != null &&
				getWindow(821).visibility != View.VISIBLE) {
			bringToFront(821);
		}

		// The recorder is started before checkMicVolume runs.
		startAudioRecorder();
		checkMicVolume();
	}

	private void unfocusWindowDelayed(final int aWindowID) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				unfocusWindow(aWindowID);
			}
		});
		// The window is unfocused immediately and dismissed 2000 ms later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissWindow(aWindowID);
			}
		}, 2 * 1000);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// On platforms older than Lollipop the service stops itself and returns, so none of the
		// fields below are initialised.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			stopSelf();
			return;
		}

		createNotificationChannel();
		((StreamerApplication) getApplication()).setServiceStarted(true);
		dragThreshold = getResources().getInteger(R.integer.default_drag_threshold);
		notificationTimerEnabled = getResources().getBoolean(R.bool.feature_enable_notification_timer);
		device = AvtDevice.init(this);
		cdnClient = new CdnClient(getBaseContext(), this);
		streamHandler = new StreamHandler(this);
		analyticsHelper = new AnalyticsHelper(this);
		uvcCameraHelper = new UvcCameraHelper(this);
		uvcCameraHelper.register();

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
		filter.addAction("com.sollalor.screenstreamer.LEAVE_APP");
		filter.addAction("com.sollalor.screenstreamer.STOP_BROADCAST");
		filter.addAction("com.sollalor.screenstreamer.SHOW_FULL_SCREEN");
		registerReceiver(actionReceiver, filter);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		registerHeadsetReceiver();

		if(getResources().getBoolean(R.bool.feature_enable_accessibility)) {
			Intent intent = new Intent(this, StreamerAccessibilityService.class);
			bindService(intent, accessibilityConnection, Context.BIND_AUTO_CREATE);
			startService(intent);
		}
	}

	// listens for headset plug events and system volume changes
	private void registerHeadsetReceiver() {
		// The flag prevents the receiver and observer from being registered twice.
		if(!headsetReceiverRegistered) {
			IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
			registerReceiver(headsetReceiver, filter);
			volumeObserver = new VolumeObserver(this, new Handler());
			// Watches all of Settings.System, including descendants, so volume changes reach
			// VolumeObserver.
			getApplicationContext().getContentResolver()
					.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
		}
		headsetReceiverRegistered = true;
	}

	private void unregisterHeadsetReceiver() {
		if(headsetReceiverRegistered) {
			unregisterReceiver(headsetReceiver);
			if(volumeObserver != null) {
				getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
				volumeObserver = null;
			}
		}
		headsetReceiverRegistered = false;
	}

	private void createNotificationChannel() {
		// Notification channels exist only from Android O onward. Sound is set to null so
		// notifications on this channel are silent.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("o111_streaming",
					getString(R.string.app_name_o111), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if(manager != null) {
				manager.createNotificationChannel(channel);
			}
		}
	}

	private CameraDevice cameraDevice;
	private String cameraId;

	private TextureView previewTexture;

	private View controlPanel;
	private View quickPanelView;
	private int callingStateA = 1003;
	private int micMode = 1001;
	private AudioManager audioManager;

	private int bcStateCode = 1002;

	int cameraState2 = 0;

	/**
	 * Holds a single permit, so only one open or close can hold it at a time.
	 */
	private final Semaphore cameraOpenCloseLock = new Semaphore(1);

	private int connectState = 0;

	private AvtDevice device;

	private boolean headsetReceiverRegistered;

	private boolean dontShowLarge = false;

	private ListView chatListView = null;
	private int chatMessageMode = 1001;
	private boolean autoScroll = true;

	private long startTime = 0;
	private int currentStyle = volumeIconIds[0];
	private int previewWidth = 0;
	private int previewHeight = 0;

	private Button actionButton;
	private TextView titleView;
	private ImageView liveImage;

	private VolumeObserver volumeObserver = null;

	private boolean cameraOpened = false;

	private UvcCameraHelper uvcCameraHelper;

	private CaptureRequest captureRequest;

	private AnalyticsHelper analyticsHelper;

	String broadcastTitle = "";

	private float dragThreshold2 = 10;
	private int appState;

	private int dragThreshold;
	private boolean notificationTimerEnabled;
	CdnClient cdnClient;
	private StreamHandler streamHandler;
	private double uploadBitrateKbps;
	private double fps;
	private boolean chatVisible2;
	private IAVerStreamer.EnumRtmpStatus rtmpStatus;
	int speakerState;

	private final ServiceConnection accessibilityConnection;
	private final BroadcastReceiver actionReceiver;
	private final BroadcastReceiver headsetReceiver;
	private final ChatRoomCallback cdnStateListener;
	private final ChatListener cdnEventListener;

	private static class StreamHandler extends Handler {
		/**
		 * Holds the service weakly so queued messages do not keep it from being collected.
		 */
		private final WeakReference<ServiceScreenStreamer> streamerRef;

		StreamHandler(ServiceScreenStreamer activity) {
			streamerRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			boolean isRunning = streamerRef.get().isLiveStreaming();
			switch (msg.what) {
				case 2011:
					if(isRunning) {
						streamerRef.get().showNetworkUnstable(true);
					}
					break;
				case 2012:
					streamerRef.get().showNetworkUnstable(false);
					break;
				case 2021:
					if(isRunning) {
						Log.w("ServiceScreenStreamer", "GO! stop procedure");
						streamerRef.get().showNetworkDisconnected();
					}
					break;
			}
		}
	}
}
