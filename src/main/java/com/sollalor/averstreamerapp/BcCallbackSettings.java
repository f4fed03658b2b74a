/*
 * Preference screen that can be passed as a Parcelable but carries no data: writing stores
 * nothing, and the creator always builds a new empty instance.
 */
package com.sollalor.averstreamerapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceActivity;
import android.util.Log;

public class BcCallbackSettings extends PreferenceActivity implements Parcelable
{
    public BcCallbackSettings() {
    }

    /**
     * Only logs the event; no other battery handling happens here.
     */
    public void onBatteryDeadCallback() {
        Log.d("BcCallbackSettings", "onBatteryDeadCallback");
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }

    public void readFromParcel(Parcel source) {

    }

    public static final Parcelable.Creator<BcCallbackSettings> CREATOR = new Parcelable.Creator<BcCallbackSettings>() {
        @Override
        public BcCallbackSettings createFromParcel(Parcel in) {
            // Nothing is read from the parcel, which matches the empty writeToParcel.
            return new BcCallbackSettings();
        }

        @Override
        public BcCallbackSettings[] newArray(int size) {
            return new BcCallbackSettings[size];
        }
    };
}
