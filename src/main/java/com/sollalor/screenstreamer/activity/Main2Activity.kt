/*
 * Runs the main streaming screen. It hosts a Compose MainScreen, answers its MainCallbacks, and
 * moves a screen navigator between the Host, Source, Platform and Streaming states. Results from
 * other components arrive as bundles keyed by integer codes. Handlers registered in init and in
 * handleRequestCode react to them by updating LiveData, changing the screen state, or starting and
 * stopping the stream service through sendRequest. For the microphone source, control runs from
 * requestRecordPermission to onPermissionResult, then requestProjection, then onProjectionResult.
 * Private MutableLiveData fields hold the UI state, and the overridden LiveData properties expose
 * them read-only.
 */
package com.sollalor.screenstreamer.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.Surface
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.CaptureSource
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.SubjectType
import com.sollalor.screenstreamer.SubjectTypes
import com.sollalor.screenstreamer.VideoFormat
import com.sollalor.screenstreamer.fragment.SettingsVideoFragment
import com.sollalor.streamingapp.uvc.UvcModule
import help.Intents
import share.ShareIntents
import timber.log.Timber
import ui.MainCallbacks
import ui.MainScreen
import ui.ScreenActions
import ui.ScreenState
import util.logEvent
import util.logScreen
import util.sendRequest

/**
 * Result handlers are added in init, so they exist before any lifecycle callback or result can
 * arrive.
 */
class Main2Activity : BaseStreamActivity(), MainCallbacks {
    init {
        // The reaction depends on the current screen. On Host it restores the last used subject
        // type. On Streaming it starts the service if the type can stream, and otherwise runs the
        // RTMP account flow. Every other state ignores this code.
        addResultHandler(1001) { b ->
            when (screenNavigator.currentState()) {
                ScreenState.Host -> checkLastUsedType()
                ScreenState.Streaming -> if (!app.subjectType.canStream()) {
                    startRtmpAccountFlow()
                } else {
                    startStreamService()
                }

                else -> {}
            }
        }
        // A missing bundle or key reads as false for both flags, so an empty result clears
        // permission and display state.
        addResultHandler(68002) { b: Bundle? ->
            val result = b?.getBoolean("result") ?: false
            val display = b?.getBoolean("display") ?: false
            permissionGranted.value = result
            displayActive.value = display
        }
        // Records the permission flag, then sends the encode size from the stored video format.
        addResultHandler(68001) { b: Bundle? ->
            val result = b?.getBoolean("result") ?: false
            permissionGranted.value = result
            sendEncodeSizeExtras()
        }
        addResultHandler(66001) { b: Bundle? ->
            val surface = b!!.getParcelable<Surface>("surface")!!
            if (app.captureSource == CaptureSource.Microphone) {
                sendSurfaceSize(surface)
            }
        }
        // Marks the display active, then uses the same canStream test as the handler for 1001. A
        // streamable type starts the service; any other type goes through the RTMP account flow.
        addResultHandler(68011) { b: Bundle? ->
            displayActive.value = true
            if (app.subjectType.canStream()){
                startStreamService()
            } else {
                startRtmpAccountFlow()
            }
        }
        // When the display stops while on the Streaming screen, the screen falls back to Source.
        // The service is stopped in every state.
        addResultHandler(68012) { b: Bundle? ->
            displayActive.value = false
            if (screenNavigator.currentState() == ScreenState.Streaming){
                screenNavigator.setState(ScreenState.Source)
            }
            stopStreamService()
        }
    }

    override val logTag: String
        get() = "MainUi"
    /**
     * Starts true, and requestProjectionPermission sets it true again once projection is ready.
     */
    private val streamingRequested = MutableLiveData(true)
    private lateinit var prefs: AppPreferences
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var shareLauncher: ActivityResultLauncher<Intent>
    private lateinit var settingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var projectionLauncher: ActivityResultLauncher<Intent>
    /**
     * Stays null when the system service is not a MediaProjectionManager. requestProjection then
     * resets the capture source to NoSource.
     */
    private var projectionManager: MediaProjectionManager? = null

    private val permissionGranted = MutableLiveData(false)
    private val displayActive = MutableLiveData(false)
    /**
     * Seeded from preferences in onCreate. onSettingsResult and the quality dialog keep it in step
     * afterwards.
     */
    private val videoFormat = MutableLiveData(VideoFormat.defaultFormat())
    /**
     * Holds Dump.DUMP only until onResume copies the app's subject type.
     */
    private val subjectType = MutableLiveData<SubjectType>(SubjectType.Dump.DUMP)
    private val streaming = MutableLiveData(false)

