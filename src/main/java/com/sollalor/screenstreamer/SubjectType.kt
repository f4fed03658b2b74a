/*
 * Describes stream destinations (SRT receivers, RTMP accounts and custom servers, and a local file
 * dump) that are stored as JSON through Gson and that produce GStreamer pipeline description
 * strings. Reading JSON takes two passes: the string is first read as a plain SubjectType to get
 * its name, and then Srt.parse or Rtmp.parse reads the whole string again into the matching
 * subclass. getPipeline chooses a template from the capture source and fills in its placeholders.
 * The index field puts SRT subclasses under Desktop (1) and RTMP subclasses under Internet (2).
 * toInt exposes that index and fromIndex maps it back.
 */
package com.sollalor.screenstreamer

import android.os.Build
import androidx.annotation.Keep
import audio.AudioRecorder.AudioMode
import com.google.gson.Gson
import com.google.gson.JsonParseException

@Keep
open class SubjectType(val name: String, private val index: Int = 0, var timestamp: Long = 0, private var streamable: Boolean = true, var failed: Boolean = false) {
    companion object {
        /**
         * Returns null only when Gson throws JsonParseException. The object it returns is a bare
         * SubjectType, and only its name is useful for the later choice of subclass.
         */
        fun fromJson(json: String): SubjectType? = try {
            Gson().fromJson(json, SubjectType::class.java)
        } catch (e: JsonParseException) {
            null
        }

        fun isAndroid10OrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * Only 1 and 2 are accepted. Dump's 99 throws, and fromIndex(1) returns the Desktop
         * object, never an Srt subclass.
         */
        fun fromIndex(i: Int): SubjectType = when (i) {
            Desktop.toInt() -> Desktop
            Internet.toInt() -> Internet
            else -> throw IllegalArgumentException("not support type: $i")
        }
    }

    /**
     * Returns the flag set by the constructor. RtmpAccount ignores that flag and checks its URL
     * instead.
     */
    open fun canStream() = streamable

    open fun overrideTs() = false

    /**
     * Any type that does not override this, such as Desktop or Internet, throws here.
     */
    open fun getPipeline(source: CaptureSource, audioMode: AudioMode = AudioMode.DEFAULT, fps: Int = 0, latency: Int = 100): String =
            throw IllegalArgumentException("unknown target: $name")

    object Desktop: SubjectType("Desktop", index = 1)
    object Internet: SubjectType("Internet", index = 2)


    /**
     * Every SRT destination reuses Desktop's index, so toInt() returns 1.
     */
    abstract class Srt(name: String, stream: Boolean): SubjectType(name, Desktop.toInt(), streamable = stream) {

        companion object {
            /**
             * Any name other than the two listed, including "Custom", gives null, so RTMP JSON
             * must go through Rtmp.parse.
             */
            fun parse(json: String): Srt? = try {
                val type = SubjectType.fromJson(json)
                when (type?.name) {
                    "CamEngine" -> Gson().fromJson(json, CamEngine::class.java)
                    "Receiver" -> Gson().fromJson(json, Receiver::class.java)
                    else -> null
                }
            } catch (e: JsonParseException) {
                null
            }

            private const val PIPELINE_SRT_TEST = "videotestsrc is-live=true ! video/x-raw,width=1280,height=720,framerate=(fraction)30/1" +
                    " ! openh264enc bitrate=1536000 ! queue ! mpegtsmux name=m ! queue ! srtsink name=srt uri=srt://{ip}:{port} "

            /**
             * Has one video appsrc and one audio appsrc, both muxed into an MPEG-TS stream.
             * latency=100 is the default, and getPipeline may rewrite it.
             */
            private const val PIPELINE_SRT_2APPSRC = "appsrc name=h264src is-live=true ! h264parse ! video/x-h264 ! queue name=v1 ! mpegtsmux name=m !" +
                    " rndbuffersize max=1316 min=1316 ! queue name=m1 leaky=2 max-size-buffers=500 !" +
                    " srtsink name=srt uri=srt://{ip}:{port} latency=100 appsrc name=aacSrc1 is-live=true ! aacparse ! queue name=a1 ! m."

            /**
             * Same as the two-source template, with a second AAC appsrc (aacSrc2) on the same
             * muxer.
             */
            private const val PIPELINE_SRT_3APPSRC = "appsrc name=h264src is-live=true ! h264parse ! video/x-h264 ! queue name=v1 ! mpegtsmux name=m !" +
                    " rndbuffersize max=1316 min=1316 ! queue name=m1 leaky=2 max-size-buffers=500 !" +
                    " srtsink name=srt uri=srt://{ip}:{port} latency=100 appsrc name=aacSrc2 is-live=true ! aacparse ! queue name=a1 ! m. appsrc name=aacSrc1 is-live=true ! aacparse ! queue name=a2 ! m. "

        }

