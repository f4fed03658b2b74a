/*
 * Stand-in for the UVCCamera library's DeviceFilter (com.serenegiant.usb), not served by any
 * package registry. Reads the <usb-device> entries of an XML resource and matches attached
 * devices against them.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
    private final int vendorId;
    private final int productId;
    private final int deviceClass;
    private final int deviceSubclass;

    private DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(intAttribute(parser, "vendor-id"), intAttribute(parser, "product-id"),
                            intAttribute(parser, "class"), intAttribute(parser, "subclass")));
                }
            }
        } catch (Exception e) {
            Log.e("DeviceFilter", "unable to read device filters", e);
        }
        return filters;
    }

    /** -1 (any) when the attribute is absent. */
    private static int intAttribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null || value.isEmpty()) {
            return -1;
        }
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    /**
     * Checks only the device's own class and subclass besides the ids; the library's filter, like
     * the platform's, also checks each interface, so a device that states its class only per
     * interface matches there but not here.
     */
    public boolean matches(UsbDevice device) {
        return (vendorId == -1 || device.getVendorId() == vendorId)
                && (productId == -1 || device.getProductId() == productId)
                && (deviceClass == -1 || device.getDeviceClass() == deviceClass)
                && (deviceSubclass == -1 || device.getDeviceSubclass() == deviceSubclass);
    }
}
