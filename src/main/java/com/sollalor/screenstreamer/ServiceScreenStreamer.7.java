package com.sollalor.screenstreamer;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.callback.CdnClient;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.AvtToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

@TargetApi(21)
public class ServiceScreenStreamer extends AbstractScreenStreamer implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CdnResultCallback {

	private static final int NOTIFY_ID_CONNECTED 					= 806;

	private static final int NETWORK_COULD_BE_UNSTABLE 			= 2011;
	private static final int NETWORK_STABLE 						= 2012;
	private static final int NETWORK_DISCONNECT 					= 2021;

	private int stateCode = 1003;
	private int bcStateCode = 1002;

	private static final Set<Integer> windowIds = new HashSet<Integer>();

	private CameraPreview cameraPreview = null;


	private final Semaphore cameraLock = new Semaphore(1);

	private int connectState = 0;

	private int lastVolume = 0;

	private boolean dontShowLarge = false;
	private int bubbleState = 1001;

	private View cameraView = null;



    private TextureView previewTexture;
	/**
	 * Holds the sendRate/fps ratio of the previous onRtmpBitrate sample, or 0 after a sample with
	 * fps at or below zero.
	 */
	private double aspectRatio;
	private long timeStart = 0;

	private final ArrayList<String> pendingMessages = new ArrayList<String>();

	private int previewWidth = 0;
	private int previewHeight = 0;
	private float targetX = 10;
	private float targetY = 30;
	private float camViewinitX = 0;
	private float camViewinitY = 0;
	private float centerX;
	private float centerY;
	private int bindCount;

	private TelephonyManager telephonyManager;
	private PhoneCallListener phoneCallListener;
	private AudioManager audioManager;

	private int tutorialStep;
	private IAVerStreamer.EnumRtmpStatus rtmpStatus;

	private double uploadBitrateKbps;
	private double fps;

	private StreamHandler streamHandler;
	private TextView bitrateText;
	private View cameraContainer;
	private View contentView;
	private TextView titleView;
	private TextView liveStatusText;
	private Button startButton;
	private Button actionButton;
	CdnClient cdnClient;
	private long lastTapMillis;
	private final AIDLScreenStreamer.Stub binder;

