/*
 * Extends AbstractCameraService as a bound service and exposes it through an AIDL stub whose
 * methods mostly forward to the inherited do* and lifecycle methods. A client activity registers
 * itself to receive camera, focus, volume and bitrate callbacks, and each callback is dropped
 * while none is registered. Registering starts preview and audio capture. If an earlier unregister
 * stopped a live stream with the resume flag set, a background thread waits until preview and
 * camera are ready and then restarts streaming to the last URL. Unregistering stops streaming,
 * preview and audio and clears the activity.
 */
package com.sollalor.screenstreamer;

import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.util.Log;

import com.sollalor.averstreamerapp.AIDLCameraStreamer;
import com.sollalor.averstreamerapp.AbstractCameraService;
import com.sollalor.averstreamerapp.AbstractCameraStreamer;
import com.sollalor.averstreamerapp.BcCallbackSettings;
import com.sollalor.averstreamerapp.CameraUtils;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.util.DeviceManager;

public class ServiceCameraStreamer extends AbstractCameraService implements CdnResultCallback {
    private static final String TAG = "ServiceCameraStreamer";

    /**
     * The registered client: null before registerActivity2 and after unregisterActivity2, and each
     * callback below checks it before use.
     */
    protected AbstractCameraStreamer activity;
    /**
     * Returned to clients by onBind; the cdnState and needResume accessors in it read and write
     * this service's fields directly.
     */
    private final AIDLCameraStreamer.Stub binder = new AIDLCameraStreamer.Stub() {
        @Override
        public void signInToCdn(int cdnApiType) {
            signIn(cdnApiType);
        }

        @Override
        public void signOutFromCdn() {
            signOut();
        }

        @Override
        public void startStreaming(String domain) {
            startStreaming2(domain);
        }

        @Override
        public void stopStreaming() {
            stopStreaming2(false);
        }

        @Override
        public boolean isStreaming() {
            return isLiveStreaming();
        }

        @Override
        public void registerActivity(AbstractCameraStreamer activity) {
            registerActivity2(activity);
        }

        @Override
        public void unregisterActivity(AbstractCameraStreamer activity) {
            unregisterActivity2(activity);
        }

        @Override
        public void surfaceChange(int format, int width, int height, int reserved) {
            // The surface holder comes from the registered activity, so a surface change before
            // registration is only logged.
            if (activity != null)
                onSurfaceChanged(activity.getSurfaceHolder(), format, width, height);
            else
                Log.w(TAG, "not yet register Activity...");
        }

        @Override
        public void surfaceDestroy() {
            onSurfaceDestroy();
        }

        @Override
        public int[] getPhysicalCameraList() {
            return doGetCameraList();
        }

        @Override
        public void setCameraSource(int cameraIndex) {
            doSetCameraSource(cameraIndex);
        }

        @Override
        public int getCameraSource() {
            return doGetCameraSource();
        }

        @Override
        public boolean supportZoom() {
            return doGetCameraSupportZoom();
        }

        @Override
        public boolean focusOnTouch(float x, float y, float rx, float ry) {
            return doFocusOnTouch(x, y, rx, ry);
        }

        @Override
        public void setCameraAutoFocus() {
            doCameraAutoFocus();
        }

        @Override
        public String getCameraFocusMode() {
            return doGetCameraFocusMode();
        }

        @Override
        public void setCameraZoom(int zoom) {
            doSetCameraZoom(zoom);
        }

        @Override
        public int getCameraZoom() {
            return doGetCameraZoom();
        }

        @Override
        public int getCameraMaxZoom() {
            return doGetCameraMaxZoom();
        }

        @Override
        public void setMicrophoneMute(boolean mute) {
            doSetMicrophoneMute(mute);
        }

        @Override
        public void setVolumeAdjustment(int amount) {
            doSetVolumeAdjustment(amount);
        }

        @Override
        public void setCameraFlash(boolean enabled) {
            doSetCameraFlashMode(0, enabled);
        }

        @Override
        public int getCameraFlash() {
            return doGetCameraFlashMode(0);
        }

        @Override
        public int OrientationChanged (int direction){
            return onCameraOrientationChanged(direction);
        }

        @Override
        public int getCdnState() {
            return cdnState;
        }
        @Override
        public boolean getNeedResume() {
            return needResume;
        }
        @Override
        public void initState(int state) {
            cdnState = state;
        }

        @Override
        public void runCameraPreview() {
            startCameraPreview();
        }

        @Override
        public void setFilterType(int type) {
            setDoFilterType(type);
        }

        @Override
        public void setLiveIsEnd(boolean isEnd) {
            setLiveIsEndFlag(isEnd);
        }

        @Override
        public boolean getLiveIsEnd() {
            return getLiveIsEndFlag();
        }

        @Override
        public void setTextureAlpha(float alpha) {
            setTextureAlphaValue(alpha);
        }

        //BC310 special
        @Override
        public String getBc310BatteryInfo() {
            // Returns null here, like the other getters in this group, while the setters and
            // start/stop calls below do nothing in this service.
            return null;
        }

        @Override
        public String getBCIP() {
            return null;
        }

        @Override
        public boolean isBCStreaming() {
            return false;
        }

        @Override
        public boolean isBCconnect() {
            return false;
        }

        @Override
        public void pauseBC310Streaming() {

        }

        @Override
        public void resumeBC310Streaming() {

        }

        @Override
        public void setBc310BatteryDeadCallback(BcCallbackSettings cb) {

        }

        @Override
        public void setBCIP(final String ip) {

        }

        @Override
        public void setBCStreaming(final boolean isStreaming) {

        }

        @Override
        public void startBc310Streaming() {

        }

        @Override
        public void startBCconnect() {

        }

        @Override
        public void stopBc310Streaming() {

        }

        @Override
        public void stopBCconnect() {

        }

        @Override
        public void updateBc310CdnConfig(int type) {

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Counts bindings so onUnbind can log when the count reaches zero; onRebind increments it
        // too.
        bindCount++;
        Log.d(TAG, ">>> onBind " + bindCount);
        return this.binder;
    }

    private int bindCount=0;
    @Override
    public void onRebind(Intent intent){
        bindCount++;
        Log.d(TAG, ">>> onRebind " + bindCount);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        Log.d(TAG, ">>> onUnbind " + bindCount);

        if ( bindCount <= 0 ) {
            Log.w(TAG, "no one is using me...");
        }

        // Returning true makes the system call onRebind, not onBind, when clients bind again,
        // which keeps bindCount balanced.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service itself is passed as the CdnResultCallback, so CDN results arrive in
        // onResult.
        cdnManager = new CdnFactory(getBaseContext(), this);
        cdnManager.notifyStatus(79110);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cdnManager != null)
            cdnManager.disconnect();
    }

