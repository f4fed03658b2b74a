package com.sollalor.screenstreamer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.AvtToast;
import com.sollalor.util.ChattingAdapter;
import com.sollalor.util.OneTextView;
import com.sollalor.util.UrlImageParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import wei.mark.standout.ui.Window;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenStreamer extends AbstractScreenStreamer implements OnClickListener, OnScrollListener,
		OnItemClickListener, CdnResultCallback {

	private static final Set<Integer> windowIds = new HashSet<>();

	private AlertDialog exitDialog;

	private TextView newMessageText;

	private ChattingAdapter chatAdapter;
	private RemoteViews notificationViews;

	private AudioManager audioManager;

	private boolean isStopping;

	private CameraDevice cameraDevice;
	private CameraCaptureSession captureSession;
	private TextureView previewTexture;
	private Size previewSize;
	private View quickPanelView;

	private int connectState = 1003;
	private int bcStateCode = 1002;
	private int callState = 1001;
	private int appState = 0;

	private AvtDevice device;

	private CameraPreview cameraPreview = null;

	private View controlPanel;
	private View bottomSpinner = null;
	private int lastVolume = 0;

	private int bubbleState = 1001;
	private View backgroundView = null;
	private View cameraSurfaceView = null;
	private OneTextView chatTextView = null;
	private LinearLayout controlLayout = null;
	private FrameLayout cameraFrame = null;
	private ListView chatListView = null;

	/**
	 * Holds the service weakly so queued messages don't keep it alive. Messages that arrive after
	 * it is collected are dropped.
	 */
	private static class StreamHandler extends Handler {
		private final WeakReference<ServiceScreenStreamer> streamerRef;

		StreamHandler(ServiceScreenStreamer streamer) {
			this.streamerRef = new WeakReference<ServiceScreenStreamer>(streamer);
		}

		@Override
		public void handleMessage(Message mesg) {
			ServiceScreenStreamer streamer = streamerRef.get();
			if (streamer == null) {
				return;
			}
			boolean isLive = streamer.isLiveStreaming();
			// 2011 and 2021 act only while live streaming, whereas 2012 always clears the unstable
			// indicator.
			switch (mesg.what) {
			case 2011:
				if (isLive) {
					streamer.showNetworkUnstable(true);
				}
				break;
			case 2021:
				if (isLive) {
					Log.w("ServiceScreenStreamer", "GO! stop procedure");
					streamer.showNetworkDisconnected();
				}
				break;
			case 2012:
				streamer.showNetworkUnstable(false);
				break;
			default:
				break;
			}
		}
	}

	int notifyCount;
	int likeCount;
	int dislikeCount;
	private final int frameRate;
	private float previewRatioX;
	private float dragThreshold2 = 10.0f;
	private float panelOffsetY = 30.0f;
	private float focusDistance;
	private int panelPosition;
	private boolean pendingExit = false;
	private boolean appForeground;

	@Override
	protected void onVirtualDisplayResumed() {
		// The resume toast shows only if a stop was pending; the flag is cleared either way.
		if (isStopping) {
			AvtToast.makeText(getBaseContext(), R.string.toast_resume_broadecast, Toast.LENGTH_LONG).show();
		}
		isStopping = false;
	}

	private void acquireWakeLock() {
		// The lock is created and acquired once per release. If PowerManager is unavailable, no
		// lock is held, though the log line still prints.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (pm != null) {
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getAppName());
			}
			if (wakeLock != null) {
				wakeLock.acquire();
			}
			Log.v("ServiceScreenStreamer", "Acquires the wake lock.");
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			Log.v("ServiceScreenStreamer", "Releases the wake lock.");
			// Clearing the field lets the next acquireWakeLock create a fresh lock.
			wakeLock = null;
		}
	}

	private PowerManager.WakeLock wakeLock;

	@Override
	public int getAppIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w("ServiceScreenStreamer", ">>>>>>>>>> onLowMemory()");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.w("ServiceScreenStreamer", ">>>>>>>>>> onTrimMemory() level=" + level);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.w("ServiceScreenStreamer", ">>>>>>>>>> onTaskRemoved() " + rootIntent.toString());
		super.onTaskRemoved(rootIntent);
		onLeaveApp();
	}

	/**
	 * Orders sizes by area, ascending. Sizes of equal area compare as 0 regardless of shape.
	 */
	private static class SizeComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareArea((Size) o1, (Size) o2);
		}

		public int compareArea(Size s1, Size s2) {
			// We perform the multiplication in long to prevent overflow.
			return Long.signum((long) s1.getWidth() * s1.getHeight() - (long) s2.getWidth() * s2.getHeight());
		}
	}

	private boolean autoScroll = true;

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		toggleChatScroll();
	}

	private void toggleChatScroll() {
		int lastPos = chatListView != null ? chatListView.getLastVisiblePosition() : 0;
		// 1001 and 1002 toggle the chat bubble state. Expanding needs more than three messages;
		// collapsing always works.
		if (bubbleState == 1002) {
			bubbleState = 1001;
			updateChatLayout(controlPanel, false);
		} else if (bubbleState == 1001) {
			if (chatMessages != null && hasEnoughMessages()) {
				bubbleState = 1002;
				updateChatLayout(controlPanel, false);
			}
		}
		// With auto-scroll on, the list jumps to the newest message; otherwise it keeps the last
		// visible position.
		if (autoScroll && chatMessages != null && chatMessages.size() > 0) {
			lastPos = chatMessages.size() - 1;
		}

		if (chatListView != null) {
			chatListView.setSelection(lastPos);
		}
	}

	private boolean hasEnoughMessages() {
		// True only with four or more messages.
		return (chatMessages != null) && (chatMessages.size() > 3);

	}

	private int chatMessageMode = 1001;
	final ArrayList<String> chatMessages = new ArrayList<String>();
	private boolean broadcastFlag = false;
	private long messageDeadline = 0;
	private final ArrayList<String> pendingMessages = new ArrayList<String>();

	private void flushPendingMessages() {
		refreshWindow(822);
		// With nothing queued, the mode resets at once and no thread is started.
		if (pendingMessages.size() == 0) {
			chatMessageMode = 1001; // back to normal
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Messages drain oldest first, 200 ms apart. For example, five pending messages
				// take about 1 s, and chatMessageMode stays off 1001 for that whole time.
				while (pendingMessages.size() > 0) {
					String data = pendingMessages.get(0);
					pendingMessages.remove(0);
					showChatMessage(data);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				chatMessageMode = 1001; // back to normal
			}
		};

		new Thread(r).start();
	}

	private void showChatMessage(final String data) {
		Handler handler = new Handler(Looper.getMainLooper());
		// The hide timer is extended even when chat display is turned off in settings.
		resetHideTimer();
		if (!O111Settings.getInstance(getApplicationContext()).isShowChatMessage()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isWindowVisible(806)) {
					return;
				}

				if (chatTextView != null) {
					chatTextView.setVisibility(View.VISIBLE);
					chatTextView.setBaseText(data);
					UrlImageParser mUrlImageParser = new UrlImageParser(getBaseContext(), chatTextView,
							chatAdapter == null ? null : chatAdapter.getIconCache());
					Spanned html = Html.fromHtml(data, mUrlImageParser, null);
					chatTextView.setText(html);

					Rect bounds = new Rect();

					String str = "";

					if (chatTextView.getText() != null) {
						str = chatTextView.getText().toString();
					}

					TextPaint textPaint = chatTextView.getPaint();

					textPaint.getTextBounds(str, 0, str.length(), bounds);

					// Width is the text width plus 80 dp, capped at 680 dp. For example, at
					// density 2 with 200 px of text, that gives 160 + 200 = 360 px, under the 1360
					// px cap.
					int width = Math.min(dpToPx(680), dpToPx(80) + bounds.right - bounds.left);

					setChatWidth(width);
				}
				if (cameraFrame != null) {
					cameraFrame.setVisibility(View.GONE);
				}
			}
		});
	}

	private void showViewerCount(int notify, int like, int dislike) {

		// While pending chat messages drain (mode other than 1001), viewer counts are dropped, not
		// queued.
		if (chatMessageMode != 1001) {
			return;
		}
		resetHideTimer();
		if (!O111Settings.getInstance(getApplicationContext()).isShowViewerInfo()) {
			return;
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isWindowVisible(806)) {
					return;
				}

				setChatWidth(dpToPx(150));
				if (cameraFrame != null) {
					cameraFrame.setVisibility(View.VISIBLE);
					TextView textView = (TextView) cameraFrame.findViewById(R.id.textView1);
					if (textView != null) {
						textView.setText(String.valueOf(notifyCount));
					}
					textView = (TextView) cameraFrame.findViewById(R.id.textView2);
					if (textView != null) {
						textView.setText(String.valueOf(likeCount));
					}
					textView = (TextView) cameraFrame.findViewById(R.id.textView3);
					if (textView != null) {
						textView.setText(String.valueOf(dislikeCount));
					}
				}
				if (chatTextView != null) {
					chatTextView.setVisibility(View.GONE);
				}
			}
		});

	}

	@SuppressLint("RtlHardcoded")
	private void layoutChatForSide() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The side is chosen by comparing dragThreshold2 with half of
				// getDisplayDimension(true): left when it is at most half. setChatWidth uses the
				// same test, so the two stay in step.
				boolean layoutLeft = dragThreshold2 <= getDisplayDimension(true) / 2;
				if (layoutLeft) {
					if (controlLayout != null) {
						FrameLayout.LayoutParams params;
						params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.LEFT;
						controlLayout.setLayoutParams(params);
					}
					if (chatTextView != null) {
						chatTextView.setGravity(Gravity.LEFT);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatTextView
								.getLayoutParams();
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						// On the left side the wide 60 dp margin goes on the left; the right
						// branch mirrors this.
						layoutParams.rightMargin = dpToPx(12);
						layoutParams.leftMargin = dpToPx(60);
						chatTextView.setLayoutParams(layoutParams);
						chatTextView.setGravity(Gravity.LEFT);
					}
				} else {
					if (controlLayout != null) {
						FrameLayout.LayoutParams params;
						params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.RIGHT;
						controlLayout.setLayoutParams(params);
					}
					if (chatTextView != null) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatTextView
								.getLayoutParams();
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
						layoutParams.rightMargin = dpToPx(60);
						layoutParams.leftMargin = dpToPx(12);
						chatTextView.setLayoutParams(layoutParams);
						chatTextView.setGravity(Gravity.RIGHT);
					}
				}
			}
		});
	}

	private void setChatWidth(final int widthIn) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// On the left side only backgroundView shows and takes the width; on the right
				// only cameraSurfaceView does. The other view is hidden.
				boolean layoutLeft = dragThreshold2 <= getDisplayDimension(true) / 2;
				if (layoutLeft) {
					if (backgroundView != null) {
						backgroundView.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) backgroundView
								.getLayoutParams();
						layoutParams.width = widthIn;
						backgroundView.setLayoutParams(layoutParams);
					}
					if (cameraSurfaceView != null) {
						cameraSurfaceView.setVisibility(View.GONE);
					}
				} else {
					if (backgroundView != null) {
						backgroundView.setVisibility(View.GONE);
					}
					if (cameraSurfaceView != null) {
						cameraSurfaceView.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cameraSurfaceView
								.getLayoutParams();
						layoutParams.width = widthIn;
						cameraSurfaceView.setLayoutParams(layoutParams);
					}
				}
			}
		});
	}

	private void hidePanels() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (backgroundView != null) {
					backgroundView.setVisibility(View.GONE);
				}
				if (cameraSurfaceView != null) {
					cameraSurfaceView.setVisibility(View.GONE);
				}
			}
		});
	}

	// Pushes the hide deadline forward; a single background thread hides the overlays once it passes.
	private void resetHideTimer() {
		messageDeadline = System.currentTimeMillis() + 2000L;
		// While broadcastFlag is set, a polling thread already exists and will see the new
		// deadline, so only the first call starts one.
		if (broadcastFlag) {
			return;
		}
		broadcastFlag = true;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshWindow(822);
			}
		});
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The thread polls every 200 ms, so the overlays hide between 2.0 and 2.2 s after
				// the last call; each call in the meantime pushes messageDeadline forward again.
				while (System.currentTimeMillis() <= messageDeadline) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				broadcastFlag = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (chatTextView != null) {
							chatTextView.setVisibility(View.GONE);
						}
						if (cameraFrame != null) {
							cameraFrame.setVisibility(View.GONE);
						}
						if (backgroundView != null) {
							backgroundView.setVisibility(View.GONE);
						}
						if (cameraSurfaceView != null) {
							cameraSurfaceView.setVisibility(View.GONE);
						}

					}
				});

			}
		};
		new Thread(r).start();
	}

	private boolean isWindowVisible(int handle) {
		Window window = getWindow(handle);
		// A window that getWindow does not return is treated as visible.
		return window == null ? true : window.visibility == 0;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		view.getId();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_chatting) {
			// The user counts as reading once the last visible row is more than one row above the
			// end. For example, with 20 items, first 10 and 8 visible, 18 < 19 turns auto-scroll
			// off.
			if (firstVisibleItem + visibleItemCount < totalItemCount - 1) {
				// The last-seen count is recorded only on the switch out of auto-scroll, not on
				// every scroll event while reading.
				if (autoScroll) {
					ArrayList<String> items = chatMessages;
					if (chatAdapter != null && items != null && chatMessages.size() > 0) {
						chatAdapter.setLastSeen(chatMessages.size());
					}
				}
				autoScroll = false; // reading
			} else {
				if (!autoScroll && newMessageText != null) {
					newMessageText.setVisibility(View.GONE);

				}
				// Last-seen is cleared only when the list is fully at the bottom. The one-row band
				// just above it turns auto-scroll back on without clearing it.
				if (chatAdapter != null && firstVisibleItem + visibleItemCount >= totalItemCount) {
					chatAdapter.setLastSeen(-1);
				}
				autoScroll = true;
			}

		}

	}

	@Override
	public Animation getShowAnimation(int ID) {
		return null;
	}

	@Override
	public Animation getHideAnimation(int ID) {
		return null;
	}

	@Override
	public Notification getHiddenNotification(int ID) {
		return null;
	}

	@Override
	public Animation getCloseAnimation(int ID) {
		return null;
	}

	@Override
	protected void onVirtualDisplayStopped() {
	}

	@Override
	protected void startListenThread() {
		super.startListenThread();
		Handler uiHandler = new Handler(Looper.getMainLooper());
		// The UI work is posted to the main looper, so this method can be called from the delayed
		// restart thread as well as the main thread.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (controlPanel != null) {
					ImageView liveBtn = (ImageView) controlPanel.findViewById(R.id.image_live);
					if (liveBtn != null)
						liveBtn.setImageResource(R.drawable.control_panel_button_stream_off);
					ServiceScreenStreamer.redrawPanels(ServiceScreenStreamer.this, false);
				}
				final String hint = "server start!";
				AvtToast.makeText(getBaseContext(), hint, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void stopListenThread() {
		super.stopListenThread();

		final Handler handler = new Handler(Looper.getMainLooper());
		// The button is looked up here, before the post, and the same reference is reused when
		// re-enabling it.
		final View shareButton = controlPanel != null ? controlPanel.findViewById(R.id.button_fullscreen_share) : null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (shareButton != null) {
					shareButton.setEnabled(false);
				}
				Log.d("ServiceScreenStreamer", "stopShareScreen-------------");
				stopShareScreen();

				String hint = "disconnected, wait for reconnected!";
				AvtToast.makeText(getBaseContext(), hint, Toast.LENGTH_SHORT).show();
			}
		});
		// Listening restarts 3 s later only if the app is still in the foreground at that moment.
		// Otherwise the share button stays disabled.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (appForeground) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							startListenThread();
							if (shareButton != null) {
								shareButton.setEnabled(true);
							}
						}
					});
				}
			}
		};
		new Thread(r).start();
	}

	private View overlayView;

	// Adds an empty overlay that forces the requested screen orientation, replacing any previous one.
	private void setOverlayOrientation(int screenOrientation) {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		View view = new FrameLayout(this);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0, PixelFormat.RGBA_8888);
		layoutParams.screenOrientation = screenOrientation;
		// With -1 nothing is added; the call only removes the current overlay, and overlayView
		// ends up null.
		if (screenOrientation != -1) {
			wm.addView(view, layoutParams);
			view.setVisibility(View.VISIBLE);
		}

		// The new overlay is added before the old one is removed, so an overlay that forces an
		// orientation stays attached throughout the swap.
		if (overlayView != null) {
			wm.removeView(overlayView);
			overlayView = null;
		}
		if (screenOrientation != -1) {
			overlayView = view;
		}
	}

	// Tracks the phone call state and, if enabled, stops the live stream when a call rings in
	private class PhoneCallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// While the app is not in the foreground, call changes are ignored entirely, so
			// callState is not updated either.
			if (!appForeground) {
				Log.w("ServiceScreenStreamer", "app is not open");
				return;
			}
			// callState codes: 1001 idle, 1002 ringing, 1003 off hook.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				callState = 1002;
				// The stream is ended here, on the listener's thread; only the toast and window
				// updates are posted to the main looper.
				if (isLiveRunning() && O111Settings.getInstance(getBaseContext()).isProtectInCall()) {
					handleStreamEnded();
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							AvtToast.makeText(ServiceScreenStreamer.this, getString(R.string.toast_phone_calling),
									Toast.LENGTH_SHORT).show();
							ServiceScreenStreamer.updateWindow(ServiceScreenStreamer.this, 813);
							ServiceScreenStreamer.redrawPanels(ServiceScreenStreamer.this, true);

							hideWindow(806);
						}
					});
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				callState = 1003;

				break;
			case TelephonyManager.CALL_STATE_IDLE:
				callState = 1001;

				break;
			}
		}
	}

	/**
	 * 针对监听静音状态的观察类
	 *
	 */
	private class VolumeObserver extends ContentObserver {
		VolumeObserver(Context c, Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		/**
		 * checkMicVolume runs only on a change from 0 to non-zero or from non-zero to 0. Changes
		 * between two non-zero volumes only update lastVolume.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (lastVolume == 0) {
				lastVolume = volume;
				if (lastVolume >= 1) {
					checkMicVolume();
				}
			}
			if (lastVolume >= 1) {
				lastVolume = volume;
				if (lastVolume == 0) {
					checkMicVolume();
				}
			}
		}
	}

}
