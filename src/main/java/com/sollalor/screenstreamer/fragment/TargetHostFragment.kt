/*
 * Lets the user pick the desktop or internet subject type and moves navigation on from there. Both
 * buttons go through selectSubject. It records the type in the capture source, sends message 90202
 * to the main service and navigates to the action that HostNavigation returns for that type.
 * Screen capture already in progress sends the user to the screen destination, both in onStart and
 * when message 66102 arrives. A third button sets the DUMP type and opens the source picker, but
 * it is hidden when the view is created.
 */
package com.sollalor.screenstreamer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sollalor.screenstreamer.CaptureSource
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.SubjectType
import navigation.HostNavigation
import service.sendMessageToMainService

class TargetHostFragment : BaseFragment() {
    init {
        // The handler returns true whether or not it navigates, and unlike onStart it does not
        // check isCapturing.
        addMessageContract(66102) {
            if (captureSource().currentState() == CaptureSource.Microphone.SCREEN) {
                navigate(R.id.action_host_to_screen)
            }
            true
        }
    }

    override fun getScreenName() = "Main UI PC/APP"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_target_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.button_host_is_pc)?.setOnClickListener {
            onPcClicked(it)
        }
        view.findViewById<View>(R.id.button_host_is_cdn)?.setOnClickListener {
            onCdnClicked(it)
        }
        view.findViewById<View>(android.R.id.button3)?.let {
            // The button starts hidden; its listener is still attached for when it is shown.
            it.visibility = View.GONE
            it.setOnClickListener {
                onSourceClicked(it)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Both conditions are needed: a SCREEN state without active capture leaves the user on
        // this screen.
        if (captureSource().isCapturing && captureSource().currentState() == CaptureSource.Microphone.SCREEN) {
            navigate(R.id.action_host_to_screen)
        }
    }

    private fun selectSubject(newType: SubjectType) {
        captureSource().setSubjectType(newType)
        sendMessageToMainService(90202)
        // The destination comes from the integer form of the new type, not from the type object
        // itself.
        navigateTo(HostNavigation.actionFor(newType.toInt()))
    }

    private fun onPcClicked(view: View) {
        selectSubject(SubjectType.Desktop.DESKTOP)
    }

    private fun onCdnClicked(view: View) {
        selectSubject(SubjectType.Internet.INTERNET)
    }

    private fun onSourceClicked(view: View) {
        captureSource().setSubjectType(SubjectType.Dump.DUMP)
        navigate(R.id.action_host_to_source)
    }
}
