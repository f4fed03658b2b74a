/*
 * Tests the title editor that EditorTitleActivity shows for a stream. Each test chooses a
 * streaming service through the cdn_switch_79111 preference and binds a ServiceScreenStreamer
 * created by Robolectric, so the activity's bindService reaches it. It then starts the editor with
 * a title and a game name as extras. The first test checks that a title over the service limit is
 * cut on display, and that OK stores the cut title and returns it as the result. The second test
 * checks the add-game-name button when there is no limit.
 */
package com.sollalor.screenstreamer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditorTitleActivityTest {

    /** The control panel opens the editor with the current title; OK hands it to the service. */
    @Test
    public void titleIsCutToTheServiceLimitAndSetOnTheStream() {
        StreamerApplication app = (StreamerApplication) RuntimeEnvironment.getApplication();
        app.setAppMode(79111);
        // Twitch (0) is the service switched on for screen streaming.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("cdn_switch_79111", 0).commit();
        int limit = app.getResources().getInteger(R.integer.title_length_restriction_twitch);

        Intent bind = new Intent(app, ServiceScreenStreamer.class);
        ServiceScreenStreamer service = Robolectric.buildService(ServiceScreenStreamer.class, bind).create().get();
        // Registering this binder for the component makes a bindService call for
        // ServiceScreenStreamer connect to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceScreenStreamer.class), service.onBind(bind));

        StringBuilder longTitle = new StringBuilder();
        // Appending until the length passes the limit makes the title at least one character too
        // long. For example, with a limit of 20, "Speedrun " grows to 9, then 18, then 27
        // characters.
        while (longTitle.length() <= limit) {
            longTitle.append("Speedrun ");
        }
        Intent intent = new Intent(app, EditorTitleActivity.class)
                .putExtra("editor_key", longTitle.toString())
                .putExtra("gamename_key", "Chess");
        ActivityController<EditorTitleActivity> controller =
                Robolectric.buildActivity(EditorTitleActivity.class, intent).setup();
        // Runs whatever setup() posted to the main looper before the editor text is read.
        shadowOf(Looper.getMainLooper()).idle();
        EditorTitleActivity activity = controller.get();

        EditText editor = activity.findViewById(R.id.editor_modify_description_ok);
        assertEquals(longTitle.substring(0, limit), editor.getText().toString());

        activity.findViewById(R.id.button_modify_description_ok).performClick();

        // The cut title is expected as the cached title for index 0, the Twitch service chosen
        // above.
        assertEquals(longTitle.substring(0, limit), O111Settings.getInstance(app).getCachedCdnTitle(0));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(longTitle.substring(0, limit), shadow.getResultIntent().getStringExtra("editor_key"));
    }

    @Test
    public void withNoServiceLimitTheGameNameGoesAfterTheWholeTitle() {
        StreamerApplication app = (StreamerApplication) RuntimeEnvironment.getApplication();
        app.setAppMode(79111);
        // Custom RTMP (99) sets no title limit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("cdn_switch_79111", 99).commit();
        Intent bind = new Intent(app, ServiceScreenStreamer.class);
        ServiceScreenStreamer service = Robolectric.buildService(ServiceScreenStreamer.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceScreenStreamer.class), service.onBind(bind));
        Intent intent = new Intent(app, EditorTitleActivity.class)
                .putExtra("editor_key", "My title")
                .putExtra("gamename_key", "Chess");
        EditorTitleActivity activity = Robolectric.buildActivity(EditorTitleActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        EditText editor = activity.findViewById(R.id.editor_modify_description_ok);
        // The cursor is put at the end so the game name goes after the whole title. The asserts
        // expect it joined with a space and the cursor left at the new end.
        editor.setSelection(editor.length());
        activity.findViewById(R.id.button_addgamename).performClick();
        assertEquals("My title Chess", editor.getText().toString());
        assertEquals(editor.length(), editor.getSelectionStart());

        // Appending afterwards checks that the editor still takes typed text after the game name.
        editor.getText().append("!");
        assertEquals("My title Chess!", editor.getText().toString());
    }
}
