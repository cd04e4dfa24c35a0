/*
 * Checks that starting the app asks the ad server for the splash sid 1001. The class setup counts
 * the 1001 requests the server has had before any test, and the test waits for that count to grow.
 */
package com.solvelin.Solvelin.ads;

import static org.junit.Assert.assertTrue;

import com.solvelin.Solvelin.Screens;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SplashPrefetchTest {
    private static int asked;

    /** Runs before the app starts, so the stand-in hears its first requests. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        asked = count(StandIns.start());
    }

    private static int count(StandIns standIns) {
        // Copied before streaming, as the server can add requests meanwhile.
        return (int) new java.util.ArrayList<>(standIns.adServer.requests).stream().filter("1001"::equals).count();
    }

    @Test
    public void theAppPrefetchesTheSplashAdAtStart() throws Exception {
        StandIns standIns = StandIns.start();
        assertTrue(Screens.runUntil(10000, () -> count(standIns) > asked));
    }
}
