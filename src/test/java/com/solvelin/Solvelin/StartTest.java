/*
 * Follows the start from SplashActivity through BellemexSplashActivity to WelcomeActivity, waiting
 * up to fifteen seconds at each step. If nothing starts, next returns null and the getClass call
 * then throws.
 */
package com.solvelin.Solvelin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashLeadsThroughTheSplashAdToTheWelcomeScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity ad = Screens.next(splash, 15000);
        assertEquals(BellemexSplashActivity.class, ad.getClass());
        Activity welcome = Screens.next(ad, 15000);
        assertEquals(WelcomeActivity.class, welcome.getClass());
    }
}
