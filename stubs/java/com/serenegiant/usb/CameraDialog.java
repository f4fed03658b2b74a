/*
 * Stand-in for the UVCCamera library's CameraDialog (com.serenegiant.usb), not served by any
 * package registry: the base of the app's USB camera picker. It takes the USBMonitor from the
 * activity that shows it and lists the devices when it starts.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.DialogFragment;

public class CameraDialog extends DialogFragment {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    protected USBMonitor mUSBMonitor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CameraDialogParent) {
            mUSBMonitor = ((CameraDialogParent) activity).getUSBMonitor();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDevices();
    }

    /** Fills the device list; the app's picker supplies it. */
    public void updateDevices() {
    }
}
