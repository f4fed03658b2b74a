package com.sollalor.screenstreamer;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.callback.ChatEventCallback;
import com.sollalor.callback.ChatListener;
import com.sollalor.callback.ChatRoomCallback;
import com.sollalor.network.NetworkUtils;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.OneTextView;
import com.sollalor.util.UvcCameraHelper;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;
import wei.mark.standout.ui.Window;

/**
 * Floating-window streaming service that builds each window's content by numeric id. Targets API
 * 21, the level where android.util.Size first exists.
 */
@TargetApi(21)
public class ServiceScreenStreamer extends AbstractScreenStreamer
    implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
    ChatEventCallback {

  private static final Set<Integer> registeredIds = new HashSet<>();
  private ImageView overlayImage;
  private UvcCameraHelper uvcCameraHelper;
  private ImageView badgeImage;
  private View cameraContainer;
  private View mQuickPanel;
  private RemoteViews notificationViews;
  private View contentView;
  private TextView mLiveStateText;
  private TextView mLiveSizeNow;
  private Button mButtonStart;
  private Button mButtonClose;
  private AvtDevice device;
  CdnFactory cdnClient;
  private String cameraId;
  private TextureView previewTexture;
  private Size previewSize;
  private int cameraLayoutMode = 1003;
  private int chatLayoutMode = 1002;
  int pendingCount = 0;
  private boolean cameraFailed = false;
  private CameraPreview cameraPreview = null;
  private final Semaphore cameraLock = new Semaphore(1);
  private int mMoveCount = 0;
  int defaultProgress = 50;
  private int lastStreamVolume = 0;
  private boolean layoutChanged = false;
  private int panelLayoutMode = 1001;
  private View chatPanelView = null;
  private View mArrowsRight = null;
  private View mArrowsLeft = null;
  private OneTextView mChatMessage = null;
  private LinearLayout mControlPanel = null;
  private FrameLayout mCameraFrame = null;
  private int mChatMessageLayout = 1001;
  private long lastUpdateTime = 0L;
  private float mArrowPositionRatio = 10.0F;
  private float mChatYPos = 30.0F;
  private float mChatXPos;
  private float mChatYSide;
  private int mLayoutOffset;
  private int MAX_AMOUNT_MOVEMENT;
  private boolean isFrameLive;
  private boolean modelThreeEnabled;
  private final TextureView.SurfaceTextureListener surfaceTextureListener;
  private final ChatRoomCallback cdnStateListener;
  private final ChatListener cdnEventListener;

  // orders sizes by their pixel area
  private static class SizeAreaComparator implements Comparator {
    @Override
    public int compare(Object o, Object o1) {
      return compareArea((Size) o, (Size) o1);
    }

    public int compareArea(Size size, Size size1) {
      // Widening to long before multiplying keeps large areas from overflowing int. Long.signum
      // then turns the long difference into -1, 0 or 1 without truncating it.
      return Long.signum((long) size.getWidth() * size.getHeight() - (long) size1.getWidth() * size1.getHeight());
    }
  }

  private static class StreamHandler extends Handler {
    /**
     * Held weakly so queued messages do not keep the service reachable.
     */
    private final WeakReference<ServiceScreenStreamer> serviceRef;

    StreamHandler(ServiceScreenStreamer streamer) {
      serviceRef = new WeakReference<>(streamer);
    }

    @Override
    public void handleMessage(Message message) {
      // 2011 shows the indicator only while streaming, 2012 hides it in every state, and 2021
      // stops the stream only while streaming. Other codes are ignored.
      boolean streaming = serviceRef.get().isLiveStreaming();
      int what = message.what;
      if (what != 2011) {
        if (what != 2012) {
          if (what == 2021 && streaming) {
            Log.w("ServiceScreenStreamer", "GO! stop procedure");
            serviceRef.get().stopLiveNow();
          }
        } else {
          serviceRef.get().updateLiveIndicator(false);
        }
      } else if (streaming) {
        serviceRef.get().updateLiveIndicator(true);
      }
    }
  }

  // reacts when the music stream becomes muted or unmuted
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
      int streamVolume = ServiceScreenStreamer.this.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      // lastStreamVolume tracks mute state. onVolumeMuteChanged fires only when the volume crosses
      // between zero and non-zero. It starts at 0, so the first change to a non-zero volume counts
      // as an unmute.
      if (ServiceScreenStreamer.this.lastStreamVolume == 0) {
        ServiceScreenStreamer.this.lastStreamVolume = streamVolume;
        if (streamVolume >= 1) {
          ServiceScreenStreamer.this.onVolumeMuteChanged();
        }
      }
      // After an unmute above, this block runs again with the same value and does not fire, since
      // streamVolume is non-zero.
      if (ServiceScreenStreamer.this.lastStreamVolume >= 1) {
        ServiceScreenStreamer.this.lastStreamVolume = streamVolume;
        if (streamVolume == 0) {
          ServiceScreenStreamer.this.onVolumeMuteChanged();
        }
      }
    }
  }

  @Override
  public void createAndAttachView(int id, FrameLayout frame) {
    LayoutInflater inflater = (LayoutInflater) getSystemService
      (Context.LAYOUT_INFLATER_SERVICE);
    
    View window = null;

    switch (id) {

      case 802:
        {
          window = inflater.inflate(R.layout.window_start,
              frame, true);
          mButtonStart = (Button)window.findViewById(R.id.button_start);

          mButtonStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              String state;
              state = mButtonStart.getText().toString().trim().toLowerCase(Locale.ENGLISH);
              Log.i("ServiceScreenStreamer", "button:" + state);
              // The label decides the action. Locale.ENGLISH keeps lowercasing independent of the
              // device locale. Any label other than "start" stops the stream.
              if (state.equals("start")) {
                ServiceScreenStreamer.this.beginStreaming();
                ServiceScreenStreamer.this.updateToggleButton(true, true);
              } else {
                ServiceScreenStreamer.this.stopStreaming();
                ServiceScreenStreamer.this.updateToggleButton(false, true);
              }
            }
          });

          ((Button)window.findViewById(R.id.button_set)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              ServiceScreenStreamer.this.openMainActivity();
            }
          });
          mButtonClose = (Button)window.findViewById(R.id.button_close);
          mButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              ServiceScreenStreamer.this.closeTopWindow(802);
            }
          });

          // Brings the button in line with the current stream state whenever the window is
          // rebuilt.
          boolean state = this.isLiveStreaming();
          updateToggleButton(state, true);
          break;
        }
        
      case 803:
        {
          window = inflater.inflate(R.layout.window_upload_message,
              frame, true);
          mLiveStateText = (TextView)window.findViewById(R.id.textview_state);
          mLiveSizeNow = (TextView)window.findViewById(R.id.textview_size);

          break;
        }
        
      case 809:
        {
          final View smallIconView = window = inflater.inflate(R.layout.window_small_icon, frame, true);
          mQuickPanel = smallIconView;
          ImageView quickButton = (ImageView)smallIconView.findViewById(R.id.image_small_icon);
          if (quickButton != null) {

            quickButton.setOnClickListener(this);  
            quickButton.setOnTouchListener(new View.OnTouchListener() {

              @Override
              public boolean onTouch(View v, MotionEvent event) {
                Window smallIconWindow = getWindow(809);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                  // The move count restarts for each new gesture.
                  mMoveCount = 0;

                  // Chat and camera are hidden for the drag and restored on release through layout
                  // 1003 and refreshWindow.
                  ServiceScreenStreamer.this.prepareSmallIconDrag();

                  if (mChatMessage != null)  
                    ServiceScreenStreamer.this.mChatMessage.setVisibility(View.GONE);
                  if (mCameraFrame != null)  
                    ServiceScreenStreamer.this.mCameraFrame.setVisibility(View.GONE);

                  ServiceScreenStreamer.this.mChatMessageLayout = 1002;

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                  mMoveCount ++;

                } else if (event.getAction() == MotionEvent.ACTION_UP){

                  int screenWidth = getMaxPosition(true);
                  int screenHeight = getMaxPosition(false);
                  int left, right, top, bottom;

                  // The four values are the icon's distances to the left, right, top and bottom
                  // edges. Example: width 1080 and x 100 give left 100 and right 980.
                  left = (int) mArrowPositionRatio;
                  right = screenWidth - (int) mArrowPositionRatio;
                  top = (int) mChatYPos;
                  bottom = screenHeight - (int) mChatYPos;

                  // snap the icon to the nearest screen edge
                  if (left <= right && left <= top && left <= bottom) {
                    mChatXPos = 0;
                    mArrowPositionRatio = 0;
                  } else if (right <= left && right <= top && right <= bottom) {
                    mChatXPos = 1;
                    mArrowPositionRatio = screenWidth;
                  } else if (bottom <= left && bottom <= top && bottom <= left) {
                    mChatYSide = 1;
                    mChatYPos = screenHeight;
                  } else {
                    mChatYSide = 0;
                    mChatYPos = 0;
                  }

                  if (event.getAction() == MotionEvent.ACTION_UP) {
                    PreferenceStore preference = PreferenceStore.getInstance(getBaseContext());
                    // The snapped position is saved so the icon reopens at the same edge.
                    preference.saveSmallPosition((int)mArrowPositionRatio, (int)mChatYPos);
                  }
                  mChatMessageLayout = 1003;
                  refreshWindow(809);
                  // Queued messages are shown only after the layout has been restored.
                  flushPendingMessages();
                }	

                // With a window present the touch is always passed on (false), so the view's click
                // listener still runs after a drag.
                if (smallIconWindow != null) {
                  onTouchHandleMove(809, smallIconWindow, smallIconView, event);
                  return false;
                }
                // Without a window the touch is consumed only once the gesture moved more than
                // MAX_AMOUNT_MOVEMENT times.
                return mMoveCount > MAX_AMOUNT_MOVEMENT;
              }
            });
          }	
          updateFullscreenLayout();
          break;
        }
        
      case 822: {
        window = inflater.inflate(R.layout.window_pop_chatting, frame, true);

        mArrowsRight = window.findViewById(R.id.O111_view_chatting_one_line_goright);
        mArrowsLeft = window.findViewById(R.id.O111_view_chatting_one_line_goleft);
        mChatMessage = (OneTextView) window.findViewById(R.id.O111_text_chatting_one_line);

        mCameraFrame = (FrameLayout) window.findViewById(R.id.O110_frame_oneline);
        inflater.inflate(getLiveOnelineLayoutRes(), mCameraFrame, true);

        mControlPanel = (LinearLayout) window.findViewById(R.id.O111_linear_one_line);
        layoutChatForSide();
        break;
      }

      case 801:
        {
          final View progressLayout = inflater.inflate(R.layout.live_progressbar_layout,
              frame, true);
          // blinks the live indicator while the stream is running
          new Thread(new Runnable() {

            @Override
            public void run() {

              final View progress = progressLayout.findViewById(R.id.live_workaround);
              // View changes must run on the main thread, so the blink is posted there from this
              // worker.
              Handler handler = new Handler(Looper.getMainLooper());
              do {
                Log.v("ServiceScreenStreamer", "wait live start");
                // Polls every 200 ms until live starts, then toggles visibility once a second.
                while (!ServiceScreenStreamer.this.isLiveRunning()) {
                  try {
                    Thread.sleep(200, 0);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
                Log.v("ServiceScreenStreamer", "live started");
                while (ServiceScreenStreamer.this.isLiveRunning()) {
                  if (progress != null) {
                    handler.post(new Runnable() {

                      @Override
                      public void run() {
                        progress.setVisibility(progress.getVisibility() == View.VISIBLE 
                            ? View.INVISIBLE: View.VISIBLE);
                      }
                    });
                    try {
                      Thread.sleep(1000, 0);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }
                  } else {
                    Log.e("ServiceScreenStreamer", "why view cannot be found???");
                    break;
                  }
                }
                Log.v("ServiceScreenStreamer", "live stopped");
                // This break ends the outer loop after one live session, so each inflate of window
                // 801 blinks for one session only.
                break;
              } while (true);
            }
          }).start();
        }
        break;

      case 821:
        {
          window = inflater.inflate(R.layout.window_network_unstable, 
              frame, true);
          View mNetworkTipClose = window.findViewById(R.id.live_network_tip_close);
          if (mNetworkTipClose != null) {

            mNetworkTipClose.setOnClickListener(this);
          }
        }
        break;

      case 805:
        {
          window = inflater.inflate(R.layout.window_preview, frame, true);
          break;
        }

      case 804:
        {
          View cameraContainers = window = inflater.inflate(R.layout.window_camera, frame, true);
          cameraContainer = cameraContainers;
          previewTexture = (TextureView) window.findViewById(R.id.texture);
          if (getResources().getBoolean(R.bool.feature_uvc_camera_support)) {
            if (isUvcCameraAttached()) {

              // The permission callback's thread is not assumed, so the texture change is posted
              // to the main thread.
              Handler mainHandler = new Handler(Looper.getMainLooper());
              uvcCameraHelper.createView(cameraContainers, new UvcCameraHelper.OnUsbPermissionCallback() {

                @Override
                public void onRejected() {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      if (ServiceScreenStreamer.this.previewTexture != null) {
                        ServiceScreenStreamer.this.previewTexture.setVisibility(View.VISIBLE);
                      }
                    }
                  });
                  // On rejection the built-in camera preview is used instead of the USB camera.
                  startCameraPreview();
                }
                @Override
                public void onAccepted() { 
                }
              });
              // The texture stays hidden while the USB camera draws into the container.
              if (previewTexture != null) {
                previewTexture.setVisibility(View.GONE);
              }
            } else {
              startCameraPreview();
            }

          } else {
            startCameraPreview();
          }

          break;
        }

      case 806: {
        boolean connected = NetworkUtils.isNetworkAvailable(getBaseContext());
        if (!connected) {
          // Without a network a progress dialog is shown, but setup continues regardless.
          showProgressDialog();
        }

        if (cdnClient != null) {
          cdnClient.refreshCdn();
        }

        window = createChatView(frame);

        isFrameLive = true;
        
        // With this debug flag set, chat room wiring is skipped entirely.
        if (getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
          break;
        }
        if (cdnClient != null && cdnClient.supportsChatRoom()) { 
          cdnClient.setChatRoomCallback(cdnStateListener);
          cdnClient.setChatListener(cdnEventListener);

          // Joins the chat channel at once unless chat is limited to streaming. The join runs on a
          // new thread, off the UI thread.
          if (!getResources().getBoolean
              (R.bool.feature_enable_chat_room_only_when_streaming)) {
            new Thread(new Runnable() {
              @Override public void run() {
                cdnClient.joinChannel(); 
              }
            }).start();
          }
        }

        break;
      }

      case 813: {
        inflater.inflate(R.layout.window_create_broadcast, frame, true);
        break;
      }

      case 814:
      case 815:
        window = inflater.inflate(R.layout.dialog_microphone_model2, frame, true);
        // Window 815 reuses the 814 layout with its own title and icon.
        if (id == 815) {
          TextView modelText = (TextView) window.findViewById(R.id.text_micro_title);
          if (modelText != null) {
            modelText.setText(getString(R.string.model_window3));
          }
          ImageView modelImage = (ImageView) window.findViewById(R.id.image_micro); 
          if (modelImage != null) {
            modelImage.setImageResource(R.drawable.component_icon_status_away);
          }
        }
        break;

      default: {
        break;
      }
    }
  }

  /**
   * True only when the helper exists and lists at least one attached device.
   */
  private boolean isUvcCameraAttached() {
    if (uvcCameraHelper != null) {
      if (uvcCameraHelper.getAttachedDevices().size() > 0) return true;
    }
    return false;
  }

  private void startCameraPreview() {
    // The android.hardware.Camera path is used when the device asks for it or when the camera2
    // path failed earlier.
    boolean bc310 = device.shouldUseCamera1InO111();
    Log.v("ServiceScreenStreamer", "use android.hardware.Camera: " + bc310);
    if (bc310 || cameraFailed) { 

      setupCameraPreview();
    } else {
      if (previewTexture.isAvailable()) {
        openCamera(previewTexture.getWidth(), previewTexture.getHeight());
      } else {
        // The surface is not ready yet, so the listener opens the camera once it becomes
        // available.
        previewTexture.setSurfaceTextureListener(surfaceTextureListener);
      }
    }
  }
  
  private View createChatView(FrameLayout frame) {
    boolean useOneLine = getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming);
    // & binds tighter than |, and neither short-circuits, so this is (!flag & chat supported) |
    // modelThreeEnabled. Example: flag false and chat supported gives true. modelThreeEnabled true
    // gives true whatever else holds.
    boolean oneLine = !useOneLine & (cdnClient != null && cdnClient.supportsChatRoom()) | modelThreeEnabled;
    return createControlPanel(frame, oneLine);
  }
}
