/*
 * Lets the user choose screen or camera as the capture source and sends start and stop messages to
 * the main service around that choice. System back presses and the toolbar arrow both go through
 * backCallback. It navigates to the action that SourceNavigation returns for the current subject
 * type. The callback is enabled only between onStart and onStop. On start, the fragment forwards
 * to the screen destination when screen capture is running, or sends the start request when the
 * state is a camera state. Picking screen or camera updates the source state, sends the stop
 * request and navigates to the matching destination.
 */
package com.sollalor.screenstreamer.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import com.sollalor.screenstreamer.CaptureSource
import com.sollalor.screenstreamer.R
import navigation.SourceNavigation
import service.sendMessageToMainService

@SuppressLint("LogNotTimber")
class TargetSourceFragment : BaseFragment() {
    companion object {
        private const val TAG = "TargetSourceFragment"
    }

    init {
        // Unlike the check in onStart, this handler navigates on a SCREEN state even when
        // isCapturing is false.
        addMessageContract(66102) {
            if (captureSource().currentState() == CaptureSource.Microphone.SCREEN) {
                navigate(R.id.action_source_to_screen)
            }
            true
        }
    }

    override fun getScreenName() = "Main UI Screen/Camera"

    /**
     * Created disabled and enabled only in onStart, so while the fragment is stopped the
     * dispatcher skips it and back presses go to other callbacks.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            val subjectType = captureSource().subjectType()

            Log.d(
                TAG, "BACK with type = ${subjectType.name}(${subjectType.toInt()})"
            )
            // The target depends on the subject type stored earlier, for example by the host
            // screen's selectSubject, so the same back press can lead to different destinations.
            navigateTo(SourceNavigation.actionFor(subjectType.toInt()))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_target_source, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
            onBackClicked(it)
        }
        view.findViewById<View>(R.id.button_source_is_screen)?.setOnClickListener {
            onScreenClicked(it)
        }
        view.findViewById<View>(R.id.button_source_is_camera)?.setOnClickListener {
            onCameraClicked(it)
        }

        // This is registered with the view lifecycle owner, so it is removed when the view is
        // destroyed; isEnabled is still toggled in onStart and onStop.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
    }

    override fun onStart() {
        super.onStart()

        backCallback.isEnabled = true

        // A SCREEN state without active capture, and any state that is not a camera state, falls
        // through with no action.
        if (captureSource().currentState() == CaptureSource.Microphone.SCREEN && captureSource().isCapturing) {
            Log.d(TAG, "onResume and screen capture")
            navigate(R.id.action_source_to_screen)
        } else if (captureSource().currentState() is CaptureSource.CameraCaptureState) {
            sendStartRequest()
        }
    }

    override fun onStop() {
        super.onStop()
        backCallback.isEnabled = false
    }

    private fun onBackClicked(view: View) {
        // The arrow calls the handler directly, which bypasses isEnabled, so it navigates whether
        // or not the callback is enabled.
        backCallback.handleOnBackPressed()
    }

    private fun onScreenClicked(view: View) {
        captureSource().setSourceState(CaptureSource.Microphone.SCREEN)
        sendStopRequest()
        navigate(R.id.action_source_to_screen)
    }

    private fun onCameraClicked(view: View) {
        // Unlike the screen path, the camera path sends message 68012 before the stop request and
        // then navigates.
        captureSource().setSourceState(CaptureSource.CameraCaptureState.CameraFacing.DEFAULT)
        sendMessageToMainService(68012)
        sendStopRequest()
        navigate(R.id.action_source_to_camera)
    }

    /**
     * Start and stop differ only in the message code they send through sendMessageToMainService.
     */
    private fun sendStartRequest() {
        sendMessageToMainService(90202)
    }

    private fun sendStopRequest() {
        sendMessageToMainService(90201)
    }
}
