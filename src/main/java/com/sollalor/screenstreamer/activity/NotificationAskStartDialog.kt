/*
 * A dialog activity that asks the user to start screen streaming and, on confirmation, posts the
 * stream setup messages. onCreate fills in the app name in the message, then closes at once with a
 * toast when the current subject type is Desktop or Internet; otherwise it wires the buttons. The
 * start button posts three messages in a fixed order: encoder mode, an init flag, then the launch
 * arguments. A handler registered at construction reacts to request 66102 by setting the streaming
 * flag, sending result 90201 and finishing.
 */
package com.sollalor.screenstreamer.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.sollalor.screenstreamer.AppPreferences
import com.sollalor.screenstreamer.R
import com.sollalor.screenstreamer.SubjectType
import support.EncoderSettings.EncodeMode
import support.logScreen
import support.sendResult

class NotificationAskStartDialog : ToolbarActivity() {

    /**
     * Registered in the initializer, so the handler exists before onCreate runs and before any
     * start message is posted.
     */
    init {
        addRequestHandler(66102) {
            app.streaming = true
            sendResult(90201)
            finish()
        }
    }

    private fun onStartClicked(bundle: Bundle?) {
        startStreamWith(bundle)
    }

    /**
     * The last message carries the caller's bundle unchanged, which is null when the launching
     * intent had no "data" extra.
     */
    private fun startStreamWith(bundle: Bundle?) {
        logEvent("screen_start_from", FromDialogLogger)
        val p1 = Bundle()
        p1.putInt("mode", app.encoderMode.code())
        (app.encoderMode as? EncodeMode.Mixed)?.let { mix ->
            p1.putFloat("mic", mix.mic)
            p1.putFloat("sys", mix.sys)
        }
        postMessage(65121, p1)
        val p2 = Bundle()
        p2.putBoolean("_init", true)
        postMessage(65103, p2)
        postMessage(66101, bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_screen_start_stream)

        findViewById<TextView>(R.id.dialogMessage)?.let { tv ->
            tv.text = getString(R.string.dialog_screen_start_encode_message).replace("{app_name}", getString(R.string.app_name))
        }

        // find returns the current subject type only when it is Desktop or Internet. For example,
        // Desktop gives a non-null value, so the dialog shows a toast and finishes before any
        // listener is wired; any other type gives null.
        val failedStreaming = arrayOf(SubjectType.Desktop, SubjectType.Internet).find { it == app.subjectType }

        if (failedStreaming != null) {
            Toast.makeText(this, R.string.notification_stream_failed_title, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val prefs = AppPreferences.getInstance(this)
        val streamArgs = intent?.getBundleExtra("data")

        findViewById<View>(android.R.id.button1)?.setOnClickListener(ToggleActivatedListener(prefs))

        (findViewById<View>(R.id.dialogButton1))?.setOnClickListener { onStartClicked(streamArgs) }
        findViewById<View>(R.id.dialogButton2)?.setOnClickListener { finish() }

    }

    override fun onResume() {
        super.onResume()
        app.logScreen("Screen Capture Dialog")
    }

    /**
     * Each click inverts the activated state and stores its opposite. Starting from not activated,
     * one click makes it activated and sets notifyOnStart to false.
     */
    private class ToggleActivatedListener(private val prefs: AppPreferences) : View.OnClickListener {
        override fun onClick(v: View) {
            v.isActivated = !v.isActivated
            prefs.notifyOnStart = !v.isActivated
        }

    }

    /**
     * Fills the event parameters for screen_start_from with from set to Dialog.
     */
    private object FromDialogLogger : Function1<Bundle, Unit> {
        override fun invoke(p1: Bundle) {
            p1.putString("from", "Dialog")
        }

    }


    override fun getDialogType() = "dialog"


}
