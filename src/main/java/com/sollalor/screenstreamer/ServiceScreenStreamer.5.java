package com.sollalor.screenstreamer;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.camerastreamer.CheckRuntimePermissionActivity;
import com.sollalor.callback.CdnClient;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.ChattingAdapter;
import com.sollalor.util.DummyTouchListener;
import com.sollalor.util.OneTextView;
import com.sollalor.util.UrlImageParser;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenStreamer extends AbstractScreenStreamer implements View.OnClickListener,
  AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CdnResultCallback
{
  //Constants
  final static private String TAG = "ServiceScreenStreamer";

  private static final Set<Integer> windowIds = new HashSet<>();

  //Members
  private ChattingAdapter chatAdapter;
  private TextView newMessageText;
  private ImageView liveImage;
  private AnalyticsHelper analyticsHelper;
  private TextView bitrateText;
  int cameraWidth;  //for analytics
  int cameraHeight; //for analytics
  private ImageView cameraToggleView;
  private View controlPanel;
  private Button mActionButton;
  private AvtDevice device;
  CdnClient cdnClient;
  private TextureView previewTexture;
  private int callingStateA = 1003;
  private int micMode = 1001;
  private int bcStateCode = 1002;
  int cameraState2 = 0;
  private int connectState = 0;
  private View canvasRotationIn = null;
  private View bottomSpinner = null;
  private float alphaLevel = 0;
  private int bubbleState = 1001;
  private View cameraView = null;
  private OneTextView chatTextView = null;
  private FrameLayout cameraFrame = null;
  private ListView chatListView = null;
  final ArrayList<String> chatMessages = new ArrayList<>();
  private int chatMessageMode = 1001;
  private boolean autoScroll = true;
  private long lastTickTime = 0;
  private boolean canStart = false;
  private final ArrayList<String> pendingMessages = new ArrayList<>();
  private boolean chatVisible = false;
  private int previewWidth = 0;
  private int previewHeight = 0;
  private boolean cameraOpened = false;
  private boolean micOn = false;
  private float anchorY = 0;
  private float focusDistance;
  private int cameraState;
  private int bottomBandY;
  private boolean isMuted;
  private TextView cdnNameText;
  private long accumulatedTime;
  private long cameraOpenStart, bytesReceived;
  private double uploadBitrateKbps;
  private int tutorialStep;
  private boolean chatVisible2;
  private final View.OnTouchListener tutorialTouchListener;

  /**
   * Orders sizes by pixel area, smallest first; equal areas compare as equal whatever their shape.
   */
  private static class SizeComparator implements Comparator<Size> {

    @Override
    public int compare(Size o1, Size o2) {
      // Areas are multiplied as long so large sizes cannot overflow int, and signum reduces the
      // difference to -1, 0 or 1. 1920x1080 (2,073,600) against 1280x720 (921,600) gives 1.
      return Long.signum((long) o1.getWidth() * o1.getHeight() - (long) o2.getWidth() * o2.getHeight());
    }
  }

  /**
   * Holds the streamer only weakly, so queued messages do not keep it alive.
   */
  private static class StreamHandler extends Handler {
    private final WeakReference<ServiceScreenStreamer> streamerRef;

    StreamHandler(ServiceScreenStreamer streamer) {
      streamerRef = new WeakReference<>(streamer);
    }

    @Override
    public void handleMessage(Message msg) {
      // Live state is read once per message. 2011 and 2021 act only while live; 2012 always hides
      // the unstable notice.
      boolean live = streamerRef.get().isLiveStreaming();
      switch (msg.what) {
        case 2011:
          if (live) {
            streamerRef.get().showNetworkUnstable(true);
          }
          break;
        case 2012:
          streamerRef.get().showNetworkUnstable(false);
          break;
        case 2021:
          if (live) {
            Log.w(TAG, "GO! stop procedure");
            streamerRef.get().showNetworkDisconnected();
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Watches system setting changes on the given handler and compares against lastVolume.
   */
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
      // Only crossings between zero and nonzero music volume call checkMicVolume. 0→3 calls it
      // once, 3→0 calls it once, 3→5 does not. The first block updates lastVolume before the
      // second block tests it, so 0→3 does not fire twice.
      super.onChange(selfChange);
      int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

      if (lastVolume == 0) {
        lastVolume = volume;
        if (volume >= 1) {
          checkMicVolume();
        }
      }

      if (lastVolume >= 1) {
        lastVolume = volume;
        if (volume == 0) {
          checkMicVolume();
        }
      }
    }
  }

  private View inflateControlPanel(ViewGroup window, boolean isLandscapeMode) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view;
    // With attachToRoot true, inflate returns the window itself, so controlPanel and every lookup
    // below search the whole window. This condition must match the one guarding updateChatLayout
    // further down.
    if (cdnClient != null && cdnClient.isSupportChatRoom() && (isLiveRunning() || isLandscapeMode)) {
      view = inflater.inflate(R.layout.window_fullscreen_control_chatroom, window, true);
    } else {
      view = inflater.inflate(R.layout.window_fullscreen_control, window, true);
    }
    controlPanel = view;
    if (controlPanel != null) {
      View popupTouch = controlPanel.findViewById(R.id.relative_popup_touch);
      if (popupTouch != null) {
        popupTouch.setOnClickListener(this);
      }
      View mask = controlPanel.findViewById(R.id.mask);
      if (mask != null) {
        mask.setOnTouchListener(new DummyTouchListener());
      }
    }
    ImageButton titleButton = (ImageButton) view.findViewById(R.id.button_fullscreen_editortitle);
    if (titleButton != null) {
      titleButton.setOnClickListener(this);
    }

    bitrateText = (TextView) view.findViewById(R.id.control_panel_upload_text);
    if (bitrateText != null) {
      // The bitrate shows only while live and while the chat is not in the large state (1002).
      boolean show = isLiveRunning() && bubbleState != 1002;
      bitrateText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
      bitrateText.setText(getString(R.string.upload_bitrate_k, uploadBitrateKbps));
    }

    View finishbutton = view.findViewById(R.id.button_fullscreen_finish);
    if (finishbutton != null) {
      finishbutton.setOnClickListener(this);
      // Finish and options stay disabled while live, so settings cannot change mid-stream.
      finishbutton.setEnabled(!isLiveRunning());
    }

    View shareButton = view.findViewById(R.id.button_fullscreen_share);
    if (shareButton != null) {
      shareButton.setOnClickListener(this);
    }

    View optionsButton = view.findViewById(R.id.button_fullscreen_opitions);
    if (optionsButton != null) {
      optionsButton.setOnClickListener(this);
      optionsButton.setEnabled(!isLiveRunning());
    }

    TextView titleText = (TextView) view.findViewById(R.id.textview_pop_title);
    if (titleText != null) {
      titleText.setOnClickListener(this);
    }

    TextView descr = (TextView) view.findViewById(R.id.textview_pop_description);
    if (descr != null) {
      descr.setOnClickListener(this);
    }

    descr = (TextView) view.findViewById(R.id.textview_pop_edit_twitch_game);
    if (descr != null) {
      descr.setOnClickListener(this);
    }

    cdnNameText = (TextView) view.findViewById(R.id.text_cdnName);
    updateCdnLabel();
    liveImage = (ImageView) view.findViewById(R.id.volume_indicator);
    initBandwidthControl();
    initVolumeControl();
    initAudioRecorder(getAudioSource());

    // The mute state is read after the recorder is set up and written back afterwards, so the
    // fresh recorder matches the previous mute setting.
    micOn = ! getMicrophoneMute();

    updateLiveImage((ImageView) view.findViewById(R.id.image_live));
    View live = view.findViewById(R.id.frame_live);
    if (live != null) {
      live.setOnClickListener(this);
    }

    setLiveButtonEnabled(chatVisible2);
    cameraToggleView = (ImageView) view.findViewById(R.id.toggle_fullscreen_camera);
    if (cameraToggleView != null) {
      cameraToggleView.setEnabled(hasCameraSupport());
      cameraToggleView.setBackgroundResource(cameraOpened ? R.drawable.control_panel_button_camera_on
              : R.drawable.control_panel_button_camera_off);
      cameraToggleView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          toggleCamera();
        }
      });
    }

    populateDescription(view);

    setMicrophoneMute(! micOn);

    View textLayout = view.findViewById(R.id.layout_fullscreen_center_text);
    if (textLayout!=null){
      textLayout.setOnTouchListener(new DummyTouchListener());
    }

    View outsideTouch = view.findViewById(R.id.relative_fullsrceen_alpha);
    if (outsideTouch != null) {
      outsideTouch.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float y = event.getY();
            updateLayoutSizes();
            // touches above or below the band do not close the panel
            if (y <= cameraState || y >= bottomBandY) {
              isMuted = true;
            } else {
              isMuted = false;
            }
          } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!isMuted) {
              if (!isPopupTouchVisible()) {
                hideWindow(806);
              } else {
                setPopupTouchVisible(false);
              }

            }
          }
          // Returning true consumes ACTION_DOWN, which is what lets this view receive the matching
          // ACTION_UP.
          return true;
        }
      });
    }

    // A muted mic in the default mode is shown with the 1004 icon.
    if (micMode == 1001 && !micOn) {
      micMode = 1004;
    }

    updateMicIcon(micMode);

    View toggle = view.findViewById(R.id.toggle_fullscreen_mic);
    if (toggle != null) {
      toggle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showMicDialog();
          if (analyticsHelper != null) {
            analyticsHelper.sendClickAction(R.string.ga_label_stream_control_mic);
            if (isLiveStreaming()) {
              analyticsHelper.sendLiveMicModeChange(getMicModeLabel());
          }
        }
      }
      });
    }
    canvasRotationIn = view.findViewById(R.id.canvas_rotation_in);
    bottomSpinner = view.findViewById(R.id.canvas_rotation_out);

    refreshTitle();

    // tutorialStep is kept across re-inflation, so the tutorial resumes at the same step; it is 0
    // once the tutorial is done.
    if (!O111Settings.getInstance(this).isControlPanelTutorialDone()) {
      analyticsHelper.logEvent("tutorial_begin", null);
      showTutorialStep(tutorialStep);

    } else {
      tutorialStep = 0;
    }
    if (cdnClient != null && cdnClient.isSupportChatRoom() && (isLiveRunning() || isLandscapeMode)) {
      updateChatLayout(view, true);
    } else {
      Log.w(TAG, "should not be here");
    }
    return view;
  }

  /**
   * Returns true only if camera permission is already granted. Otherwise it launches the
   * permission screen and returns false without waiting for the answer.
   */
  private boolean requestCameraPermission() {
    int cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    if (cameraGranted != PackageManager.PERMISSION_GRANTED) {
      Intent i = new Intent(this, CheckRuntimePermissionActivity.class);
      // Starting an activity from a context that is not an activity requires
      // FLAG_ACTIVITY_NEW_TASK.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra("permissions", new String[]{Manifest.permission.CAMERA});
      i.putExtra("_from_whom", TAG);
      startActivity(i);
      return false;
    }
    return true;
  }

  public void toggleCamera() {
    // On refusal the camera state is left unflipped, and the streaming windows are hidden so the
    // permission screen can be seen.
    if (!requestCameraPermission()) {
      Log.e(TAG, "you must agree Camera permission to continue");
      hideStreamingWindows();
      return;
    }
    cameraOpened = !cameraOpened;

    if (cameraOpened) {
      cameraOpenStart = System.currentTimeMillis();
      showWindow(804);
    } else {
      stopCameraPreview();
      long cost = (System.currentTimeMillis() - cameraOpenStart);
      if (analyticsHelper != null) {
        analyticsHelper.sendCameraOpenStatus(getBaseContext(), cameraWidth, cameraHeight, isLandscapeMode());
        analyticsHelper.sendCameraOpenTime(cost);
      }
      // When bytesReceived is at or after the open time, only the span since then is added. Opened
      // at 10,000, bytesReceived 12,000, closed 15,000: analytics got 5,000 above, while
      // accumulatedTime grows by 3,000.
      if (cameraOpenStart <= bytesReceived) {
        cost = System.currentTimeMillis() - bytesReceived;
      }
      accumulatedTime += cost;
    }

    cameraToggleView.setBackgroundResource(cameraOpened ? R.drawable.control_panel_button_camera_on
            : R.drawable.control_panel_button_camera_off);

    if (analyticsHelper != null) {
      analyticsHelper.sendClickAction(R.string.ga_label_stream_control_camera);
    }
  }

  /**
   * bubbleState 1002 shows the large chat and 1001 the small one; any other value only refreshes
   * the window. On init a new adapter wraps the shared chatMessages list, so messages outlive
   * re-inflation. Animations run only when not initialising.
   */
  private void updateChatLayout(View view, boolean isInit) {
    if (view == null) {
      return;
    }
    View chatSmall = view.findViewById(R.id.chatting_small);
    View chatLarge = view.findViewById(R.id.chattint_large);
    if (isInit) {
      chatAdapter = new ChattingAdapter(chatMessages,
              (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), getBaseContext());
      if (chatTextView != null) {
        chatTextView.setUrlImageParser(new UrlImageParser(getBaseContext(), chatTextView, chatAdapter.getIconCache()));
      }
    }
    int state = bubbleState;
    if (state != 1001) {
      if (state == 1002) {
        if (chatLarge != null) {
          chatLarge.setVisibility(View.VISIBLE);
          View showButton = chatLarge.findViewById(R.id.button_chatroom_show);
          if (showButton != null) {
            showButton.setOnClickListener(this);
          }
          cameraView = view.findViewById(R.id.imageview_chatroom_show);
          if (chatListView != null) {
            cameraView.setVisibility(View.VISIBLE);
          }
          chatListView = (ListView) chatLarge.findViewById(R.id.listview_chatting);
          if (chatListView != null) {
            chatListView.setAdapter(chatAdapter);
            chatListView.setOnItemClickListener(this);
            chatListView.setOnScrollListener(this);
          }
          chatAdapter.setSpread(true);
          chatAdapter.notifyDataSetChanged();
          newMessageText = (TextView) chatLarge.findViewById(R.id.textview_show_more);
        }
        if (chatSmall != null) {
          chatSmall.setVisibility(View.GONE);
        }
        View largeBackground = view.findViewById(R.id.chatting_large_background);
        if (largeBackground != null) {
          largeBackground.setVisibility(View.VISIBLE);
          if (getResources().getBoolean(R.bool.feature_enable_animation_spread) && !isInit) {
            largeBackground.setAnimation(AnimationUtils.loadAnimation(this, R.anim.chatting_spread));
          }
        }
        if (bitrateText != null) {
          bitrateText.setVisibility(View.INVISIBLE);
        }
        View buttonList = view.findViewById(R.id.linear_button_list);
        if (buttonList != null) {
          buttonList.setVisibility(View.GONE);
        }
        View frameLive = view.findViewById(R.id.frame_live);
        if (frameLive != null) {
          frameLive.setVisibility(View.GONE);
        }
      }
    } else {
      if (chatSmall != null) {
        chatSmall.setVisibility(View.VISIBLE);
        View showButton = chatSmall.findViewById(R.id.button_chatroom_show);
        if (showButton != null) {
          showButton.setOnClickListener(this);
        }
        cameraView = view.findViewById(R.id.imageview_chatroom_show);
        if (cameraView != null) {
          if (hasEnoughMessages()) {
            cameraView.setVisibility(View.VISIBLE);
          } else {
            cameraView.setVisibility(View.GONE);
          }
        }
        chatListView = (ListView) chatSmall.findViewById(R.id.listview_chatting);
        if (chatListView != null) {
          chatListView.setAdapter(chatAdapter);
        }
        chatAdapter.setSpread(false);
        chatAdapter.notifyDataSetChanged();
        if (chatListView != null) {
          chatListView.setOnItemClickListener(this);
          chatListView.setOnScrollListener(this);
        }
      }
      if (chatLarge != null) {
        chatLarge.setVisibility(View.GONE);
      }
      if (bitrateText != null) {
        bitrateText.setVisibility(shouldShowBitrate() ? View.VISIBLE : View.INVISIBLE);
      }
      final View frameLive = view.findViewById(R.id.frame_live);
      final View buttonList = view.findViewById(R.id.linear_button_list);
      final View largeBackground = view.findViewById(R.id.chatting_large_background);
      if (largeBackground != null) {
        if (getResources().getBoolean(R.bool.feature_enable_animation_spread) && !isInit) {
          Animation animation = AnimationUtils.loadAnimation(this, R.anim.chatting_close);
          animation.setAnimationListener(new Animation.AnimationListener() {
            // The live frame and button list reappear only when the close animation ends, so they
            // do not overlap the shrinking background.
            @Override
            public void onAnimationEnd(Animation anim) {
              largeBackground.setVisibility(View.GONE);
              if (frameLive != null) {
                frameLive.setVisibility(View.VISIBLE);
              }
              if (buttonList != null) {
                buttonList.setVisibility(View.VISIBLE);
              }
            }

            @Override
            public void onAnimationRepeat(Animation anim) {}

            @Override
            public void onAnimationStart(Animation anim) {}
          });
          largeBackground.setAnimation(animation);
        } else {
          largeBackground.setVisibility(View.GONE);
          if (frameLive != null) {
            frameLive.setVisibility(View.VISIBLE);
          }
          if (buttonList != null) {
            buttonList.setVisibility(View.VISIBLE);
          }
        }
      }
    }
    refreshWindow(822);
  }

  private void addChatMessage(String message) {
    addTimestampedMessage(message, true);
  }

  private void addTimestampedMessage(final String message, boolean timestamp) {
    if (message != null && !message.isEmpty()) {
      String taggedMessage = message;
      if (timestamp) {
        // Locale.ENGLISH keeps the HH:mm digits in ASCII whatever the device locale; the time is
        // wrapped in grey HTML for the adapter.
        String time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(System.currentTimeMillis()));
        taggedMessage = String.format("<font color='#a0a0a0'>%s</font> %s", time, message);
      }
      chatMessages.add(taggedMessage);
      // In mode 1002 at most 15 messages are queued and later ones are dropped. In mode 1003 the
      // newest queued one is replaced, and nothing happens if the queue is empty. chatMessages
      // itself always grows.
      if (chatMessageMode == 1002) {
        if (pendingMessages.size() < 15) {
          pendingMessages.add(taggedMessage);
        }
      } else if (chatMessageMode == 1003) {
        // replace the newest pending message
        if (pendingMessages.size() >= 1) {
          pendingMessages.remove(pendingMessages.size() - 1);
          pendingMessages.add(taggedMessage);
        }
      }
    }

    // View and adapter updates are posted to the main looper so this method can be called from any
    // thread. The refresh is posted even when the message was null or empty.
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (chatListView != null) {
          chatAdapter.notifyDataSetChanged();
          if (autoScroll && chatMessages != null && chatMessages.size() > 0) {
            chatListView.setSelection(chatMessages.size() - 1);
          }
        }
        if (chatTextView != null) {
          if (chatMessageMode == 1001) {
            // The single-line view gets the message without the timestamp, and only in mode 1001.
            showChatMessage(message);
          }
        }
        if (cameraView != null) {
          if (hasEnoughMessages()) {
            cameraView.setVisibility(View.VISIBLE);
          } else {
            cameraView.setVisibility(View.GONE);
          }
        }
        // When the user has scrolled away, a new-message hint appears instead of jumping to the
        // bottom.
        if (!autoScroll && newMessageText != null) {
          newMessageText.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Steps 2 and 3 use their own stubs; any other value, including 0, means step 1. A ViewStub can
   * inflate only once, so a repeated step finds no stub, but panel visibility and icon alpha are
   * still applied.
   */
  private void showTutorialStep(int step) {
    if (controlPanel == null) {
      return;
    }
    ViewStub stub;
    if (step == 2) {
      stub = (ViewStub) controlPanel.findViewById(R.id.tutorial2);
      tutorialStep = 2;
    } else if (step == 3) {
      stub = (ViewStub) controlPanel.findViewById(R.id.tutorial3);
      tutorialStep = 3;
    } else {
      stub = (ViewStub) controlPanel.findViewById(R.id.tutorial1);
      tutorialStep = 1;
    }
    if (stub != null) {
      View inflated = stub.inflate();
      if (inflated != null) {
        switch (tutorialStep) {
          case 1: {
            View tutorial1 = inflated.findViewById(R.id.window_tutorial1);
            if (tutorial1 != null) {
              tutorial1.setOnTouchListener(tutorialTouchListener);
            }
            break;
          }
          case 2: {
            View tutorial2 = inflated.findViewById(R.id.window_tutorial2);
            if (tutorial2 != null) {
              tutorial2.setOnTouchListener(tutorialTouchListener);
            }
            break;
          }
          case 3: {
            View tutorial3 = inflated.findViewById(R.id.window_tutorial3);
            if (tutorial3 != null) {
              tutorial3.setOnTouchListener(tutorialTouchListener);
            }
            break;
          }
          default:
            break;
        }
      }
    }

    View panel = controlPanel.findViewById(R.id.control_panel_container);
    if (panel != null) {
      // Step 1 hides the control panel and dims the small icons; later steps show them.
      panel.setVisibility(tutorialStep == 1 ? View.INVISIBLE : View.VISIBLE);
    }
    setSmallIconAlpha(tutorialStep != 1);
  }
}
