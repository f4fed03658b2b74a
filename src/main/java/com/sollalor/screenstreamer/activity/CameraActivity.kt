/*
 * Hosts camera streaming. onCreate picks a path from the "_used" extra, falling back to saved
 * prefs. A camera type already in use opens CameraFragment2 at once if the stream state is ready,
 * or else calls initAll. A type not yet in use shows a Compose activation dialog, and confirming
 * it records the type in prefs and calls initAll. The setOnReady callback later shows the fragment
 * with init set to true. Back presses and stops pass through the current fragment and stream
 * state, and the companion helpers just forward to private members.
 */
package com.sollalor.screenstreamer.activity

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.livedata.observeAsState
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.CaptureSource.CameraCaptureState
import com.sollalor.screenstreamer.CaptureSource.CameraCaptureState.CameraFacing
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.SubjectType
import com.sollalor.screenstreamer.fragment.CameraFragment2
import com.sollalor.screenstreamer.fragment.StreamFragment.OnBackPressListener
import com.sollalor.streamingapp.uvc.UvcCamera
import logging.Log
import ui.AppTheme
import ui.CameraActivationDialog

class CameraActivity : StreamActivity() {
    companion object CameraCompanion {
        private fun checkTypeAvailable(
            activity: CameraActivity,
            type: SubjectType
        ) = activity.isTypeAvailable(type)

        private fun showCameraFragmentFromCallback(activity: CameraActivity, init: Boolean) =
            activity.showCameraFragment(init)

        private fun finishWithIntent(activity: CameraActivity, data: Intent?) =
            activity.handleStreamResult(data)

        private fun showStreamInterrupted(activity: CameraActivity) {
            Toast.makeText(activity, R.string.dialog_stream_interrupted_title, Toast.LENGTH_SHORT)
                .show()
        }
    }

    init {
        // The handler reads prefs through isTypeAvailable, so it must not run before onCreate
        // assigns prefs; it finishes with 90202 when the type is unavailable or the state is not
        // ready.
        registerRequestHandler(1001) {
            val type = streamState().subjectType()
            if (!checkTypeAvailable(this, type) || !isReady()) {
                finishWithResult(90202)
            }
        }

        // the listener is created here but never handed to a UvcCamera
        object : UvcCamera.Listener {
            override fun onDetach(camera: UsbDevice) {
                Log.forTag("CameraActivity").info("onDetach")
            }

            /**
             * Acts only while streaming. The safe cast skips the stop when the fragment is null or
             * is not a CameraFragment2, and runOnUiThread runs the toast on the main thread
             * whatever thread calls onAttach.
             */
            override fun onAttach(camera: UsbDevice) {
                if (streamState().isStreaming()) {
                    Log.forTag("CameraActivity").info("onAttach: Camera LIVE")

                    // stop current stream
                    (cameraFragment as? CameraFragment2)?.stopStream()

                    // show error
                    runOnUiThread { showStreamInterrupted(this@CameraActivity) }
                }
            }
        }
    }

    private lateinit var prefs: AppPreferences

    /**
     * Returns true only if the type was marked used for the DEFAULT facing and always-prompt is
     * off; with used=true and alwaysPrompt=true it returns false, so the activation dialog appears
     * again.
     */
    private fun isTypeAvailable(type: SubjectType): Boolean {
        val alwaysPrompt = prefs.shouldAlwaysPrompt()
        return prefs.isUsed(type, CameraFacing.DEFAULT) && !alwaysPrompt
    }

    private val initialized = MutableLiveData(true)
    private var cameraFragment: Fragment? = null

    /**
     * Replaces the whole content view and adds a new CameraFragment2 on each call, keeping a
     * reference for back presses and stopping the stream; init is false when reached directly from
     * onCreate and true from the ready callback.
     */
    private fun showCameraFragment(init: Boolean) {
        setContentView(R.layout.activity_camera)

        val fragment = CameraFragment2()
        val bundle = Bundle()
        bundle.putBoolean("init", init)
        fragment.arguments = bundle

        g0().m().p(R.id.container, fragment).h()
        cameraFragment = fragment
    }

    private fun handleStreamResult(data: Intent?) {
        initAll()
    }

    override fun onResultReceived(result: ActivityResult) {
        initAll()
    }

    override fun getScreenKey() = "camerax"
    override fun getSplashIntent(): Intent = Intent(this, SplashActivity::class.java)
    override fun onBackPressed() {
        // A fragment that does not implement OnBackPressListener counts as not consuming the
        // press.
        val consumed =
            ((cameraFragment as? OnBackPressListener)?.onBackPress()
                ?: false)
        if (!consumed) {
            super.onBackPressed()
        }
    }

    private val usedBefore = MutableLiveData(false)
    private var uvcCamera: UvcCamera? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must be assigned before isTypeAvailable is called below.
        prefs = AppPreferences.getInstance(this)

        // Registered before the branch below that may call initAll.
        setOnReady {
            initialized.l(true)
            showCameraFragmentFromCallback(this, true)
        }

        val type = streamState().subjectType()
        val available = isTypeAvailable(type)

        val data = intent
        // An explicit "_used" extra overrides the prefs check; on a first launch with no extra and
        // an unused type, available is false and the dialog path runs.
        usedBefore.n(data?.getBooleanExtra("_used", available) ?: available)
        Log.forTag("CameraActivity")
            .debug("${type.name}, ${streamState().captureSource().label()}: used = ${usedBefore.value}")

        if (usedBefore.value == true) {
            if (isReady()) {
                showCameraFragment(false)
            } else {
                initAll()
            }
        } else {
            // A copy of the launch intent with "_used" set to true; it is passed on when the
            // dialog is confirmed.
            val resultIntent = Intent(intent)
            resultIntent.putExtra("_used", true)
            setContent {
                val used = usedBefore.observeAsState()

                AppTheme {
                    if (used.value != true) {
                        CameraActivationDialog(type, resources.configuration.orientation) {
                            // Setting usedBefore first hides the dialog through observeAsState;
                            // the type is then stored as used, and initialization runs.
                            usedBefore.l(true)
                            prefs.markUsed(type, CameraFacing.DEFAULT)
                            finishWithIntent(this, resultIntent)
                        }
                    }
                }
            }

        }
    }

    override fun onDestroy() {
        // The camera is released before super.onDestroy, and the fragment reference is dropped
        // afterwards.
        uvcCamera?.destroy()
        super.onDestroy()
        cameraFragment = null
    }

    override fun onStart() {
        super.onStart()

        if (initialized.value == false) {
            // Runs initAll after a 20 ms delay on the main looper, and only while initialized is
            // false.
            Handler(Looper.getMainLooper()).postDelayed({
                initAll()
            }, 20L)
        }

        uvcCamera?.start()
    }

    override fun onStop() {
        // Only a camera capture source ends the activity on stop: it sends 90203 with the
        // interruption message, then finishes with 66103. Other sources keep streaming.
        uvcCamera?.stop()

        if (streamState().isStreaming()) {
            val capture = streamState().captureSource()
            if (capture is CameraCaptureState) {
                Log.forTag("CameraActivity").info("!! stop encoding since we are going HOME!!")

                val b = Bundle()
                b.putString("message", getString(R.string.dialog_stream_interrupted_title))
                sendResult(90203, b)
                finishWithResult(66103)
            }
        }
        super.onStop()
    }
}
