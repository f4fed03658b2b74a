/*
 * Builds GStreamer pipeline description strings for publishing, serving and playback setups and
 * passes each one to the native library through setPipeline. The other native methods feed encoded
 * video and audio buffers, set timestamps and read bitrate, buffer and RTMP status. The dump flag,
 * dump path and audio flag are plain fields that are read only when a builder runs, so they must
 * be set before setUrl or setAsSocketServer is called. In these descriptions, "name." refers back
 * to a named element, which is how the audio branch, tee and muxer are joined.
 */
package com.sollalor.jni;

import android.os.Environment;
import android.util.Log;

import com.sollalor.util.AVerLog;
import com.sollalor.util.DateUtil;
import com.sollalor.util.FileUtil;

import java.nio.ByteBuffer;

public class AVerStreamWraper {
    private static final String TAG = "AVerStreamWrapper";
    /**
     * When true, the three MediaCodec-based builders insert the avmmediacodec element; when false,
     * they insert the other element name written beside it.
     */
    private static final boolean USE_GSTREMER_1P0 = true;
    /**
     * Off by default. When on, setUrl inserts a tee after the muxer that also writes the muxed
     * stream to a file under m_strDumpPath, named with the current time.
     */
    private boolean m_bDump = false;
    /**
     * On by default. When on, setUrl and setAsSocketServer add an AAC appsrc branch that feeds the
     * muxer alongside the H.264 source.
     */
    private boolean m_bCaptureAudio = true;
    private String m_url = "";
    /**
     * Evaluated at construction. setUrl replaces it with the storage root when FileUtil.mkdir
     * reports failure, and that replacement stays for later calls.
     */
    private String m_strDumpPath = Environment.getExternalStorageDirectory().getPath()
            + "/SollaLor/LiveInFive";

    public static final int MODE_PREVIEW = 0;
    public static final int MODE_PREVIEW_AND_STREAM = 1;

    static {
        // Runs once when the class is initialized. If either library cannot be loaded, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary ("AVerStreammingApp");
    }

    public native void init();
    public native void start();
    public native void stop();
    public native void setLocation(String location);
    public native void sendVideoBuffer(byte[] buf, int len);
    public native void sendVideoBuffer(int index, ByteBuffer byteBuffer,
                                              int offset, int size);
    public native void sendAudioBuffer(byte[] buf, int len);
    public native void sendAudioBuffer(int index, ByteBuffer byteBuffer,
                                      int offset, int size);
    public native void nativeSurfaceInit (Object surface);
    public native void nativeSurfaceFinalize ();
    public native void setVideoPts(long pts);
    public native void setAudioPts(long pts);
    public native int getFreeVideoBufferId();
    public native int getFreeAudioBufferId();
    public native int getBufferFreeRate();
    public native double getAverageSendBitrate();
    public native double getSendBitrate();
    public native double getRecvBitrate();
    public native void  setPreviewMode(int mode);
    public native int  getPreviewMode();
    public native int  getRtmpStatus();
    private native void  setPipeline(String pipeline);

    public AVerStreamWraper(){
    }

    public void setUrl(String url, int previewW, int previewH, int bitrate, int frameRate){
        m_url = url;
        String pipe = "";

        String mpegStreamParserParam = "";

        if (m_url.startsWith("rtmp://")) {
            // The audio branch ends at "mux.", a reference to the flvmux named mux that is
            // declared only in the video branch appended next; GStreamer resolves the name across
            // the whole description.
            if(m_bCaptureAudio)
                pipe +=  "appsrc" + " name=AacSrc is-live=true"+
                        " ! aacparse" +
                        " ! audio/mpeg" +
                        " ! mux. ";

            pipe +=  "appsrc" + " name=h264src is-live=true"+
                    " ! h264parse" +
                    " ! video/x-h264" +
                     mpegStreamParserParam +
                    " ! flvmux name=mux" ;

            // With dumping on, the text continues "flvmux name=mux ! tee name=t ! queue ! filesink
            // location=\"<dir>/<now>.flv\" sync=false  t. ! queue ". The sink appended below links
            // to that last queue, so the tee's second branch goes to the network.
            if(m_bDump){
                if(!FileUtil.mkdir(m_strDumpPath)){
                    m_strDumpPath = Environment.getExternalStorageDirectory().getPath();
                }

                pipe +=  " ! tee name=t" + " ! queue" + " ! filesink" +
                        " location=\""+ m_strDumpPath + "/" + DateUtil.getNowString() + ".flv\"" +
                        " sync=false " +
                        " t. ! queue ";
            }

            // The single quotes keep the URL and the " live=1" option together as one location
            // value.
            pipe +=  " ! avtrtmpsink name=rtmp_sink" +
                    " location='" + m_url + " live=1'" +
                    " sync=false ";
        }
        else if (m_url.startsWith("tcp://")) {
            String[] arr = m_url.substring(6).split(":");

            // Unlike the RTMP branch there is no aacparse; the caps declare MPEG-4 AAC in ADTS
            // framing for the TS muxer.
            if(m_bCaptureAudio)
                pipe +=  "appsrc" + " name=AacSrc is-live=true"+
                        " ! audio/mpeg,mpegversion=4,stream-format=adts"+
                        " ! mux. ";

            pipe +=  "appsrc" + " name=h264src is-live=true"+
                    " ! video/x-h264" +
                     mpegStreamParserParam +
                    " !  mpegtsmux name=mux" ;

            if(m_bDump){
                if(!FileUtil.mkdir(m_strDumpPath)){
                    m_strDumpPath = Environment.getExternalStorageDirectory().getPath();
                }

                pipe +=  " ! tee name=t" + " ! queue" + " ! filesink" +
                        " location=\""+ m_strDumpPath + "/" + DateUtil.getNowString() + ".ts\"" +
                        " sync=false " +
                        " t. ! queue ";
            }

            // port and host are appended after tcpserversink, the last element, so they become its
            // properties.
            pipe +=     " ! queue !"+ " tcpserversink sync=false";
            if(arr.length >= 2) {
                pipe += " port=" + arr[1];
            }
            if(arr.length >= 1) {
                pipe += " host=" + arr[0];
            }
        }

        AVerLog.v("pipe=%s", pipe);
        Log.d(TAG, String.format("pipeline: %s", pipe));
        setPipeline(pipe);
    }

