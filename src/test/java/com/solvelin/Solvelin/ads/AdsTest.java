package com.solvelin.Solvelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.solvelin.Solvelin.BellemexSplashActivity;
import com.solvelin.Solvelin.LoadingWebView;
import com.solvelin.Solvelin.Screens;
import com.solvelin.Solvelin.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class AdsTest {
    StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @Test
    public void theSplashAdShowsThenTheWelcomeScreen() {
        Activity splash = Robolectric.buildActivity(BellemexSplashActivity.class).setup().get();
        boolean shown = Screens.runUntil(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        System.out.println("requests " + standIns.adServer.requests + " " + standIns.requests);
        assertTrue(shown);
        Activity next = Screens.next(splash, 20000);
        assertEquals(WelcomeActivity.class, next.getClass());
    }
}
