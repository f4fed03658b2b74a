/*
 * Runs the screen-capture streaming screen by trading numbered messages with a main service
 * through handlers registered in init, and keeps two flags, projection permission and whether the
 * virtual display is open, that decide each next step. Once connected, or on start, it sends query
 * 68002; the handler for that number either starts capture or begins the audio-permission then
 * MediaProjection consent chain, and a granted consent is forwarded to the service as 68001. When
 * the service reports an input surface (66001), the fragment asks it to open a virtual display
 * (68011) sized from the shared view model's video format. Most state changes end in
 * invalidateToolbarMenu, which derives menu enablement, the ready group and the loading pane from
 * encoding state and isReadyForStream. Capture only starts on its own after the tutorial is
 * recorded in prefs.
 */
package com.sollalor.screenstreamer.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.activityViewModels
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.CaptureSource
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.SubjectType
import com.sollalor.screenstreamer.VideoFormat
import com.sollalor.screenstreamer.activity.ScreenViewModel
import com.sollalor.screenstreamer.activity.SettingsActivity
import links.createGuideIntent
import texture.ScaleType
import texture.TextureCallback
import tutorial.TutorialGuide

@SuppressLint("LogNotTimber")
class ScreenFragment : StreamFragment() {

    companion object {
        /**
         * Only RECORD_AUDIO is requested at runtime; screen consent is a separate system dialog
         * launched through projectionLauncher.
         */
        private val permissions = arrayOf(
            Manifest.permission.RECORD_AUDIO
        )
    }

    /**
     * Scoped to the host activity, so encoding state and video format are shared with anything
     * else using the same activity view model.
     */
    private val viewModel: ScreenViewModel by activityViewModels()

    /**
     * Assigned in onCreate; the message handlers and onViewCreated read it, so they rely on
     * onCreate having run first.
     */
    private lateinit var prefs: AppPreferences

    private var mediaProjectionManager: MediaProjectionManager? = null
    /**
     * Set from the 68002 and 68001 handlers; when true, requestProjectionPermission skips the
     * system consent dialog and goes straight to startCapture.
     */
    private var hasProjectionPermission = false
    /**
     * Becomes true on 68011 or 66005, or from the "display" flag of a 68002 reply; it gates
     * isReadyForStream, picks the startCapture branch and decides whether a format change reopens
     * the display.
     */
    private var virtualDisplayOpened = false

    private var progressView: View? = null
    private var toolbar: Toolbar? = null
    private var readyGroup: Group? = null
    private var guideLink: TextView? = null
    private var streamingText: TextView? = null

    private lateinit var settingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var projectionLauncher: ActivityResultLauncher<Intent>

    /**
     * Enabled in onStart and disabled in onStop, so back presses are only intercepted while the
     * fragment is started.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleBackKey()
        }
    }

    /**
     * Each dimension falls back separately: with no format set the size is 1920x1080, while a
     * format of 1280x720 gives 1280x720. The getter reads the live value on every access.
     */
    private val videoSize: Size
        get() {
            return Size(
                viewModel.videoFormat().value?.width
                    ?: 1920,
                viewModel.videoFormat().value?.height
                    ?: 1080
            )
        }

    /**
     * All three must hold: the subject is Rtmp, Srt or Dump.DUMP, the virtual display is open, and
     * canStream() is true. An Rtmp subject with the display open but canStream() false stays not
     * ready, so the loading pane stays up.
     */
    private val isReadyForStream: Boolean
        get() {
            val subjectType = mainViewModel().workingSubject()
            val isOutputRightType =
                (subjectType is SubjectType.Rtmp || subjectType is SubjectType.Srt || subjectType == SubjectType.Dump.DUMP)
            return isOutputRightType && virtualDisplayOpened && mainViewModel().workingSubject().canStream()
        }