    protected void signIn(int cdnApiType) {
        Log.d(TAG, "sign in " + cdnApiType);

        cdnManager.notifyStatus(79110);
    }

    protected void signOut() {
        Log.d(TAG, "sign out");

        cdnManager.disconnect();
    }

    protected void registerActivity2(AbstractCameraStreamer activity) {
        enableOrientationListener(true);
        this.activity = activity;
        Log.i(TAG, "initialActivity live="+isLiveStreaming() );

        // Starts preview only when the surface exists and preview is not yet running, so
        // re-registering with a running preview does not restart it.
        if (isPreviewSurfaceReady() && !isPreviewReady())
            startCameraPreview();

        initBandwidthControl();
        initVolumeControl();

        initAudioRecorder(getAudioSource());
        startAudioRecorder();

        // Starts at most one resume thread: a new one is made only when none exists or the last
        // one has ended. needResume is set by stopStreaming2(true), called from
        // unregisterActivity2.
        if(needResume && (resumeThread == null || !resumeThread.isAlive())){
            Log.i(TAG, "resume rtmp:"+rtmpUrl);
            resumeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 300 ms until preview is ready and openCamera has set streamOpen;
                    // an interrupt is logged and the loop goes on.
                    while(!isPreviewReady() || !streamOpen ){
                        try {
                            Log.i(TAG, "resume rtmp:"+isPreviewReady()+"/open="+streamOpen );
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reads the field once into a local, so an unregister that nulls it between
                    // the check and the calls cannot cause a null dereference.
                    AbstractCameraStreamer current = ServiceCameraStreamer.this.activity;
                    if(current != null) {
                        startStreaming2(rtmpUrl);
                        current.setLoadingVisible(false, 0, 5002);
                    } else
                        Log.e(TAG, "activity is null, don't start the rtmp");
                }
            });
            resumeThread.start();
        }
    }

    protected void unregisterActivity2(AbstractCameraStreamer activity) {
        Log.d(TAG, "unregisterActivity "+isLiveStreaming() + " status:"+cdnState);

        if(isLiveStreaming() ){
            // For these two CDN states the stream stops with the resume flag, so the next
            // registerActivity2 restarts it; any other state clears the flag.
            if(cdnState == 203 || cdnState == 322)
                stopStreaming2(true);
            else
                stopStreaming2(false);
        }

        stopCameraPreview();
        stopAudioRecorder();
        this.activity = null;

        enableOrientationListener(false);
    }

    private boolean streamOpen = false;
    private Thread resumeThread;
    private String rtmpUrl="";
    protected void startStreaming2(final String url) {
        Log.i(TAG, "startStreaming: "+url);

        // Kept for a later resume and also saved in the streaming settings.
        rtmpUrl = url;
        O110Settings.getInstance(this).setStreamUrl(rtmpUrl);

        //reset Speaker
        DeviceManager.setSpeakerOn(getApplicationContext(), true);
        // Runs the resolution change and broadcast start off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On devices flagged by shouldReset480p, a height of 480 or 240 is first switched
                // to 640x360 and then back. For example, 854x480 goes to 640x360 and returns to
                // 854x480 before broadcasting starts.
                if (mDeviceInfo.shouldReset480p()) {
                    IAVerStreamer.Size size = getResolution();
                    if (size.height == 480 || size.height == 240) {
                        setResolution(640, 360);
                        setResolution(size);
                    }
                }

                startBroadcast();
            }
        }).start();
    }

    protected void stopStreaming2(boolean needResume) {
        Log.i(TAG ,"stopRtmp Streaming need resume:"+needResume);

        // Overwrites needResume on every stop, so a plain stop cancels any pending resume.
        if(needResume)
            this.needResume = true;
        else
            this.needResume = false;

        stopBroadcast();
        // Clearing streamOpen makes any later resume thread wait until the camera is opened again.
        setStreamOpen(false);

    }

    @Override
    protected void onRtmpStatus(IAVerStreamer.EnumRtmpStatus status) {
        // Only logs the status value in hex; for example, 255 prints as FF.
        Log.d(TAG, String.format("status = %X", status.value()) );
    }

    @Override
    protected void onRtmpBitrate(double bitrate, double fps) {
        if (activity != null)
            activity.onRtmpBitrate(bitrate, fps);
    }

    @Override
    protected boolean openCamera(boolean blFrontPreview){
        boolean isOpen = super.openCamera(blFrontPreview);

        O110Settings setting = O110Settings.getInstance(getBaseContext());
        IAVerStreamer.Size oldSize = setting.getVideoResolutionSize();

        // For devices flagged by shouldResetPreview, and with a live activity, the resolution
        // passes through an intermediate size and back to the saved one. Example: a saved 1280x720
        // has a shorter side of 720, which is over 480, so 800x480 is set first and then 1280x720
        // again; a saved 640x480 passes through 1280x720.
        if (isOpen && mDeviceInfo != null && mDeviceInfo.shouldResetPreview()
                && activity != null && !activity.isFinishing()) {
            //change to valid resolution first
            isOpen = (Math.min(oldSize.width, oldSize.height) <= 480)? setResolution(1280, 720, false):setResolution(800, 480, false);

            //the new resolution set to preview
            if(isOpen && activity != null && !activity.isFinishing()) {
                isOpen = setResolution(oldSize.width, oldSize.height);
            }

            // A failure in either step is reported through openCameraFailed, which notifies the
            // activity if one is registered.
            if (!isOpen) {
                openCameraFailed(new Exception("change resolution failed"));
            }
        }

        // The result after any resolution pass becomes streamOpen, which the resume thread waits
        // on.
        setStreamOpen(isOpen);
        return isOpen;
    }

    @Override
    protected void openCameraSuccess(Camera camera, IAVerStreamer.EnumVideoSource source) {
        if (activity != null)
            activity.onCameraOpen(source.toValue(), CameraUtils.supportZoom(m_Camera), CameraUtils.supportFocus(m_Camera));
    }

    @Override
    protected void openCameraFailed(Exception e) {
        if (activity != null)
            activity.onCameraFailed(getVideoSource().toValue(), e);
    }

    @Override
    protected void closeCamera(IAVerStreamer.EnumVideoSource source) {
        if (activity != null)
            activity.onCameraClose(source.toValue());
    }

    @Override
    protected void refreshDisplayAspectRatio(int width, int height) {
        if (activity != null)
            activity.refreshDisplayAspectRatio(width, height);
    }

    @Override
    protected void onCameraAutoFocusCallback(boolean success, int id)
    {
        if(activity != null)
            activity.onAutoFocus(success, id);
    }

    private void setStreamOpen(boolean isOpen){
        streamOpen = isOpen;
    }

    /**
     * Created in onCreate; signIn and signOut use it without a null check, so they depend on
     * onCreate having run.
     */
    protected CdnFactory cdnManager;
    /**
     * Written only by stopStreaming2; read by registerActivity2 and exposed through the binder.
     */
    protected boolean needResume = false;
    /**
     * Set by clients through initState and read by unregisterActivity2 to choose whether the
     * stream should resume.
     */
    protected int cdnState = 0;

    /***** callback from cdn *****/
    @Override
    public void onResult(int status, String statusText) {
        // Only status 200 is acted on, by logging the RTMP URL; every other status is ignored.
        switch (status) {
            case 200:
                Log.d(TAG, "rtmp: " + cdnManager.getRtmpUrl());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onVolume(Integer volume) {
        if (activity != null)
            activity.onVolume(volume);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Releases the audio recorder, the camera and the CDN connection when the app's task is
        // removed.
        stopAudioRecorder();
        closeCamera();
        if (cdnManager != null)
            cdnManager.disconnect();
    }
}
