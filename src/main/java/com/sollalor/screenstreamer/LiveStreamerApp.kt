/*
 * Holds the app-wide streaming state: capture source, subject type, the encoder mode derived from
 * both, and whether a stream is live. Setting the source or subject records an analytics user
 * property, saves the choice through AppPreferences outside test mode, and recomputes the encoder
 * mode, which buildPipeline combines with the saved frame rate. prefs and debugLog are assigned in
 * createLogTrees, so the setters and onCreate depend on that having run first.
 */
package com.sollalor.screenstreamer

import android.net.Uri
import com.sollalor.screenstreamer.CaptureSource.Microphone
import com.sollalor.screenstreamer.CaptureSource.TestMode
import core.AnalyticsTracker
import core.BaseApplication
import core.Encoding.EncoderMode
import core.Encoding.EncoderMode.DEFAULT
import diagnostics.AnalyticsValues
import diagnostics.AppAnalyticsTracker
import diagnostics.DebugLogTree
import diagnostics.ReleaseLogTree
import provider.toCdnProvider
import timber.log.Timber

class LiveStreamerApp : BaseApplication() {
    private lateinit var prefs: AppPreferences
    private lateinit var debugLog: DebugLogTree

    var captureSource: CaptureSource = CaptureSource.NoSource
        set(value) {
            // Test mode is neither reported nor saved, so the stored source stays the last real
            // one.
            if (value != CaptureSource.TestMode) {
                setUserProperty(getString(R.string.ga_user_property_capture_source), AnalyticsValues.captureSourceName(value))
                prefs.saveCaptureSource(value)
            }
            field = value
            // Runs after field is assigned because updateEncoderMode reads captureSource.
            updateEncoderMode()
        }

    var subjectType: SubjectType = SubjectType.Desktop.DESKTOP
        set(value) {
            // Checks the current captureSource, not the new subject, so subjects chosen while in
            // test mode stay unsaved.
            if (captureSource != TestMode) {
                setUserProperty(getString(R.string.ga_user_property_subject_type), AnalyticsValues.subjectTypeName(value))
                when (value) {
                    is SubjectType.Srt -> prefs.saveSrtSubject(value)
                    is SubjectType.Rtmp.Custom -> prefs.saveRtmpSubject(value) // Only save full custom RTMP
                    is SubjectType.Rtmp.RtmpAccount -> prefs.saveRtmpSubject(value.apply { rtmpUrl = null }) // Save the account without its URL
                    is SubjectType.Dump -> prefs.saveRtmpSubject(null)
                    else -> {
                    }
                }
            }
            field = value
            updateEncoderMode()
        }

    var encoderMode: EncoderMode = DEFAULT

    var isStreaming: Boolean = false
        set(value) {
            // Only switching to streaming outside test mode saves anything; the failure flag is
            // cleared and the start time stamped before saving so the stored subject carries them.
            if (value && captureSource != TestMode) {
                subjectType.apply {
                    failed = false
                    timestamp = System.currentTimeMillis()
                }
                when (val type = subjectType) {
                    is SubjectType.Srt -> prefs.saveSrtSubject(type)
                    is SubjectType.Rtmp -> prefs.saveRtmpSubject(type)
                    else -> {
                    }
                }
                prefs.saveSubject(subjectType)
            }
            field = value
        }

    fun showMessage(stringRes: Int) {
        postMessage(getString(stringRes))
    }

    /**
     * Also assigns prefs and debugLog, which the rest of the class reads; the debug tree starts
     * enabled or disabled from the stored setting.
     */
    override fun createLogTrees(): Array<Timber.Tree> {
        prefs = AppPreferences.getInstance(this)
        debugLog = DebugLogTree(this).apply {
            setEnabled(prefs.isDebugLogging())
        }
        return arrayOf(Timber.DebugTree(), debugLog, ReleaseLogTree())
    }

    override fun createAnalyticsTracker(): AnalyticsTracker = AppAnalyticsTracker(this)

    override fun onCreate() {
        super.onCreate()
        setUserProperty(getString(R.string.ga_user_property_capture_source), AnalyticsValues.captureSourceName(captureSource))
        // Falls back to CdnProvider.Unknown when no profile is stored.
        setUserProperty(getString(R.string.ga_user_property_provider), (prefs.loadProfile()?.toCdnProvider() ?: CdnProvider.Unknown).label())
    }

    fun setDebugLogging(enabled: Boolean) {
        prefs.saveDebugLogging(enabled)
        debugLog.setEnabled(enabled)
    }

    fun isChromeOsDevice(): Boolean = packageManager.hasSystemFeature(ARC_MANAGEMENT_FEATURE)

    /**
     * Null when the tracker is not an AppAnalyticsTracker or it reports no output.
     */
    val outputUri: Uri? get() = (analyticsTracker() as? AppAnalyticsTracker)?.outputUri()

    fun buildPipeline(): String = subjectType.getPipeline(captureSource, encoderMode, prefs.loadEncoderSettings().fps, 100)

    /**
     * Only the microphone source can get a non-default mode: Microphone with an Rtmp subject and
     * the encoder enabled takes the saved mode, while CamEngine, Dump or any other source yields
     * DEFAULT.
     */
    private fun updateEncoderMode() {
        encoderMode = if (captureSource == Microphone) {
            when (subjectType) {
                is SubjectType.Srt.CamEngine -> DEFAULT
                is SubjectType.Dump -> DEFAULT
                else -> if (SubjectType.isEncoderEnabled) prefs.loadEncoderMode() else DEFAULT
            }
        } else {
            DEFAULT
        }
    }

    companion object {
        private const val ARC_MANAGEMENT_FEATURE = "org.chromium.arc.device_management"
    }
}