    init {
        // On connection the state query is sent at once; onStart sends the same query if already
        // connected, so the query goes out whichever happens first.
        addMessageContract(1001) {
            Log.d("ScreenFragment", "connected to service")
            sendMessageToMainService(68002)
            true
        }

        addMessageContract(68002) {
            Log.d("ScreenFragment", "MSG_QUERY_PROJECTION_PERMISSION")
            // A missing bundle or key counts as false, so a null reply is treated as no permission
            // and no open display.
            hasProjectionPermission = it?.getBoolean("result") ?: false
            virtualDisplayOpened = it?.getBoolean("display") ?: false
            val isStreaming = it?.getBoolean("encoding") ?: false
            viewModel.setEncoding(isStreaming)
            val micMode = it?.getInt("mic_mode", 0) ?: 0
            Log.d("ScreenFragment", "  hasMediaProjectionPermission = $hasProjectionPermission")
            Log.d("ScreenFragment", "  isVirtualDisplayOpened = $virtualDisplayOpened")
            Log.d("ScreenFragment", "  encoding = $isStreaming")
            Log.d("ScreenFragment", "  micMode = $micMode")
            // Before the tutorial is done nothing starts here; the tutorial's completion callback
            // begins the permission chain instead.
            if (prefs.isTutored(mainViewModel().workingSubject(), mainViewModel().captureSource())) {
                if (hasProjectionPermission) {
                    startCapture(false)
                } else {
                    checkPermissionsAndRequest()
                }
            } else {
                Log.w("ScreenFragment", "wait user tutorial")
            }
            invalidateToolbarMenu()
            true
        }

        // The service's answer to the forwarded consent; onProjectionResult then either starts
        // capture or shows the denied dialog.
        addMessageContract(68001) {
            hasProjectionPermission = it?.getBoolean("result") ?: false
            Log.d("ScreenFragment", "MSG_PROJECTION_PERMISSION $hasProjectionPermission")
            invalidateToolbarMenu()
            onProjectionResult(hasProjectionPermission)
            true
        }

        addMessageContract(66001) {
            Log.v("ScreenFragment", "MSG_INPUT_SURFACE_READY")
            // The bundle must carry a Surface under "surface"; the encoding flag is copied into
            // the view model before the display is opened on that surface.
            val surface = it!!.getParcelable<Surface>(
                "surface"
            )!!
            val isEncoding = it.getBoolean("encoding", false)
            Log.d("ScreenFragment", "  is recording: $isEncoding")
            viewModel.setEncoding(isEncoding)
            Log.d("ScreenFragment", "  use dummy texture: ${it.getBoolean("dummy", false)}")
            onInputSurfaceReady(surface, isEncoding, it, it.getInt("request_code"))
            invalidateToolbarMenu()
            true
        }

        // Marking the display open can make isReadyForStream true, so the toolbar and ready group
        // are refreshed.
        addMessageContract(68011) {
            Log.d("ScreenFragment", "MSG_OPEN_VIRTUAL_DISPLAY")
            virtualDisplayOpened = true
            invalidateToolbarMenu()
            true
        }

        addMessageContract(66102) {
            Log.d("ScreenFragment", "MSG_ENCODE_STARTED")
            viewModel.setEncoding(true)
            true
        }

        addMessageContract(66104) {
            Log.d("ScreenFragment", "MSG_ENCODE_STOPPED")
            viewModel.setEncoding(false)
            true
        }

        addMessageContract(66005) {
            Log.d("ScreenFragment", "MSG_FIRST_FRAME_DRAW")
            // Same effect as 68011: the display counts as open once the first frame is drawn.
            virtualDisplayOpened = true
            invalidateToolbarMenu()
            true
        }

        // Errors containing "rtmp UPDATE" prompt for a new URL; non-error messages starting with
        // "State changed to" only refresh the UI, and anything else is just logged.
        addMessageContract(1099) {
            val msg = it?.getString("message", "") ?: ""
            val isError = it?.getBoolean("is_error", false) ?: false
            if (isError) {
                Log.e("ScreenFragment", "ERROR: $msg")
                if (msg.contains("rtmp UPDATE")) {
                    invalidateToolbarMenu()
                    requestRtmpUrlUpdate()
                }
            } else {
                Log.d("ScreenFragment", "MSG_ON_MESSAGE: $msg")
                if (msg.startsWith("State changed to")) {
                    invalidateToolbarMenu()
                }
            }
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = AppPreferences.getInstance(requireContext())
        // Cast to a nullable type, so with no activity the manager is null and
        // requestProjectionPermission navigates back instead of asking.
        mediaProjectionManager = activity?.getSystemService(
            Context.MEDIA_PROJECTION_SERVICE
        ) as MediaProjectionManager?

        registerPermissionLauncher()
        registerProjectionLauncher()
        registerSettingsLauncher()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_screen,
            container,
            false
        )
    }

