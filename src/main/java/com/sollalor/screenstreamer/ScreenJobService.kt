/*
 * Turns notification actions into messages for BackgroundService. ScreenActionReceiver copies a
 * broadcast's action and extras into a work intent; the job binds to BackgroundService on
 * creation, waits on its worker thread for the Messenger, then maps each known action to one or
 * more coded messages. The binding callbacks set and clear the Messenger, and any message sent
 * while it is null is dropped.
 */
package com.sollalor.screenstreamer

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import androidx.core.app.JobIntentService
import core.Encoding.EncoderMode.MixedMode
import timber.log.Timber

open class ScreenJobService : JobIntentService() {

    /**
     * Volatile because the binding callbacks write it on the main thread while onHandleWork polls
     * it from the job's worker thread.
     */
    @Volatile
    private var serviceMessenger: Messenger? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            serviceMessenger = Messenger(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceMessenger = null
        }
    }

    companion object {
        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, ScreenJobService::class.java, 1000, work)
        }
    }

    class ScreenActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null context drops the broadcast; a null intent still enqueues work with no
            // action, which onHandleWork ignores.
            context?.run {
                enqueueWork(
                    this,
                    Intent().apply {
                        action = intent?.action
                        intent?.extras?.run {
                            putExtras(this)
                        }
                    }
                )
            }
        }
    }

    protected fun sendMessageToMainService(what: Int, data: Bundle? = null) {
        // Does nothing when unbound, so callers get no failure signal.
        serviceMessenger?.run {
            send(
                Message.obtain(null, what).apply {
                    this.data = data
                }
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Binding starts before any work is handled, so waitForConnection has a connection to wait
        // for.
        bindService(Intent(this, BackgroundService::class.java), serviceConnection, Context.BIND_IMPORTANT)
    }

    override fun onDestroy() {
        unbindService(serviceConnection)
        super.onDestroy()
    }

    private val liveStreamerApp get() = application as LiveStreamerApp

    override fun onHandleWork(intent: Intent) {
        // Returns without handling the work when no connection arrives in time, so the action is
        // lost.
        if (!waitForConnection()) {
            Timber.tag("ScreenJobService").b("onHandleWork unable to connect to BackgroundService")
            return
        }

        Timber.tag("ScreenJobService").m("onHandleWork: ${intent.action}")
        // Unknown actions fall through and do nothing.
        when (intent.action) {
            "encoder_start" -> handleEncoderStart(intent.extras)
            "encoder_stop" -> handleEncoderStop()
            "audio_mic_on" -> sendMicToggle(true)
            "audio_mic_off" -> sendMicToggle(false)
            "leave_screen_capture" -> sendLeaveCapture()
        }
    }

    // Waits up to about one second for the BackgroundService binding.
    private fun waitForConnection(): Boolean {
        var tries = 0
        while (serviceMessenger == null) {
            if (++tries > 50) break
            Thread.sleep(20)
        }
        return serviceMessenger != null
    }

    private fun handleEncoderStart(extras: Bundle?) {
        liveStreamerApp.logEvent("screen_start_from", StartSourceLogger)
        val subjectType = liveStreamerApp.subjectType
        // These two subject types are rejected: a failure message carrying the notification title
        // string is sent instead of starting.
        if (subjectType in arrayOf(SubjectType.Internet.INTERNET, SubjectType.Desktop.DESKTOP)) {
            Timber.tag("ScreenJobService").b("unable to stream with ${subjectType.name}, need a valid type")
            sendToService(90203, Bundle().apply { putString("message", getString(R.string.notification_stream_failed_title)) })
            return
        }
        val encoderMode = liveStreamerApp.encoderMode
        // Messages go out in this order: the encoder mode, with mic and system levels only for
        // MixedMode, then the init flag, then the caller's extras forwarded unchanged.
        sendToService(
            65121,
            Bundle().apply {
                putInt("mode", encoderMode.modeId)
                (encoderMode as? MixedMode)?.run {
                    putFloat("mic", micLevel)
                    putFloat("sys", sysLevel)
                }
            }
        )
        sendToService(65103, Bundle().apply { putBoolean("_init", true) })
        sendMessageToMainService(66101, extras)
    }

    /**
     * Open so subclasses can change stopping; both stop messages are sent before the analytics
     * event.
     */
    protected open fun handleEncoderStop() {
        sendMessageToMainService(66103, null)
        sendToService(65102, null)
        liveStreamerApp.logEvent("screen_stop_from", StopSourceLogger)
    }

    private fun sendMicToggle(micOn: Boolean) {
        sendToService(65122, Bundle().apply { putBoolean("enabled", micOn) })
    }

    private fun sendLeaveCapture() {
        sendMessageToMainService(90202, null)
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun sendToService(msg: Int, data: Bundle?) {
        sendMessageToMainService(msg, data)
    }
}
