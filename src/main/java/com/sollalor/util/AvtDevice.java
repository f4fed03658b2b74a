/*
 * Looks up this handset's model in the bundled device_parameter XML and wraps the matching entry,
 * whose flags then answer per-device questions about the streaming protocol and camera or encoder
 * workarounds. Instances come only from init, because both constructors are private. When no entry
 * matches or parsing fails, the instance holds no parameters. In that case every flag query
 * returns false, except supportHLS on Samsung hardware, and the name falls back to Build.MODEL.
 */
package com.sollalor.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import com.sollalor.device.parser.DeviceListParser;
import com.sollalor.cmddata.protocol.def.DeviceParameter;
import com.sollalor.screenstreamer.R;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class AvtDevice {
    private static final String TAG = "AvtDevice";
    /**
     * Null when init found no matching entry, so each query below checks it before use.
     */
    private DeviceParameter mDeviceParameter;

    private AvtDevice() { }

    private AvtDevice(DeviceParameter deviceParameter) {
        mDeviceParameter = deviceParameter;
    }

    public static String getMyDeviceName() {
        // Joins brand and model with one space, e.g. brand "google" and model "Pixel 5" give
        // "google Pixel 5".
        return String.format("%s %s", Build.BRAND, Build.MODEL);
    }

    public static AvtDevice init(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.device_parameter);
        try {
            DeviceListParser deviceListParser = new DeviceListParser(Build.MODEL);
            List<DeviceParameter> parametersList = deviceListParser.parse(parser);
            // The first entry whose name equals Build.MODEL, ignoring case, wins, so later
            // duplicates are never used.
            for (DeviceParameter parameter : parametersList) {
                if (parameter.getDeviceName().equalsIgnoreCase(Build.MODEL)) {
                    return new AvtDevice(parameter);
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            e.printStackTrace();
        }
        // Reached on no match, an empty list, or a parse or read error; the empty wrapper makes
        // the flag methods fall back to false.
        return new AvtDevice();
    }

    public String getDeviceName() {
        return mDeviceParameter != null ? mDeviceParameter.getDeviceName() : Build.MODEL;
    }

    public boolean supportHLS() {
        // The manufacturer check runs before the null test, so Samsung devices report HLS even
        // with no matching entry.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            Log.w(TAG, "Samsung devices support HLS only.");
            return true;
        }

        return mDeviceParameter != null && mDeviceParameter.getPlayerProtocol().equalsIgnoreCase("HLS");
    }

    public boolean shouldReset480p() {
        return mDeviceParameter != null && mDeviceParameter.shouldDo480pWorkaround();
    }

    public boolean shouldResetPreview() {
        return mDeviceParameter != null && mDeviceParameter.shouldDoPreviewWorkaround();
    }

    public boolean shouldUseCamera1InO111() {
        return mDeviceParameter != null && mDeviceParameter.shouldUseCamera1InO111();
    }

    public boolean shouldPause1sWhenStartBroadcast() {
        if (mDeviceParameter != null) {
            // This is a case-sensitive prefix test on the XML entry's name: an entry "ASUS_Z00AD"
            // matched by model "asus_z00ad" returns true without consulting its own pause flag.
            if (mDeviceParameter.getDeviceName().startsWith("ASUS_Z00")) {
                return true;
            }
            return mDeviceParameter.shouldPause1sWhenStart();
        }
        return false;
    }

    public boolean shouldUseH264MainProfile() {
        return mDeviceParameter != null && mDeviceParameter.shouldUseH264MainProfile();
    }
}