        // Only the camera case replaces latency, so latency=200 gives "latency=200". The
        // microphone and test pipelines keep their fixed values. The {ip}:{port} replacement below
        // runs on whichever template was chosen, while NoSource throws before it is reached.
        override fun getPipeline(source: CaptureSource, audioMode: AudioMode, fps: Int, latency: Int): String = when (source) {
            is CaptureSource.CameraCaptureState -> PIPELINE_SRT_2APPSRC.replace("latency=100", "latency=$latency")
            CaptureSource.Microphone -> {
                // The third audio source is used only on Android 10 or later and only when the
                // audio mode is enabled.
                if (SubjectType.isAndroid10OrLater() && audioMode.isEnabled())
                    PIPELINE_SRT_3APPSRC
                else
                    PIPELINE_SRT_2APPSRC
            }
            CaptureSource.TestMode -> PIPELINE_SRT_TEST
            CaptureSource.NoSource -> throw IllegalArgumentException("invalid source")
        }.replace("{ip}:{port}", url(), false)

        abstract fun url(): String

        class CamEngine(val device: String, val ip: String, val port: Int = 8888, index: Int = 0): Srt("CamEngine", true) {
            override fun url() = String.format("%s:%d", ip, port)

            override fun equals(other: Any?): Boolean =
                    other is CamEngine && other.device == device && other.ip == ip && other.port == port

            /**
             * Built from the same three fields that equals compares, so objects that are equal
             * always have the same hash.
             */
            override fun hashCode(): Int = port.hashCode() + ip.hashCode() + device.hashCode()
        }

        @Keep
        class Receiver(val ip: String, val port: Int = 80): Srt("Receiver", true) {
            // for 8.8.8.8 only the port is given
            override fun url() = when (ip) {
                "8.8.8.8" -> ":$port"
                else -> String.format("%s:%d", ip, port)
            }
            override fun toString() = "$name(srt://$ip:$port)"

            override fun equals(other: Any?): Boolean =
                    (other as? Receiver)?.let { it.port == port && it.ip == ip } ?: false

            /**
             * toString contains only ip and port, the same fields that equals compares.
             */
            override fun hashCode(): Int = toString().hashCode()
        }
    }


    /**
     * Every RTMP destination reuses Internet's index, so toInt() returns 2.
     */
    abstract class Rtmp(name: String, stream: Boolean): SubjectType(name, Internet.toInt(), streamable = stream) {
        companion object {
            fun parse(json: String): Rtmp? = try {
                val type = SubjectType.fromJson(json)
                // The different spellings of provider names all read into RtmpAccount.
                when (type?.name) {
                    "TWITCH", "Twitch", "google", "youtube", "twitch", "Cdn", "cdn", "facebook", "Facebook", "YouTube", "FACEBOOK", "GOOGLE" -> Gson().fromJson(json, RtmpAccount::class.java)
                    "Custom" -> Gson().fromJson(json, Custom::class.java)
                    else -> null
                }
            } catch (e: JsonParseException) {
                null
            }

            private const val PIPELINE_RTMP_2APPSRC = "appsrc name=h264src is-live=true ! h264parse ! video/x-h264 ! queue name=v1 ! mux." +
                    " flvmux name=mux ! avtrtmpsink name=rtmp location={rtmp_url} {fps} appsrc name=aacSrc1 is-live=true ! aacparse ! audio/mpeg ! queue name=a1 ! mux. "

        }

        /**
         * Every RTMP subclass returns true, while Dump returns false.
         */
        override fun overrideTs() = true

