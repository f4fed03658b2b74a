/*
 * Robolectric tests drive screen streaming end to end. goLive registers a fake H.264 codec, an AAC
 * encoder, a microphone that plays a tone, a custom RTMP token, one listed game and the two bound
 * services' binders. It then taps the game, answers the consent request with a proxy projection
 * and waits until the streamer's binder reports streaming. Each test then stops the stream in a
 * different way or opens the facecam window, and checks the streaming state and the engine's send
 * bitrate. waitFor moves the main looper's clock forward while sleeping real time, and
 * leaveTheStreamer stops everything after each test.
 */
package com.sollalor.screenstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.projection.IMediaProjection;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.screenstreamer.cdn.CustomControlService;
import com.sollalor.screenstreamer.cdn.CustomRtmpStore;
import com.sollalor.screenstreamer.ui.GameListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Screen streaming as the user meets it: a game picked in the game list, screen-capture consent,
 * the service's floating windows, the stream to a custom RTMP address and its stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStreamingTest {

    /**
     * Used only to read the engine's send bitrate, and called directly to stop sending in the
     * network test; it is never started here.
     */
    private final AVerStreamWraper engine = new AVerStreamWraper();
    private ServiceScreenStreamer service;
    /**
     * Assigned near the end of goLive from the same service instance's onBind.
     */
    private AIDLScreenStreamer streamer;

    @Test
    public void pickedGameGoesLiveAndBuffersReachTheEngine() throws Exception {
        goLive();
        // With no quality chosen the encoder gets the default 2048 kbps, in bps.
        assertEquals(2048 * 1024, streamer.getBitRate());

        // The engine is one per process: any wrapper reads what the streamer's wrapper was sent.
        waitFor(() -> engine.getAverageSendBitrate() > 0);
    }

    @Test
    public void liveButtonOnTheControlPanelStopsTheStream() throws Exception {
        goLive();
        // The test's own comments name window 806 as the control panel; its live frame may not be
        // enabled at first, so the test waits before clicking.
        View live = service.getWindow(806).findViewById(R.id.frame_live);
        waitFor(live::isEnabled);

        live.performClick();

        assertStopped();
    }

    @Test
    public void stopBroadcastStopsTheStream() throws Exception {
        goLive();

        // Robolectric delivers broadcasts on the main looper, so idle() runs the receiver before
        // the assertions.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.sollalor.screenstreamer.STOP_BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();

        assertStopped();
    }

    @Test
    public void streamStopsWhenTheNetworkStaysLost() throws Exception {
        goLive();
        // Waiting until data flows means the later stop comes from the lost network, not from a
        // stream that never started.
        waitFor(() -> engine.getAverageSendBitrate() > 0);

        // The network goes; with it the RTMP connection, so the engine sends no more.
        TestDevice.setNetwork(null);
        engine.stop();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // The service waits 15 s (default_network_disconnect_timeout) for the connection to return.
        for (int i = 0; i < 60 && streamer.isStreaming(); i++) {
            // Each pass moves the main looper forward 1 s of device time and sleeps 50 ms of real
            // time; 60 passes cover 60 s, four times the 15 s wait, and the loop ends early once
            // streaming stops.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }

        assertFalse(streamer.isStreaming());
    }

    @Test
    @Config(shadows = {CameraOnCallerLooper.class, SessionWithNoCapturesInFlight.class})
    public void facecamWindowShowsTheFrontCameraOverTheStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Declares the front-camera feature, and the next lines register camera "1" as
        // front-facing with a single 1280x720 PRIVATE output size to preview at.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
        // Granted up front, so a camera permission check passes without any request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        goLive();

        // Tapping the control panel's camera toggle brings up window 804, whose texture view holds
        // the preview.
        service.getWindow(806).findViewById(R.id.toggle_fullscreen_camera).performClick();
        // Android makes the preview's texture when it first draws the camera window.
        TextureView preview = service.getWindow(804).findViewById(R.id.texture);
        // The test supplies the texture itself and fires onSurfaceTextureAvailable at 320x180; the
        // idle that follows runs the camera callbacks posted to the main looper.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 180);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(service.getWindow(804).getParent());
        assertTrue(streamer.isCameraOpened());
        assertTrue(streamer.isStreaming());
    }

    @After
    public void leaveTheStreamer() throws Exception {
        // stopAll and onDestroy end the stream and the service's windows so that nothing carries
        // over into the next test.
        if (service != null) {
            streamer.stopAll();
            service.onDestroy();
        }
    }

    private void assertStopped() throws Exception {
        assertFalse(streamer.isStreaming());
        // A delta of 0 means the average send bitrate must read exactly zero after the stop.
        assertEquals(0, engine.getAverageSendBitrate(), 0);
    }

    /** From the game list to a running stream; returns when the encoder streams. */
    private void goLive() throws Exception {
        StreamerApplication app = (StreamerApplication) RuntimeEnvironment.getApplication();
        // Wi-Fi is set before anything starts, so the service sees a connected network.
        TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
        CustomRtmpStore store = CustomRtmpStore.create(app);
        // Adds one custom RTMP server with the stream key key1 and selects it as the destination.
        store.selectToken(store.addToken("mine", "rtmp://media.example/live", "key1"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("cdn_switch_79111", 99).commit();

        // The phone's H.264 encoder.
        MediaCodecInfo.CodecProfileLevel main = new MediaCodecInfo.CodecProfileLevel();
        main.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        main.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        // An encoder for AVC at up to 1920x1080, Main profile level 4.1, taking surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{main})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());

        // Its AAC encoder (Robolectric's codec) and a microphone that hears a tone.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        // Each read fills the buffer with 16-bit samples of 1000 and sleeps 5 ms, so audio arrives
        // at a steady pace rather than in a tight loop.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // The test i + 1 < sizeInBytes keeps putShort inside the requested size; for
                // example, size 7 writes shorts at 0, 2 and 4.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    buffer.putShort(i, (short) 1000);
                }
                SystemClock.sleep(5);
                // Returns the even count that was written: 7 & ~1 = 6.
                return sizeInBytes & ~1;
            }
        });

        // A game installed on the phone and already on the list.
        ComponentName game = new ComponentName("com.example.chess", "com.example.chess.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // With a MAIN/LAUNCHER filter the package manager treats the game activity as launchable.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        app.getSharedPreferences("game_list_store", 0).edit().putString("game_list",
                "Chess<AVT>com.example.chess:com.example.chess.Main<AVT>0<AVT>0<AVT>null<AVTn>").commit();

        // Android would start the bound services; here their binders are handed to bindService.
        Intent cdn = new Intent(app, CustomControlService.class);
        // Binding to CustomControlService now yields the binder of a service instance created just
        // for this.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cdn, cdn.getComponent(),
                Robolectric.buildService(CustomControlService.class, cdn).create().get().onBind(cdn));
        Intent bind = new Intent(app, ServiceScreenStreamer.class);
        // One instance backs both the activity's bindService and the test's later onBind call, so
        // both talk to the same service.
        service = Robolectric.buildService(ServiceScreenStreamer.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));

        GameListActivity activity = Robolectric.buildActivity(GameListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_allgame);
        // The list may fill after setup, so the test waits until its adapter holds exactly the one
        // stored game.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);

        // The consent dialog answers OK with a projection token.
        ShadowActivity shadow = shadowOf(activity);
        // The consent request is the activity started for result; answering it with RESULT_OK and
        // the proxy projection lets the flow finish the list and launch the game's package.
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertNotNull(consent);
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, projectionGrant());
        assertTrue(activity.isFinishing());
        assertEquals("com.example.chess", shadow.getNextStartedActivity().getComponent().getPackageName());
        // The control panel floats over the game.
        assertNotNull(service.getWindow(806).getParent());

        // The custom RTMP service reports its address; the stream starts by itself.
        streamer = AIDLScreenStreamer.Stub.asInterface(service.onBind(bind));
        // Binder calls declare RemoteException, which BooleanSupplier can't throw, so it is
        // rethrown as an AssertionError.
        waitFor(() -> {
            try {
                return streamer.isStreaming();
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Android runs a capture session's callbacks on the caller's looper when no Handler is given
     * (the app gives none); Robolectric's camera needs one.
     */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class CameraOnCallerLooper extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // With a null handler, callbacks go to a Handler on the calling thread's looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Robolectric's session runs no captures, so there are none to abort when it closes. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class SessionWithNoCapturesInFlight extends ShadowCameraCaptureSessionImpl {
        /**
         * An empty body replaces the shadowed abortCaptures.
         */
        @Implementation
        protected void abortCaptures() {
        }
    }

    /** The result Intent of the system's consent dialog: it carries the projection's binder. */
    private static Intent projectionGrant() {
        // Dynamic proxy: boolean methods return true, int methods return 0 and all others return
        // null, so calls on it succeed with no system service behind them.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? (Object) 0 : null);
        // queryLocalInterface returns the proxy for any descriptor, so the Stub's asInterface on
        // this binder yields the proxy directly, with no IPC.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Intent data = new Intent();
        // The result Intent carries the binder under this extra key, which the media projection
        // manager reads.
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return data;
    }

    /** Runs the main looper (its clock too) until the condition holds or 20 s have passed. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 passes of 100 ms give 40 s of device time, and the 50 ms sleeps give 20 s of real
        // time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checks again after the loop, so a timeout fails with an assertion instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }
}
