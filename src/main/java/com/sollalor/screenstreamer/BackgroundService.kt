/*
 * Runs a foreground streaming service built on StreamingService. On creation it sets up
 * notification channels, loads preferences, initializes and fetches remote configuration, and
 * configures video from the saved format. Messages registered in init (fetch config, apply a new
 * ACCS url, update, hide or send notifications) are handled here and mostly answered through
 * ServiceMessenger. startEncoding and stopEncoding bracket a stream: they log events, toggle
 * call-state monitoring, refresh the control notification, and start or cancel two
 * self-rescheduling checks driven by a main-looper Handler with codes 9108 (upload bitrate) and
 * 9107 (account refresh). Native errors and call-state changes become error notifications that
 * also request a stop.
 */
package com.sollalor.screenstreamer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.telephony.TelephonyManager
import android.view.Surface
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.sollalor.screenstreamer.net.AvtAccountApi
import com.sollalor.screenstreamer.net.AvtAccountApiClient
import control.CallStateMonitor
import control.ScreenPane
import format.VideoFormats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import messaging.ServiceMessenger
import streaming.AccsConfig
import streaming.StreamingService
import java.lang.ref.WeakReference

class BackgroundService : StreamingService() {
    /**
     * Assigned in initRemoteConfig during onCreate; fetchRemoteConfig and applyRemoteConfig read
     * it, so neither may run before onCreate.
     */
    private lateinit var remoteConfig: com.google.firebase.remoteconfig.FirebaseRemoteConfig
    /**
     * Looked up once on first use and then shared by every notification call through
     * getNotificationManager.
     */
    private val notificationManagerLazy by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * screenPane, handler and appConfig are all assigned in onCreate; the message handlers, timers
     * and call-state callbacks dereference them and rely on that.
     */
    private lateinit var screenPane: ScreenPane
    private lateinit var handler: Handler
    private lateinit var appConfig: AppPreferences
    /**
     * Set in startEncoding and read in stopEncoding to compute the stream length.
     */
    private var streamStartTimeMillis = 0L
    /**
     * Counts consecutive non-positive bitrate readings; it is reset by a positive reading, when
     * the threshold fires, and whenever the bitrate timer is cancelled.
     */
    private var zeroBitrateCount = 0
    private lateinit var telephonyCallback: CallStateMonitor

    /**
     * The reaction depends on the capture source: a camera source sends an error message to
     * clients and refreshes the control notification, while the microphone source shows an error
     * notification and requests a stop.
     */
    private val telephonyListener = object : CallStateMonitor.Listener() {
        override fun onCallStateChanged() {
            when (liveStreamerAppInstance.captureSource) {
                is CaptureSource.CameraCaptureState -> showPrivacyError()
                CaptureSource.Microphone -> showPrivacyNotification()
                else -> za.a_2.q("MainService").n("... I don't know ...")
            }
        }
    }


    /**
     * These handlers run only when messages arrive, which is after onCreate, so they may use the
     * lateinit fields.
     */
    init {
        // In demo mode the reply is sent at once; otherwise fetchRemoteConfig(true) leads
        // applyRemoteConfig to send 90101 with the "enabled" flag once the fetch settles.
        registerMessageHandler(90101, "MSG_FETCH_CONFIG") {
            if (appConfig.isDemoMode()) {
                za.a_2.q("MainService").a("DEMO MODE: bypass fetch config")
                ServiceMessenger.reply(this, 90101)
            } else {
                fetchRemoteConfig(true)
            }
        }
        registerMessageHandler(90104, "MSG_APPLY_NEW_ACCS_CONFIG") {
            // A message with no data or no "url" entry is ignored.
            it.data?.getString("url")?.let { url ->
                applyNewAccs(url)
            }
        }
        registerMessageHandler(90201, "MSG_UPDATE_CTRL_NOTIFICATION") {
            updateControlNotification()
            ServiceMessenger.reply(this, 90201)
        }

        registerMessageHandler(90202, "MSG_HIDE_NOTIFICATION") {
            cancelNotification()
            // stopForeground(true) also removes the foreground notification, so the service stops
            // being foreground before the reply goes out.
            stopForeground(true)
            ServiceMessenger.reply(this, 90202)
        }
        registerMessageHandler(90203, "MSG_SEND_NOTIFICATION") {
            // A missing title leaves the notification untitled; a missing message gives an empty
            // body.
            val title = it.data?.getString("title")
            val message = it.data?.getString("message") ?: ""
            showMessageNotification(message, title)
        }
    }

