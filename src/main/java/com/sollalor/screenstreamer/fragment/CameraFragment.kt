/*
 * Runs the camera streaming screen. It builds a TextureView view finder, binds a CameraX preview
 * to a Surface handed over by the main service, and sends start, stop, mic and rotation messages
 * back to that service. Control starts in onViewCreated, which either shows a tutorial or checks
 * permissions, then lists cameras into sizeArray and creates the view finder. Once the view
 * finder's texture is available the renderer starts, and the service's input-surface message leads
 * to startCamera and then bindCamera. Service replies arrive through the message contracts
 * registered in init and drive the stream button, toolbar and loading pane. A delayed handler
 * message rebuilds the view finder if no first frame arrives within ten seconds of binding.
 */
package com.sollalor.screenstreamer.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.util.Size
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.Toolbar
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.CaptureSource
import com.sollalor.screenstreamer.CdnProvider
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.SubjectType
import com.sollalor.screenstreamer.VideoFormat
import com.sollalor.screenstreamer.activity.SettingsActivity
import com.sollalor.screenstreamer.activity.ToolbarActivity
import com.sollalor.screenstreamer.widget.TimerTextView
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import renderer.RenderMode
import renderer.RenderOptions
import tutorial.TutorialController

@SuppressLint("LogNotTimber")
class CameraFragment: BaseFragment() {
    /**
     * Single-thread executor created in onViewCreated and shut down in onDestroyView.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Main-thread executor set in onCreate; the camera provider, torch and zoom futures report
     * through it, so their listeners may touch views directly.
     */
    private lateinit var mainExecutor: Executor
    /**
     * MainHandler on the main looper. It carries only the delayed 5422 camera start timeout:
     * bindCamera posts it, and the first-frame message, onCameraProviderReady and onStop remove
     * it.
     */
    private lateinit var handler: Handler

    private lateinit var prefs: AppPreferences

    private var progressView: View? = null
    private var streamButton: View? = null
    private var micButton: View? = null
    private var torchButton: View? = null
    private var switchButton: View? = null
    private lateinit var toolbar: Toolbar

    private var livePane: View? = null
    private var liveTarget: TextView? = null
    private var liveCount: TextView? = null
    private var liveClock: TimerTextView? = null

    private var uploadStatus: TextView? = null

    private lateinit var settingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    /**
     * True once the tutorial for the current subject and capture source is done. It is restored
     * from saved state and decides whether onInputSurfaceReady opens the camera.
     */
    private var cameraUsed: Boolean = false
    /**
     * Surface from the service's input-surface message. startCamera stores it and
     * SurfaceRequestProvider hands it to the CameraX preview, declining requests while it is null.
     */
    private var displaySurface: Surface? = null
    /**
     * SurfaceTexture output sizes keyed by lens facing constant. updateCameraList fills it and
     * chooseSize searches it; a later camera with the same facing replaces an earlier camera's
     * sizes.
     */
    private val sizeArray = SparseArray<Array<Size>>()

    private lateinit var cameraManager: CameraManager
    private var rootView: View? = null
    private var preview: Preview? = null
    private var camera: Camera? = null

    private val viewModel: ToolbarActivity by activityViewModels()
    private var textureView: TextureView? = null
    /**
     * Stays -1 until a view finder texture becomes available; displayListener forwards rotation
     * changes only for this display.
     */
    private var displayId: Int = -1
    /**
     * Performance trace started in startCamera and stopped when the first frame is drawn, so it
     * spans camera opening up to the first frame.
     */
    private var cameraTrace: com.google.firebase.perf.metrics.Trace? = null

    /**
     * Each contract is keyed by a service message code and returns true once handled; handlers
     * that change views post that work to the UI thread.
     */
    init {
        // MSG_INPUT_SURFACE_READY
        addMessageContract(66001) {
            // The bundle and its surface are required. The encoding flag, request code and mic
            // flag come from the same bundle, and the mic defaults to enabled when the key is
            // absent.
            val surface = it!!.getParcelable<Surface>("surface")!!
            Log.d("CameraFragment", "MSG_INPUT_SURFACE_READY: $surface")
            val isEncoding = it.getBoolean("encoding", false)
            val micEnabled = it.getBoolean("mic_enabled", true)
            viewModel.setMicEnabled(micEnabled)
            onInputSurfaceReady(surface, isEncoding, it, it.getInt("request_code"))
            true
        }
        // MSG_ENCODE_STARTED
        addMessageContract(66102) {
            Log.d("CameraFragment", "MSG_ENCODE_STARTED")
            // Encoding has begun, so the stream button that toggleStream disabled is enabled
            // again.
            viewModel.setEncoding(true)
            activity?.runOnUiThread {
                streamButton?.isEnabled = true
            }
            true
        }
        // MSG_ENCODE_STOPPED
        addMessageContract(66104) {
            Log.d("CameraFragment", "MSG_ENCODE_STOPPED")
            // Clearing the encoding flag also deactivates the stream button through its observer
            // before the toolbar refresh and preview stop.
            viewModel.setEncoding(false)
            invalidateToolbarMenu()
            stopCameraPreview()
            true
        }
        // Upload information
        addMessageContract(90302) {
            // A missing bundle gives 0 for both values; a nonzero error field means the connection
            // dropped, so a warning dialog follows the status update.
            val kbps = it?.getDouble("kbps", 0.0) ?: 0.0
            val bytes = it?.getLong("status", 0L) ?: 0L
            updateUploadStatus(kbps, bytes)
            if (it != null && it.getInt("error") != 0) {
                showWarningDialog(getString(R.string.dialog_connection_lost_message))
            }
           true
        }
        // MSG_ON_MESSAGE
        addMessageContract(1099) {
            val message = it?.getString("message", "") ?: ""
            val isError = it?.getBoolean("is_error", false) ?: false

            // An error mentioning an RTMP update refreshes the toolbar and asks for a new RTMP
            // URL. Any other error warns and clicks the stream button, toggling it the way
            // toggleStream does. A non-error state-change message hides the loading pane.
            if (isError) {
                Log.e("CameraFragment", "ERROR: $message")
                if (message.contains("rtmp UPDATE")) {
                    invalidateToolbarMenu()
                    requestRtmpUrlUpdate()
                } else {
                    activity?.runOnUiThread {
                        showWarningDialog(getString(R.string.notification_stream_failed_title))
                        streamButton?.performClick()
                    }
                }
            } else {
                Log.d("CameraFragment", "MSG_ON_MESSAGE: $message")
                if (message.startsWith("State changed to")) {
                    invalidateToolbarMenu()
                    showLoadingPane(false)
                }
            }
            true
        }
        // MSG_FIRST_FRAME_DRAW
        addMessageContract(66005) {
            // The first frame ends the camera open trace and cancels the pending 5422 timeout. The
            // loading pane stays visible only for subjects other than Desktop and Internet that
            // cannot stream yet.
            cameraTrace?.stop()
            Log.v("CameraFragment", "MSG_FIRST_FRAME_DRAW")
            val input = mainViewModel().subjectType()
            val show = input != SubjectType.Desktop && input != SubjectType.Internet &&
                    !mainViewModel().subjectType().canStream()
            showLoadingPane(show)
            invalidateToolbarMenu()
            handler.removeMessages(5422)
            true
        }
    }

