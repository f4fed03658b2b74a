/*
 * Builds WizardActivity under Robolectric, clicks its agree button and checks three effects of
 * that one click: PortalPageActivity is started, AppSettings reports the tour complete, and the
 * wizard is finishing.
 */
package com.sollalor.screenstreamer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sollalor.camerastreamer.PortalPageActivity;
import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run wizard: agreeing to the terms. */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    @Test
    public void agreeingCompletesTheTourAndOpensThePortal() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Asserted before the click, so the true result at the end is known to come from the click
        // itself.
        assertFalse(AppSettings.getInstance(wizard).isTourComplete());

        wizard.findViewById(R.id.ButtonAgree).performClick();

        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(PortalPageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppSettings.getInstance(wizard).isTourComplete());
        assertTrue(wizard.isFinishing());
    }
}
