package com.sollalor.screenstreamer;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.util.OneTextView;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

@TargetApi(21)
public class ServiceScreenStreamer extends AbstractScreenStreamer implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CdnResultCallback
{
	private static final Set<Integer> windowIds = new HashSet<>();

	private boolean isNetworkReady;

	/**
	 * Holds the service weakly so that messages still queued on this handler do not keep a
	 * destroyed service reachable.
	 */
	private static class StreamHandler extends Handler {

		private final WeakReference<ServiceScreenStreamer> streamerRef;

		StreamHandler(ServiceScreenStreamer streamer) {
			streamerRef = new WeakReference<ServiceScreenStreamer>(streamer);
		}

		@Override
		public void handleMessage(Message msg) {
			// The streaming state is read once, before the switch, so every case acts on the same
			// snapshot.
			boolean isStreaming = streamerRef.get().isLiveStreaming();
			switch (msg.what) {
				// streaming state unstable
				case 2011: {
					if(isStreaming){
						streamerRef.get().showNetworkUnstable(true);
					}
					break;
				}
				// streaming state stable
				case 2012: {
					streamerRef.get().showNetworkUnstable(false);
					break;
				}
				// A stop request is ignored unless a stream is live, so it cannot start a stop
				// procedure while idle.
				case 2021: {
					if(isStreaming){
						Log.w("ServiceScreenStreamer", "GO! stop procedure");
						streamerRef.get().stopProcedure();
					}
					break;
				}
			}
		}
	}

	CdnFactory cdnClient;
	private int callingStateA = 1003;
	private int micMode = 1001;
	private int bcStateCode = 1002;
	int cameraState2 = 0;
	private long lastUpdateTime = 0;
	private long elapsedSeconds;
	int cameraWidth, cameraHeight;
	int margin = 50;

	private CameraCaptureSession captureSession; // camera2 controller
	private CameraDevice cameraDevice;

	private View controlPanel;

	private View bottomSpinner = null;
	private float dragDistance = 0;
	private View backgroundView = null;
	private OneTextView chatTextView = null;
	private int previewWidth = 0;
	private int previewHeight = 0;
	private boolean micOn = false;
	private float anchorX = 0;
	private float anchorY = 0;
	private float previewRatioX, previewRatioY;
	private int appState;
	private int sideBandX;
	private int bottomBandY;

	private float smallX = 10;
	private float smallY = 30;
	int notifyCount, likeCount, dislikeCount;