    /**
     * Runs after every fetch outcome and from applyNewAccs; needContinue is true only for the
     * fetch requested by message 90101, and then it sends the follow-up carrying the enabled flag.
     */
    private fun applyRemoteConfig(needContinue: Boolean) {
        val accsConfig = AccsConfig(this)
        accsConfig.setDefaultUrl(RemoteConfigValues.defaultAccsUrl(remoteConfig))
        val url = accsConfig.getUrl()
        val account = RemoteConfigValues.accsAccount(remoteConfig)
        applyAccsConfig(url, account, RemoteConfigValues.accsOptions(remoteConfig))
        if (needContinue) {
            val bundle = Bundle()
            bundle.putBoolean("enabled", appConfig.isEnabled())
            ServiceMessenger.send(this, 90101, bundle)
        }
    }

    /**
     * Stores the new url and reapplies the configuration without sending any reply to clients.
     */
    private fun applyNewAccs(url: String) {
        AccsConfig(this).setUrl(url)
        za.a_2.q("MainService").n("Apply new ACCS: $url")
        applyRemoteConfig(false)
    }

    private fun getNotificationManager() = notificationManagerLazy

    /**
     * Control channels are delegated to screenPane; the message channel is created only when it
     * does not exist yet, at high importance, so repeated calls leave it unchanged.
     */
    private fun createNotificationChannel2() {
        screenPane.createChannels(getNotificationManager())
        if (getNotificationManager().getNotificationChannel(CHANNEL_ID_MESSAGE) == null) {
            val id = CHANNEL_ID_MESSAGE
            val name = getString(R.string.notificaiton_channel_message)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.description = getString(R.string.notificaiton_channel_message_description)
            getNotificationManager().createNotificationChannel(mChannel)
        }
    }

    /**
     * Called from MessageHandler on the main looper; any other message code is ignored.
     */
    private fun handleTimerMessage(msg: Message) {
        when (msg.what) {
            9108 -> checkUploadBitrate()
            9107 -> scheduleBitrateCheck()
        }
    }

    /**
     * Auto-start needs both the Microphone capture source and a ready projection.
     */
    override fun canAutoStart() = liveStreamerAppInstance.captureSource == CaptureSource.Microphone && isProjectionReady()

    override fun onCreate() {
        super.onCreate()
        // The handler must exist before anything schedules timer messages, and the channels before
        // any notification is posted.
        handler = MessageHandler(this)
        screenPane = ScreenPane(liveStreamerAppInstance)
        createNotificationChannel2()
        appConfig = AppPreferences.from(this)
        initRemoteConfig()
        // The fetch uses remoteConfig, so it must follow initRemoteConfig; passing false means no
        // reply is sent to clients.
        fetchRemoteConfig(false)
        setupTelephonyListener()
        val fmt = appConfig.getVideoFormat()
        // Only width, height and fps are used here; bitrate reaches the encoder through
        // buildEncoderArgs.
        configureVideo(fmt.width, fmt.height, fmt.fps)
    }

    private fun initRemoteConfig() {
        remoteConfig = r8.a_2.a(c8.a_2.a).apply {
            val settings = r8.a_2.b {
                d(3L)
            }
            w(settings)
            x(R.xml.remote_config_defaults)
        }
    }

    override fun onDestroy() {
        cancelNotification()
        super.onDestroy()
    }

    /**
     * Removing the task drops the control notification and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        cancelNotification()
        super.onTaskRemoved(rootIntent)
        za.a_2.q("MainService").n("onTaskRemoved")
        stopSelf()
    }

    /**
     * Cancels only the control notification (id 21); message notifications use id 17 and stay
     * visible.
     */
    private fun cancelNotification() = getNotificationManager().cancel(NOTIFICATION_CTRL_ID)

