/*
 * Shows a UVC camera preview in a TextureView and can copy the same frames into a video encoder,
 * with an effect filter and an optional blended background image. When the view's SurfaceTexture
 * becomes available, a RenderThread builds an EGL context on it plus a separate camera
 * SurfaceTexture. UVCCamera writes into a Surface over that camera texture, and each frame is
 * drawn on the render thread to the view and, while encoding, to the encoder's input surface.
 * UI-thread calls reach the render thread only as RenderHandler messages, and getCameraTexture and
 * resize block on a shared lock until the render thread notifies it.
 */
package com.sollalor.screenstreamer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.sollalor.filter.EffectRenderer;
import com.sollalor.filter.EffectRenderer.FilterType;
import com.sollalor.util.SollaLorCodec;
import com.serenegiant.usb.UVCCamera;

/**
 * Surface(TextureView)を持つViewクラス
 */
public class UvcCameraTextureView extends com.serenegiant.widget.AspectRatioTextureView
        implements TextureView.SurfaceTextureListener, com.serenegiant.widget.CameraViewInterface {

    /**
     * Created on the first onSurfaceTextureAvailable and cleared in onSurfaceTextureDestroyed;
     * every setter below does nothing while it is null.
     */
    private RenderHandler renderHandler;
    private boolean surfaceReady;
    /**
     * Cached Surface that wraps the camera texture. startPreview hands it to UVCCamera, and it is
     * released when the view's texture is destroyed.
     */
    private Surface surface;
    private com.serenegiant.widget.CameraViewInterface.Callback callback;

    public UvcCameraTextureView(final Context context) {
        this(context, null, 0);
    }

    public UvcCameraTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UvcCameraTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    /**
     * The texture passed in is the view's own output and serves as the EGL window; the camera
     * texture is separate. If availability arrives again while the handler is still alive, only a
     * resize happens, and it blocks until the render thread has applied the size.
     */
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        if (renderHandler == null) {
            // Blocks until the new render thread has prepared its Looper and created its handler.
            renderHandler = RenderHandler.create(surface, width, height);
        }
        else {
            renderHandler.resize(width, height);
        }
        surfaceReady = true;
        if (callback != null) {
            // getSurface asks the render thread for the camera texture, so on the first call this
            // step also creates that texture.
            callback.onSurfaceCreated(this, getSurface());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        if (renderHandler != null) {
            renderHandler.resize(width, height);
        }
        if (callback != null) {
            callback.onSurfaceChanged(this, getSurface(), width, height);
        }
    }

    /**
     * Teardown runs in order: stop the render thread, tell the callback, then drop the cached
     * Surface. Returning true lets the TextureView release its own SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        if (renderHandler != null) {
            // release only posts a quit; the GL objects are freed later, on the render thread,
            // once its loop exits.
            renderHandler.release();
            renderHandler = null;
        }
        surfaceReady = false;
        if (callback != null) {
            // With renderHandler already null, getSurface can only return the cached Surface,
            // which has not yet been released at this point.
            callback.onSurfaceDestroy(this, getSurface());
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
    }

    public void setCallback(com.serenegiant.widget.CameraViewInterface.Callback callback) {
        this.callback = callback;
    }

    /**
     * SurfaceTextureから生成したSurfaceを取得する(未生成の場合は生成する)
     */
    public Surface getSurface() {
        // Only the first call, or the first after destruction, reaches getSurfaceTexture. Each
        // such call makes the render thread build a fresh camera texture, so the cache keeps later
        // callers on the same texture.
        if (surface == null) {
            final SurfaceTexture texture = getSurfaceTexture();
            if (texture != null) {
                this.surface = new Surface(texture);
            }
        }
        return surface;
    }

    /**
     * 描画スレッドが持つカメラ用テクスチャを取得する
     */
    @Override
    public SurfaceTexture getSurfaceTexture() {
        // Overrides TextureView's accessor to return the render thread's camera texture rather
        // than the view's own, and blocks the caller until the render thread has created it.
        return renderHandler != null ? renderHandler.getCameraTexture() : null;
    }

    /**
     * プレビューを開始する
     */
    public boolean startPreview(final UVCCamera camera, final int width, final int height, final int pixelFormat) {
        if (camera == null) {
            Log.e("UvcCameraTextureView", "unable to start preview, null pointer");
            return false;
        }

        // The six-argument form is tried first. If UVCCamera rejects it with
        // IllegalArgumentException, the three-argument form is tried with the same size and
        // format. A second rejection returns false before any display is set or preview started.
        try {
            camera.setPreviewSize(width, height, 1, 60, pixelFormat, 1.0f);
        }
        catch (final IllegalArgumentException e) {
            Log.e("UvcCameraTextureView", String.format("unable to set %dx%d", width, height));
            try {
                Log.w("UvcCameraTextureView", "open by default values...");
                camera.setPreviewSize(width, height, pixelFormat);
            }
            catch (final IllegalArgumentException e1) {
                Log.e("UvcCameraTextureView", "unable to start preview: " + e1.getMessage());
                return false;
            }
        }
        // The camera writes frames into the camera texture through this Surface, and each
        // delivered frame raises onFrameAvailable, which leads to a draw on the render thread.
        camera.setPreviewDisplay(getSurface());
        camera.startPreview();
        return true;
    }

    /**
     * プレビューを停止する
     */
    public void stopPreview(final UVCCamera camera) {
        if (camera == null) {
            Log.e("UvcCameraTextureView", "unable to stop preview, null pointer");
            return;
        }

        camera.stopPreview();
    }

    /**
     * {@link RenderHandler#sendEncoder(SollaLorCodec)}でエンコーダを渡してから、エンコードを開始する。
     */
    public void startEncoding(final SollaLorCodec encoder) {
        // Both messages go to the same queue, so the encoder is stored on the render thread before
        // encoding starts.
        if (renderHandler != null) {
            renderHandler.sendEncoder(encoder);
            renderHandler.startEncoding();
        }
    }

    public void stopEncoding() {
        if (renderHandler != null) {
            renderHandler.stopEncoding();
        }
    }

    public void setEffect(final FilterType type) {
        if (renderHandler != null) {
            renderHandler.setEffect(type);
        }
    }

    public void setBackgroundBitmap(final Bitmap bitmap) {
        if (renderHandler != null) {
            renderHandler.setBackgroundBitmap(bitmap);
        }
    }

    public void setBackgroundBitmapAlpha(final float alpha) {
        if (renderHandler != null) {
            renderHandler.setBackgroundAlpha(alpha);
        }
    }

    public void setDelayInFrames(final int frames) {
        if (renderHandler != null) {
            renderHandler.setDelayFrames(frames);
        }
    }

    public void setVideoEncoder(final com.serenegiant.encoder.IVideoEncoder encoder) {
    }

    /**
     * 描画スレッド上で処理を行う{@link Handler}。
     * カメラ用SurfaceTextureのフレーム到着通知も受け取る。
     */
    private static final class RenderHandler extends Handler implements SurfaceTexture.OnFrameAvailableListener {
        /**
         * Set to null on the render thread when MSG_QUIT is handled; after that, handleMessage
         * ignores any message still queued.
         */
        private RenderThread renderThread;
        /**
         * Cleared by release on the calling thread. Every sender checks it, so nothing new is
         * posted after release.
         */
        private boolean active = true;

        /**
         * 描画スレッドのハンドリングのためにハンドラを生成するコンストラクタ
         *
         * @param thread 新しく作成された描画スレッド
         */
        private RenderHandler(final RenderThread thread) {
            // The no-argument Handler constructor binds to the Looper of the constructing thread,
            // which is why RenderThread.run creates the handler only after Looper.prepare.
            super();
            this.renderThread = thread;
        }

        /**
         * 描画スレッドとハンドラの実体を生成する
         *
         * @return ハンドラ
         */
        private static RenderHandler create(final SurfaceTexture texture, final int width, final int height) {
            // The thread builds the handler itself, so create can only return once the thread has
            // started and reached its loop.
            final RenderThread thread = new RenderThread(texture, width, height);
            thread.start();
            return thread.awaitHandler();
        }

        /**
         * The what codes only need to be distinct from one another; handleMessage switches on
         * them.
         */
        private static final int MSG_ENCODER_SET = 2;

        /**
         * 描画スレッドで{@link RenderThread#setEncoder(com.sollalor.util.SollaLorCodec) renderThread.setEncoder}を呼び出す。
         */
        private void sendEncoder(final SollaLorCodec encoder) {
            if (active) {
                sendMessage(obtainMessage(MSG_ENCODER_SET, encoder));
            }
        }

        private static final int MSG_ENCODING_START = 6;

        private void startEncoding() {
            if (active) {
                sendEmptyMessage(MSG_ENCODING_START);
            }
        }

        private static final int MSG_ENCODING_STOP = 7;

        private void stopEncoding() {
            if (active) {
                sendEmptyMessage(MSG_ENCODING_STOP);
            }
        }

        private static final int MSG_EFFECT_SET = 8;

        private void setEffect(final FilterType type) {
            if (active) {
                sendMessage(obtainMessage(MSG_EFFECT_SET, type));
            }
        }

        private static final int MSG_EFFECT_BACKGROUND_BITMAP = 50;

        private void setBackgroundBitmap(final Bitmap bitmap) {
            if (active) {
                sendMessage(obtainMessage(MSG_EFFECT_BACKGROUND_BITMAP, bitmap));
            }
        }

        private static final int MSG_EFFECT_BACKGROUND_ALPHA = 51;

        private void setBackgroundAlpha(final float value) {
            if (active) {
                // The float is boxed into msg.obj and unboxed again by the cast in handleMessage.
                sendMessage(obtainMessage(MSG_EFFECT_BACKGROUND_ALPHA, value));
            }
        }

        private static final int MSG_EFFECT_DELAY_FRAMES = 52;

        private void setDelayFrames(final int value) {
            if (active) {
                // The frame count travels in arg1.
                sendMessage(obtainMessage(MSG_EFFECT_DELAY_FRAMES, value, 0));
            }
        }

        /**
         * 描画スレッドで{@link RenderThread#createCameraTexture}を呼び出し、生成された{@link SurfaceTexture}を取得する。
         */
        private static final int MSG_SURFACE_TXT_GET = 3;

        private SurfaceTexture getCameraTexture() {
            if (active) {
                // The lock is taken before posting, and createCameraTexture needs the same lock to
                // notify, so the notification cannot happen before wait starts. Calling this on
                // the render thread itself would block forever, because the message could never be
                // handled.
                synchronized (renderThread.lock) {
                    sendEmptyMessage(MSG_SURFACE_TXT_GET);
                    try {
                        renderThread.lock.wait();
                    }
                    catch (final InterruptedException ignored) { }
                    // Read while still holding the lock, after the render thread has assigned it.
                    return renderThread.cameraTexture;
                }
            }
            return null;
        }

        /**
         * 描画サイズの変更を送信し、処理が終わるまで待つ
         */
        private static final int MSG_SIZE_RESIZE = 4;

        private void resize(final int width, final int height) {
            if (active) {
                // Uses the same handshake as getCameraTexture. RenderThread.resize notifies on
                // every path, including an unchanged size, so a handled resize always wakes this
                // wait.
                synchronized (renderThread.lock) {
                    sendMessage(obtainMessage(MSG_SIZE_RESIZE, width, height));
                    try {
                        renderThread.lock.wait();
                    }
                    catch (final InterruptedException ignored) { }
                }
            }
        }

        /**
         * オブジェクトを廃棄する
         */
        private static final int MSG_QUIT = 9;

        private void release() {
            if (active) {
                // Pending frame and encoder messages are dropped, but other messages already
                // queued still run ahead of MSG_QUIT, in queue order.
                active = false;
                removeMessages(MSG_FRAME_AVAILABLE);
                removeMessages(MSG_ENCODER_SET);
                sendEmptyMessage(MSG_QUIT);
            }
        }

        // ---- SurfaceTexture.OnFrameAvailableListener ----

        /**
         * 新しいフレームの描画を指示する。
         */
        private static final int MSG_FRAME_AVAILABLE = 1;

        @Override
        public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
            // SurfaceTexture calls this whenever the camera delivers a frame. Posting a message
            // makes the draw run on the render thread, where the GL context is current.
            if (active) {
                sendEmptyMessage(MSG_FRAME_AVAILABLE);
            }
        }

        /**
         * 描画スレッド上でメッセージを{@link RenderThread}の処理に振り分ける
         */
        @Override
        public final void handleMessage(final Message msg) {
            if (renderThread == null) {
                return;
            }
            switch (msg.what) {
                case MSG_FRAME_AVAILABLE:
                    renderThread.drawFrame();
                    break;
                case MSG_SURFACE_TXT_GET:
                    renderThread.createCameraTexture();
                    break;
                case MSG_SIZE_RESIZE:
                    renderThread.resize(msg.arg1, msg.arg2);
                    break;
                case MSG_ENCODER_SET:
                    renderThread.setEncoder((SollaLorCodec) msg.obj);
                    break;
                case MSG_ENCODING_START:
                    renderThread.startEncoding();
                    break;
                case MSG_ENCODING_STOP:
                    renderThread.stopEncoding();
                    break;
                case MSG_EFFECT_SET:
                    renderThread.setEffect((FilterType) msg.obj);
                    break;
                case MSG_QUIT:
                    // Quitting the Looper ends Looper.loop in RenderThread.run, which then
                    // releases all GL resources.
                    Looper.myLooper().quit();
                    renderThread = null;
                    break;
                case MSG_EFFECT_BACKGROUND_BITMAP:
                    renderThread.setBackgroundBitmap((Bitmap) msg.obj);
                    break;
                case MSG_EFFECT_BACKGROUND_ALPHA:
                    renderThread.setBackgroundAlpha((float) msg.obj);
                    break;
                case MSG_EFFECT_DELAY_FRAMES:
                    renderThread.setDelayFrames(msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

    /**
     * 実際の描画が行われるスレッド
     */
    private static final class RenderThread extends Thread {
        /**
         * Shared with RenderHandler. Callers wait on it for the handler in awaitHandler and for
         * texture creation or resizing, and the render thread notifies it.
         */
        private final Object lock = new Object();
        private EffectRenderer effect;
        private EffectRenderer background;
        private SurfaceTexture cameraTexture;
        private final SurfaceTexture initialTexture;
        private int width, height;
        private SollaLorCodec encoder;
        private com.serenegiant.glutils.EGLBase.IEglSurface eglSurface;
        private com.serenegiant.glutils.EGLBase.IEglSurface encoderSurface;
        /**
         * -1 means no texture id has been taken from effect yet; releaseGl deletes the id only
         * when it is non-negative.
         */
        private int textureId = -1;
        private RenderHandler handler;
        /**
         * Share of the background in the encoded output, where 0 means none; the camera image gets
         * the rest.
         */
        private float backgroundAlpha = 0.0f;
        /**
         * Passed straight to Thread.sleep after every frame, so it is a time in milliseconds.
         */
        private int delayFrames = 0;
        private final float[] transformMatrix = new float[16];
        /**
         * Only the encoder branch of drawFrame depends on this flag; the display is drawn either
         * way.
         */
        private boolean encoding = false;
        private com.serenegiant.glutils.EGLBase eglCore;

        /**
         * 指定された幅と高さのスレッドを生成する
         */
        RenderThread(final SurfaceTexture texture, final int width, final int height) {
            super();
            initialTexture = texture;
            this.width = width;
            this.height = height;
            setName("RenderThread");
        }

        /**
         * スレッドが実行を開始して"準備完了"するまで待機してハンドラを返す
         */
        public final RenderHandler awaitHandler() {
            // Checked under the lock, so a handler published before this call returns without
            // waiting.
            synchronized (lock) {
                if (handler == null) {
                    try {
                        lock.wait();
                    }
                    catch (final InterruptedException e) { }
                }
            }
            return handler;
        }

        @Override
        public final void run() {
            // GL setup comes first, so the EGL context is current on this thread before any
            // message is handled.
            initGl();

            Looper.prepare();
            synchronized (lock) {
                handler = new RenderHandler(this);
                lock.notify();
            }
            Looper.loop();

            // Runs only after MSG_QUIT stops the loop; the final notify wakes anything still
            // waiting on the lock.
            releaseGl();
            synchronized (lock) {
                handler = null;
                lock.notify();
            }
        }

        private void initGl() {
            eglCore = com.serenegiant.glutils.EGLBase.createFrom(null, false, false);
            // The view's texture becomes the on-screen EGL surface. EffectRenderer is created
            // after makeCurrent, so it is built while this context is current.
            eglSurface = eglCore.createFromSurface(initialTexture);
            eglSurface.makeCurrent();

            effect = new EffectRenderer();
        }

        private void releaseGl() {
            // The renderers, encoder output and camera texture go first; the EGL surface and the
            // context they were created under are released last.
            if (effect != null) {
                effect.release();
                effect = null;
            }
            if (background != null) {
                background.release();
                background = null;
            }
            if (encoderSurface != null) {
                encoderSurface.release();
                encoderSurface = null;
            }
            if (encoder != null) {
                encoder.stopEncode();
                encoder = null;
            }
            if (cameraTexture != null) {
                cameraTexture.release();
                cameraTexture = null;
            }
            if (textureId >= 0) {
                com.serenegiant.glutils.es2.GLHelper.deleteTex(textureId);
                textureId = -1;
            }
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
        }

        void setEncoder(final SollaLorCodec encoder) {
            this.encoder = encoder;
        }

        private void startEncoding() {
            if (encoder != null) {
                // The encoder surface is made from the encoder's input Surface once, and then
                // reused across start calls until stopEncoding releases it.
                if (encoderSurface == null && eglCore != null) {
                    encoderSurface = eglCore.createFromSurface(encoder.getInputSurface());
                }
                encoder.startEncode();
            }
            // drawFrame starts writing to the encoder from the next frame on.
            encoding = true;
        }

        private void stopEncoding() {
            // The flag is cleared first, so the next frame draws only to the display. The encoder
            // surface is released here and rebuilt on the next start.
            encoding = false;
            if (encoder != null) {
                encoder.stopEncode();
            }
            if (encoderSurface != null) {
                encoderSurface.release();
                encoderSurface = null;
            }
        }

        private void setBackgroundBitmap(final Bitmap bitmap) {
            // Sized to the current output. resize() resizes it when the size changes.
            if (background != null) {
                background.release();
            }
            background = new EffectRenderer(bitmap, width, height);
        }

        private void setBackgroundAlpha(final float value) {
            this.backgroundAlpha = value;
        }

        private void setEffect(final FilterType type) {
            effect.setFilterType(type);
        }

        /**
         * Each call replaces any existing camera texture, first detaching the old listener so the
         * old texture sends no more frame messages.
         */
        private void createCameraTexture() {
            synchronized (lock) {
                if (cameraTexture != null) {
                    cameraTexture.setOnFrameAvailableListener(null);
                    cameraTexture.release();
                    cameraTexture = null;
                }
                eglSurface.makeCurrent();
                // An id at or above 0 means one was taken before, so effect is released before a
                // new id is requested from it.
                if (textureId >= 0) {
                    effect.release();
                }
                textureId = effect.getTextureId();
                // The listener is the handler, so each camera frame becomes MSG_FRAME_AVAILABLE.
                // notifyAll wakes the caller waiting in getCameraTexture() or resize().
                cameraTexture = new SurfaceTexture(textureId);
                // The buffer size follows the current output size, so camera frames match the size
                // that resize last stored.
                cameraTexture.setDefaultBufferSize(width, height);
                cameraTexture.setOnFrameAvailableListener(handler);
                if (background != null) {
                    background.resize(width, height);
                }
                lock.notifyAll();
            }
        }

        /**
         * サイズが変わった場合はカメラ用テクスチャのサイズを変更する(未生成の場合は生成する)
         */
        private void resize(final int width, final int height) {
            // Only a positive, changed dimension resizes the texture, e.g. 1280x720 to 1920x1080.
            // An unchanged size only wakes the waiter.
            if (((width > 0) && (width != this.width)) || ((height > 0) && (height != this.height))) {
                // The new size is stored before the texture is touched, so createCameraTexture, if
                // it is reached, sizes the new texture with it.
                this.width = width;
                this.height = height;
                if (cameraTexture != null) {
                    synchronized (lock) {
                        cameraTexture.setDefaultBufferSize(width, height);
                        if (background != null) {
                            background.resize(width, height);
                        }
                        lock.notifyAll();
                    }
                }
                else {
                    // With no camera texture yet, creating one applies the new size and notifies
                    // the waiter.
                    createCameraTexture();
                }
            }
            else {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }

        /**
         * 1フレーム描画するごとに待機する時間(ミリ秒)を設定する。
         */
        private void setDelayFrames(final int frames) {
            this.delayFrames = frames;
        }

        /**
         * カメラのフレームを画面に描画し、エンコード中はエンコーダの入力にも描画する
         */
        private void drawFrame() {
            // updateTexImage needs the context that owns the texture to be current. The encoder
            // branch below switches to its own surface, so the display surface is made current
            // again on every frame.
            eglSurface.makeCurrent();
            cameraTexture.updateTexImage();
            cameraTexture.getTransformMatrix(transformMatrix);
            effect.setFilterAlpha(1.0f);
            effect.drawTexture(textureId, transformMatrix);
            eglSurface.swap();

            if (encoding) {
                if (encoderSurface == null) {
                    Log.v("RenderThread", "create encoder surface to draw");
                    encoderSurface = eglCore.createFromSurface(encoder.getInputSurface());
                }
                encoderSurface.makeCurrent();
                if (backgroundAlpha > 0.0f) {
                    // Example: a backgroundAlpha of 0.3 draws the camera at 0.7, then the
                    // background at 0.3 over it. A positive alpha relies on setBackgroundBitmap
                    // having set background first.
                    effect.setFilterAlpha(1.0f - backgroundAlpha);
                    effect.drawTexture(textureId, transformMatrix);
                    background.setAlpha(backgroundAlpha);
                    background.draw();
                }
                else {
                    // The filter alpha is still 1.0 from the display draw above.
                    effect.drawTexture(textureId, transformMatrix);
                }
                encoderSurface.swap();
            }

            // Example: a value of 33 keeps frames at least 33 ms apart. The sleep also delays
            // every queued message on this thread, including resize and quit.
            if (delayFrames > 0) {
                try {
                    Thread.sleep(delayFrames);
                }
                catch (InterruptedException e) { }
            }
        }
    }

}
