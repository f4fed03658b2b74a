/*
 * Describes one video encoding setting (preset or custom type, width, height, frame rate and
 * bitrate in kbit/s). The companion also holds four shared presets and one default custom format.
 * Each is built once from a VideoResolution and a megabit rate, which is turned into kbps by
 * multiplying by ONE_K. The getters return the same instance on every call, and width, height, fps
 * and kbps are var, so a change made through one reference is seen by every caller.
 */
package com.sollalor.screenstreamer

import androidx.annotation.Keep
import core.VideoResolution

@Keep
data class VideoFormat(
    val type: Int,
    var width: Int,
    var height: Int,
    var fps: Int,
    var kbps: Int // kbit/s
) {
    /**
     * Multiplies by 1000, while mbps divides by ONE_K (1024); for kbps 6144, bps is 6,144,000 and
     * mbps is 6.0.
     */
    val bps: Int
        get() = 1000 * kbps

    val mbps: Float
        get() = kbps / (ONE_K.toFloat())

    override fun toString(): String {
        // Any type other than TYPE_PRESET prints as "Custom".
        return "${if (type == TYPE_PRESET) "Preset" else "Custom"}: ${width}x${height}, ${fps} fps, $kbps kbps"
    }

    companion object {
        const val ONE_K = 1024
        const val TYPE_PRESET = 0
        const val TYPE_CUSTOM = 1

        fun newPreset(width: Int, height: Int, fps: Int, kbps: Int) =
            VideoFormat(TYPE_PRESET, width, height, fps, kbps)

        fun getPreset1080p60() = preset1080p60
        fun getPreset1080p() = preset1080p
        fun getPreset720p() = preset720p
        fun getPreset480p() = preset480p
        fun getCustomDefault() = customDefault

        fun newCustom(width: Int, height: Int, fps: Int, kbps: Int) =
            VideoFormat(TYPE_CUSTOM, width, height, fps, kbps)

        /**
         * The rate is truncated by toInt(): 9.0f gives 9216 kbps, 6.0f gives 6144, 4.0f gives 4096
         * and 2.0f gives 2048.
         */
        private fun buildPreset(s: VideoResolution, mbps: Float) =
            newPreset(s.width, s.height, s.fps, (ONE_K * mbps).toInt())

        private fun buildCustom(s: VideoResolution, mbps: Float) =
            newCustom(s.width, s.height, s.fps, (ONE_K * mbps).toInt())

        /**
         * Built when the companion is first loaded; the custom default uses the same resolution
         * and rate as preset1080p but keeps TYPE_CUSTOM.
         */
        private val preset1080p60 = buildPreset(VideoResolution.res1080p60(), 9.0f)
        private val preset1080p = buildPreset(VideoResolution.res1080p(), 6.0f)
        private val preset720p = buildPreset(VideoResolution.res720p(), 4.0f)
        private val preset480p = buildPreset(VideoResolution.res480p(), 2.0f)
        private val customDefault = buildCustom(VideoResolution.res1080p(), 6.0f)
    }
}