    override fun onStart() {
        super.onStart()
        Log.d("ScreenFragment", "onStart connected: ${isServiceConnected()}")

        // Re-enabled on every start because onStop turns it off.
        backPressCallback.isEnabled = true

        // When not yet connected, the 1001 handler sends this query after the connection is made.
        if (isServiceConnected()) {
            sendMessageToMainService(68002)
        }
        invalidateToolbarMenu()
    }

    override fun onStop() {
        super.onStop()

        backPressCallback.isEnabled = false
    }

    override fun onPreviewStopped() {
        super.onPreviewStopped()

        closeDummySurface()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("ScreenFragment", "onViewCreated $savedInstanceState, connected: ${isServiceConnected()}")
        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)

        // The tutorial is shown only when it was never completed and nothing is encoding; an
        // active stream skips it.
        if (prefs.isTutored(
                mainViewModel().workingSubject(),
                mainViewModel().captureSource()
            )
        ) {
            // already tutorialed.
            Log.d("ScreenFragment", "already tutored screen capture (${mainViewModel().isEncoding()})")
            // Seeds the screen view model from the main view model so the UI reflects an ongoing
            // stream before the service answers.
            viewModel.setEncoding(mainViewModel().isEncoding())
        } else {
            if (!mainViewModel().isEncoding()) {
                showTutorial(view)
            }
        }
        // Views are bound after any tutorial inflation, and bindViews already refreshes the
        // toolbar once.
        bindViews(view)

        // Observers are tied to the view lifecycle, so they stop with the view and cannot touch
        // released views.
        viewModel.encoding().observe(viewLifecycleOwner) {
            onEncodingChanged(it)
        }

