/*
 * Checks how SplashActivity handles a client marked as blocked, and a splash left with back.
 * StandIns.start provides the backend, and its client properties are set before the activity is
 * built. Screens.runUntil then gives the splash's timers and threads time to act before each
 * assertion that nothing was started.
 */
package com.solvelin.Solvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void aBlockedClientGetsADialogWhoseOkClosesTheApp() throws Exception {
        StandIns standIns = StandIns.start();
        // The properties are set before the splash is built, so its startup check sees them.
        standIns.backend.client("mestis-android").addProperty("blocked", true);
        standIns.backend.client("mestis-android").addProperty("message", "Please update the app.");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertTrue(Screens.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Please update the app.", shadowOf(dialog).getMessage().toString());
            // A never-true condition makes this a plain six-second run of the clock, long enough
            // for any timed start to happen.
            Screens.runUntil(6000, () -> false);
            assertNull("the splash ad must not open", shadowOf(splash).getNextStartedActivity());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The negative button must finish the splash. Finishing may be posted, so it is
            // polled.
            assertTrue(Screens.runUntil(1000, splash::isFinishing));
        } finally {
            // Reset in finally, so a failed assertion still leaves the client unblocked for the
            // tests that follow.
            standIns.backend.client("mestis-android").addProperty("blocked", false);
        }
    }

    @Test
    public void aSplashLeftWithBackOpensNothing() throws Exception {
        StandIns.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back, pressed before any timer fires, must stop the move to a next screen.
        splash.onBackPressed();
        Screens.runUntil(6000, () -> false);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