        protected fun makeRtmpUrl(rtmpUrl: String?, fps: Int, provider: CdnProvider? = null): String {
            // Frame-rate properties are added only when fps is above 30 and the URL does not
            // contain "twitch.tv". Custom passes a null provider, which is not NoProvider, so
            // Custom with fps 60 gets "framerate-N=60 framerate-D=1".
            val cdnFps = if (provider != CdnProvider.NoProvider && rtmpUrl?.contains("twitch.tv") != true && fps > 30)
                "framerate-N=$fps framerate-D=1"
            else
                ""

            return PIPELINE_RTMP_2APPSRC
                    .replace("{rtmp_url}", rtmpUrl!!)
                    .replace("{fps}", cdnFps)
        }

        /**
         * Passes streamable=false, but canStream is overridden below, so that flag has no effect
         * here.
         */
        class RtmpAccount(account: String, val id: String, val email: String = "", userName: String = "",
                          val isEnabled: Boolean = false, var rtmpUrl: String? = null,
                          var streamKey: String? = null, var server: String? = null, var label: String? = null,
                          var expiresAt: Long = -1): Rtmp(account, false) {

            constructor(provider: CdnProvider, id: String = "", email: String = "", rtmpUrl: String? = null, streamKey: String? = null)
                    : this(provider.displayName, id, email, rtmpUrl = rtmpUrl, streamKey = streamKey)

            /**
             * Worked out from name on every access.
             */
            val provider: CdnProvider get() = CdnProvider.fromName(name)

            /**
             * A null or empty rtmpUrl, or any other scheme, returns false. This makes getPipeline
             * throw before rtmpUrl!! is reached.
             */
            override fun canStream() = rtmpUrl?.startsWith("rtmp://") == true || rtmpUrl?.startsWith("rtmps://") == true
            override fun getPipeline(source: CaptureSource, audioMode: AudioMode, fps: Int, latency: Int): String =
                    if (!canStream())
                        throw IllegalStateException("no rtmp url")
                    else
                        makeRtmpUrl(rtmpUrl, fps, provider)

            /**
             * Two accounts with the same id are equal even if their URLs or keys differ.
             */
            override fun equals(other: Any?): Boolean = (other as? RtmpAccount)?.id == id
            override fun hashCode(): Int = id.hashCode()
        }

        @Keep
        class Custom(val server: String, val key: String): Rtmp("Custom", true) {
            val rtmpUrl get() =
                if (server.contains("live-api-s.facebook.com:443")) // rtmps for the Facebook server
                    "rtmps://$server/$key"
                else
                    "rtmp://$server/$key"

            override fun getPipeline(source: CaptureSource, audioMode: AudioMode, fps: Int, latency: Int): String =
                    makeRtmpUrl(rtmpUrl, fps)

            /**
             * Compares the built URLs, so the same server and key give equal objects.
             */
            override fun equals(other: Any?): Boolean =
                    (other as? Custom)?.rtmpUrl == rtmpUrl

            override fun toString() = "$name($rtmpUrl)"
            override fun hashCode(): Int = toString().hashCode()
        }
    }


    /**
     * The index 99 is not accepted by fromIndex.
     */
    object Dump: SubjectType("dump", index = 99) {
        override fun getPipeline(source: CaptureSource, audioMode: AudioMode, fps: Int, latency: Int): String =
                "appsrc name=h264src is-live=true ! h264parse ! video/x-h264 ! queue ! mux. flvmux name=mux ! queue !" +
                        " queue ! filesink location=/sdcard/1.flv sync=false appsrc name=aacSrc1 is-live=true ! aacparse ! audio/mpeg ! queue ! mux. "

        override fun overrideTs() = false
        /**
         * Calling this with NoSource is fine because Dump's getPipeline ignores the source.
         */
        override fun toString() = "Dump(${getPipeline(CaptureSource.NoSource)})"
    }


    /**
     * Gson writes the fields of the runtime subclass. The name field it writes is what the parse
     * functions read to choose the subclass.
     */
    fun toJson(): String = Gson().toJson(this)
    fun toInt(): Int = index
    /**
     * Picks the most telling field of each subclass and falls back to name for any other type.
     */
    val shortString get() = when (this) {
        is Rtmp.RtmpAccount -> provider.displayName
        is Rtmp.Custom -> server
        is Srt.CamEngine -> device
        is Srt.Receiver -> "srt://${url()}"
        else -> name
    }
}
