/*
 * Shows elapsed time as MM:SS, counting up once a second. start zeroes the count and posts a
 * delayed message to a main-looper handler; each message bumps the count, redraws and reposts
 * itself until stop removes the pending one.
 */
package com.sollalor.screenstreamer.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.support.v7.widget.AppCompatTextView

class TimerTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {
    private val handler: Handler

    var timeInSecond: Long = 0

    init {
        handler = TimerHandler(this, Looper.getMainLooper())
        text = timeString
    }

    fun start() {
        timeInSecond = 0
        text = timeString
        // Clearing first stops repeated start calls from running two tick chains at once.
        handler.removeMessages(MSG_TIMER)
        handler.sendEmptyMessageDelayed(MSG_TIMER, 1000)
    }

    fun stop() {
        handler.removeMessages(MSG_TIMER)
    }

    /**
     * Minutes don't wrap at an hour: 3725 seconds shows as 62:05.
     */
    val timeString: String
        get() = String.format("%02d:%02d", timeInSecond / 60, timeInSecond % 60)

    private class TimerHandler(private val timerTextView: TimerTextView, looper: Looper?) : Handler(looper!!) {
        override fun handleMessage(msg: Message) {
            val timerTextView = timerTextView
            timerTextView.timeInSecond++
            timerTextView.text = timerTextView.timeString
            sendEmptyMessageDelayed(msg.what, 1000)
        }
    }

    companion object {
        /**
         * 用於TimerHandler(MSG_TIMER)
         */
        private const val MSG_TIMER = 1
    }
}
