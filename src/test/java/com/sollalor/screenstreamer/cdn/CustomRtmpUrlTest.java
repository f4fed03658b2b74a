/*
 * Opens CdnConfigActivity with index 99 and cdn_action 2301, the sign-in request, and follows the
 * enabled state of the custom RTMP dialog's connect button as its two fields change.
 */
package com.sollalor.screenstreamer.cdn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The custom RTMP sign-in (CdnConfigActivity asked to sign in to service 99): the dialog's connect
 * button is enabled only for an rtmp:// address with an application and a stream key.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomRtmpUrlTest {

    @Test
    public void connectIsRefusedUnlessTheEntryIsAnRtmpAddressWithAKey() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CdnConfigActivity.class)
                .putExtra("cdn_index", 99).putExtra("cdn_action", 2301);
        // setup() alone is enough for the sign-in dialog to be shown.
        Robolectric.buildActivity(CdnConfigActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText baseUrl = (EditText) dialog.findViewById(android.R.id.text1);
        EditText streamKey = (EditText) dialog.findViewById(android.R.id.text2);

        baseUrl.setText("http://media.example/live");
        streamKey.setText("key1");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        baseUrl.setText("rtmp://media.example/live");
        streamKey.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        streamKey.setText("key1");
        // Only with both parts filled in is connect enabled.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
