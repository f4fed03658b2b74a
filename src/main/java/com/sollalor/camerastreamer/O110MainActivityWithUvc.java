/*
 * Adds a camera chooser on top of the service-based streaming activity. When the UVC feature flag
 * resource is true, a click on the change-camera button opens a dialog with three entries. Each
 * entry's radio state mirrors the inherited cameraId (4001, 4002 or 4003), and picking an entry
 * calls switchCamera with that id. The overridden switchCamera hands id 4003 off to a separate
 * activity and finishes this one, while other ids go to the parent implementation.
 */
package com.sollalor.camerastreamer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.util.WizardHelper;

import java.util.HashMap;

public class O110MainActivityWithUvc extends O110MainActivityStreamingByService {

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_change_camera:
                // When the flag is false the break is never reached, so control falls through to
                // default and the parent handles the click.
                if(getResources().getBoolean(R.bool.feature_uvc_camera_support)) {
                    showCameraChooser();
                    // analytics is inherited and may be null, so the click event is sent only when
                    // it exists.
                    if (analytics != null)
                        analytics.sendO110ClickAction(R.string.ga_label_stream_control_camera);
                    break;
                }
            default:
                super.onClick(v);
        }
    }

    private void showCameraChooser() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert)
                .setTitle(getString(R.string.O110_choose_title))
                .setNegativeButton(getString(R.string.gamelist_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_choose_camera,null);
        adb.setView(view);
        // The dialog is created before the item listeners are wired so that each listener can
        // dismiss this same instance.
        final Dialog dialog = adb.create();

        // Each radio is null-checked because the layout may lack it; a radio is checked only when
        // cameraId equals its id, e.g. cameraId 4002 checks only radio_2, and an id outside the
        // three leaves all unchecked.
        RadioButton bu110 = (RadioButton) view.findViewById(R.id.radio_1);
        if (bu110 != null) {
            bu110.setChecked(cameraId == 4001);
        }

        RadioButton bu110StereoCam = (RadioButton) view.findViewById(R.id.radio_2);
        if (bu110StereoCam != null) {
            bu110StereoCam.setChecked(cameraId == 4002);
        }

        RadioButton uvc = (RadioButton) view.findViewById(R.id.radio_3);
        if (uvc != null) {
            uvc.setChecked(cameraId == 4003);
        }

        View item1 = view.findViewById(R.id.model1);
        if (item1 != null) {
            item1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    switchCamera(4001);
                    unlockOrientation();
                }
            });
        }

        View item2 = view.findViewById(R.id.model2);
        if (item2 != null) {
            item2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    switchCamera(4002);
                    unlockOrientation();
                }
            });
        }

        TextView item3Text = (TextView) view.findViewById(R.id.text_model3);
        if (item3Text != null) {
            StreamerApplication app = (StreamerApplication) getApplication();
            // A value cached on the application takes priority over scanning the attached USB
            // devices.
            if (app.getCachedValue() != null) {
                item3Text.setText(app.getCachedValue());
            } else {
                // Show the name of the first attached miscellaneous-class (239/2) USB device
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    // The first device matching class 239 and subclass 2 that is not the excluded
                    // vendor/product pair supplies the label; if none match, the layout's own text
                    // stays.
                    for (UsbDevice device : deviceList.values()) {
                        if (device.getDeviceClass() == 239 && device.getDeviceSubclass() == 2) {
                            if (device.getVendorId() == 0x1519 && device.getProductId() ==  0x443) {
                                Log.w("UvcMainActivity", "bypass the device... it is unlikely a ready device.");
                                continue;
                            }
                            // getProductName needs API 21, so older releases show the device path
                            // name instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                item3Text.setText(device.getProductName());
                            } else {
                                item3Text.setText(device.getDeviceName());
                            }
                            break;
                        }
                    }
                }
            }
        }

        View item3 = view.findViewById(R.id.model3);
        if (item3 != null) {
            item3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the other two entries, this one switches before dismissing and does
                    // not call unlockOrientation.
                    switchCamera(4003);
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    @Override
    protected void switchCamera(int cameraId) {
        // With the flag off, every id goes straight to the parent implementation.
        if(getResources().getBoolean(R.bool.feature_uvc_camera_support)) {
            // Choosing the camera that is already active does nothing while the flag is on.
            if (this.cameraId == cameraId) return;
            if (cameraId == 4003) {
                Intent intent = WizardHelper.getBu110MainActivityIntent(this);

                // Passing 0,0 around both the start and the finish suppresses the enter and exit
                // animations, so the swap to the other activity looks immediate.
                overridePendingTransition(0, 0);
                startActivity(intent);
                overridePendingTransition(0, 0);

                // Finishing removes this activity so back navigation does not return to it, and
                // the return skips the parent's switch logic entirely.
                finish();
                overridePendingTransition(0, 0);

                return;
            }
        }

        super.switchCamera(cameraId);
    }
}
