/*
 * Hosts CustomRtmpFragment in a HostActivity that implements CdnResultCallback and records each
 * result as "code data". startLogin shows an AlertDialog with the address in android.R.id.text1
 * and the key in text2, and the positive button's enabled state follows them as they change. The
 * test walks through refused entries, then a valid pair, clicks connect and checks the result, the
 * selected token and CdnFactory's stored user name.
 */
package com.sollalor.screenstreamer.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;

import com.sollalor.callback.CdnResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom RTMP sign-in: the connect button stays off for an empty or non-rtmp:// address and
 * for one without a stream key; a full address is stored, selected and reported with 302.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomRtmpFragmentTest {

    public static class HostActivity extends FragmentActivity implements CdnResultCallback {
        /**
         * Each result is kept as "statusCode data", so a 302 for service 99 reads "302 99".
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onResult(int statusCode, String data) {
            results.add(statusCode + " " + data);
        }
    }

    @Test
    public void refusesNonRtmpAddressAndStoresFullOne() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        CustomRtmpFragment fragment = new CustomRtmpFragment();
        // Added with a tag and no container, and committed synchronously, so the fragment is
        // attached to its host before startLogin runs.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "cdn").commitNow();

        fragment.startLogin();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText url = (EditText) dialog.findViewById(android.R.id.text1);
        EditText key = (EditText) dialog.findViewById(android.R.id.text2);
        Button connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        url.setText("");
        assertFalse(connect.isEnabled());
        url.setText("http://live.example.com/app");
        key.setText("abc");
        assertFalse(connect.isEnabled());
        url.setText("rtmp://live.example.com/app");
        key.setText("");
        assertFalse(connect.isEnabled());

        key.setText("abc");
        assertTrue(connect.isEnabled());
        connect.performClick();
        // Idling lets the work posted by the click finish before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.results.contains("302 99"));
        CustomRtmpStore.Token token = CustomRtmpStore.create(host).getSelectedToken();
        assertEquals("rtmp://live.example.com/app/abc", token.url);
        assertEquals("rtmp://live.example.com/app/abc", CdnFactory.readUserName(host, 99));
    }
}
