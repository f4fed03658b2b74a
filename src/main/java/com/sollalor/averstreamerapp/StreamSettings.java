/*
 * Defines the settings contract that each stream mode implements: subclasses store and read every
 * value, while this base class holds the Context and supplies resource helpers that return "",
 * false or 0 when the Context is null. The one concrete feature, getPersonalEndingBitmap, reads
 * the path from the subclass's getPersonalEndingFile, decodes the image bounds, picks a
 * power-of-two sample size and then decodes the pixels. If no usable file is found, it returns a
 * scaled launcher icon instead.
 */
package com.sollalor.averstreamerapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sollalor.screenstreamer.R;

import java.io.File;

@SuppressWarnings("unused")
public abstract class StreamSettings {

    public static final int MODE_APP = 2417;
    public static final int MODE_O110 = 79110;
    public static final int MODE_O111 = 79111;
    public static final int MODE_BU110 = 6685110;
    public static final int MODE_BC310 = 6667310;

    public static final int BANDWIDTH_POLICY_AGGRESSIVE = 0;
    public static final int BANDWIDTH_POLICY_DEFAULT = 1;
    public static final int BANDWIDTH_POLICY_DEFENSIVE = 2;

    private final Context mContext;

    /**
     * Package-private, so only classes in this package can build settings objects; the Context may
     * be null because every resource helper below checks for that.
     */
    StreamSettings(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Subclasses use these helpers for preference defaults, so with a null Context each default
     * becomes "", false or 0 instead of throwing.
     */
    String getString(int id) {
        return mContext != null ? mContext.getString(id) : "";
    }

    boolean getBoolean(int id) {
        return mContext != null && mContext.getResources().getBoolean(id);
    }

    int getInteger(int id) {
        return mContext != null ? mContext.getResources().getInteger(id) : 0;
    }

    public abstract String getVideoResolution();

    public abstract int getVideoResolutionSmallestWidth();

    public abstract void putVideoResolution(String videoResolution);

    public abstract int getVideoBitrate();

    public abstract void putVideoBitrate(int videoBitrate);

    public abstract boolean isCustomVideoBitrate();

    public abstract void putCustomVideoBitrate(boolean custom);

    public abstract boolean getBandwidthControlEnabled();

    public abstract void setBandwidthControlEnabled(boolean enabled);

    public abstract int getBandwidthControlPolicy();

    public abstract void putBandwidthControlPolicy(int policy);

    public abstract int getVideoIFrame();

    public abstract void putVideoIFrame(int videoKeyFrameInterval);

    public abstract void setVolumeAdjustment(int level);

    public abstract int getVolumeAdjustment();

    public abstract void setMicrophoneMute(boolean enable);

    public abstract boolean getMicrophoneMute();

    public abstract void putCdnPrivacy(int cdnId, String privacy);

    public abstract String getCdnPrivacy(int cdnId);

    public abstract boolean isPersonalEndingEnabled();

    public abstract void setPersonalEndingEnabled(boolean enabled);

    public abstract void setPersonalEndingFile(Uri imageUri);

    public abstract String getPersonalEndingFile();

    public abstract void setAudioBitrate(Integer audioBitrate);

    public abstract int getAudioBitrate();

    public Bitmap getPersonalEndingBitmap() {

        // The path comes from the subclass; a null or empty path, or a file that does not exist,
        // skips straight to the icon fallback.
        String path = getPersonalEndingFile();
        int scale = 1;
        if (path != null && !path.isEmpty()) {
            File file = new File(path);

            if (file.exists()) {

                // decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
                // allocates no pixels, which is why the real decode below needs a fresh Options
                // object.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), o);

                // find the sample size, counting halvings that stay above the required size
                final int REQUIRED_WIDTH = 1920;
                final int REQUIRED_HEIGHT = 1080;

                int width_tmp = o.outWidth;
                int height_tmp = o.outHeight;
                // Each halving that keeps both sides at or above 1920x1080 doubles scale:
                // 3840x2160 gives 2 and 7680x4320 gives 4. If bounds could not be read, the width
                // is -1 and scale stays 1.
                while (true) {
                    width_tmp /= 2;
                    if (width_tmp < REQUIRED_WIDTH)
                        break;
                    height_tmp /= 2;
                    if (height_tmp < REQUIRED_HEIGHT)
                        break;
                    scale *= 2;
                }

                // load the file by inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // BitmapFactory treats inSampleSize as a power of two, and the loop only ever
                // produces one, so a 3840x2160 file decodes at 1920x1080. decodeFile returns null
                // if the file cannot be decoded.
                o2.inSampleSize = scale;
                return BitmapFactory.decodeFile(file.getAbsolutePath(), o2);
            }
        }

        // Reached when no ending image file is available; the launcher icon is scaled to a fixed
        // 240x240 with filtering.
        Bitmap defaultIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);
        return Bitmap.createScaledBitmap(defaultIcon, 240, 240, true);
    }
}
