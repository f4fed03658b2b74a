/*
 * Life cycle: register starts the USB monitor. createView adds a TextureView to the camera window
 * and asks permission for the first video device. The monitor's onConnect then opens the camera
 * and starts the preview once the view's surface exists. camera and textureView are shared by
 * these callbacks. stopPreview tears both down; it is reached from onDisconnect, unregister, a
 * failed preview size and outside callers. isUvcConnected is true from opening until that
 * teardown.
 */
package com.sollalor.util;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.sollalor.screenstreamer.ServiceScreenStreamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a USB (UVC) camera in the screen streamer's camera window: watches the USB video devices,
 * asks for permission to use one and draws its preview into a view added to the window. When the
 * camera is unplugged the service closes its camera view.
 */
public class UvcCameraHelper {
    private static final String TAG = "UvcCameraHelper";
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    public interface OnUsbPermissionCallback {
        void onRejected();

        void onAccepted();
    }

    private final ServiceScreenStreamer service;
    private final USBMonitor usbMonitor;
    private UVCCamera camera;
    private TextureView textureView;
    private OnUsbPermissionCallback permissionCallback;

    public UvcCameraHelper(ServiceScreenStreamer service) {
        this.service = service;
        // Only unplugging, connecting, disconnecting and cancelling act here. Attaching a device
        // does nothing until createView asks for permission.
        this.usbMonitor = new USBMonitor(service, new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
            }

            @Override
            public void onDettach(UsbDevice device) {
                // Only unplugging the device in use closes the camera view; other USB devices are
                // ignored.
                if (camera != null && device.equals(camera.getDevice())) {
                    service.closeUvcCameraView();
                }
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                // Acceptance is reported before opening, so the callback hears it even if the
                // preview size then fails.
                if (permissionCallback != null) {
                    permissionCallback.onAccepted();
                }
                openCamera(ctrlBlock);
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                stopPreview();
            }

            @Override
            public void onCancel(UsbDevice device) {
                if (permissionCallback != null) {
                    permissionCallback.onRejected();
                }
            }
        });
    }

    public void register() {
        usbMonitor.register();
    }

    /**
     * Stops the preview first, so the camera is destroyed and the view removed before the monitor
     * stops sending events.
     */
    public void unregister() {
        stopPreview();
        usbMonitor.unregister();
    }

    /** The attached devices that have a video interface. */
    public List<UsbDevice> getAttachedDevices() {
        List<UsbDevice> cameras = new ArrayList<>();
        for (UsbDevice device : usbMonitor.getDeviceList(null)) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                // The break adds a device once even if it has several video interfaces.
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    cameras.add(device);
                    break;
                }
            }
        }
        return cameras;
    }

    public boolean isUvcConnected() {
        return camera != null;
    }

    /**
     * Adds the preview view to container and asks to use the first USB camera; callback hears
     * whether the permission was given.
     */
    public void createView(View container, OnUsbPermissionCallback callback) {
        permissionCallback = callback;
        if (container instanceof ViewGroup) {
            // Index 0 puts the preview beneath the container's other children, which are drawn
            // after it. A container that is not a ViewGroup gets no preview view, so openCamera
            // opens the camera but shows nothing.
            textureView = new TextureView(container.getContext());
            ((ViewGroup) container).addView(textureView, 0);
        }
        List<UsbDevice> devices = getAttachedDevices();
        // onRejected is called when no video device is attached or when requestPermission returns
        // true. Otherwise the answer comes later through onConnect or onCancel.
        if (devices.isEmpty() || usbMonitor.requestPermission(devices.get(0))) {
            callback.onRejected();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.destroy();
            camera = null;
        }
        if (textureView != null && textureView.getParent() instanceof ViewGroup) {
            ((ViewGroup) textureView.getParent()).removeView(textureView);
        }
        // Cleared even when the view had no parent, so a later createView always makes a new view.
        textureView = null;
    }

    private void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        camera = new UVCCamera();
        camera.open(ctrlBlock);
        try {
            // Requests 640×480 MJPEG. If the camera rejects this, stopPreview closes it and
            // removes the view, which leaves isUvcConnected false.
            camera.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT, UVCCamera.FRAME_FORMAT_MJPEG);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "preview size: " + e.getMessage());
            stopPreview();
            return;
        }
        if (textureView == null) {
            return;
        }
        // The surface may not exist yet if the view has not been laid out. In that case the
        // listener starts the preview when the surface appears.
        if (textureView.isAvailable()) {
            startPreview(textureView.getSurfaceTexture());
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    startPreview(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the surface texture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    private void startPreview(SurfaceTexture surface) {
        // The listener can fire after stopPreview has cleared camera, so a missing camera is
        // skipped.
        if (camera != null) {
            camera.setPreviewDisplay(new Surface(surface));
            camera.startPreview();
        }
    }
}
