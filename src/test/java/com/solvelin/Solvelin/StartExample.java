/*
 * Walks the app's start one screen at a time. The loop shows the current activity, acts on it if
 * it is the welcome or main screen, and then asks Screens.next for the activity it starts. The
 * walk stops when no activity starts within fifteen seconds, or after the main screen's tabs have
 * been shown. show numbers each output through the shown counter, so the files sort in the order
 * the screens were visited.
 */
package com.solvelin.Solvelin;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TabHost;

import com.solvelin.Mestis.R;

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
 * picture of it to target/screens/. The stand-ins in stubs/ answer for the outside servers. On
 * the welcome screen it accepts the terms and continues without login; on the main screen it
 * shows each tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * Shared by every show call and incremented before use, so the first file name starts with 1.
     */
    private int shown;

    @Test
    public void start() throws Exception {
        StandIns.start();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The loop ends when next returns null.
        while (screen != null) {
            show(screen, "");
            // The terms box is checked before the click, because the button does nothing further
            // while the box is unchecked.
            if (screen instanceof WelcomeActivity) {
                ((CheckBox) screen.findViewById(R.id.login_agree)).setChecked(true);
                screen.findViewById(R.id.continue_no_login_button).performClick();
            }
            if (screen instanceof MainActivity) {
                TabHost tabs = screen.findViewById(android.R.id.tabhost);
                // Games, Teams, Statistics, News. Robolectric's TabHost draws no tab bar.
                for (int tab = 1; tab < 4; tab++) {
                    tabs.setCurrentTab(tab);
                    show(screen, " " + tabs.getCurrentTabTag());
                }
                // Nothing is followed after the main screen, so the walk ends here.
                return;
            }
            screen = Screens.next(screen, 15000);
        }
    }

    private void show(Activity screen, String what) throws Exception {
        // A never-true condition runs the full fifteen seconds, letting the screen load its data
        // before it is drawn.
        Screens.runUntil(15000, () -> false);
        String name = screen.getClass().getSimpleName() + what;
        // For example, a second screen named WelcomeActivity gives
        // target/screens/2-WelcomeActivity.png. Spaces in the tab suffix become hyphens.
        File png = new File("target/screens", ++shown + "-" + name.replace(' ', '-') + ".png");
        Screens.snapshot(screen, png);
        System.out.println("== " + name + "  (" + png + ")");
        for (String text : Screens.texts(screen)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