    /**
     * Resolved on first use, which needs an attached context; onViewCreated is the first place
     * that touches it.
     */
    private val displayManager by lazy {
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Mirrors the service's encoding state on the stream button. The camera opens with the view
     * model's lens facing, back when unset, only if the tutorial is done and both permissions are
     * held. An RTMP URL update is requested in every case, including when the camera stays closed.
     */
    protected fun onInputSurfaceReady(surface: Surface, encoding: Boolean, data: Bundle, requestCode: Int) {
        activity?.runOnUiThread {
            streamButton?.isActivated = encoding
        }

        if (cameraUsed && hasPermissions(PERMISSIONS)) {
            Log.d("CameraFragment", "facing: ${viewModel.lensFacing().value}")
            startCamera(surface, viewModel.lensFacing().value ?: CameraCharacteristics.LENS_FACING_BACK)
        } else {
            Log.e("CameraFragment", "No camera permission to continue.")
        }

        requestRtmpUrlUpdate()
    }

    /**
     * Formats the rate with one decimal: 2500 gives 2.5Mbps, 800 gives 800.0Kbps and a negative
     * value gives 0.0Kbps. For RTMP subjects the text is green when the status value is 0 and red
     * otherwise; other subjects use a fixed green.
     */
    private fun updateUploadStatus(kbps: Double, bytes: Long) {
        activity?.runOnUiThread {
            uploadStatus?.let { view ->
                if (kbps >= 1000) {
                    view.text = String.format("%.1fMbps", kbps / 1000)
                } else {
                    view.text = String.format("%.1fKbps", if (kbps > 0) kbps else 0.0)
                }
                view.setTextColor(
                    if (mainViewModel().subjectType() is SubjectType.Rtmp) {
                        if (bytes == 0L) Color.GREEN else Color.RED
                    } else {
                        Color.argb(255, 43, 200, 0)
                    }
                )
            }
        }
    }

    /**
     * Reached through SurfaceTextureHandler when the texture is ready. It records the display id
     * for rotation tracking, attaches pinch zoom and enables back handling. The renderer then
     * starts on the next view pass unless the fragment is shutting down, with the video sized by
     * viewFinderSize rather than by the texture's width and height.
     */
    private fun onViewFinderAvailable(surface: SurfaceTexture, width: Int, height: Int, what: Int) {
        displayId = textureView?.display?.displayId ?: -1
        Log.d("CameraFragment", "display id = $displayId")
        Log.d("CameraFragment", "onViewFinderAvailable: ${width}x$height, what=$what")

        setupPinchZoom()
        backCallback.isEnabled = true
        textureView?.post {
            if (!isShuttingDown()) {
                startViewFinder(
                    surface,
                    videoWidth = viewFinderSize().width,
                    videoHeight = viewFinderSize().height,
                    what = what
                )
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun onViewFinderDestroyed(surface: SurfaceTexture, what: Int) {
        Log.d("CameraFragment", "onViewFinderDestroyed")
        backCallback.isEnabled = false
    }

    /**
     * Defaults take the current texture, its size (640x480 when there is no TextureView) and the
     * display rotation; every argument goes unchanged to startRenderer.
     */
    private fun startViewFinder(
        surfaceTexture: SurfaceTexture? = textureView?.surfaceTexture,
        width: Int = textureView?.width ?: 640,
        height: Int = textureView?.height ?: 480,
        videoWidth: Int? = null,
        videoHeight: Int? = null,
        rotation: Int = displayRotation(),
        options: RenderOptions? = null,
        overlay: Bitmap? = null,
        mode: RenderMode = RenderMode.Default,
        what: Int = 0
    ) {
        startRenderer(surfaceTexture, width, height, videoWidth, videoHeight, rotation, options, overlay, mode, what)
    }

    /** Replaces the view finder with a new [TextureView]; [what] is reported back when its surface is ready. */
    private fun createViewFinder(what: Int = 0): ViewGroup? {
        // Without a root view or container there is nothing to replace and null is returned. Each
        // new TextureView gets its own SurfaceTextureHandler carrying what, which later reaches
        // startRenderer, so 5411, 5412 and 5422 tell apart the switch, format and timeout
        // rebuilds.
        val container = rootView?.findViewById<FrameLayout>(R.id.viewFinderContainer) ?: return null
        container.removeAllViews()
        textureView = TextureView(requireContext())
        textureView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        textureView?.surfaceTextureListener = SurfaceTextureHandler(this, what)
        container.addView(textureView)
        return container
    }

    /**
     * On grant, the camera list is refreshed and the view finder built. On denial, shouldShow
     * becomes true if any denied permission should show a rationale, and the dialog offers a retry
     * through checkPermissionsAndStart or leaving through onBackPressed.
     */
    private fun registerPermissionLauncher(): ActivityResultLauncher<Array<String>> {
        return registerPermissionsLauncher { granted, permissions ->
            if (granted) {
                requestCameraPermissionsAndOpen(true)
            } else {
                Log.e("CameraFragment", "Not all camera permissions are granted!!")
                var shouldShow = false
                permissions.filter { !it.value }.forEach {
                    val should = shouldShowRequestPermissionRationale(it.key)
                    Log.d("CameraFragment", "  ${it.key}: should show rational? $should")
                    shouldShow = shouldShow or should
                }
                showPermissionDialog(shouldShow, { checkPermissionsAndStart() }, { onBackPressed() })
            }
        }
    }

    /**
     * Runs for any result from the settings screen. It shows the loading pane and refreshes the
     * toolbar for a possibly changed subject. After onCameraProviderReady it reloads the saved
     * video format and restarts the camera path.
     */
    private fun registerSettingsLauncher(): ActivityResultLauncher<Intent> {
        return registerActivityLauncher {
            Log.d("CameraFragment", "onActivityResult: ${it.resultCode} ${it.data}")
            showLoadingPane(true)
            Log.d("CameraFragment", "==> name: ${mainViewModel().subjectType().name}")
            Log.d("CameraFragment", "==> can stream: ${mainViewModel().subjectType().canStream()}")
            invalidateToolbarMenu()

            runWithCameraProvider {
                viewModel.setVideoFormat(prefs.loadVideoFormat())
                checkPermissionsAndStart()
            }
        }
    }

    /**
     * Both camera and audio permissions are needed. If either is missing, the launcher asks and
     * its callback continues the start.
     */
    private fun checkPermissionsAndStart() {
        PERMISSIONS.let {
            if (hasPermissions(it)) {
                requestCameraPermissionsAndOpen(false)
            } else {
                permissionLauncher.launch(it)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPinchZoom() {
        val listener = PinchZoomListener(
            camera, mainExecutor, textureView,
            ScaleChangeCallback())
        val detector = ScaleGestureDetector(requireContext(), listener)
        textureView?.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            true
        }
    }

    /**
     * Any facing other than back, including unset, switches to back; back switches to front. The
     * view finder is rebuilt with what 5411 once the camera provider is ready.
     */
    private fun View.bindSwitchView() {
        switchButton = findViewById(R.id.cameraSwitch)
        switchButton?.setOnClickListener {
            val facing = viewModel.lensFacing().value
            val switchTo = if (facing == CameraCharacteristics.LENS_FACING_BACK) { CameraCharacteristics.LENS_FACING_FRONT } else { CameraCharacteristics.LENS_FACING_BACK }
            viewModel.setLensFacing(switchTo)
            Log.d("CameraFragment", "toggle camera to $switchTo")
            logEvent("toggle_camera_change")
            runWithCameraProvider {
                createViewFinder(5411)
            }
        }
    }

    private fun View.bindTorchButton() {
        torchButton = findViewById(R.id.cameraTorch)
        torchButton?.setOnClickListener {
            toggleTorch(it)
        }
    }

    /**
     * The requested state is the inverse of the button's activated flag, and nothing happens when
     * the torch already matches it. The button is updated after the future completes, from the
     * torch state reported then, so it shows the real state even if enabling failed.
     */
    private fun toggleTorch(view: View) {
        val check = !view.isActivated
        val isOn = camera?.cameraInfo?.torchState?.value == TorchState.ON
        Log.d("CameraFragment", "torch state = ${camera?.cameraInfo?.torchState?.value}")
        if (check != isOn) {
            Log.d("CameraFragment", "set torch to $check")
            logEvent("toggle_torch_change")
            val future = camera?.cameraControl?.enableTorch(check)
            future?.addListener({
                Log.d("CameraFragment", "done:${future.isDone} on:${camera?.cameraInfo?.torchState?.value}")
                view.isActivated = camera?.cameraInfo?.torchState?.value == TorchState.ON
            }, mainExecutor)
        }
    }

    private fun View.bindLiveViews() {
        livePane = findViewById(R.id.cameraLivePane)
        liveTarget = findViewById(R.id.cameraLiveTarget)
        liveCount = findViewById(R.id.cameraLiveCount)
        liveClock = findViewById(R.id.cameraLiveClock)
        uploadStatus = findViewById(R.id.cameraUploadStatus)
    }

    /**
     * Sets the initial activated state from the view model, off when unset, and keeps the button
     * in step with later changes.
     */
    private fun View.bindMicButton() {
        micButton = findViewById(R.id.cameraMic)
        micButton?.setOnClickListener {
            toggleMic(it)
        }
        micButton?.let {
            it.isActivated = viewModel.micEnabled().value ?: false
        }
        viewModel.micEnabled().observe(viewLifecycleOwner) {
            micButton?.isActivated = it
        }
    }

    /**
     * Stores the new mic state in the view model and sends message 65122 with it under enabled, so
     * the service, view model and button agree.
     */
    private fun toggleMic(view: View) {
        val state = !view.isActivated
        Log.d("CameraFragment", "set mic to $state")
        viewModel.setMicEnabled(state)
        sendMessageToMainService(65122, Bundle().apply {
            putBoolean("enabled", state)
        })
        logEvent("toggle_mic_change")
        view.isActivated = state
    }

    /**
     * The button's activated state follows the view model's encoding flag, and each change
     * refreshes the toolbar. The saved video format is also loaded into the view model here.
     */
    private fun View.bindStreamButton() {
        streamButton = findViewById(R.id.cameraStream)
        streamButton?.setOnClickListener {
            toggleStream(it)
        }
        viewModel.encoding().observe(viewLifecycleOwner) {
            streamButton?.isActivated = it
            invalidateToolbarMenu()
        }
        viewModel.setVideoFormat(prefs.loadVideoFormat())
    }

    /**
     * Desktop and Internet subjects cannot stream, so they only warn. Otherwise the button is
     * disabled until a result arrives. Stopping sends the stop messages and halts the clock, and
     * the closing invalidateToolbarMenu may enable the button again. Starting leaves it disabled
     * until the encode-started message, unless startEncoding throws, in which case it is enabled
     * again at once.
     */
    private fun toggleStream(view: View) {
        if (mainViewModel().subjectType() == SubjectType.Desktop || mainViewModel().subjectType() == SubjectType.Internet) {
            Log.e("CameraFragment", "unable to stream with ${mainViewModel().subjectType().name}, need a valid type" )
            showWarningDialog(getString(R.string.notification_stream_failed_title))
            return
        }
        view.isEnabled = false
        if (view.isActivated) {
            sendStopEncodeMessages()
            liveClock?.stop()
            view.isActivated = false
            view.contentDescription = getString(R.string.notification_action_start_encode)
            Log.d("CameraFragment", "stop stream: ${liveClock?.getTimeString()}")
        } else {
            Log.d("CameraFragment", "start stream: ${mainViewModel().subjectType()}")
            try {
                // Clears the previous session's rate before a new start.
                uploadStatus?.text = ""
                startEncoding(mainViewModel().pipeline(), viewFinderSize())
                view.isActivated = true
                view.contentDescription = getString(R.string.notification_action_stop_encode)
                liveClock?.start()
            } catch (exception: Exception) {
                Log.e("CameraFragment", "unable to start stream: ${exception.message}")
                showWarningDialog(getString(R.string.notification_stream_failed_title))
                view.isEnabled = true
            }
        }
        invalidateToolbarMenu()
    }

    /**
     * Waits for the shared ProcessCameraProvider future and continues on the main executor through
     * onCameraProviderReady.
     */
    private fun runWithCameraProvider(runnable: Runnable?) {
        val future = ProcessCameraProvider.getInstance(requireContext())
        future.addListener({
            onCameraProviderReady(runnable)
        }, mainExecutor)
    }

    /**
     * Every item is reported as handled. The video quality dialog gets 0.5 in landscape and 0.9 in
     * portrait. Its first callback and a chosen format both stop the preview; a chosen format is
     * stored first, which triggers onFormatChanged.
     */
    private fun onToolbarItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_video_config -> {
                logEvent("toolbar_video_format")
                stopServiceIfNeeded()
                showVideoQualityDialog(if (screenOrientation() == "landscape") {0.5f} else { 0.9f },
                    { stopCameraPreview() }, null) {
                    viewModel.setVideoFormat(it)
                    stopCameraPreview()
                }
            }
            R.id.menu_settings -> {
                logEvent("toolbar_settings")
                settingsLauncher.launch(Intent(requireContext(), SettingsActivity::class.java))
            }
            R.id.menu_chat_room -> {
                Log.d("CameraFragment", "show chat room")
            }
            R.id.menu_share -> {
                socialShare()
            }
            else -> {}
        }
        return true
    }

    /**
     * Turns the torch off, sends message 65099 to the service and cancels any pending 5422 timeout
     * before the runnable, so an old timeout does not fire during the restart.
     */
    private fun onCameraProviderReady(runnable: Runnable?) {
        activity?.runOnUiThread {
            turnOffTorch()
        }
        fragmentStopHandler()
        handler.removeMessages(5422)
        runnable?.let { requireActivity().runOnUiThread(it) }
    }

    private fun fragmentStopHandler() {
        sendMessageToMainService(65099)
    }

    private fun turnOffTorch() {
        // Resets the button at once without waiting for the torch future.
        camera?.cameraControl?.enableTorch(false)
        torchButton?.isActivated = false
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun View.bindViews() {
        bindToolbar(this)
        bindStreamButton()
        bindMicButton()
        bindTorchButton()
        bindSwitchView()
        bindLiveViews()
        progressView = findViewById(R.id.cameraProgress)
        progressView?.setOnTouchListener { _, _ ->
            true
        }
    }

    /**
     * Toolbar navigation follows the same path as the system back button.
     */
    private fun bindToolbar(view: View) {
        toolbar = view.findViewById(R.id.cameraToolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.setOnMenuItemClickListener { onToolbarItemClick(it) }
        invalidateToolbarMenu()
    }

    /**
     * Builds a preview at the chosen size. When a matching camera exists, it unbinds earlier use
     * cases, posts the 10 second 5422 timeout, binds to this fragment's lifecycle and routes
     * surface requests to SurfaceRequestProvider. A binding failure leaves camera null, which
     * disables the torch button.
     */
    @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
    private fun bindCamera(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        size: Size
    ) {
        preview = androidx.camera.core.Preview.Builder()
            .setTargetResolution(size)
            .build()
        if (cameraProvider.hasCamera(cameraSelector)) {
            handler.removeMessages(5422)
            cameraProvider.unbindAll()
            // Camera start timeout
            handler.sendEmptyMessageDelayed(
                5422,
                10000
            )
            try {
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview)
                preview?.setSurfaceProvider(SurfaceRequestProvider(this, mainExecutor))
            } catch (exception: Exception) {
                camera = null
            }
            updateCameraControl()
        } else {
            Log.e("CameraFragment", "no camera available")
        }
    }

    /**
     * Stores the surface for SurfaceRequestProvider, shows the loading pane, starts the camera
     * open trace and picks a size. Binding waits until the camera provider future completes on the
     * main executor.
     */
    private fun startCamera(
        surface: Surface? = displaySurface,
        facing: Int = CameraCharacteristics.LENS_FACING_BACK,
        width: Int = viewFinderSize().width,
        height: Int = viewFinderSize().height
    ) {
        Log.d("CameraFragment", "startCamera ${width}x$height")

        displaySurface = surface
        showLoadingPane(true)

        cameraTrace = FirebasePerformance.getInstance().newTrace("camera_open")
        cameraTrace?.start()

        val size = chooseSize(facing, width, height)
        Log.d("CameraFragment", ">> use ${size.width}x${size.height}")

        val cameraSelector = CameraSelector.Builder().requireLensFacing(facing).build()
        val future = ProcessCameraProvider.getInstance(requireContext())
        future.addListener({
            bindCamera(future.get(), cameraSelector, size)
        }, mainExecutor)
    }

    /**
     * For 1080x1920 the long side is 1920 and the short side 1080, a ratio of about 1.78. If the
     * facing's sizes contain 1920x1080 or any size with an equal ratio, the requested 1080x1920 is
     * returned unchanged. Otherwise the first listed size is used, swapped only when both
     * requested sides are equal, and an empty list gives 640x480.
     */
    private fun chooseSize(facing: Int, width: Int, height: Int): Size {
        val maxWidth = maxOf(width, height)
        val maxHeight = minOf(width, height)
        val ratio = maxWidth.toFloat() / maxHeight
        var result = sizeArray[facing].find { it.width == maxWidth && it.height == maxHeight }

        if (result == null) {
            result = sizeArray[facing].find { (it.width.toFloat() / it.height) == ratio }
        }

        return if (result != null) {
            Size(width, height)
        } else if (sizeArray[facing].isNotEmpty()) {
            if (maxWidth > maxHeight) {
                sizeArray[facing].first()
            } else {
                sizeArray[facing].first().swapSize()
            }
        } else {
            Size(640, 480)
        }
    }

    /**
     * Rotations 90 and 270 count as landscape; 0 and 180 count as portrait.
     */
    private fun screenOrientation(): String {
        val rotation = displayRotation()
        return if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) "portrait" else "landscape"
    }

    /**
     * Defaults are 30 fps and 4,096,000 bps when no format is set. Message 65103 with _init goes
     * first, then 66101 with the pipeline, size, bitrate, fps, camera source key and h264_main.
     */
    private fun startEncoding(
        pipeline: String,
        size: Size = Size(viewFinderSize().width, viewFinderSize().height),
        fps: Int = viewModel.videoFormat().value?.fps ?: 30,
        bitrate: Int = viewModel.videoFormat().value?.bps ?: 4096 * 1000
    ) {
        stopServiceIfNeeded()
        sendMessageToMainService(65103, Bundle().apply {
            putBoolean("_init", true)
        })
        sendMessageToMainService(66101, Bundle().apply {
            putString("pipeline", pipeline)
            putInt("width", size.width)
            putInt("height", size.height)
            putInt("bitrate", bitrate)
            putInt("fps", fps)
            putString("source", CaptureSource.Video.Camera.key())
            putBoolean("h264_main", true)
        })
    }

    /**
     * Prefers the TextureView's display, then the activity's default display, then 0.
     */
    private fun displayRotation(): Int {
        return textureView?.display?.rotation ?: activity?.windowManager?.defaultDisplay?.rotation ?: 0
    }

    /**
     * Sends 66103 before 65102.
     */
    private fun sendStopEncodeMessages() {
        sendMessageToMainService(66103)
        sendMessageToMainService(65102)
    }

    /**
     * The format size is used as is in rotations 90 and 270, so 1920x1080 by default; in portrait
     * rotations it is swapped to 1080x1920.
     */
    private fun viewFinderSize(): Size {
        return when (displayRotation()) {
            Surface.ROTATION_90,
            Surface.ROTATION_270 -> {
                videoFormatSize()
            }
            else -> {
                videoFormatSize().swapSize()
            }
        }
    }

    private fun Size.swapSize(): Size {
        return Size(height, width)
    }

    private fun videoFormatSize(): Size {
        return Size(
            viewModel.videoFormat().value?.width ?: 1920,
            viewModel.videoFormat().value?.height ?: 1080
        )
    }

    /**
     * The Camera2 lookup only logs the camera id and facing, and a failure there is only logged.
     * The torch button is enabled when the bound camera has a flash unit and disabled when no
     * camera is bound.
     */
    private fun updateCameraControl() {
        if (camera != null) {
            val info = camera!!.cameraInfo
            try {
                val info2 = Camera2CameraInfo.from(info)
                val facing = info2.getCameraCharacteristic(CameraCharacteristics.LENS_FACING)
                Log.d("CameraFragment", "id: ${info2.cameraId}, facing = $facing}")
            } catch (exception: Exception) {
                Log.e("CameraFragment", "updateCameraControl: ${exception.message}")
            }
            torchButton?.isEnabled = info.hasFlashUnit()
        } else {
            torchButton?.isEnabled = false
        }
    }

    /**
     * Refreshes the per-facing size table before building the view finder, so chooseSize sees the
     * current cameras.
     */
    private fun requestCameraPermissionsAndOpen(permissionsRequest: Boolean) {
        updateCameraList()
        createViewFinder()
    }

    /**
     * An unknown facing is stored as -1. The switch button is enabled only when both a back and a
     * front lens exist.
     */
    private fun updateCameraList() {
        val cameraIds = cameraManager.cameraIdList
        val lenses: MutableList<Int> = mutableListOf()
        cameraIds.forEachIndexed { _, id ->
            val characteristics = cameraManager.getCameraCharacteristics(id)

            val facing = characteristics[CameraCharacteristics.LENS_FACING] ?: -1
            lenses.add(facing)
            Log.d("CameraFragment", "id: $id, facing = ${lenses[lenses.size-1]}")

            val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
            if (map != null) {
                val sizes = map.getOutputSizes(SurfaceTexture::class.java)
                sizes.first().let {
                    Log.d("CameraFragment", ">> SurfaceTexture: ${it.width}x${it.height}")
                }
                sizeArray.put(facing, map.getOutputSizes(SurfaceTexture::class.java)
                )
            }
        }
        switchButton?.apply {
            isEnabled = lenses.contains(CameraCharacteristics.LENS_FACING_BACK) && lenses.contains(
                CameraCharacteristics.LENS_FACING_FRONT
            )
        }
    }

    /**
     * While live, back stops the stream by clicking the button and warns instead of leaving.
     * Otherwise it turns the torch off, restores the screen state and disables this callback
     * before popping; a failed pop is logged.
     */
    private fun onBackPressed() {
        if (streamButton?.isActivated == true) {
            streamButton?.performClick()
            showWarningDialog(getString(R.string.dialog_stream_interrupted_title))
            return
        }
        Log.d("CameraFragment", "onBackPressed")
        camera?.cameraControl?.enableTorch(false)
        restoreScreenState()
        backCallback.isEnabled = false
        try {
            findNavController().popBackStack()
        } catch (exception: Exception) {
            Log.e("CameraFragment", "popBackStack: ${exception.message}")
        }
    }

    /**
     * Fired by MainHandler when no first frame arrived within 10 seconds of binding. It rebuilds
     * the view finder with what 5422 once the provider is ready.
     */
    private fun onCameraTimeout() {
        Log.d("CameraFragment", "MSG_CAMERA_TIMEOUT")
        runWithCameraProvider {
            createViewFinder(5422)
        }
    }

    /**
     * Live state is read from the stream button, not from the view model, and is written back to
     * the view model. While live, settings, video config and share are hidden; share also needs an
     * RTMP subject, and the chat item is always hidden.
     */
    override fun invalidateToolbarMenu() {
        val activated = streamButton?.isActivated == true
        mainViewModel().setStreaming(activated)

        val type = mainViewModel().subjectType()
        val menu = toolbar.menu
        menu.findItem(R.id.menu_chat_room)?.isVisible = false
        menu.findItem(R.id.menu_settings)?.isVisible = !activated
        menu.findItem(R.id.menu_video_config)?.isVisible = !activated
        menu.findItem(R.id.menu_video_config)?.setIcon(videoConfigIcon())
        menu.findItem(R.id.menu_share)?.isVisible = !activated && type is SubjectType.Rtmp

        // The clock shows only while live for Dump or any RTMP subject, and the live pane only
        // while live for Dump or an RTMP account; SRT hides both.
        liveClock?.visibility = if (type is SubjectType.Srt) {
            View.GONE
        } else if ((type == SubjectType.Dump || type is SubjectType.Rtmp) && activated) {
            View.VISIBLE
        } else {
            View.GONE
        }

        livePane?.visibility = if (type is SubjectType.Srt) {
            View.GONE
        } else if ((type == SubjectType.Dump || type is SubjectType.Rtmp.RtmpAccount) && activated) {
            View.VISIBLE
        } else {
            View.GONE
        }

        uploadStatus?.visibility = if (activated) View.VISIBLE else View.GONE

        // YouTube, Twitch and Facebook accounts get a fixed label; other accounts and other
        // subjects show their short string.
        liveTarget?.let { view ->
            if (type is SubjectType.Rtmp.RtmpAccount) {
                val text = when (type.provider) {
                    CdnProvider.YouTube -> {
                        getString(R.string.main_camera_stream_to_youtube)
                    }
                    CdnProvider.Twitch -> {
                        getString(R.string.main_camera_stream_to_twitch)
                    }
                    CdnProvider.Facebook -> {
                        getString(R.string.main_camera_stream_to_facebook)
                    }
                    else -> {
                        type.shortString
                    }
                }
                view.text = text
            } else {
                view.text = type.shortString
            }
        }

        // The viewer count resets to 0 on every refresh until onRtmpInfoUpdated sets it, and it
        // appears only for RTMP accounts.
        liveCount?.let { view ->
            view.text = "0"
            view.visibility = if (type is SubjectType.Rtmp.RtmpAccount) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // A live button keeps whatever enabled state toggleStream and the encode-started message
        // gave it.
        if (!activated) {
            Log.d("CameraFragment", "[invalidateToolbarMenu] can stream: ${type.canStream()}" )
            streamButton?.isEnabled = type == SubjectType.Desktop || type == SubjectType.Internet || type.canStream()
        }

        // The reported status is live, ready when the subject can stream, or prepare.
        mainViewModel().updateState("status", if (activated) "live" else if (type.canStream()) "ready" else "prepare")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d("CameraFragment", "onConfigurationChanged")
        // Back handling is enabled again after a configuration change.
        backCallback.isEnabled = true
    }

    /**
     * Registered in onViewCreated with a null handler, which uses the calling thread's looper, and
     * removed in onDestroyView; rotation changes on the view finder's display are sent as message
     * 67001.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            Log.d("CameraFragment", "onDisplayChanged: $displayId ${displayRotation()}")
            if (displayId == this@CameraFragment.displayId) {
                sendMessageToMainService(67001, Bundle().apply {
                    putInt("rotation", displayRotation())
                })
            }
        }
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
    }

    /**
     * Starts enabled. View finder availability and configuration changes enable it; destroying the
     * view finder or leaving disables it.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onBackPressed()
        }
    }

    /**
     * The handler has to exist before any binding posts the timeout. The launchers are registered
     * here because the activity result API requires registration before the fragment starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = MainHandler(this)
        stopCameraPreview()
        prefs = AppPreferences.getInstance(requireContext())
        cameraManager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        settingsLauncher = registerSettingsLauncher()
        permissionLauncher = registerPermissionLauncher()
        mainExecutor = ContextCompat.getMainExecutor(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    override fun onDestroyView() {
        Log.d("CameraFragment", "onDestroyView")
        super.onDestroyView()
        // Pairs with the registration in onViewCreated, so a destroyed view no longer receives
        // display changes.
        displayManager.unregisterDisplayListener(displayListener)
        cameraExecutor.shutdown()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d("CameraFragment", "onSaveInstanceState")
        super.onSaveInstanceState(outState)
        // Keeps cameraUsed across recreation; onViewCreated reads it back before falling back to
        // the preference.
        outState.putBoolean("camera_used", cameraUsed)
    }

    override fun onStart() {
        Log.d("CameraFragment", "onStart")
        super.onStart()
        invalidateToolbarMenu()
    }

    /**
     * A live stream is stopped when the fragment stops, with a warning. Any pending camera timeout
     * is dropped, so it cannot rebuild the view finder in the background.
     */
    override fun onStop() {
        Log.d("CameraFragment", "onStop")
        streamButton?.let {
            if (it.isActivated) {
                Log.w("CameraFragment", "force stop")
                it.performClick()
                showWarningDialog(getString(R.string.dialog_stream_interrupted_title))
                stopCameraPreview()
            }
        }
        super.onStop()
        handler.removeMessages(5422)
    }

    /**
     * cameraUsed comes from saved state first and otherwise from the tutorial-done preference.
     * rootView is set before checkPermissionsAndStart because createViewFinder finds its container
     * through it; the remaining views are bound afterwards.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
        cameraUsed = savedInstanceState?.getBoolean("camera_used", prefs.isTutorialDone(
            mainViewModel().subjectType(), mainViewModel().captureSource())) ?:
        prefs.isTutorialDone(mainViewModel().subjectType(), mainViewModel().captureSource())
        cameraExecutor = Executors.newSingleThreadExecutor()
        rootView = view
        if (cameraUsed) {
            Log.d("CameraFragment", "already tutored camera capture")
            checkPermissionsAndStart()
        } else {
            restoreScreenState()
            bindTutorial(view)
        }
        view.bindViews()
        displayManager.registerDisplayListener(displayListener, null)
        viewModel.videoFormat().observe(viewLifecycleOwner) { onFormatChanged(it) }
    }

    /**
     * A new format rebuilds the view finder with what 5412 only when a camera is bound; while no
     * camera is bound, a format update does nothing.
     */
    private fun onFormatChanged(format: VideoFormat?) {
        if (camera != null) {
            runWithCameraProvider {
                createViewFinder(5412)
            }
        }
    }

    /**
     * Logs the tutorial start and inflates the stub. On completion it marks the tutorial done for
     * the camera source, starts the camera path and logs the elapsed milliseconds, e.g. a finish
     * 4200 ms after the start logs a cost of 4200.
     */
    private fun bindTutorial(view: View) {
        val tutorial = TutorialController()
        logEvent("tutorial_begin") {
            putString("content_type",
                mainViewModel().captureSource().key() + "_" + mainViewModel().subjectType().name)
        }
        val time = System.currentTimeMillis()
        val stub = view.findViewById<ViewStub>(R.id.cameraTutorialContainer)
        tutorial.showTutorial(stub.inflate(), tutorial.tutorialFor(mainViewModel().subjectType())) {
            cameraUsed = true
            prefs.setTutorialDone(mainViewModel().subjectType(), CaptureSource.Video.Camera)
            checkPermissionsAndStart()
            stopCameraPreview()
            val cost = System.currentTimeMillis() - time
            Log.v("CameraFragment", "tutorial camera cost $cost ms")
            logEvent("view_tutorial_camera", TutorialCostLogger(cost))
            logEvent("tutorial_complete", TutorialCompleteLogger(this))
        }
    }

    /**
     * The status value is shown as the live viewer count.
     */
    override fun onRtmpInfoUpdated(provider: CdnProvider, status: Long) {
        Log.d("CameraFragment", "onRtmpInfoUpdated: ${provider.id()} $status")
        activity?.runOnUiThread {
            liveCount?.text = status.toString()
        }
    }

    override fun onMainServiceConnected() {
        super.onMainServiceConnected()
        if (activity != null) {
            stopCameraPreview()
        }
    }

    /**
     * Posts to the UI thread because callers may invoke it from message handlers.
     */
    override fun onLoadingPaneVisibilityChanged(show: Boolean, delay: Int) {
        activity?.runOnUiThread {
            progressView?.visibility = if (show) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    override fun getScreenName(): String {
        return "Camera"
    }

    companion object {
        /**
         * Both permissions are checked together; a missing one sends the user through the
         * permission launcher.
         */
        private val PERMISSIONS =
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /** [TextureView.SurfaceTextureListener] handles several lifecycle events of a [TextureView]. */
    private class SurfaceTextureHandler(fragment: CameraFragment, private val what: Int): TextureView.SurfaceTextureListener {
        /**
         * A weak reference, so a TextureView outliving the fragment does not keep it reachable;
         * callbacks after collection are dropped.
         */
        private val fragmentRef = WeakReference(fragment)

        override fun onSurfaceTextureAvailable(p0: SurfaceTexture, p1: Int, p2: Int) {
            Log.d("CameraFragment", "onSurfaceTextureAvailable")
            fragmentRef.get()?.onViewFinderAvailable(p0, p1, p2, what)
        }

        override fun onSurfaceTextureSizeChanged(p0: SurfaceTexture, p1: Int, p2: Int) {
            Log.d("CameraFragment", "onSurfaceTextureSizeChanged")
        }

        override fun onSurfaceTextureDestroyed(p0: SurfaceTexture): Boolean {
            fragmentRef.get()?.onViewFinderDestroyed(p0, what)
            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            return false
        }

        override fun onSurfaceTextureUpdated(p0: SurfaceTexture) {
        }
    }

    /**
     * Handle Surface requested by Preview.
     */
    private class SurfaceRequestProvider(fragment: CameraFragment, private val executor: Executor): Preview.SurfaceProvider {
        /**
         * A weak reference, so CameraX holding this provider does not keep the fragment reachable.
         */
        private val fragmentRef = WeakReference(fragment)

        override fun onSurfaceRequested(request: SurfaceRequest) {
            val fragment = fragmentRef.get()
            // The request is declined when the fragment is gone or shutting down, or when no
            // service surface has arrived yet. Any exception while providing also declines, so the
            // request is always answered.
            if (fragment == null || fragment.isShuttingDown()) {
                Log.w("CameraFragment", "thread/context is shutting down")
                request.willNotProvideSurface()
                return
            }
            Log.d("CameraFragment", "request ${request.resolution.width}x${request.resolution.height}")
            try {
                if (fragment.displaySurface == null) {
                    Log.e("CameraFragment", "no displaySurface to provide")
                    request.willNotProvideSurface()
                } else {
                    request.provideSurface(fragment.displaySurface!!, executor) {
                        Log.d("CameraFragment", ">> accept: ${it.resultCode} ${it.surface}")
                    }
                }
            } catch (e: Exception) {
                Log.e("CameraFragment", "request Surface: ${e.message}")
                Log.e("CameraFragment", "unable to provide Surface")
                request.willNotProvideSurface()
            }
        }
    }

    /** Listen to pinch-to-zoom gesture */
    private class PinchZoomListener(
        private val camera: Camera?,
        private val executor: Executor,
        private val textureView: TextureView?,
        private val onScaleChanging: (Boolean) -> Unit,
    ) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The new ratio is the current ratio times the gesture's scale factor: 2.0 at a factor
            // of 1.1 gives 2.2.
            val currentZoomRatio: Float = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 0F
            val scale = detector.scaleFactor
            camera?.cameraControl?.setZoomRatio(currentZoomRatio * scale)?.also {
                it.addListener({
                    Log.d("CameraFragment", "result: ${it.isDone}")
                }, executor)
            }
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            onScaleChanging.invoke(true)
            return super.onScaleBegin(detector)
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            super.onScaleEnd(detector)
            // Scaling is reported finished 200 ms after the gesture ends.
            textureView?.postDelayed({
                onScaleChanging.invoke(false)
            }, 200)
        }
    }

    /** Handles the camera start timeout on the main thread. */
    private class MainHandler(fragment: CameraFragment): Handler(Looper.getMainLooper()) {
        /**
         * A weak reference, so a pending timeout does not keep the fragment reachable.
         */
        private val fragmentRef = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // The camera start timeout; any other code is ignored.
                5422 -> {
                    fragmentRef.get()?.onCameraTimeout()
                }
            }
        }
    }
}