    companion object {
        private const val NOTIFICATION_CTRL_ID = 21
        private const val CHANNEL_ID_MESSAGE = "Message"
    }

    /**
     * Each path (cancel callback, completion callback on the callback executor, or a thrown
     * exception) stops the trace and ends in applyRemoteConfig, so a requester of 90101 gets its
     * follow-up even when the fetch fails.
     */
    private fun fetchRemoteConfig(needContinue: Boolean) {
        val trace = e8.c_2.h("fetch_remote_config")

        try {
            remoteConfig.i().a {
                za.a_2.q("MainService").n("fetch remote config ON_CANCELED")
                trace.stop()
                applyRemoteConfig(needContinue)
            }.c(getCallbackExecutor()) { task ->
                trace.stop()
                if (task.o()) {
                    val updated = task.k()
                    za.a_2.q("MainService").a("Config params updated: $updated")
                } else {
                    za.a_2.q("MainService").n("fetch remote config failed. Now what???")
                }
                applyRemoteConfig(needContinue)
            }
        } catch (e: Exception) {
            za.a_2.q("MainService").c(e, "exception on fetch remote config")
            trace.stop()
            applyRemoteConfig(needContinue)
        }
    }

    /**
     * If buildPipeline throws, "pipeline" is left out but the other keys are still set; "source"
     * always carries the Microphone name, and "override_ts" is true for any Rtmp subject type,
     * subtypes included.
     */
    private fun buildEncoderArgs(): Bundle {
        val bundle = Bundle()
        try {
            bundle.putString("pipeline", liveStreamerAppInstance.buildPipeline())
        } catch (e: Exception) {
            za.a_2.q("MainService").b("encoderArgs: ${e.message}")
        }
        val fmt = appConfig.getVideoFormat()
        bundle.putInt("width", fmt.width)
        bundle.putInt("height", fmt.height)
        bundle.putInt("bitrate", fmt.bps)
        bundle.putInt("fps", fmt.fps)
        bundle.putString("source", CaptureSource.Microphone.sourceName())
        bundle.putBoolean("h264_main", true)
        bundle.putBoolean("override_ts", liveStreamerAppInstance.subjectType is SubjectType.Rtmp)
        return bundle
    }

    override fun onStateChanged(active: Boolean) {
        super.onStateChanged(active)
        // Only the Microphone source keeps the control notification in step with state changes.
        if (liveStreamerAppInstance.captureSource == CaptureSource.Microphone) {
            updateControlNotification()
        }
    }

    override fun startEncoding() {
        super.startEncoding()
        // The start time is taken after super.startEncoding returns, so setup time inside it is
        // not counted.
        streamStartTimeMillis = System.currentTimeMillis()

        getMixer().setMode(liveStreamerAppInstance.encoderMode)
        za.a_2.q("MainService").m("mixer mode: ${getMixer().getMode()}")

        if (liveStreamerAppInstance.captureSource != CaptureSource.TestMode) {
            logEvent("stream_start") {
                putString("format", VideoFormats.toLabel(appConfig.getVideoFormat()))
            }
        }
        if (liveStreamerAppInstance.captureSource is CaptureSource.CameraCaptureState) {
            // Front maps to "front", Uvc to "uvc", and any other camera state to "back".
            val facing = when (liveStreamerAppInstance.captureSource) {
                CaptureSource.CameraCaptureState.Front -> "front"
                CaptureSource.CameraCaptureState.Uvc -> "uvc"
                else -> "back"
            }
            logEvent("start_encode_camera_config") {
                putString("facing", facing)
                // Orientation is landscape only when width is strictly greater, so a square output
                // such as 720x720 reports portrait.
                val orient = if (getOutputSize().width > getOutputSize().height) "landscape" else "portrait"
                putString("orientation", orient)
            }
        }

        // Copies the live state after super.startEncoding has run, so the flag reflects whether
        // streaming actually began.
        liveStreamerAppInstance.streaming = isStreaming()

        if (appConfig.isIncomingCallDetectionEnabled()) {
            // Registered only when the preference allows it; otherwise it is unregistered in case
            // an earlier stream left it active.
            registerTelephonyCallback()
        } else {
            za.a_2.q("MainService").m("incoming call detection disabled")
            unregisterTelephonyCallback()
        }

        updateControlNotification()
        // The bitrate check runs at once and then reschedules itself; scheduleBitrateCheck(false)
        // skips the immediate status refresh and only arms the 60 s timer.
        checkUploadBitrate()
        scheduleBitrateCheck(false)
    }