	private static class SizeComparator implements Comparator<Size> {
		@Override    
		public int compare(Size lhs, Size rhs) {
			// We cast here to ensure the multiplications won't overflow    
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() -    
					(long) rhs.getWidth() * rhs.getHeight());
		}
	}


	/**
	 * Holds the service weakly so delayed network messages don't keep it reachable. Messages that
	 * arrive after it is collected are dropped.
	 */
	private static class StreamHandler extends Handler {
		private final WeakReference<ServiceScreenStreamer> streamerRef;

		StreamHandler(ServiceScreenStreamer streamer) {
			streamerRef = new WeakReference<>(streamer);
		}

		@Override
		public void handleMessage(Message msg) {
			ServiceScreenStreamer streamer = streamerRef.get();
			if (streamer == null) {
				return;
			}
			boolean streaming = streamer.isLiveStreaming();
			switch(msg.what) {
				// Disconnect and unstable alerts act only while live streaming. NETWORK_STABLE is
				// always applied, so the indicator can be cleared after stopping.
				case NETWORK_DISCONNECT:
					if(streaming) {
						Log.w("ServiceScreenStreamer", "GO! stop procedure");
						streamer.showNetworkDisconnected();
					}
					break;
				case NETWORK_COULD_BE_UNSTABLE:
					if (streaming) {
						streamer.showNetworkUnstable(true);
					}
					break;
				case NETWORK_STABLE:
					streamer.showNetworkUnstable(false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * With the foreground-service feature off and the quick button shown, no notification is
	 * posted.
	 */
	final void updateNotification() {
		if(!getResources().getBoolean(R.bool.feature_enable_foreground_service) && O111Settings.getInstance(getBaseContext()).isShowQuickButton()) {
			Log.w("ServiceScreenStreamer", "I may be killed by Android in low memory situation!");
			return;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = getPersistentNotification(NOTIFY_ID_CONNECTED);
		// The id is derived from the class hash, so repeated calls replace the same notification.
		notificationManager.notify(getClass().hashCode() - 1, notification);
	}



	@Override
	public void onReceiveData(int windowId, int requestCode, Bundle data,
			Class<? extends StandOutWindow> fromCls, int fromId) {
		switch(windowId) {
			case 802:
				switch (requestCode) {
					case 1001:
						String changedText = data.getString("changedText");
						Button play = startButton;
						if(play != null) {
							play.setText(changedText);
						}
						break;
					default:
						Log.d("WINDOW_ID_START", "Unexpected data received.");
						break;
				}
				break;
			case 803:
				switch (requestCode) {
					case 1001:
						String changedTitle = data.getString("changedText");
						titleView.setText(changedTitle);
						break;
					case 1002:
						String changedStatus = data.getString("changedText");
						liveStatusText.setText(changedStatus);
						break;
					default:
						Log.d("WINDOWUPLOADSIZE", "Unexpected data received.");
						break;
				}
				break;
		}

	}

	/**
	 * The result is truncated. For example, 30dp at density 2.625 is 78.75, which becomes 78.
	 */
	final int dpToPx(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Screen sharing starts before the CDN resolution is set. A RemoteException is only printed,
	 * and streaming continues.
	 */
	final void beginStreaming(){
		startShareScreen();
		try {
			cdnClient.setCdn(getCdnResolution());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected MediaFormat getEncoderFormat(MediaCodec encoder, int width, int height,
			boolean useMainProfile) {
		MediaFormat format = super.getEncoderFormat(encoder, width, height, useMainProfile);

		MediaCodecInfo codecInfo = encoder.getCodecInfo();
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
		MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
		MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
		// Whether CBR is supported.
		boolean supportCBR = false;
		if (encoderCapabilities != null) {
			supportCBR = encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
		}
		// Get target level.
		int level = 0;
		// The short side picks the level, so 1280x720 and 720x1280 both target AVCLevel31. Sides
		// below 240 keep AVCLevel1.
		int shortSide = Math.min(width, height);
		{
			int targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
			if (shortSide >= 1080) {
				targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
			} else if (shortSide >= 720) {
				targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
			} else if (shortSide >= 480) {
				targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
			} else if (shortSide >= 240) {
				targetLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
			}
			// Take the first Main profile level that reaches the target level.
			for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
				if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain) {
					if (profileLevel.level == targetLevel) {
						level = targetLevel;
						break;
					}
					// Level constants are increasing bit flags, so ">" means a higher level. The
					// first matching entry in the codec's list wins.
					if (profileLevel.level > targetLevel) {
						level = profileLevel.level;
						break;
					}
				}
			}
		}

		// If no Main entry reaches the target, level stays 0 and the encoder keeps the profile and
		// level from the base format.
		if (useMainProfile && level > 0) {
			Log.v("ServiceScreenStreamer", String.format("set Main profile as supported. level=%08x", level));
			format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
			format.setInteger(MediaFormat.KEY_LEVEL, level);
		}

		// Set CBR if supported and requested by the Twitch switch.
		int switchState = cdnClient.getSwitchState(79111);
		if (switchState == 0 && supportCBR) {
			Log.v("ServiceScreenStreamer", "set Twitch requested CBR");
			format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
		}
		return format;
	}

	private AvtDevice device;
	@Override
	protected void prepareMediaCodecEncoder(int width, int height) {
		AvtDevice device = this.device;
		super.prepareMediaCodecEncoder(width, height, device != null && device.shouldUseH264MainProfile());
	}

	@Override
	protected void mediaCodecEncoderError() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handleStreamEnded();
				AvtToast.makeText(ServiceScreenStreamer.this,
						getString(R.string.toast_end), Toast.LENGTH_SHORT).show();
			}
		}, 3000);
	}

	/**
	 * The debug socket test and switch state 0 force 2 seconds. Switch state 2 in portrait uses 1
	 * second. Everything else uses the base interval.
	 */
	@Override
	protected int getMediaCodecIFrameInterval() {
		if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			return 2;
		}

		int switchState = cdnClient.getSwitchState(79111);
		if (switchState == 0) {
			return 2;
		} else if (switchState == 2 && !isLandscapeMode()) {
			return 1;
		} else {
			return super.getMediaCodecIFrameInterval();
		}
	}

	final void stopStreaming(){
		try {
			if(cdnClient != null) {
				// The broadcast length is passed in milliseconds. A non-positive elapsedSeconds is
				// sent as 0.
				cdnClient.stopLiveBroadcast(elapsedSeconds > 0 ? elapsedSeconds * 1000 : 0);
			}
		} catch (RemoteException e) {
			Log.e("ServiceScreenStreamer", "stopStreaming: " + e);
			e.printStackTrace();
		}

		// The CDN is told first, then screen sharing stops and the audio recorder restarts.
		stopShareScreen();

		startAudioRecorder();

		// Pending alerts are dropped so none fire after the stop. The trailing NETWORK_STABLE
		// clears any unstable indicator.
		if(streamHandler != null) {
			if ( streamHandler.hasMessages(NETWORK_COULD_BE_UNSTABLE))
				streamHandler.removeMessages(NETWORK_COULD_BE_UNSTABLE);

			if (streamHandler.hasMessages(NETWORK_DISCONNECT)) {
				streamHandler.removeMessages(NETWORK_DISCONNECT);
			}

			streamHandler.sendEmptyMessage(NETWORK_STABLE);
		}
	}


	@Override
	public void onMove(int id, Window window, View view, MotionEvent event) {
		switch (id) {
			case 804:
				// cache camera view position
				if (isFlipped()) {
					return;
				}

				camViewinitX = window.getLayoutParams().x;
				camViewinitY = window.getLayoutParams().y;
				// The position is persisted only when the finger lifts, not on every move event.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
					store.saveCameraPosition((int)camViewinitX, (int) camViewinitY);
				}
				break;
			case 809:
				// Tutorial steps 1 to 3 leave the small window's stored position untouched.
				if (tutorialStep < 1 || tutorialStep > 3) {
					targetX = window.getLayoutParams().x;
					targetY = window.getLayoutParams().y;
					if (targetX < 0) {
						targetX = 0;
					}
					if (targetY < 0) {
						targetY = 0;
					}
					final int width = getDisplayDimension(true);
					final int height = getDisplayDimension(false);
					// The center is stored as a fraction of the display. For example, targetX 200
					// with 30dp = 60px on a 1080px-wide display gives 260 / 1080 ≈ 0.24.
					centerX = (targetX + dpToPx(30)) / width;
					centerY = (targetY + dpToPx(30)) / height;

					if (event.getAction() == MotionEvent.ACTION_UP) {
						PreferenceStore store = PreferenceStore.getInstance(getBaseContext());
						store.saveSmallPosition((int) targetX, (int) targetY);
					}
				}
				break;
		}
		super.onMove(id, window, view, event);
	}


	/**
	 * Uses the default display's current size, which changes with rotation.
	 */
	private int getDisplayDimension(final boolean isWidth) {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int displayW = display.getWidth();
		int displayH = display.getHeight();
		return isWidth ? displayW : displayH;
	}

	/**
	 * bindCount rises on bind and rebind and falls on unbind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		bindCount--;
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		bindCount++;
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		bindCount++;
		return binder;
	}

	@Override
	protected void onRtmpBitrate(int status, double fps, double sendRate, int freeSpace) {
		Log.d("ServiceScreenStreamer", String.format("0x%X, recv: %.3f kbps, send: %.3f kbps, free: %d",
				status, fps, sendRate, freeSpace));
		if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
			return;
		}

		rtmpStatus = IAVerStreamer.EnumRtmpStatus.valueOf(status);
		this.fps = fps;
		uploadBitrateKbps = sendRate > 0 ? sendRate : 0;

		final Handler mHandler = new Handler(Looper.getMainLooper());
		// Work below runs on the calling thread; only changes to bitrateText are posted to the
		// main looper, and only while window 806 exists and is not gone.
		boolean needUpdate = false;
		Window targetWindow = getWindow(806);
		if (targetWindow != null && targetWindow.visibility != Window.VISIBILITY_GONE) {
			needUpdate = true;
		}

		if (needUpdate) {
			mHandler.post(new Runnable() {
				public void run() {
					if (bitrateText != null) {
						bitrateText.setText(getString(R.string.upload_bitrate_k, uploadBitrateKbps));
					}
				}
			});
		}

		int drawable = R.drawable.control_icon_upload_danger;
		if (fps > 0) {
			if (sendRate > 1) {
				// Any sample with sendRate above 1 cancels a pending disconnect. The hasMessages
				// checks keep one timer running, so the timeout counts from the first bad sample
				// rather than restarting on each callback.
				if (streamHandler.hasMessages(NETWORK_DISCONNECT)) {
					streamHandler.removeMessages(NETWORK_DISCONNECT);
				}
			} else {
				if (!streamHandler.hasMessages(NETWORK_DISCONNECT)) {
					Log.w("ServiceScreenStreamer", "not sending, try to stop it");
					streamHandler.sendEmptyMessageDelayed(NETWORK_DISCONNECT,
							getResources().getInteger(R.integer.default_network_disconnect_timeout));
				}
			}

			// For example, sendRate 1200 and fps 2000 give 0.6. That is not below 0.6, so it
			// cancels "unstable" and shows the unstable icon, because it is below 0.8.
			double curRatio = sendRate / fps;
			if (curRatio < 0.6) {
				// No "unstable" warning is scheduled while window 821 is already visible.
				if (getWindow(821) == null ||
						getWindow(821).visibility != Window.VISIBILITY_VISIBLE) {
					if (!streamHandler.hasMessages(NETWORK_COULD_BE_UNSTABLE)) {
						Log.v("ServiceScreenStreamer", "unstable, send message");
						streamHandler.sendEmptyMessageDelayed(NETWORK_COULD_BE_UNSTABLE,
								getResources().getInteger(R.integer.default_network_unstable_timeout));
					}
				}
			} else {
				if (streamHandler.hasMessages(NETWORK_COULD_BE_UNSTABLE)) {
					Log.v("ServiceScreenStreamer", "stabled... remove message");
					streamHandler.removeMessages(NETWORK_COULD_BE_UNSTABLE);
				}

				// aspectRatio still holds the previous sample's ratio here, so NETWORK_STABLE is
				// sent once, on the step from below 0.6 (or from no fps) back to 0.6 or above.
				if(aspectRatio < 0.6) {
					streamHandler.sendEmptyMessage(NETWORK_STABLE);
				}

				if (curRatio < 0.8) {
					drawable = R.drawable.control_icon_upload_unstable;
				} else {
					drawable = R.drawable.control_icon_upload_good;
				}
			}

			aspectRatio = curRatio;
		} else {
			// Resetting to 0 makes the next good sample send NETWORK_STABLE. The icon stays on
			// "danger".
			aspectRatio = 0.0;
			if (!streamHandler.hasMessages(NETWORK_DISCONNECT)) {
				Log.w("ServiceScreenStreamer", "unknown status, try to stop it");
				streamHandler.sendEmptyMessageDelayed(NETWORK_DISCONNECT,
						getResources().getInteger(R.integer.default_network_disconnect_timeout));
			}
		}

		if (needUpdate) {
			final int icon = drawable;
			mHandler.post(new Runnable() {
				public void run() {
					if (bitrateText != null) {
						Context context = getBaseContext();
						Drawable statusDrawable = ContextCompat.getDrawable(context, icon);
						if (statusDrawable != null) {
							statusDrawable.setBounds(0, 0,
									statusDrawable.getMinimumWidth(), statusDrawable.getMinimumHeight());
							bitrateText.setCompoundDrawables(statusDrawable, null, null, null);
						}
					}
				}
			});
		}
	}

	private boolean isFlipped;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The status is pushed to the CDN only while it is not bound and the switch state is
		// authorized.
		if (cdnClient != null && !cdnClient.isBound()) {
			if (cdnClient.isAuthorized(cdnClient.getSwitchState(79111))) {
				cdnClient.notifyStatus(79111);
			}
		}

		// The call-state listener is registered only once, on the first start command.
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (phoneCallListener == null) {
				phoneCallListener = new PhoneCallListener();
			}
			telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
        registerHeadsetObserver();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The button change is posted to the main looper.
	 */
	private void updateToggleButton(final boolean stop, final boolean enabled) {
		Button button = startButton;
		if (button != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					startButton.setText(stop ? "stop" : "start");
					startButton.setEnabled(enabled);
				}
			});
		}
	}

	private void openMainActivity() {
		Intent intentMain = new Intent(this, MainActivity.class);
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
		intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentMain);
		actionButton.performClick();
	}


	@Override
	public boolean onTouchHandleResize(int id, Window window, View view,
			MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The stored size is the current previewWidth/previewHeight, saved when the resize
			// handle is released.
			savePosition(previewWidth, previewHeight);
		}

		return super.onTouchHandleResize(id, window, view, event);
	}

	@Override
	public boolean onTouchBody(final int id, final Window window, View view,
			final MotionEvent event) {
		// Releasing a touch on any window closes window 805 if it is open.
		if(event.getAction() == MotionEvent.ACTION_UP && getWindow(805) != null) {
			closeWindow(805);
		}

		view.getId();

		return super.onTouchBody(id, window, view, event);
	}

	@Override
	public boolean onTouchHandleMove(int id, Window window, View view, MotionEvent event) {
		if (id == 804) {
			final TextView tipView = (TextView) view.findViewById(R.id.textView_double_tip);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				long now = System.currentTimeMillis();
				// A second tap within 1.2 seconds toggles the flipped state
				if (now - lastTapMillis < 1200) {
					// Clearing the time makes a third tap start a new pair instead of flipping
					// again.
					lastTapMillis = 0;
					isFlipped ^= true;
					// Flipped mode hides the border, the corner handle and the tip.
					updateWindowLayout(804);
					View borderView = view.findViewById(R.id.relative_camera_border);
					if (borderView != null) {
						if (isFlipped()) {
							borderView.setAlpha(0);
						} else {
							borderView.setAlpha(1);
						}
					}
					View cornerView = view.findViewById(R.id.corner);
					if (cornerView != null) {
						if (isFlipped()) {
							cornerView.setVisibility(View.GONE);
						} else {
							cornerView.setVisibility(View.VISIBLE);
						}
					}
					tipView.setVisibility(View.INVISIBLE);
				} else {
					lastTapMillis = now;
					// A single tap shows the double-tap tip for the same 1.2 s window.
					tipView.setVisibility(View.VISIBLE);
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							tipView.setVisibility(View.INVISIBLE);
						}
					}, 1200);
				}
			}
		}
		return super.onTouchHandleMove(id, window, view, event);
	}

	public boolean isFlipped() {
		return isFlipped;
	}

	public void savePosition(int width, int height) {
		PreferenceStore.getInstance(getBaseContext()).savePreviewSize(width, height);
	}

	@Override
	public boolean onFocusChange(int id, Window window, boolean focus) {
		switch (id) {
		case 804:
			// The camera border is shown only while window 804 has focus.
			View view = cameraContainer.findViewById(R.id.relative_camera_border);
			if (view != null) {
				if (focus) {
					view.setAlpha(1);
				} else {
					view.setAlpha(0);
				}
			}
			break;
		}

		return super.onFocusChange(id, window, focus);
	}

	private class VolumeObserver extends ContentObserver {

		VolumeObserver(Context context, Handler mHandler) {
			super(mHandler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// checkMicVolume runs only when the music volume moves between zero and non-zero. For
			// example, 0 to 5 checks, 5 to 3 does not, and 3 to 0 checks.
			if(lastVolume == 0) {
				lastVolume = volume;
				if(lastVolume >= 1) {
					checkMicVolume();
				}
			}
			if(lastVolume >= 1) {
				lastVolume = volume;
				if(lastVolume == 0) {
					checkMicVolume();
				}
			}
		}
	}

	private long elapsedSeconds;

	@SuppressWarnings("deprecation")
	private void setupCameraPreview() {
		// The texture preview is hidden so the surface-view preview replaces it.
		if (previewTexture != null) {
			previewTexture.setVisibility(View.GONE);
		}
		FrameLayout layout = (FrameLayout) cameraContainer.findViewById(R.id.relative_camera_background);
		View borderView = cameraContainer.findViewById(R.id.relative_camera_border);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a root attaches the surface layout to the background and returns that
		// root.
		View view = inflater.inflate(R.layout.camera1_surfaceview,
				layout);

		SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
		cameraPreview = new CameraPreview(this, surfaceView);
		cameraPreview.setBorder(borderView);
		cameraPreview.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		cameraPreview.setKeepScreenOn(true);

		try {
			Camera camera;

			// Opens camera id 1. On failure, the error is only logged and the preview keeps no
			// camera.
			camera = Camera.open(1);
			camera.startPreview();
			cameraPreview.setCamera(camera);
		} catch(RuntimeException e){
			Log.e("cameratag", "failed camera " + e.getMessage());
		}

	}

	private static Size pickPreviewSize(Size[] choices, int prevWidth, int prevHeight, boolean requestLargest) {
		// Group the supported resolutions by aspect ratio and by whether they cover the preview size
		List<Size> bigEnough = new ArrayList<>();
		List<Size> smallEnough = new ArrayList<>();
		List<Size> bigEnough169 = new ArrayList<>();
		List<Size> smallEnough169 = new ArrayList<>();
		List<Size> bigEnough35 = new ArrayList<>();
		List<Size> smallEnough35 = new ArrayList<>();
		for (Size option : choices) {
			// The ratio tests use integer division, so a height equal to the truncated product
			// passes. 1440x1080, 1920x1080 and 800x480 are exact 4:3, 16:9 and 3:5 matches.
			if (option.getHeight() == option.getWidth() * 3 / 4) {
				if (option.getWidth() >= prevWidth && option.getHeight() >= prevHeight) {
					bigEnough.add(option);
				} else {
					smallEnough.add(option);
				}
			}

			if (option.getHeight() == option.getWidth() * 3 / 5) {
				if (option.getWidth() >= prevWidth && option.getHeight() >= prevHeight) {
					bigEnough35.add(option);
				} else {
					smallEnough35.add(option);
				}
			}

			if (option.getHeight() == option.getWidth() * 9 / 16) {
				if (option.getWidth() >= prevWidth && option.getHeight() >= prevHeight) {
					bigEnough169.add(option);
				} else {
					smallEnough169.add(option);
				}
			}
		}

		// Preference order: 4:3 covering the preview, any 4:3, then 16:9, then 3:5. A covering
		// size is always preferred within a ratio.
		List<Size> options;
		if (bigEnough.size() > 0) {
			options = bigEnough;
		} else if (smallEnough.size() > 0) {
			options = smallEnough;
		} else if (bigEnough169.size() > 0) {
			options = bigEnough169;
		} else if (smallEnough169.size() > 0) {
			options = smallEnough169;
		} else if (bigEnough35.size() > 0) {
			options = bigEnough35;
		} else if (smallEnough35.size() > 0) {
			options = smallEnough35;
		} else {
			options = null;
		}

		// Pick the largest or the smallest of those, assuming we found any
		if (options != null) {
			if (requestLargest) {
				return Collections.max(options, new SizeComparator());
			} else {
				return Collections.min(options, new SizeComparator());
			}
		} else {
			Log.e("ServiceScreenStreamer", "Couldn't find any suitable preview size");
			// With no size of these ratios, the first entry is returned as given, so choices must
			// not be empty.
			return choices[0];
		}
	}

}
