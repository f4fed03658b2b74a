/*
 * Declares an empty PreferenceFragment subclass that adds no behaviour.
 */
package com.sollalor.screenstreamer.pref;

import android.preference.PreferenceFragment;

public class BasePreferenceFragment extends PreferenceFragment {
};