    override fun stopEncoding() {
        super.stopEncoding()
        // Integer division truncates, e.g. 125,400 ms between start and stop gives 125 s.
        val streamSeconds = (System.currentTimeMillis() - streamStartTimeMillis) / 1000
        za.a_2.q("MainService").m("stream time: $streamSeconds s")
        if (liveStreamerAppInstance.captureSource != CaptureSource.TestMode) {
            logEvent("stream_stop") {
                putLong("cost", streamSeconds)
            }
        }
        unregisterTelephonyCallback()
        (liveStreamerAppInstance.subjectType as? SubjectType.Rtmp.RtmpAccount)?.let { account ->
            account.rtmpUrl = null
            if (liveStreamerAppInstance.captureSource == CaptureSource.Microphone) {
                launchInBackground { updateLiveStreamData() }
            }
        }
        liveStreamerAppInstance.streaming = isStreaming()
        screenPane.reset()
        if (liveStreamerAppInstance.captureSource == CaptureSource.Microphone) {
            updateControlNotification()
        }
        // Both timers are cancelled and the zero counter reset so no check reschedules itself
        // after the stream stops.
        cancelBitrateCheckAndReset()
        cancelBitrateCheck()
    }

    private fun setupTelephonyListener() {
        val service = ContextCompat.getSystemService(this, TelephonyManager::class.java)
        telephonyCallback = CallStateMonitor(service, telephonyListener)
    }

    private fun launchInBackground(block: suspend CoroutineScope.() -> Unit) {
        // Runs on the IO dispatcher inside the service's lifecycleScope, so the work is cancelled
        // when the service is destroyed.
        lifecycleScope.launch(Dispatchers.IO, block = block)
    }

    /**
     * Returns early unless the subject is an RTMP account, waits 5 s, and then loads stream data:
     * in demo mode a single stream, using a default response if fetchStream returns null;
     * otherwise the account's stream list, with an expired refresh token treated as no data.
     */
    private suspend fun updateLiveStreamData() = withContext(Dispatchers.IO) {
        val account = liveStreamerAppInstance.subjectType as? SubjectType.Rtmp.RtmpAccount ?: return@withContext
        za.a_2.q("MainService").h("request update rtmp url (wait 5s)")
        delay(5000)

        val streamData =
            if (appConfig.isDemoMode()) {
                AvtAccountApi.StreamListResponse(
                    streams =
                    arrayOf(
                        fetchStream(account) ?: AvtAccountApi.StreamResponse(0L, CdnProvider.Default.code())
                    )
                )
            } else {
                try {
                    val accessToken = appConfig.getAccessToken()
                    fetchStreamList(account, accessToken, appConfig.getApiKey(), ProviderMapper.toApiName(account.provider))
                } catch (ex: AvtAccountApiClient.RefreshTokenExpiredException) {
                    null
                }
            }

        // Only the first stream is copied into the account; null or empty data leaves its fields
        // unchanged, so rtmpUrl stays cleared after a stop.
        if (streamData != null) {
            streamData.streams?.let {
                if (it.isNotEmpty()) {
                    val first = it.first()
                    account.rtmpUrl = first.rtmpUrl
                    account.streamKey = first.liveUrl
                    account.server = first.chatUrl
                    account.label = first.detail?.title
                }
            }
        }
        updateControlNotification()
        val bundle = Bundle().apply {
            // Clients are told the update failed whenever rtmpUrl is still null after the refresh.
            putBoolean("is_error", account.rtmpUrl == null)
            putString("message", "State changed to rtmp UPDATE")
        }
        ServiceMessenger.send(this@BackgroundService, 1099, bundle)
    }