        viewModel.videoFormat().observe(viewLifecycleOwner) {
            onVideoFormatChanged(it)
        }
    }

    //--------------------------------------------------------------------------------------
    //    App logic
    //--------------------------------------------------------------------------------------

    private fun startCapture(isResult: Boolean) {
        Log.d("ScreenFragment", "navigateToScreen: $isResult")
        // Three cases: while encoding only the controls refresh; with no display, a preview
        // texture is created whose surface later arrives through 66001; with the display open the
        // stream is ready and the URL is checked.
        if (mainViewModel().isEncoding()) {
            // already encoding
            Log.d("ScreenFragment", "already encoding... just update the control")
            invalidateToolbarMenu()
        } else {
            if (!virtualDisplayOpened) {
                Log.d("ScreenFragment", "prepare surface for screen capture")
                initPreview()
            } else {
                Log.d("ScreenFragment", "ready for screen cast")
                requestRtmpUrlUpdate()
                invalidateToolbarMenu()
            }
        }
    }

    private fun handleBackKey() {
        // A null encoding value counts as not streaming, so back navigation is allowed.
        if (viewModel.encoding().value == true) {
            // streaming , lock BACK key
            Log.w("ScreenFragment", "screen streaming, lock BACK key")
        } else {
            navigate(
                R.id.action_screen_back_to_source
            )
        }
    }

    private fun onProjectionResult(isResult: Boolean) {
        Log.d("ScreenFragment", "media projection permission: $isResult")
        if (isResult) {
            startCapture(true)
        } else {
            Log.w("ScreenFragment", "unable to continue")
            // Retry asks for screen consent again; cancel returns to the source screen unless the
            // fragment is already leaving.
            showPermissionDeniedDialog(
                true,
                {
                    requestProjectionPermission()
                },
                {
                    if (!isLeaving()) {
                        navigate(R.id.action_screen_back_to_source)
                    }
                }
            )
        }
    }

    private fun onEncodingChanged(newState: Boolean?) {
        Log.d("ScreenFragment", ">> encoding changed to $newState")
        invalidateToolbarMenu()
    }

    private fun onVideoFormatChanged(format: VideoFormat?) {
        Log.d("ScreenFragment", ">> videoFormat changed to $format")
        // Closing with 68012 and querying again with 68002 makes the reply drive startCapture; if
        // the display is reported closed, initPreview builds a new texture and openVirtualDisplay
        // sends the new size, e.g. 1280x720 in place of 1920x1080.
        if (virtualDisplayOpened) {
            Log.d("ScreenFragment", "reopen virtual display")
            // close the display, then query again so it is opened with the new format
            sendMessageToMainService(68012)
            sendMessageToMainService(68002)
        }
    }

    private fun registerProjectionLauncher() {
        projectionLauncher =
            registerActivityResult { result: ActivityResult ->
                Log.d("ScreenFragment", "onActivityResult: " + result.resultCode + " " + result.data)
                // Both RESULT_OK and a data intent are required; the extras go to the service as
                // 68001, and the flow continues only when the 68001 handler hears back.
                if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                    Log.d("ScreenFragment", "get media projection permission: " + result.data?.extras)
                    sendMessageToMainService(
                        68001,
                        result.data?.extras
                    )
                } else {
                    Log.w("ScreenFragment", "unable to start projection")
                    onProjectionResult(false)
                }
            }
    }

    private fun registerPermissionLauncher() {
        // When everything is granted the chain moves on to screen consent; otherwise the dialog
        // mode depends on the rationale flag.
        permissionLauncher = registerPermissionsResult { grantedAll: Boolean, result: Map<String, Boolean> ->
            if (grantedAll) {
                requestProjectionPermission()
            } else {
                Log.e("ScreenFragment", "Not all screen permissions are granted!!")
                var shouldShowRational = false
                result.filter { !it.value }
                    .forEach {
                        val shouldShow = shouldShowRequestPermissionRationale(it.key)
                        Log.d(
                            "ScreenFragment",
                            "  " + it.key + ": should show rational? " + shouldShow
                        )
                        // The flag is an OR over the denied permissions; a RECORD_AUDIO denial
                        // with no rationale to show leaves it false.
                        shouldShowRational = shouldShowRational or shouldShow
                    }
                showPermissionDeniedDialog(
                    shouldShowRational,
                    {
                        checkPermissionsAndRequest()
                    },
                    {
                        if (!isLeaving()) {
                            navigate(R.id.action_screen_back_to_source)
                        }
                    }
                )
            }
        }
    }

    private fun registerSettingsLauncher() {
        // The result code is ignored; reloading the format from prefs updates the view model,
        // whose observer may reopen the display, and a subject that still cannot stream triggers a
        // URL request.
        settingsLauncher = registerActivityResult {
            viewModel.setVideoFormat(prefs.loadVideoFormat())
            invalidateToolbarMenu()
            if (!mainViewModel().workingSubject()
                    .canStream()
            ) {
                requestRtmpUrlUpdate()
            }
        }
    }

    private fun requestProjectionPermission() {
        // A permission already reported by the service skips the system dialog.
        if (hasProjectionPermission) {
            startCapture(false)
        } else {
            // launched is true only when the manager exists; with no manager the screen goes back
            // to the source.
            var launched = mediaProjectionManager?.let {
                projectionLauncher.launch(
                    it.createScreenCaptureIntent()
                )
                return@let true
            } ?: false
            if (!launched) {
                Log.e("ScreenFragment", "unable to request projection permission")
                navigate(R.id.action_screen_back_to_source)
            }
        }
    }

    private fun openVirtualDisplay(surface: Surface) {
        Log.d("ScreenFragment", "openVirtualDisplay ${videoSize.width}x${videoSize.height}")

        val dpi = activity?.resources?.configuration?.densityDpi
            ?: DisplayMetrics.DENSITY_DEFAULT
        Log.d("ScreenFragment", "open virtual display with dpi = $dpi")
        // The surface and the current videoSize go to the service as 68011; its 68011 reply then
        // marks the display open.
        val data = Bundle().apply {
            putParcelable("surface", surface)
            putInt("width", videoSize.width)
            putInt("height", videoSize.height)
        }
        sendMessageToMainService(
            68011,
            data
        )
    }

    private fun initPreview(
        width: Int = videoSize.width,
        height: Int = videoSize.height,
        rotation: Int = 0,
        callback: TextureCallback? = null,
        iconBitmap: Bitmap? = null,
        scaleType: ScaleType = ScaleType.FitXY,
        flags: Int = 0
    ) {
        // the leading parameters keep their defaults
        initPreviewTexture(
            width = width,
            height = height,
            rotation = rotation,
            callback = callback,
            bitmap = iconBitmap,
            scaleType = scaleType,
            flags = flags
        )
    }

    private fun checkPermissionsAndRequest() {
        // The runtime prompt is skipped only when RECORD_AUDIO is already granted; either way the
        // path ends at requestProjectionPermission.
        if (hasPermissions(
                permissions
            )
        ) {
            requestProjectionPermission()
        } else {
            permissionLauncher.launch(permissions)
        }
    }

    protected fun onInputSurfaceReady(surface: Surface, encoding: Boolean, data: Bundle?, requestCode: Int) {
        Log.d("ScreenFragment", "onInputSurfaceReady ($requestCode) encoding=$encoding")
        // Without projection permission the surface is ignored, and the display stays closed until
        // another 66001 arrives while permission is held.
        if (hasProjectionPermission) {
            openVirtualDisplay(surface)
        } else {
            Log.w("ScreenFragment", "no MediaProjection permission")
        }
    }

    //--------------------------------------------------------------------------------------
    //    ViewGroup
    //--------------------------------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews(view: View) {

        progressView = view.findViewById(R.id.screenProgress)
        // Touches on the progress overlay are consumed so views below it cannot be tapped while it
        // shows.
        progressView?.setOnTouchListener { v, event -> consumeTouch(v, event) }

        guideLink = view.findViewById(R.id.screenLinkToGuide)
        // The guide opens through settingsLauncher, so its return is handled exactly like the
        // settings screen's.
        guideLink?.setOnClickListener {
            openSettings(it)
        }
        readyGroup = view.findViewById(R.id.screenReadyGroup)
        streamingText = view.findViewById(R.id.screenStreaming)

        setupToolbar(view)
        invalidateToolbarMenu()
    }

    private fun consumeTouch(v: View, event: MotionEvent): Boolean {
        return true // make ProgressView can't be touched
    }

    private fun openSettings(anchorView: View) {
        val intent = createGuideIntent(
            requireContext()
        )
        settingsLauncher.launch(intent)
    }

    // region custom view
    private fun setupToolbar(view: View) {
        toolbar = view.findViewById(R.id.screenToolbar)
        toolbar?.setNavigationOnClickListener {
            onNavigateUpClick(it)
        }
        toolbar?.setOnMenuItemClickListener {
            onMenuItemClick(it)
        }
        // Initial share visibility; invalidateToolbarMenu also hides it while streaming.
        toolbar?.menu?.findItem(R.id.menu_share)
            ?.isVisible = mainViewModel().workingSubject() is SubjectType.Rtmp
    }

    private fun onNavigateUpClick(view: View) {
        handleBackKey()
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> {
                logEvent("toolbar_settings")

                settingsLauncher.launch(
                    Intent(
                        requireContext(),
                        SettingsActivity::class.java
                    )
                )
            }
            R.id.menu_video_config -> {
                logEvent("toolbar_video_format")
                // The chosen format goes only to the view model, whose observer reopens an open
                // display; it is not saved to prefs here.
                showVideoQualityDialog {
                    viewModel.setVideoFormat(it)
                }
            }
            R.id.menu_share -> {
                socialShare()
            }
            else -> {
            }
        }
        // Every click counts as handled, unknown ids included.
        return true
    }
    //--------------------------------------------------------------------------------------
    //    Base class
    //--------------------------------------------------------------------------------------

    override fun invalidateToolbarMenu() {
        // A null encoding value counts as not streaming.
        val isStreaming = viewModel.encoding().value ?: false
        Log.d("ScreenFragment", "[invalidateToolbarMenu] encoding = $isStreaming")
        Log.d("ScreenFragment", "  isReadyForStream() = $isReadyForStream")
        val workingSubject: SubjectType = mainViewModel().workingSubject()
        Log.d(
            "ScreenFragment",
            "  ${workingSubject.name} canStream() = ${workingSubject.canStream()}"
        )
        toolbar?.menu?.let {
            it.findItem(R.id.menu_video_config)?.setEnabled(
                !isStreaming
            )
            it.findItem(R.id.menu_video_config)?.setIcon(
                videoConfigIcon()
            )
            it.findItem(R.id.menu_settings)?.isEnabled = !isStreaming
            it.findItem(R.id.menu_share)
                ?.isVisible = (workingSubject is SubjectType.Rtmp && !isStreaming)
        }
        // Three states: streaming shows the streaming text with the loading pane; ready and idle
        // shows the ready group with the text INVISIBLE, keeping its space; otherwise the loading
        // text and pane are shown.
        readyGroup?.visibility = if (isReadyForStream && !isStreaming) View.VISIBLE else View.GONE
        if (isStreaming) {
            streamingText?.visibility = View.VISIBLE
            streamingText?.setText(R.string.main_screen_streaming)
            showLoadingPane(true)
        } else {
            if (isReadyForStream) {
                streamingText?.visibility = View.INVISIBLE
                showLoadingPane(false)
            } else {
                streamingText?.visibility = View.VISIBLE
                streamingText?.setText(R.string.main_screen_loading)
                showLoadingPane(true)
            }
        }
    }

    override fun getScreenName(): String {
        return "Screen"
    }

    override fun onLoadingChanged(show: Boolean, tipStrId: Int) {
        Log.d(
            "ScreenFragment",
            "show loading: " + show + " " + (if (tipStrId != 0) getString(tipStrId) else "")
        )
        // The tip string is resolved only for the log and only when its id is nonzero; only the
        // visibility of the progress view changes.
        progressView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showTutorial(view: View) {
        val guideContents = TutorialGuide()
        // content_type is the capture source key and subject name joined by an underscore.
        logEvent("tutorial_begin") {
            putString(
                "content_type",
                "${mainViewModel().captureSource()
                    .key()}_${mainViewModel().workingSubject()
                    .name}"
            )
        }
        val startTime = System.currentTimeMillis()
        val viewStub = view.findViewById<ViewStub>(
            R.id.screenTutorialContainer
        )
        // A ViewStub can be inflated only once; this is reached only from onViewCreated, which
        // supplies a freshly created view each time.
        val guideView = viewStub.inflate()
        guideContents.show(guideView, guideContents.contentFor(mainViewModel().workingSubject())) {
            // Marking the tutorial done first lets later 68002 replies start capture on their own;
            // then the permission chain begins.
            prefs.setTutored(
                mainViewModel().workingSubject(),
                mainViewModel().captureSource()
            )
            checkPermissionsAndRequest()
            // Time from inflating the tutorial to completing it, logged and sent as "cost".
            val usedMillis = System.currentTimeMillis() - startTime
            Log.v("ScreenFragment", "tutorial screen cost $usedMillis ms")
            logEvent("view_tutorial_screen") {
                putLong("cost", usedMillis)
            }
            logEvent("tutorial_complete") {
                putString(
                    "content_type",
                    "${mainViewModel().captureSource()
                        .key()}_${mainViewModel().workingSubject()
                        .name}"
                )
            }
        }
    }

    // endregion
}
