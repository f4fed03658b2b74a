package com.sollalor.screenstreamer.pref;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;

/** Test helpers: what a user does on the settings screens (open a header, tap a row). */
public final class SettingsScreens {

    private SettingsScreens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference in the fragment's list, as a finger does. */
    public static void tap(PreferenceFragment fragment, String key) {
        idle();
        Preference target = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == target) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail(key + " is not on the screen");
    }

    /** Taps the header titled title on a PreferenceActivity and gives the activity showing its screen. */
    public static <T extends Activity> T openHeader(PreferenceActivity activity, CharSequence title, Class<T> screen) {
        idle();
        ListView headers = activity.getListView();
        ListAdapter adapter = headers.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) adapter.getItem(i);
            if (title.toString().equals(String.valueOf(header.getTitle(activity.getResources())))) {
                headers.performItemClick(null, i, adapter.getItemId(i));
                idle();
                // single pane: the header's screen replaces the list in the same activity,
                // unless the header click starts another screen
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started == null) {
                    return screen.cast(activity);
                }
                T opened = Robolectric.buildActivity(screen, started).setup().get();
                idle();
                return opened;
            }
        }
        fail(title + " is not a header");
        return null;
    }

    /** The preference fragment that a settings activity shows. */
    public static PreferenceFragment shownFragment(Activity activity) {
        idle();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        fail("no preference screen shown");
        return null;
    }
}