    private fun updateControlNotification() {
        // The title is empty when the subject can stream and the loading text otherwise; the
        // description is the same text.
        val title = if (liveStreamerAppInstance.subjectType.canStream()) "" else getString(R.string.main_screen_loading)
        val description = "" + title
        val mirror = isMirrorVisible()
        // startForeground re-posts under the same id each time, so every call replaces the control
        // notification rather than adding one.
        startForeground(
            NOTIFICATION_CTRL_ID, screenPane.buildNotification(
                this, description, canStartStream(), isStreaming(), buildEncoderArgs(), appConfig.getIconMode(),
                mirror, false
            )
        )
    }

    /**
     * Starting a stream needs an active mirror, the Microphone source and a subject that can
     * stream.
     */
    private fun canStartStream() = isMirrorActive() && liveStreamerAppInstance.captureSource == CaptureSource.Microphone && liveStreamerAppInstance.subjectType.canStream()

    private fun registerTelephonyCallback() {
        telephonyCallback.register(getCallbackExecutor())
    }

    private fun unregisterTelephonyCallback() {
        telephonyCallback.unregister()
    }

    /**
     * Used for the Microphone source, so besides the notification it also requests a stop.
     */
    private fun showPrivacyNotification() {
        val message = getString(R.string.settings_personal_privacy_title)
        showErrorNotification(message)
    }

    /**
     * Used for camera sources: clients get message 1099 flagged as an error instead of a
     * notification.
     */
    private fun showPrivacyError() {
        val bundle = Bundle().apply {
            putString("message", getString(R.string.settings_personal_privacy_title))
            putBoolean("is_error", true)
        }
        ServiceMessenger.send(this, 1099, bundle)
        updateControlNotification()
    }

    /**
     * A native error marks the subject failed and persists it through updateAccount; only the
     * Microphone source also shows a notification and stops.
     */
    override fun onNativeMessage(message: String, isError: Boolean) {
        super.onNativeMessage(message, isError)
        if (isError) {
            za.a_2.q("MainService").n("Jni error: $message")
            liveStreamerAppInstance.subjectType.setFailed(true)
            appConfig.updateAccount(liveStreamerAppInstance.subjectType)
            if (liveStreamerAppInstance.captureSource == CaptureSource.Microphone) {
                val title = getString(R.string.notification_stream_failed_title)
                val content = getString(R.string.notification_stream_failed_message01)
                showErrorNotification(content, title)
            }
        }
    }

    /**
     * Every error notification is paired with a stop request.
     */
    private fun showErrorNotification(content: String, title: String? = null) {
        showMessageNotification(content, title)
        requestStop()
    }

    /**
     * Cast on every access, so the application must be a LiveStreamerApp.
     */
    private val liveStreamerAppInstance: LiveStreamerApp
        get() = application as LiveStreamerApp

    /**
     * All messages share id 17, so a new one replaces the previous one; auto-cancel dismisses it
     * on tap.
     */
    private fun showMessageNotification(content: String, title: String? = null) {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.component_icon_notification2)
            .setLargeIcon(android.graphics.BitmapFactory.decodeResource(this.resources, R.mipmap.ic_notify_ctrl))
            .setCategory(Notification.CATEGORY_ERROR)
            .setShowWhen(true).setAutoCancel(true)
            .setContentText(content)

