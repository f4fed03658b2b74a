package com.sollalor.screenstreamer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing the broadcast link: ShareHelper's relay intent, and ShareActivity's ACTION_SEND. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private static final ComponentName TARGET = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");

    /** A chat app that takes text/plain ACTION_SEND; exported or not. */
    private static ResolveInfo installShareTarget(boolean exported) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(TARGET);
        activity.exported = exported;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(TARGET, filter);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity;
        return info;
    }

    private static Intent share(ResolveInfo target) {
        Application app = RuntimeEnvironment.getApplication();
        Intent relay = ShareHelper.createShareIntentWithExtras(app, "My stream", "My stream rtmp://watch.example/1",
                target, "https://watch.example/1");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, relay).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheLinkToTheChosenApp() {
        Intent send = share(installShareTarget(true));

        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(TARGET.getPackageName(), send.getPackage() != null ? send.getPackage() : send.getComponent().getPackageName());
        assertEquals("My stream", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My stream rtmp://watch.example/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTargetThatIsNotExportedGetsNothing() {
        assertNull(share(installShareTarget(false)));
    }
}
