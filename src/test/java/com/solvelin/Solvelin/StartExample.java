package com.solvelin.Solvelin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandIns;

/**
 * The app's start, with Robolectric as its host: launches SplashActivity, lets the clock run,
 * follows every activity the app starts, and prints each screen's name and texts and writes a
 * picture of it to target/screens/. The stand-ins in stubs/ answer for the outside servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        StandIns.start();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int n = 1; screen != null; n++) {
            show(n, screen);
            screen = Screens.next(screen, 15000);
        }
    }

    private static void show(int n, Activity screen) throws Exception {
        Screens.runUntil(1500, () -> false);
        String name = screen.getClass().getSimpleName();
        File png = new File("target/screens", n + "-" + name + ".png");
        Screens.snapshot(screen, png);
        System.out.println("== " + name + "  (" + png + ")");
        for (String text : Screens.texts(screen)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