    override fun openSettings() {
        logEvent(this, "preview_toolbar_settings")
        val intent = Intent(this, SettingsActivity::class.java)
        // Settings opens through settingsLauncher, so onSettingsResult re-reads the format and
        // type on return.
        settingsLauncher.launch(intent)
    }

    override fun openTutorial() {
        logEvent(this, "screen_open_tutorial")
        // The tutorial also uses settingsLauncher, so returning from it triggers the same resync
        // as settings.
        settingsLauncher.launch(Intents.tutorial(this))
    }

    override fun openSupport() {
        settingsLauncher.launch(Intents.support(this))
    }

    private val logger: Timber.Tree
        get() = Timber.tag("MainUi")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        prefs = AppPreferences[this]
        videoFormat.value = prefs.videoFormat
        // All four launchers are registered in onCreate, because registerForActivityResult must be
        // called before the activity reaches STARTED.
        registerPermissionLauncher()
        registerProjectionLauncher()
        registerShareLauncher()
        registerSettingsLauncher()
        setContentView(R.layout.activity_main2)
        findViewById<ComposeView>(R.id.compose_view)?.setContent {
            // The activity is passed both inside ScreenActions and directly as the MainCallbacks
            // implementation.
            MainScreen(app = app, screenActions = ScreenActions(this), this)
        }
    }

    /**
     * Reads the format from preferences at call time, so a change made in the quality dialog is
     * picked up. Rotation is always sent as 0, under code 65098.
     */
    private fun sendEncodeSizeExtras() {
        val extras = Bundle()
        val formatData = prefs.videoFormat
        extras.putInt("encode_width", formatData.width)
        extras.putInt("encode_height", formatData.height)
        extras.putInt("rotation", 0)
        startForResult(65098, extras)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Any new intent resets navigation to Host, whatever screen was showing.
        screenNavigator.setState(ScreenState.Host)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the subject type and streaming flag on every resume, since both can change
        // while another activity is in front.
        subjectType.value = app.subjectType
        streaming.value = app.isStreaming()
        val state = screenNavigator.currentState()
        if (state == ScreenState.Streaming) {
            logScreen(app, getString(R.string.ga_screen_screen))
        } else if (state == ScreenState.Source) {
            logScreen(app, getString(R.string.ga_screen_main_source))
            // The subject type is validated only when resuming on the Source screen.
            finishIfNoType()
        } else if (state == ScreenState.Host) {
            logScreen(app, getString(R.string.ga_screen_main_host))
        } else if (state == ScreenState.Platform) {
            // Only Srt types and DESKTOP log the custom platform screen. Every other type logs
            // nothing here.
            when (app.subjectType) {
                is SubjectType.Srt, SubjectType.Desktop.DESKTOP -> logScreen(
                    app,
                    getString(R.string.ga_screen_main_platform_custom_srt)
                )

                else -> {}
            }
        }
    }

    /**
     * Rtmp, Srt and Dump.DUMP keep the activity open. Any other type stops the stream service and
     * then finishes the activity and removes its task.
     */
    private fun finishIfNoType() {
        logger.i("onResume type=" + app.subjectType.name)
        if (app.subjectType is SubjectType.Rtmp) {
        } else if (app.subjectType is SubjectType.Srt) {
        } else if (app.subjectType == SubjectType.Dump.DUMP) {
        } else {
            stopStreamService()
            logger.w("finishing now, make sure we won't select empty type")
            finishAndRemoveTask()
        }
    }

    /**
     * Checks every entry of the companion permissions array. It returns false at the first
     * permission not granted, and true only if all are granted.
     */
    private fun hasRecordAudioPermission(): Boolean {
        val context = this
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) return false
        }
        return true
    }

    /**
     * Re-checks the real grant state instead of trusting the result map. On denial, the rationale
     * flags of the denied permissions are ORed together, so one permission needing a rationale is
     * enough to retry.
     */
    private fun onPermissionResult(result: Map<String, Boolean>) {
        if (hasRecordAudioPermission()) {
            requestProjection()
        } else {
            val denied = result.filter { !it.value }
            var showRationale = false
            for (permission in denied.keys) {
                val shouldShow = shouldShowRequestPermissionRationale(permission)
                logger.d("  " + permission + ": should show rationale? " + shouldShow)
                showRationale = showRationale or shouldShow
            }
            logger.d("show rationale: $showRationale")
            retryPermissionRequest(showRationale)
        }
    }

    override fun requestRecordPermission() {
        // The stream service is stopped before the permission dialog appears.
        stopStreamService()
        permissionLauncher.launch(permissions)
    }

    private fun retryPermissionRequest(rationaleShown: Boolean) {
        // After the rationale, a retry happens only if a rationale was warranted. Otherwise the
        // flow ends in onPermissionDenied.
        showRationale(rationaleShown) {
            if (rationaleShown) {
                requestRecordPermission()
            } else {
                onPermissionDenied()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Coming back while microphone streaming is live jumps straight to the Streaming screen,
        // before the state is synced.
        if (app.isStreaming() && app.captureSource == CaptureSource.Microphone) {
            logger.w("onStart: it is streaming")
            screenNavigator.setState(ScreenState.Streaming)
        }
        syncState()
    }

    /**
     * Restores preferences' last subject type only if it is remote or local. A null or other type
     * leaves the state as it is. A supported and connected UVC device takes priority over the
     * saved capture source and returns early. Otherwise microphone capture goes to
     * onStartStreaming. A camera state is applied and then opens either the UVC module or the
     * camera.
     */
    private fun checkLastUsedType() {
        val currentSubjectType = prefs.lastSubjectType
        logger.d("!! check last used: ${currentSubjectType?.name} ${prefs.captureSource?.label()}")
        if (currentSubjectType != null) {
            if (SubjectTypes.isRemote(currentSubjectType) ||
                SubjectTypes.isLocal(currentSubjectType)
            ) {
                app.setSubjectType(currentSubjectType)
                screenNavigator.setState(ScreenState.Source)
                if (hasUvcSupport() && hasUvcDevice()) {
                    logger.d("found uvc device, open uvc module directly")
                    startUvcCapture(false)
                    app.captureSource =
                        CaptureSource.CameraCaptureState.UvcSource
                    startUvcModule()
                    return
                }
                val captureSource = prefs.captureSource
                if (captureSource == CaptureSource.Microphone) {
                    onStartStreaming()
                } else if (captureSource is CaptureSource.CameraCaptureState) {
                    app.captureSource = captureSource
                    if (captureSource == CaptureSource.CameraCaptureState.UvcSource) {
                        if (hasUvcDevice()) {
                            startUvcModule()
                        } else {
                            logger.w("no uvc device connected!")
                        }
                    } else {
                        openCamera()
                    }
                }
            }
        }
    }

    private fun requestProjection() {
        // If permission was already granted, this only marks streaming as requested. Otherwise it
        // launches the system screen capture intent.
        if (permissionGranted.value == true) {
            requestProjectionPermission(true)
        } else {
            if (projectionManager != null) {
                projectionLauncher.launch(projectionManager!!.createScreenCaptureIntent())
            } else {
                logger.e("unable to request projection permission")
                app.captureSource = CaptureSource.NoSource
                screenNavigator.setState(ScreenState.Source)
            }
        }
    }

    private fun requestProjectionPermission(projectionReady: Boolean) {
        // When projection is not ready, a rationale is shown and the request loops back to
        // requestProjection.
        if (projectionReady) {
            streamingRequested.value = true
        } else {
            showRationale(true) {
                requestProjection()
            }
        }
    }

    private fun startStreamService() {
        // Code 90201 starts the stream service. stopStreamService sends 90202 the same way.
        sendRequest(this, 90201)
    }

    private fun stopStreamService() {
        sendRequest(this, 90202)
    }

    private fun registerProjectionLauncher() {
        projectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
        projectionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            onProjectionResult(
                result
            )
        }
    }

    /**
     * Only RESULT_OK with non-null data forwards the projection extras under code 68001. A
     * cancelled result or missing data leads back into the rationale loop.
     */
    private fun onProjectionResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            if (result.data != null) {
                logger.d("get media projection permission: " + result.data?.extras)
                startForResult(68001, result.data?.extras)
                return
            }
        }
        logger.w("unable to start projection")
        requestProjectionPermission(false)
    }

    private fun onShareResult(result: ActivityResult) {}

    /**
     * Sends 68012 and starts the stream service before opening CameraActivity. On ChromeOS it
     * forces landscape and launches through settingsLauncher, so that onSettingsResult restores
     * sensor portrait on return.
     */
    override fun openCamera() {
        sendRequest(this, 68012)
        startStreamService()
        val intent = Intent(this, CameraActivity::class.java)
        if (app.isChromeOsDevice()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            settingsLauncher.launch(intent)
        } else {
            startActivity(intent)
        }
    }

    /**
     * DESKTOP is set first. With no RTMP or SRT accounts saved, the screen goes to Platform.
     * Otherwise the saved SRT type is used, falling back to DESKTOP. Microphone capture also sends
     * 90201, the same code startStreamService sends.
     */
    override fun selectDefaultSource() {
        val type = SubjectType.Desktop.DESKTOP
        app.setSubjectType(type)
        if (prefs.accounts.isEmpty() && prefs.srtAccounts.isEmpty()) {
            screenNavigator.setState(ScreenState.Platform)
            return
        }
        app.setSubjectType(prefs.savedSrt ?: type)
        if (app.captureSource == CaptureSource.Microphone) {
            sendRequest(this, 90201)
        }
        screenNavigator.setState(ScreenState.Source)
    }

    /**
     * On ChromeOS this follows the openCamera pattern, using the UVC module intent. On other
     * devices it hands off to startSourceAction.
     */
    override fun startUvcModule() {
        if (app.isChromeOsDevice()) {
            sendRequest(this, 68012)
            startStreamService()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            settingsLauncher.launch(UvcModule.intent())
        } else {
            startSourceAction()
        }
    }

    /**
     * Keeps the most recently added fragment so that removeVideoFragment can remove it later.
     */
    private var videoFragment: SettingsVideoFragment? = null
    override fun addVideoFragment() {
        val videoFragment = SettingsVideoFragment()
        supportFragmentManager.beginTransaction()
            .add(R.id.videoFragment, videoFragment)
            .commit()
        this.videoFragment = videoFragment
    }

    override fun removeVideoFragment() {
        // Nothing runs once the activity is finishing or destroyed. An IllegalStateException from
        // the commit is swallowed, and the reference is cleared either way.
        if (!isDestroyed && !isFinishing) {
            try {
                videoFragment?.let {
                    supportFragmentManager.beginTransaction()
                        .remove(it)
                        .commit()
                }
            } catch (e: IllegalStateException) {
                // ignored
            }
            this.videoFragment = null
        }
    }

    /**
     * Forces microphone capture and mirrors the app's current streaming flag before switching to
     * the Streaming screen.
     */
    override fun onStartStreaming(requireType: Boolean) {
        app.captureSource = CaptureSource.Microphone
        streaming.value = app.isStreaming()
        screenNavigator.setState(ScreenState.Streaming)
    }

    /**
     * On Platform, back exits the flow. On Streaming, back is blocked while live. Elsewhere the
     * navigator's history is tried first, and only an unhandled back reaches the default
     * behaviour.
     */
    override fun onBackPressed() {
        val currentScreen = screenNavigator.currentState()
        if (currentScreen == ScreenState.Platform) {
            exitFlow()
        } else if (currentScreen == ScreenState.Streaming) {
            if (app.isStreaming()) {
                logger.w("onBackPressed: locked, do nothing")
            } else {
                onBack()
            }
        } else {
            if (screenNavigator.goBack()) {
                logger.d("onBackPressed: BACK handled")
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onBack() {
        logEvent(this, "preview_toolbar_back")
        screenNavigator.goBack()
    }

    override val splashIntent: Intent
        get() = Intent(this, SplashActivity::class.java)

    override fun createAuthIntent(): Intent {
        return Intent(this, Auth2Activity::class.java)
    }

    override fun requireLogin() {
        showMessage("require login")
    }

    /**
     * Any launch result restarts the record permission flow, whatever the result code.
     */
    override fun onLaunchResult(result: ActivityResult) {
        requestRecordPermission()
    }

    /**
     * Sets INTERNET first. If a saved RTMP type can stream, it switches to that type, moves to
     * Source, and returns false. Otherwise it sends 87021 and returns true.
     */
    override fun onStreamRequested(): Boolean {
        val type = SubjectType.Internet.INTERNET
        app.setSubjectType(type)
        val rtmpType = prefs.savedRtmp
        if (rtmpType!=null&&rtmpType.canStream()) {
            app.setSubjectType(rtmpType)
            screenNavigator.setState(ScreenState.Source)
            return false
        }
        sendRequest(this, 87021)
        return true
    }

    fun updateSubjectType(value: SubjectType) {
        subjectType.value = value
    }

    /**
     * Only RtmpAccount types are handled, and any other type does nothing. An account that cannot
     * stream is sent as JSON under 87031, along with the app name as title and an empty
     * description.
     */
    private fun startRtmpAccountFlow() {
        val type = app.subjectType
        if (type is SubjectType.Rtmp.RtmpAccount) {
            if (type.canStream()) {
                startStreamService()
            } else {
                val extras = Bundle()
                extras.putString("account", type.toJson())
                extras.putString("title", getString(R.string.app_name))
                extras.putString("description", "")
                startForResult(87031, extras)
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun registerSettingsLauncher() {
        settingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onSettingsResult(result) }
    }

    /**
     * The result's content is ignored, and format and type are re-read from preferences and the
     * app. LiveData is written only when a value differs, so unchanged values do not notify
     * observers again.
     */
    private fun onSettingsResult(result: ActivityResult) {
        val format = prefs.videoFormat
        if (format != videoFormat.value) {
            videoFormat.value = format
        }
        val src = app.subjectType
        if (src != subjectType.value) {
            subjectType.value = src
        }
        if (app.isChromeOsDevice()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    private fun registerPermissionLauncher() {
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result: Map<String, Boolean> -> onPermissionResult(result) }
    }

    private fun registerShareLauncher() {
        shareLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onShareResult(result) }
    }

    /**
     * Sends the surface together with the configured width and height under 68011.
     */
    private fun sendSurfaceSize(surface: Surface) {
        val extras = Bundle()
        extras.putParcelable("surface", surface)
        val size = prefs.videoFormat
        extras.putInt("width", size.width)
        extras.putInt("height", size.height)
        startForResult(68011, extras)
    }

    override fun shareLiveUrl() {
        // The share intent is built from the subject type current at the moment of the call.
        val intent = ShareIntents.create(this, app.subjectType)
        logger.d("live url = " + (app.subjectType as? SubjectType.Rtmp.RtmpAccount)?.streamKey)
        logEvent(this, "share")
        shareLauncher.launch(intent)
    }

    /**
     * Does nothing until addVideoFragment has run. After a choice, the format is saved and
     * published, and then 68012 and 68002 are sent, in that order.
     */
    override fun openQualityDialog() {
        logEvent(this, "preview_toolbar_quality")
        val videoFragment = videoFragment
        videoFragment?.showVideoQualityDialog { format: VideoFormat ->
            logger.w("on format change, restart virtual display")
            prefs.videoFormat = format
            videoFormat.value = format
            sendRequest(
                this@Main2Activity,
                68012
            )
            sendRequest(
                this@Main2Activity,
                68002
            )
        }
    }

    override fun refreshState() {
        syncState()
    }

    override val streamingLiveData: LiveData<Boolean>
        get() = streaming

    /**
     * The navigator sees each result first, then the base class, then this switch. 66102 sets
     * streaming to true and moves to Streaming only for live microphone capture. 66104 clears the
     * streaming flag.
     */
    override fun handleRequestCode(requestCode: Int, b: Bundle?) {
        screenNavigator.handleResult(requestCode, b)
        super.handleRequestCode(requestCode, b)
        when (requestCode) {
            66102 -> {
                streaming.value = true
                if (app.isStreaming() && app.captureSource == CaptureSource.Microphone) {
                    logger.d("start screen capture and streaming")
                    screenNavigator.setState(ScreenState.Streaming)
                }
            }
            66104 -> streaming.value = false
        }
    }

    /**
     * Refers to the same object as subjectType, so updateSubjectType is visible through this
     * property.
     */
    override val subjectTypeLiveData: LiveData<SubjectType> = subjectType

    override val videoFormatLiveData: LiveData<VideoFormat> = videoFormat

    override val permissionGrantedLiveData: LiveData<Boolean>
        get() = permissionGranted

    override val displayActiveLiveData: LiveData<Boolean>
        get() = displayActive

    override val availableLiveData: LiveData<Boolean>
        get() = availability

    companion object {
        /**
         * The set checked by hasRecordAudioPermission and requested by requestRecordPermission. It
         * currently holds only RECORD_AUDIO.
         */
        private val permissions =
            arrayOf(
                Manifest.permission.RECORD_AUDIO
            )
    }
}