        if (title != null) {
            builder.setContentTitle(title)
        }
        getNotificationManager().notify(17, builder.build())
    }

    override fun stopMirror(): Boolean {
        val code = super.stopMirror()
        // After stopping, the control notification is removed unless the mirror is still active.
        if (!isMirrorActive()) {
            cancelNotification()
        }
        return code
    }

    override fun startMirror(): Boolean {
        val code = super.startMirror()
        // If starting left the mirror inactive, the control notification is removed.
        if (!isMirrorActive()) {
            cancelNotification()
        }
        return code
    }

    override fun setMirrorSurface(mirrorSurface: Surface, internalWidth: Int, internalHeight: Int, padding: Int) {
        super.setMirrorSurface(mirrorSurface, internalWidth, internalHeight, padding)
        updateControlNotification()
    }

    override fun onMirrorStateChanged() {
        updateControlNotification()
    }

    // refreshes the RTMP account's stream status once a minute while it is selected
    private fun scheduleBitrateCheck(delay: Boolean = true) {
        // Only an RTMP account re-arms the timer, so the chain stops once another subject is
        // selected; the status refresh runs only when the flag is true, as it is on each timer
        // tick, and is skipped on the first call from startEncoding.
        val subjectType = liveStreamerAppInstance.subjectType
        if (subjectType is SubjectType.Rtmp.RtmpAccount) {
            if (delay) {
                refreshStreamStatus(subjectType)
            }
            handler.sendEmptyMessageDelayed(
                9107,
                60000L
            )
        }
    }

    private class MessageHandler(service: BackgroundService) : Handler(Looper.getMainLooper()) {
        /**
         * A weak reference keeps pending delayed messages from holding the service alive; once it
         * is collected, messages are dropped.
         */
        private val serviceRef = WeakReference(service)
        override fun handleMessage(msg: android.os.Message) {
            serviceRef.get()?.handleTimerMessage(msg)
        }
    }

    private fun checkUploadBitrate() {
        // A Dump subject or an idle stream ends the chain and resets the counter instead of
        // rescheduling.
        if (liveStreamerAppInstance.subjectType != SubjectType.Dump && isStreaming()) {
            val bitrate = getUploadBitrate()
            if (bitrate <= 0) {
                ++zeroBitrateCount
            } else {
                zeroBitrateCount = 0
            }

            // five zero readings in a row are reported as a lost connection
            var errorCode = 0
            // E.g. readings 0, 0, 0, 0, 0 raise 90303 on the fifth and reset the count, while any
            // positive reading in between restarts it.
            if (zeroBitrateCount >= 5) {
                za.a_2.q("MainService").n("warn upload bitrate == 0")
                errorCode = 90303
                zeroBitrateCount = 0
            }

            // Status is -1 when nothing is uploaded, the RTMP status for Rtmp subjects, and 0
            // otherwise.
            val status = if (bitrate <= 0) {
                -1L
            } else if (liveStreamerAppInstance.subjectType is SubjectType.Rtmp) {
                getRtmpStatus()
            } else {
                0L
            }
            // Camera sources get message 90302 with kbps, status and error code; the Microphone
            // source refreshes the notification (except on Chrome OS) and shows a connection-lost
            // message on error without stopping; other sources get nothing.
            when (liveStreamerAppInstance.captureSource) {
                is CaptureSource.CameraCaptureState ->
                    Bundle().run {
                        putDouble("kbps", bitrate)
                        putLong("status", status)
                        putInt("error", errorCode)
                        ServiceMessenger.send(this@BackgroundService, 90302, this)
                    }
                CaptureSource.Microphone -> {
                    if (!liveStreamerAppInstance.isChromeOsDevice()) {
                        updateControlNotification()
                    }
                    if (errorCode != 0) {
                        showMessageNotification(getString(R.string.dialog_connection_lost_message))
                    }
                }
            }
            // The check repeats every 1000 ms for the Microphone source and every 2000 ms
            // otherwise.
            val duration =
                if (liveStreamerAppInstance.captureSource == CaptureSource.Microphone) {
                    1000L
                } else {
                    2000L
                }

            handler.sendEmptyMessageDelayed(
                9108,
                duration
            )
        } else {
            cancelBitrateCheckAndReset()
        }
    }

    private fun cancelBitrateCheckAndReset() {
        // Removing pending 9108 messages stops the bitrate chain, since each run schedules the
        // next.
        handler.removeMessages(9108)
        zeroBitrateCount = 0
    }

    private fun cancelBitrateCheck() {
        // Removes only the pending 9107 account-refresh message; the zero counter is left as it
        // is.
        handler.removeMessages(9107)
    }
}
