package com.sollalor.screenstreamer;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.ui.NetworkDisconnectedDialog;
import com.sollalor.util.AvtDevice;
import com.sollalor.util.AvtToast;
import com.sollalor.util.UvcCameraHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import wei.mark.standout.ui.Window;

/**
 * Floating-window screen streamer service. Overlay windows are addressed by integer ids (806, 809,
 * 813, 814, 815, 821), and UI changes are posted to the main looper so they run on the UI thread
 * whatever thread triggers them.
 */
@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenStreamer extends AbstractScreenStreamer
        implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CdnResultCallback {

    private static final String TAG = "ServiceScreenStreamer";


    /**
     * Static, so it is shared by every instance and outlives one; onDestroy clears it after
     * super.onDestroy().
     */
    private static final Set<Integer> windowIds = new HashSet<>();

    // mic state on stream
    private int micMode = 1001;

    /**
     * Holds the service only weakly, so queued messages do not keep a destroyed service reachable.
     */
    private static class StreamHandler extends Handler {
        private final WeakReference<ServiceScreenStreamer> streamerRef;
        StreamHandler(ServiceScreenStreamer streamer) {
            this.streamerRef = new WeakReference<>(streamer);
        }

        @Override
        public void handleMessage(Message msg) {
            // Streaming state is read once per message, before the switch.
            boolean isStreaming = streamerRef.get().isLiveStreaming();
            switch (msg.what) {
                // 2011 shows the unstable warning only while streaming. 2012 hides it whatever the
                // state, so a warning left over after the stream ends can still be cleared.
                case 2011:
                    // only update state while streaming
                    if (isStreaming) {
                        streamerRef.get().showNetworkUnstable(true);
                    }
                    break;
                case 2012:
                    streamerRef.get().showNetworkUnstable(false);
                    break;
                // 2021 ends the stream only if one is live; otherwise the message is ignored.
                case 2021:
                    if (isStreaming) {
                        Log.w(TAG, "GO! stop procedure");
                        streamerRef.get().showNetworkDisconnected();
                    }
                    break;
            }
        }
    }

    private AudioManager audioManager;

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
            int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Acts only when the volume crosses zero. With lastVolume 0 and a new volume of 5,
            // lastVolume becomes 5 and the mic check runs. The second block then sees 5 and does
            // not run the check again. From 5, a drop to 0 runs the check, and a change to 3 does
            // not.
            if (lastVolume == 0) {
                lastVolume = vol;
                if (vol >= 1) {
                    checkMicVolume();
                }
            }
            if (lastVolume >= 1) {
                lastVolume = vol;
                if (vol == 0) {
                    checkMicVolume();
                }
            }
        }
    }

    private TextureView previewTexture;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private CaptureRequest captureRequest;
    private Size previewSize;
    private IAVerStreamer.EnumRtmpStatus rtmpStatus;

    private AvtDevice device;
    private AlertDialog exitDialog;
    private AlertDialog micDialog;

    CdnFactory cdnClient;

    private View controlPanel;

    private Button actionButton;
    private ImageView liveImage;

    private boolean isSurfaceReady;

    private UvcCameraHelper uvcCameraHelper;

    // microphone of device
    private int callingStateA = 1003;
    private boolean dontShowLarge = false;

    private int bcStateCode = 1002;

    int cameraState2 = 0;
    private String cameraId;
    private boolean cameraFailed = false;
    private CameraPreview cameraPreview = null;
    /**
     * One permit, so at most one holder at a time.
     */
    private final Semaphore cameraLock = new Semaphore(1);
    private int connectState = 0;

    private View canvasRotationIn = null;
    private View bottomSpinner = null;
    private float alphaLevel = 0;
    private int lastVolume = 0;


    /**
     * init flag
     */
    private boolean cameraOpened = false;
    private boolean micOn = false;

    /**
     * chat room features
     */
    private ListView chatListView = null;
    // message cache
    final ArrayList<String> chatMessages = new ArrayList<>();
    // auto scroll to newest message of live streaming chat room
    private boolean autoScroll = true;
    String broadcastTitle = "";


    /**
     * Accessibility
     */
    private final ServiceConnection accessibilityConnection;

    private long streamStartTime = 0;
    private boolean chatOnlyWhenStreaming;

    private final ArrayList<String> pendingMessages = new ArrayList<>();
    private final BroadcastReceiver configReceiver;
    private int appState;

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    private void startPanelRotation() {
        if (getResources().getBoolean(R.bool.feature_panel_rotation) && !isSurfaceReady) {
            // The flag also guards against starting a second spinning thread while one is running.
            isSurfaceReady = true;
            Thread spinning = new Thread(new Runnable() {
                @Override
                public void run() {
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    while (isSurfaceReady) {
                        try {
                            Window controlPanel = getWindow(806);
                            // Animates only while window 806 exists and its visibility is
                            // non-zero.
                            if (controlPanel != null && controlPanel.visibility != 0) {
                                // About 0.033 per 33 ms tick, so alphaLevel grows by roughly 1.0
                                // per second. The inner view turns about 2 degrees a second, and
                                // the bottom spinner about 4 degrees a second the other way.
                                alphaLevel += 0.033F;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (canvasRotationIn != null) {
                                            canvasRotationIn.setRotation(alphaLevel * 2);
                                        }
                                    }
                                });
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bottomSpinner != null) {
                                            bottomSpinner.setRotation(alphaLevel * -4);
                                        }

                                    }
                                });
                            }
                            // An interrupt is only logged and the loop goes on. Only clearing
                            // isSurfaceReady stops the thread, which then exits within one tick.
                            Thread.sleep(33);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
            spinning.start();
        }

    }

    private void stopPanelRotation() {
        isSurfaceReady = false;
    }

    private void showNetworkUnstable(final boolean show) {
        // The warning is toggled only for the normal and bitrate-warning statuses. Any other
        // status is logged in hex and nothing is shown.
        switch (rtmpStatus) {
            case RTMP_STATUS_NORMAL:
            case RTMP_STATUS_NET_BITRATE_WARNING:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            Log.w(TAG, "show network unstable");
                            openWindow(821);
                        } else if (getWindow(821) != null) {
                            hideWindow(821);
                        }
                    }
                });
                break;
            default:
                Log.w(TAG, String.format("stream not ready 0x%X", rtmpStatus.value()));
                break;
        }
    }

    private void showNetworkDisconnected() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "show network disconnected");
                // The stream is torn down before the toast is shown.
                handleStreamEnded();
                AvtToast.makeText(
                        getBaseContext(), R.string.network_tip_upload_unstable, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProgressDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert;
                alert = NetworkDisconnectedDialog.createDialog(getBaseContext());
                alert.setCanceledOnTouchOutside(false);
                if (alert.getWindow() != null) {
                    // A dialog shown from a service needs an overlay window type. From Android O
                    // it must be TYPE_APPLICATION_OVERLAY; before that it is TYPE_SYSTEM_ALERT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                }
                alert.show();
            }
        });
    }

    /**
     * At most one of windows 814 and 815 stays open. Mode 1003 maps to 815 and mode 1002 to 814,
     * each shown only while bcStateCode is 1003. Any other mode closes both.
     */
    private void updateMicButtons() {
        switch (micMode) {
            case 1003:
                if (bcStateCode == 1003) {
                    showWindow(815);
                } else {
                    closeWindow(815);
                }
                closeWindow(814);
                break;
            case 1002:
                if (bcStateCode == 1003) {
                    showWindow(814);
                } else {
                    closeWindow(814);
                }
                closeWindow(815);
                break;
            default:
                closeWindow(814);
                closeWindow(815);
                break;
        }
    }

    private void checkMicVolume() {
        if (audioManager == null) {
            Log.w(TAG, "no AudioManager");
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Mic off gives 1004. With the mic on, dontShowLarge gives 1001, a volume of 1 or more
        // gives 1003, and 0 gives 1002. A negative volume gives -1, which shows nothing.
        int state;
        if (!micOn) {
            state = 1004;
        } else {
            if (dontShowLarge) {
                state = 1001;
            } else if (lastVolume >= 1) {
                state = 1003;
            } else if (lastVolume == 0) {
                state = 1002;
            } else {
                state = -1;
            }
        }
        // The icon is refreshed even when the state has not changed.
        updateMicIcon(micMode);
        // Each state notifies the user once, until a different state is reached.
        if (callingStateA == state) {
            return;
        }

        Window window = getWindow(806);
        // When bcStateCode is 1003, the notice always proceeds. Otherwise it needs window 806 open
        // and a micMode other than 1002 or 1003.
        if (bcStateCode == 1003) {

        } else if (window == null) {
            return;
        } else if (micMode == 1002 || micMode == 1003) {
            return;
        }
        // The runnable reads the field when it runs, so a later call made before it runs can
        // change which notice appears.
        callingStateA = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (callingStateA) {
                    case 1002:
                        showMicDialog(getString(R.string.micro_no_volume));
                        break;
                    case 1004:
                        AvtToast.makeText(
                                getBaseContext(),
                                R.string.model_description4, Toast.LENGTH_LONG).show();
                        break;
                    case 1001:
                        showMicDialog(getString(R.string.micro_with_headphone));
                        break;
                    case 1003:
                        AvtToast.makeText(
                                getBaseContext(),
                                R.string.micro_with_volume, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    private void showMicDialog(String micInfo) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  //XML Layout to View Object 으로의 변환
        View dialogView = inflater.inflate(R.layout.dialog_microphone, null);
        if (dialogView != null) {
            View ok = dialogView.findViewById(R.id.text_micro_ok);
            if (ok != null) {
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        micDialog.dismiss();
                    }
                });
            }
            TextView description = (TextView) dialogView.findViewById(R.id.text_micro_descrpiton);
            if (description != null) {
                description.setText(micInfo);
            }
        }

        AlertDialog.Builder leaveAlert = new AlertDialog.Builder(getBaseContext(), R.style.AppTheme_Dialog_Alert)
                .setView(dialogView);
        // Dismiss the old dialog before the field is replaced, so at most one mic dialog is
        // showing and the OK button closes the current one.
        if (micDialog != null) {
            micDialog.dismiss();
        }
        micDialog = leaveAlert.create();
        if (micDialog.getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                micDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                micDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        micDialog.show();
    }

    private void exitStreamer() {
        handleStreamEnded();
    }

    private void showLeaveDialog() {
        // Closes the notification shade and other system dialogs so the leave dialog is visible.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        AlertDialog.Builder leaveAlert = new AlertDialog.Builder(getBaseContext(), R.style.AppTheme_Dialog_Alert)
                .setMessage(R.string.leave_app_message)
                .setPositiveButton(R.string.gamelist_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLeaveApp();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling brings the control window 806 back.
                        exitDialog.dismiss();
                        restoreWindow(806);
                    }
                });
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        exitDialog = leaveAlert.create();
        if (exitDialog.getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                exitDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                exitDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        exitDialog.show();
    }

    private void refreshChatRoom() {
        // With this flag, chat depends on the streaming state. Without it, chat depends on whether
        // the CDN supports a chat room.
        if (getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming)) {
            redrawPanels(chatOnlyWhenStreaming);
        } else {
            redrawPanels(cdnClient.isSupportChatRoom());
        }
    }

    private void redrawPanels(boolean withChat) {
        Window msgWindow = getWindow(806);
        // The panel is rebuilt only in app state 101 and only while window 806 exists.
        if (appState == 101 && msgWindow != null) {
            refreshWindow(806);
            ViewGroup view = (ViewGroup) msgWindow.findViewById(R.id.content);
            if (view != null) {
                // Keep the scroll position across the rebuild. With autoScroll on and 10 cached
                // messages, the list jumps to index 9, the newest.
                int lastpos = 0;
                if (chatListView != null) {
                    lastpos = chatListView.getLastVisiblePosition();
                }
                if (autoScroll && chatMessages.size() > 0) {
                    lastpos = chatMessages.size() - 1;
                }
                // clear window messages
                view.removeAllViews();

                createControlPanel(view, withChat);

                if (chatListView != null) {
                    chatListView.setSelection(lastpos);
                }
            }
        }
        updateDisplayWindow();
        // Window 813 is brought above the rebuilt panel.
        if (getWindow(813) != null) {
            refreshWindow(813);
            bringToFront(813);
        }
        if (getWindow(821) != null) {
            // Window 821 is raised only when its visibility is non-zero.
            if (getWindow(821).visibility != 0) {
                bringToFront(821);
            }
        }
        refreshWindow(821);
    }

    private void updateDisplayWindow() {
        Window fullscreenWindow = getWindow(809);
        if (fullscreenWindow != null) {
            // true asks for the width and false for the height.
            fullscreenWindow.displayWidth = getDisplayDimension(true);
            fullscreenWindow.displayHeight = getDisplayDimension(false);
            refreshWindow(809);
            updateFullscreenLayout();
        }
    }

    /**
     * Unlike updateDisplayWindow, this only stores the size and does not refresh the window.
     */
    private void updateWindowSize(int id) {
        Window window = getWindow(id);
        if (window != null) {
            window.displayWidth = getDisplayDimension(true);
            window.displayHeight = getDisplayDimension(false);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        stopAudioRecorder();
        if (getWindow(806) != null) {
            // Zero visibility stops the rotation thread from posting further updates before its
            // flag is cleared.
            getWindow(806).visibility = 0;
        }
        hideAllWindows();
        stopPanelRotation();
        stopChatSession();
        if (getResources().getBoolean(R.bool.feature_enable_accessibility)) {
            // Unbinds only under the same feature flag, so the flag must match the one used when
            // binding.
            unbindService(accessibilityConnection);
        }
        unregisterReceiver(configReceiver);
        unregisterHeadsetObserver();
        super.onDestroy();
        windowIds.clear();
        if (uvcCameraHelper != null) {
            uvcCameraHelper.unregister();
        }
        previewTexture = null;
        ((StreamerApplication) getApplication()).setMultiWindowEnabled(false);
    }
}