    public void setUrl(String url){
        setUrl(url, 0, 0, 0, 0);
    }

    /**
     * These setters only change fields, so they shape the next pipeline built, not one already
     * set.
     */
    public void setDumpOutput(boolean bDump) {
        m_bDump = bDump;
    }

    public void setDumpOutput(String path) {
        m_strDumpPath = path;
    }

    public void setDumpOutput(boolean bDump, String path) {
        m_bDump = bDump;
        m_strDumpPath = path;
    }

    public void setCaptureAudio(boolean bCapture) {
        m_bCaptureAudio = bCapture;
    }

    /**
     * Tees FLV pushed into flvsrc. One branch demuxes and decodes AAC to autoaudiosink and H.264
     * to eglglessink; the other forwards the FLV unchanged to rtmpsink at the URL. Each "demux. !"
     * chain takes its own pad from flvdemux.
     */
    @Deprecated
    public void setFileSourceUrl(String url){
        m_url = url;
        String pipe = "";

        pipe +=  "appsrc name=flvsrc is-live=true" +
                " ! tee name=t" +
                " ! queue max-size-buffers=8000" +
                " ! flvdemux name=demux" +

                " demux. !" +
                " queue !" +
                "  aacparse !" +
                " queue !" +
                " faad !" +
                " queue !" +
                " autoaudiosink" +

                "  demux.  !" +
                "  queue !" +
                " h264parse !" +
                " queue !" +
                " ffdec_h264 !" +
                " queue !" +
                " ffmpegcolorspace !"+
                " queue !" +
                " eglglessink" +

                " t. ! " +

                " queue max-size-buffers=8000 !" +

                " rtmpsink name=rtmp_sink" +
                " location=" + m_url +
                " sync=false ";

        Log.d(TAG, String.format("file pipe=%s", pipe));

        setPipeline(pipe);
    }

    /**
     * Decodes a fixed FLV file through the MediaCodec element into fakesink; it reads neither
     * m_url nor the flag fields.
     */
    public void setTestFilePlay(){

        String mediaCodec = USE_GSTREMER_1P0 ? "avmmediacodec" : "amcviddec-omxtiducati1vdec";

        String pipe =   "filesrc location=/sdcard/1080.flv ! flvdemux ! queue ! h264parse ! video/x-h264 ! queue !"
                + " "+mediaCodec+" name=avm_decoder ! fakesink";

        Log.d(TAG, String.format("file pipe=%s", pipe));

        setPipeline(pipe);
    }

    @Deprecated
    public void setSocketSourcePlay(){
        String pipe =   "appsrc name=flvsrc is-live=true" +
                " ! queue max-size-buffers=8000 " +
                " ! flvdemux name=demux" +

                " demux. ! queue !" +

                " aacparse !" +
                " queue !" +
                " faad !" +
                " queue !" +
                "  openslessink" +

                "  demux. !" +
                " queue !" +
                " h264parse !" +
                " queue !" +
                " ffdec_h264 !" +
                " queue !" +
                "  ffmpegcolorspace !"+
                " queue !" +

                " eglglessink " ;

        Log.d(TAG, String.format("socket play pipe: %s", pipe));

        setPipeline(pipe);
    }

