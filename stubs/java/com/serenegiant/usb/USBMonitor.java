/*
 * Stand-in for the UVCCamera library's USBMonitor (com.serenegiant.usb), not served by any
 * package registry. Watches USB devices through the platform's UsbManager: attach and detach
 * broadcasts, the permission request, and the open connection handed on as a UsbControlBlock.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    private static final String TAG = "USBMonitor";
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An open connection to one device. */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() {
            return device;
        }

        public String getDeviceName() {
            return device.getDeviceName();
        }

        void close() {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final Map<String, UsbControlBlock> ctrlBlocks = new HashMap<>();
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("OnDeviceConnectListener should not null.");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        registered = true;
        // devices plugged in before the registration are reported as attached
        for (UsbDevice device : getDeviceList(null)) {
            // Called at once on the thread that calls register; the library's monitor instead
            // finds attached devices from its own worker thread after a delay, so there onAttach
            // arrives later and off the caller's thread.
            listener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(usbReceiver);
        }
    }

    public synchronized void destroy() {
        unregister();
        for (Map.Entry<String, UsbControlBlock> entry : ctrlBlocks.entrySet()) {
            listener.onDisconnect(entry.getValue().getDevice(), entry.getValue());
            entry.getValue().close();
        }
        ctrlBlocks.clear();
    }

    /** Devices that the filter matches (all devices for a null filter). */
    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> result = new ArrayList<>();
        if (usbManager == null) {
            return result;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (filter == null || filter.matches(device)) {
                result.add(device);
            }
        }
        return result;
    }

    /** Returns true when the request could not be made. */
    public synchronized boolean requestPermission(UsbDevice device) {
        if (device == null || usbManager == null) {
            return true;
        }
        if (usbManager.hasPermission(device)) {
            processConnect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
        }
        return false;
    }

    private void processConnect(UsbDevice device) {
        UsbControlBlock ctrlBlock = ctrlBlocks.get(device.getDeviceName());
        boolean createNew = ctrlBlock == null;
        if (createNew) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            ctrlBlock = new UsbControlBlock(device, connection);
            ctrlBlocks.put(device.getDeviceName(), ctrlBlock);
        }
        listener.onConnect(device, ctrlBlock, createNew);
    }

    /**
     * Each listener call below runs straight from onReceive on the main thread, and processConnect
     * opens the device there too; the library's monitor passes attach, detach, permission and
     * connect work to its worker thread before calling the listener.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    listener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock ctrlBlock = ctrlBlocks.remove(device.getDeviceName());
                if (ctrlBlock != null) {
                    listener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                listener.onDettach(device);
            } else {
                Log.w(TAG, "unknown action " + action);
            }
        }
    };
}
