/*
 * Lets the user pick an attached USB device from a spinner inside an alert dialog and then ask for
 * USB permission on it. showDialog builds the fragment through newInstance, and onCreateDialog
 * inflates the layout that holds the spinner. The button listener then does one of three things:
 * it requests permission through the inherited USB monitor, it reloads the list through
 * updateDevices, or it reports a cancel. updateDevices filters the monitor's device list and wraps
 * it in DeviceAdapter, which draws each device as one checked text row. The hosting activity must
 * implement CameraDialogParent, because results are sent by casting getActivity() to it, and any
 * other activity would throw ClassCastException.
 */
package com.sollalor.camerastreamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import com.sollalor.screenstreamer.R;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UvcCameraDialog extends CameraDialog {

    /**
     * Show dialog
     */
    public static CameraDialog showDialog(final Activity parent) {
        // Arguments come from newInstance as an empty Bundle, so this dialog carries no state of
        // its own across recreation.
        CameraDialog dialog = UvcCameraDialog.newInstance();
        try {
            // show can throw IllegalStateException when the fragment manager can no longer commit,
            // for example after the activity has saved its state; the method then returns null, so
            // callers must allow for a null result.
            dialog.show(parent.getFragmentManager(), "UvcCameraDialog");
        } catch (final IllegalStateException e) {
            dialog = null;
            // ignore
        }
        return dialog;
    }

    /**
     * Creates a new dialog instance with empty arguments
     */
    public static CameraDialog newInstance() {
        final CameraDialog dialog = new UvcCameraDialog();
        final Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Set in createContentView while onCreateDialog runs; both buttonListener and updateDevices
     * read it, so they only work once the dialog view has been built.
     */
    private Spinner deviceSpinner;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(createContentView());
        builder.setTitle(R.string.select);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setNeutralButton(R.string.refresh, null);
        final Dialog dialog = builder.create();
        // Back or a tap outside closes the dialog without going through buttonListener, so this
        // class sends no onDialogResult for those dismissals.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @SuppressLint("InflateParams")
    private View createContentView() {
        // A null root is passed because AlertDialog supplies the real parent when setView is
        // applied; the SuppressLint covers the lint warning this raises.
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_camera, null);
        deviceSpinner = (Spinner)rootView.findViewById(R.id.spinner1);
        final View empty = rootView.findViewById(android.R.id.empty);
        // When the adapter has no items, for example when no device passes the filter, the spinner
        // shows this empty view in its place.
        deviceSpinner.setEmptyView(empty);
        return rootView;
    }

    /**
     * Handles the dialog buttons
     */
    private final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:	// 選択したデバイスへのパーミッション要求
                    // With an empty list getSelectedItem returns null, the instanceof test fails,
                    // no permission is asked for and no result is reported.
                    final Object item = deviceSpinner.getSelectedItem();
                    if (item instanceof UsbDevice) {
                        UsbDevice device=(UsbDevice)item;

                        // getProductName and getManufacturerName exist only from API 21, so older
                        // devices skip this logging.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Log.d("UvcCameraDialog", "Product name: "+device.getProductName());
                            Log.d("UvcCameraDialog", "Manufacturer: "+device.getManufacturerName());
                        }

                        // mUSBMonitor is inherited from CameraDialog; onDialogResult(false) is
                        // sent right after the request, meaning a device was chosen, not that it
                        // has been opened.
                        mUSBMonitor.requestPermission((UsbDevice)item);
                        ((CameraDialogParent)getActivity()).onDialogResult(false);
                    }
                    break;
                case DialogInterface.BUTTON_NEUTRAL:	// デバイス再読み込み
                    updateDevices();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:	// キャンセル
                    ((CameraDialogParent)getActivity()).onDialogResult(true);
                    break;
            }
        }
    };

    @Override
    public void updateDevices() {
        // Only the first filter read from R.xml.device_filter is applied, so that XML must define
        // at least one filter or get(0) throws IndexOutOfBoundsException.
        final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(getActivity(), R.xml.device_filter);
        final List<UsbDevice> devices = new ArrayList<UsbDevice>();
        final List<UsbDevice> _devices = mUSBMonitor.getDeviceList(filter.get(0));
        for (final UsbDevice device: _devices) {
            // The device with vendor id 5401 and product id 1091 is left out, so it is never
            // offered as a choice.
            if (device.getVendorId()==5401 && device.getProductId()==1091) continue;
            devices.add(device);
        }
        // A fresh adapter is built on each call, which replaces both the earlier list and the
        // current selection.
        final DeviceAdapter adapter = new DeviceAdapter(getActivity(), devices);
        deviceSpinner.setAdapter(adapter);
    }

    /**
     * Fixed-list adapter whose item id is simply the position; the list is held, not copied.
     */
    private static final class DeviceAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final List<UsbDevice> devices;

        @Override
        public Object getItem(final int position) {
            return getDevice(position);
        }

        DeviceAdapter(final Context context, final List<UsbDevice> devices) {
            super();
            inflater = LayoutInflater.from(context);
            // A null list becomes an empty one, so getCount returns 0 and the spinner's empty view
            // is shown.
            this.devices = devices != null ? devices : new ArrayList<UsbDevice>();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        public UsbDevice getDevice(final int position) {
            // A position out of range yields null instead of throwing, and getView then falls back
            // to a numbered label.
            return (position >= 0) && (position < devices.size()) ? devices.get(position) : null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled row is reused when the spinner passes one; a new row is inflated only
            // when none is given.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_device, parent, false);
            }
            // Text is set only when the row layout's root is a CheckedTextView; any other root is
            // returned without a label.
            if (convertView instanceof CheckedTextView) {
                final CheckedTextView rb = (CheckedTextView)convertView;
                final UsbDevice device = getDevice(position);
                final String name = String.format(Locale.US, "UVC Camera %d", position);
                // On API 21 and later the label is "manufacturer/product"; earlier it is hex ids
                // plus the device name, e.g. vendor 0x1234 and product 0xab give "UVC
                // Camera:(1234:ab:<name>)"; a null device at position 2 gives "UVC Camera 2".
                rb.setText(device != null
                        ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            ? String.format("%s/%s", device.getManufacturerName(), device.getProductName())
                            : String.format("UVC Camera:(%x:%x:%s)", device.getVendorId(), device.getProductId(), device.getDeviceName()))
                        : name);
            }
            return convertView;
        }
    }
}
