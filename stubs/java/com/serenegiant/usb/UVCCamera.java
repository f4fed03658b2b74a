/*
 * Stand-in for the UVCCamera library (com.serenegiant.usb.UVCCamera), which needs its native
 * libuvc build and is not served by any package registry. A USB camera is a device: this plain
 * stand-in remembers the device it was opened on and the preview settings it was given, lists no
 * frame sizes and delivers no frames.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private Surface previewSurface;
    private int previewWidth;
    private int previewHeight;
    private int previewFormat;
    private boolean previewing;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public synchronized void close() {
        stopPreview();
        ctrlBlock = null;
    }

    public synchronized void destroy() {
        close();
    }

    public UsbDevice getDevice() {
        return ctrlBlock != null ? ctrlBlock.getDevice() : null;
    }

    public String getDeviceName() {
        return ctrlBlock != null ? ctrlBlock.getDeviceName() : null;
    }

    /** The sizes as text; the stand-in reads no descriptors, so it lists none. */
    public synchronized String getSupportedSize() {
        return "";
    }

    public synchronized List<Size> getSupportedSizeList(int frameFormat) {
        return new ArrayList<>();
    }

    public void setPreviewSize(int width, int height, int frameFormat) {
        setPreviewSize(width, height, 1, 30, frameFormat, 1.0f);
    }

    public synchronized void setPreviewSize(int width, int height, int minFps, int maxFps, int frameFormat, float bandwidthFactor) {
        if (width <= 0 || height <= 0 || ctrlBlock == null) {
            throw new IllegalArgumentException("invalid preview size");
        }
        previewWidth = width;
        previewHeight = height;
        previewFormat = frameFormat;
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        previewSurface = surface;
    }

    public synchronized void startPreview() {
        previewing = ctrlBlock != null;
    }

    public synchronized void stopPreview() {
        previewing = false;
    }
}