	private int tutorialStep;
	private boolean chatVisible2;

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
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (lastVolume == 0) {
				lastVolume = currentVolume;
				if (currentVolume >= 1) {
					checkMicVolume();
				}
			}
			// This runs after the block above may have raised lastVolume, so a rise from 0 is
			// never checked twice.
			if (lastVolume >= 1) {
				lastVolume = currentVolume;
				if (currentVolume == 0) {
					checkMicVolume();
				}
			}
		}
	}

	private void showMicDialog() {
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert).setTitle(getString(R.string.model_main_title));
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View content = inflater.inflate(R.layout.dialog_microphone_choose_model, null);
		builder.setView(content);
		// The listener is empty because the dialog closes itself when this button is pressed.
		builder.setNegativeButton(getString(R.string.gamelist_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final Dialog dialog = builder.create();
        // The radio buttons only mirror the current mode. Choosing is done by clicking the model
        // rows below, which also closes the dialog.
        RadioButton radioOff = (RadioButton) content.findViewById(R.id.radio_1);
        if (radioOff != null) {
            radioOff.setChecked(micMode == 1001);
        }
        RadioButton radioBusy = (RadioButton) content.findViewById(R.id.radio_2);
        if (radioBusy != null) {
            radioBusy.setChecked(micMode == 1002);
        }
        RadioButton radioAway = (RadioButton) content.findViewById(R.id.radio_3);
        if (radioAway != null) {
            radioAway.setChecked(micMode == 1003);
        }
        RadioButton radioInactive = (RadioButton) content.findViewById(R.id.radio_4);
        if (radioInactive != null) {
            radioInactive.setChecked(micMode == 1004);
        }
        View radioMode1 = content.findViewById(R.id.model1);
        if (radioMode1 != null) {
            radioMode1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMicMode(1001);
                    dialog.dismiss();
                }
            });
        }
        View radioMode2 = content.findViewById(R.id.model2);
        if (radioMode2 != null) {
            radioMode2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMicMode(1002);
                    dialog.dismiss();
                }
            });
        }
        View radioMode3 = content.findViewById(R.id.model3);
        if (radioMode3 != null) {
            radioMode3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMicMode(1003);
                    dialog.dismiss();
                }
            });
        }
        View radioMode4 = content.findViewById(R.id.model4);
        if (radioMode4 != null) {
            radioMode4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMicMode(1004);
                    dialog.dismiss();
                }
            });
        }
        // A service has no activity window token, so the dialog must be an overlay.
        // TYPE_APPLICATION_OVERLAY is required from API 26, and older releases use
        // TYPE_SYSTEM_ALERT.
        if (dialog.getWindow() != null) {
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				dialog.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
			} else {
				dialog.getWindow().setType((WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
			}
		}
		dialog.show();
	}

	private void setMicMode(int micMode) {
		// Choosing the current mode again returns here, so mute state and icons are not reapplied.
		if (micMode == this.micMode) {
			return;
		}
		this.micMode = micMode;
		// Only mode 1001 leaves the microphone open. Every other mode mutes it.
		micOn = (this.micMode == 1001);
		setMicrophoneMute(!micOn);
		updateMicButtons();
		updateMicIcon(this.micMode);
		checkMicVolume();
	}

	private void updateMicIcon(int micMode) {
		// This drawable stays for mode 1004 and for any unknown mode.
		int drawableResId = R.drawable.control_panel_button_mic_off;
		Window window = getWindow(806);
		if (window == null) {
			Log.w("ServiceScreenStreamer", "not yet have window to set icon");
			return;
		}
		final View btnMic = window.findViewById(R.id.toggle_fullscreen_mic);
		if (btnMic == null) {
			return;
		}
		switch (micMode) {
			case 1001: {
				drawableResId = R.drawable.control_panel_button_mic_on;
				break;
			}
			case 1002: {
				drawableResId = R.drawable.control_panel_button_busy;
				break;
			}
			case 1003: {
				drawableResId = R.drawable.control_panel_button_away;
				break;
			}
			default: {
				break;
			}
		}
		final int resId = drawableResId;
		// The background change is posted to the main looper, so this method may be called from
		// any thread.
		android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				btnMic.setBackgroundResource(resId);
			}
		});
	}

	private void updateLayoutSizes() {
		if(this.isLandscapeMode()){
			sideBandX = dpToPx(50) + (margin);
			bottomBandY = getDisplayDimension(false) + margin;
		}else{
			sideBandX = dpToPx(50) + (margin);
			bottomBandY = getDisplayDimension(false) + margin;
		}
	}

	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(getBaseContext());
		final int mLayoutWidth = getResources().getDimensionPixelSize(R.dimen.window_control_panel_width);
		final int mLayoutHeight = getResources().getDimensionPixelSize(R.dimen.window_control_panel_height);
		switch (id) {
			// overlay button
			case 809: {
				// While tutorial steps 1 to 3 are shown, the button is pinned to the top-left
				// corner.
				if (tutorialStep >= 1 && tutorialStep <= 3) {
					smallY = 0;
					smallX = 0;
				} else if (previewRatioX == -1 && previewRatioY == -1) {
					PreferenceStore.SmallPosition smallPosition = preferenceStore.loadSmallPosition();
					smallX = smallPosition.smallX;
					smallY = smallPosition.smallY;
				} else {
					// The ratio places the centre of the 60dp button, so half its size (30dp) is
					// taken off. Ratio 0.5 on a 1080px width at 3x density gives 540 - 90 = 450.
					smallX = previewRatioX * getDisplayDimension(true) - dpToPx(30);
					smallY = previewRatioY * getDisplayDimension(false) - dpToPx(30);
				}
				return new StandOutLayoutParams(id, dpToPx(60), dpToPx(60), (int) smallX, (int) smallY);
			}

			// control window
			case 821: {
				return new StandOutLayoutParams(id, getDisplayDimension(true), dpToPx(106), Integer.MIN_VALUE, 0);
			}

			// self view
			case 804: {
				if (isFlipped()) {
					previewWidth = getDisplayDimension(true);
					previewHeight = getDisplayDimension(false);
				} else {
					PreferenceStore.CameraSize cameraSize = preferenceStore.loadCameraSize();
					previewWidth = cameraSize.width;
					previewHeight = cameraSize.height;

					PreferenceStore.CameraPosition cameraPosition = preferenceStore.loadCameraPosition();
					anchorX = cameraPosition.positionX;
					anchorY = cameraPosition.positionY;
				}
				final int l = dpToPx(144);
				final int s = dpToPx(108);
				// With no stored size, a preview size is chosen and scaled so its width becomes l.
				// At 3x density, 1280x720 becomes 432x243.
				if (previewWidth == 0 && previewHeight == 0) {
					choosePreviewSize();
					if (Math.max(previewWidth, previewHeight) > l) {
						double newHeight = previewHeight * l;
						previewHeight = (int) (newHeight * 1.0 / previewWidth);
						previewWidth = l;
					}
				}
				int dp_lw, dp_sh, dp_lh, dp_sw;
				// In landscape the longer side is horizontal, and in portrait the sides swap.
				// dp_lw and dp_sw are the minimum sizes passed as the last two arguments.
				if (isLandscapeMode()) {
					dp_lh = Math.max(previewWidth, previewHeight);
					dp_sh = Math.min(previewWidth, previewHeight);
					dp_lw = Math.max(l, s);
					dp_sw = Math.min(l, s);
				} else {
					dp_lh = Math.min(previewWidth, previewHeight);
					dp_sh = Math.max(previewWidth, previewHeight);
					dp_lw = Math.min(l, s);
					dp_sw = Math.max(l, s);
				}
				// When the long side is below its minimum, both sides grow in proportion. For
				// 300x200 with a minimum of 432, the result is 432x288, with integer division
				// truncating.
				if (dp_lh < dp_lw) {
					int newWidth = dp_sh * dp_lw / dp_lh;
					dp_lh = dp_lw;
					dp_sh = newWidth;
				}
				if (isFlipped()) {
					return new StandOutLayoutParams(id, dp_lh, dp_sh, 0, 0, dp_lw, dp_sw);
				} else {
					// A window that is not flipped is capped at 95% of the display on each axis.
					return new StandOutLayoutParams(id, Math.min(dp_lh, getDisplayDimension(true)*95/100), Math.min(dp_sh, getDisplayDimension(false)*95/100), (int) anchorX, (int) anchorY, dp_lw, dp_sw);
				}
			}

			case 805: {
				return new StandOutLayoutParams(id, 0, 0, 0, 0);
			}

			case 801: {
				return new StandOutLayoutParams(id, dpToPx(1), dpToPx(1), 1, 1, false);
			}

			case 802: {
				return new StandOutLayoutParams(id, dpToPx(120), dpToPx(200), Integer.MIN_VALUE, Integer.MIN_VALUE);
			}

			case 803: {
				return new StandOutLayoutParams(id, dpToPx(90), dpToPx(50), 10, 10);
			}

			// chat anchor
			case 822: {
				final int maxLength = dpToPx(82);
				if (previewRatioX == -1 && previewRatioY == -1) {
					PreferenceStore.SmallPosition smallPosition = preferenceStore.loadSmallPosition();
					smallX = smallPosition.smallX;
					smallY = smallPosition.smallY;
				} else {
					smallX = previewRatioX * getDisplayDimension(true) - dpToPx(30);
					smallY = previewRatioY * getDisplayDimension(false) - dpToPx(30);
				}

				// Saved positions or ratios can put the anchor off screen, so negative coordinates
				// are clamped to 0.
				smallX = smallX < 0 ? 0 : smallX;
				smallY = smallY < 0 ? 0 : smallY;
				layoutChatForSide();

				// In the left half, the chat bar runs from the anchor to 12dp short of the right
				// edge. On a 1080px display at 3x density, smallX 300 gives a width of 1080 - 300
				// - 36 = 744.
				if (smallX < getDisplayDimension(true) / 2) {
					int width = (int) ((getDisplayDimension(true) - smallX - dpToPx(12)));
					if (chatTextView != null) {
						// 82dp of the bar is kept free of text, so the text length is the bar
						// width minus that.
						chatTextView.setMaxLength(width - maxLength);
					}
					return new StandOutLayoutParams(id, width, dpToPx(60), (int) smallX, (int) (smallY + dpToPx(30) - dpToPx(30)), false);
				} else if (smallX < getDisplayDimension(true) * 9 / 10) {
					int width = (int) (smallX - dpToPx(12) + dpToPx(60));
					if (chatTextView != null) {
						chatTextView.setMaxLength(width - maxLength);
					}
					return new StandOutLayoutParams(id, width, dpToPx(60), dpToPx(12), (int) (smallY + dpToPx(30) - dpToPx(30)), false);
				} else {
					int width = getDisplayDimension(true) - dpToPx(12);
					if (chatTextView != null) {
						chatTextView.setMaxLength(width - maxLength);
					}
					return new StandOutLayoutParams(id, width, dpToPx(60), dpToPx(12), (int) (smallY + dpToPx(30) - dpToPx(30)), false);
				}
			}

			case 806:
			case 813: {
				int bandWidth = this.isLandscapeMode() ? Math.max(cameraWidth, cameraHeight) : Math.min(cameraWidth, cameraHeight);
				int bandHeight = this.isLandscapeMode() ? Math.min(cameraWidth, cameraHeight) : Math.max(cameraWidth, cameraHeight);
				return new StandOutLayoutParams(id, getDisplayDimension(true), getDisplayDimension(false) + dpToPx(100), Integer.MIN_VALUE, Integer.MIN_VALUE);
			}

			// mic windows
			case 814: {
				return new StandOutLayoutParams(id, getResources().getDimensionPixelSize(R.dimen.window_mic_window_width),getResources().getDimensionPixelSize(R.dimen.window_mic_window_height), Integer.MIN_VALUE, dpToPx(60), false);
			}
			case 815: {
				return new StandOutLayoutParams(id, getResources().getDimensionPixelSize(R.dimen.window_mic_window_width),getResources().getDimensionPixelSize(R.dimen.window_mic_window_height), Integer.MIN_VALUE, dpToPx(60), false);
			}

			default: {
				return new StandOutLayoutParams(id, dpToPx(5), dpToPx(5), 1, 1);
			}
		}
	}

	@Override
	public int getFlags(final int id) {
		switch (id) {
			case 809:
				return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE
						| StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
						| StandOutFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE
						| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
						| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;

			// This window returns only the hide flag, without the superclass defaults, unlike most
			// windows here.
			case 821:
				return StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;

			case 822: {
				return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
						| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
			}

			case 801: {
				return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
						| StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;
			}

			case 802: {
				return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE
						| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
			}

			case 803: {
				return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
			}

			case 804: {
				return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE
						| StandOutFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE
						| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
			}

			case 805: {
				return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE;
			}

			case 806:
			// These windows, like 821, drop the superclass flags.
			case 813: {
				return StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;
			}

			case 814:
			case 815: {
				return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
			}

			default: {
				// Unlisted ids get no flags at all.
				return 0;
			}
		}
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		Intent intent = new Intent(this, ServiceScreenStreamer.class);
		// The intent always targets window 806, whatever id is passed in.
		intent.putExtra("id", 806);
		intent.setAction("SHOW");
		return intent;
	}

	private RemoteViews notificationViews;

	@Override
	public Notification getPersistentNotification(int id) {
		String channelId = "o111_streaming";
		final int cdn = cdnClient.getSwitchState(79111);

		// prepare timestamp, title and text
		final long when = System.currentTimeMillis();
		final Context context = getApplicationContext();
		String contentTitle = null;
		// Title precedence is live streaming first, then broadcast being created, then the CDN
		// name.
		if(isLiveStreaming()){
			contentTitle = getString(R.string.notification_streaming);
		}else if(isLiveRunning()){
			contentTitle = getString(R.string.toast_creating_broadcast);
		}else{
			contentTitle = cdnClient.getCdnName(cdn);
		}

		if(isNetworkReady && isLiveStreaming()) {
			// Minutes are not capped at 59: 125 s shows "02:05" and 3700 s shows "61:40".
			// Locale.US keeps the digits ASCII.
			long dMin = (long) Math.floor(elapsedSeconds / ((long) 60));
			long dSec = elapsedSeconds % 60;
			String timeStr = String.format(Locale.US, "%02d:%02d", dMin, dSec);
			contentTitle = String.format(Locale.US, "%s  %s", contentTitle, timeStr);
		}

		Intent stopIntent = new Intent("com.sollalor.screenstreamer.SHOW_FULL_SCREEN");
		// All broadcast PendingIntents here use request code 0. They stay distinct only because
		// their intent actions differ.
		PendingIntent clickIntent = PendingIntent.getBroadcast(this.getBaseContext(), 0, stopIntent, 0);

		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(contentTitle)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setWhen(when)
				.setSmallIcon(R.drawable.component_icon_notification)
				.setContentIntent(clickIntent);
		// From Android O a notification must name a channel or it is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(channelId);
		}
		// Get the notification object
		Notification notification = builder.build();

		// build custom notification view
		notificationViews = new RemoteViews(getPackageName(), R.layout.notification_content_view);
		// The custom RemoteViews replace the layout built from the builder, so the title is set on
		// it again below.
		notification.contentView = notificationViews;
		if(isLiveRunning()) {
			// arrange notification view for live streaming
			Intent closeIntent = new Intent("com.sollalor.screenstreamer.STOP_BROADCAST");
			PendingIntent closeClickIntent = PendingIntent.getBroadcast(this.getBaseContext(), 0, closeIntent, 0);
			notificationViews.setOnClickPendingIntent(android.R.id.icon2, closeClickIntent);

			// The stop-broadcast button is shown only while chatVisible2 is set.
			notificationViews.setViewVisibility(android.R.id.icon2, chatVisible2 ? View.VISIBLE : View.GONE);
			notificationViews.setViewVisibility(android.R.id.text2, View.GONE);
			notificationViews.setTextViewText(android.R.id.text2, "");

			// choose types of counts icons depending on CDN
			int iconV = R.drawable.component_icon_viewed;
			int iconN = 0;
			int iconD = 0;
			// CDN 0 shows favorites, and CDN 1 shows like and dislike. Any other CDN shows only
			// the viewed icon, with 0 for the rest.
			switch (cdn) {
				case 0: {
					iconN = R.drawable.component_icon_favorites;
					break;
				}
				case 1: {
					iconN = R.drawable.component_icon_like;
					iconD = R.drawable.component_icon_dislike;
					break;
				}
			}
			updateNotificationCounts(iconV, iconN, iconD);
			setNotificationCounts(notifyCount, likeCount, dislikeCount);

			notificationViews.setImageViewResource(android.R.id.icon, R.drawable.component_icon_notification_streaming);
			notificationViews.setTextViewText(android.R.id.title, contentTitle);

		} else {
			// A signed-in idle state shows the sign-in hint line. Otherwise the title itself asks
			// for sign-in.
			if (cdnClient.isAuthorized(cdn)) {
				notificationViews.setViewVisibility(android.R.id.icon2, View.GONE);
				updateNotificationCounts(0, 0, 0);

				notificationViews.setImageViewResource(android.R.id.icon, R.drawable.component_icon_notification_idle);
				notificationViews.setViewVisibility(android.R.id.text2, View.VISIBLE);
				notificationViews.setTextViewText(android.R.id.text2, getString(R.string.notification_sign_in));
				notificationViews.setTextViewText(android.R.id.title, contentTitle);
			} else {
				notificationViews.setViewVisibility(android.R.id.icon2, View.GONE);
				updateNotificationCounts(0, 0, 0);

				notificationViews.setImageViewResource(android.R.id.icon, R.drawable.component_icon_notification_idle);
				notificationViews.setViewVisibility(android.R.id.text2, View.GONE);
				notificationViews.setTextViewText(android.R.id.text2, "");
				notificationViews.setTextViewText(android.R.id.title, getString(R.string.notification_sign_in_required));
			}
		}
		// While live, icon1 gets no click intent here, so the leave-app action is only wired when
		// not live.
		if(isLiveRunning()) {
			notificationViews.setImageViewResource(android.R.id.icon1, R.drawable.component_btn_close_d);
		} else {
			Intent closeIntent = new Intent("com.sollalor.screenstreamer.LEAVE_APP");
			PendingIntent closeClickIntent = PendingIntent.getBroadcast(this.getBaseContext(), 0, closeIntent, 0);
			notificationViews.setOnClickPendingIntent(android.R.id.icon1, closeClickIntent);

			notificationViews.setImageViewResource(android.R.id.icon1, R.drawable.component_btn_close);
		}

		// With the foreground-service feature off and the quick button shown, the caller receives
		// null instead of a notification.
		if (getResources().getBoolean(R.bool.feature_enable_foreground_service)) {
			return notification;
		} else {
			O111Settings quickSettings = O111Settings.getInstance(getBaseContext());
			if (quickSettings.isShowQuickButton()) {
				return null;
			} else {
				return notification;
			}
		}
	}
}