    /**
     * With hasAudio, the prefix ends " ! m. demux. ! ". The parsed AAC links to the muxer named m,
     * and then a new chain starts from another demux pad, so the shared tail carries the video.
     * Without audio, demux links straight into that tail.
     */
    public void setSocketSourceToTsPlay(boolean hasAudio, boolean toFile){
        String pipe =   (hasAudio?
                (     "appsrc name=flvsrc is-live=true" +
                        " ! flvdemux name=demux" +
                        " demux. !"+
                        " queue" +
                        " ! aacparse" +
                        " ! m. demux. ! ")
                : "appsrc name=flvsrc is-live=true" +
                " ! flvdemux name=demux" +
                " demux. ! ");

        String mpegStreamParserParam = "";

        pipe += "queue name=q_parser" +
                mpegStreamParserParam +
                " ! h264parse" +
                " ! mpegtsmux name=m";

        // " m. ! " continues from the muxer's output, so the sink chosen below receives the
        // MPEG-TS stream.
        pipe += " m. ! ";

        if(toFile){
            pipe += "filesink location=/sdcard/1.ts ";
        }
        else{
            pipe += "httpserver sync=false ";
        }

        Log.d(TAG, String.format("socket to ts pipe: %s", pipe));

        setPipeline(pipe);
    }

    /**
     * Video only: flvdemux links without a pad reference, and the decoded output goes to fakesink.
     * q_parser holds up to 10 buffers, while the queues before the demuxer and decoder hold up to
     * 8000.
     */
    public void setSocketSourceToMediaCodec(){
        String mediaCodec = USE_GSTREMER_1P0 ? "avmmediacodec" : "amcviddec-omxtiducati1vdec";

        String pipe =   "appsrc name=flvsrc is-live=true" +
                " ! queue name=q_demux max-size-buffers=8000" +
                " ! flvdemux" +

                " ! queue name=q_parser max-size-buffers=10" +
                " ! h264parse" +
                " ! video/x-h264" +
                " ! queue name=q_decode max-size-buffers=8000" +
                " ! "+mediaCodec+" name=avm_decoder" +
                " ! fakesink ";

        Log.d(TAG, String.format("socket to MediaCodec: %s", pipe));

        setPipeline(pipe);
    }

    /**
     * Muxes into FLV delivered to the appsink app_sink. Each size or rate argument is added as a
     * mux property only when it is positive: 1280, 720, 0, 30 gives " video-width=1280
     * video-height=720 video-framerate=30".
     */
    public void setAsSocketServer(int videoWidth, int videoHeight, int videoDataRate,
                                  int videoFrameRate){

        String pipe = "";
        if(m_bCaptureAudio){
            pipe = "appsrc" + " name=AacSrc is-live=true"+
                    " ! audio/mpeg,mpegversion=4" +
                    " ! mux. ";
        }

        pipe += "appsrc" + " name=h264src is-live=true"+
                " ! video/x-h264" +
                " !  flvmux name=mux" ;


        if(videoWidth > 0)
            pipe += " video-width=" + String.valueOf(videoWidth);
        if(videoHeight > 0)
            pipe +=  " video-height=" + String.valueOf(videoHeight);
        if(videoDataRate > 0)
            pipe += " video-datarate=" + String.valueOf(videoDataRate);
        if(videoFrameRate > 0)
            pipe +=  " video-framerate=" + String.valueOf(videoFrameRate);

        pipe += " streamable=true ";

        // Unlike the network sinks in the other builders, this sink runs with sync=true.
        pipe += " ! appsink name=app_sink" +
                " emit-signals=true sync=true ";

        Log.d(TAG, String.format("server pipe: %s", pipe));

        setPipeline(pipe);
    }
    
    // The preview flag is not used; the RTMP branch always runs with sync=false.
    public void setSocketSourceUrl(String url, boolean preview) {
        m_url = url;

        String mediaCodec = USE_GSTREMER_1P0 ? "avmmediacodec" : "amcviddec-omxtiducati1vdec";
        String mpegStreamParserParam = "";

        // The tee sends the raw FLV two ways: one branch demuxes and parses H.264 for the
        // MediaCodec decoder ending in fakesink, and the other goes through q_rtmp to rtmpsink.
        String pipe = "appsrc name=flvsrc is-live=true" +
                " ! tee" +
                " name=t t. !" +

                " flvdemux !" +
                " queue name=q_parser !" +
                  mpegStreamParserParam +
                " h264parse" +
                " ! video/x-h264" +
                " ! queue name=q_decode !" +
                " "+mediaCodec + " name=avm_decoder" +
                " ! fakesink ";

        pipe += " t. !" +
                " queue name=q_rtmp max-size-buffers=8000 !" +
                " rtmpsink name=rtmp_sink" +
                " location=" + m_url;

        pipe += " sync=false";

        // Appended last, so it is set as a property on rtmpsink.
        pipe += " librtmp-set-preview-only=true ";

        Log.d(TAG, String.format("socket pipe: %s", pipe));
        setPipeline(pipe);
    }

}
