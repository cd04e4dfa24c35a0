/*
 * Drives activities hosted by Robolectric from tests. runUntil advances the paused main looper in
 * 100 ms steps and sleeps briefly between steps so the app's own threads can progress. next polls
 * with runUntil for an intent the given activity started and passes it to launch, which builds and
 * sets up the named activity class. texts walks the visible view tree depth first, and snapshot
 * renders the decor view into a PNG. Both read whatever state the looper has reached, so callers
 * run runUntil first when data must load.
 */
package com.solvelin.Solvelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host would: lets the main looper's clock and the app's own threads run,
 * starts the activities the app asks for, and tells what a screen shows.
 */
public final class Screens {
    private Screens() {
    }

    /** Advances the clock in steps, giving background threads real time, until done or timeout. */
    public static boolean runUntil(long millis, BooleanSupplier done) {
        // The condition is checked after each step. With millis 250 the steps start at 0, 100 and
        // 200, giving three idles and 300 ms of looper time before the final check.
        for (long t = 0; t < millis; t += 100) {
            // Idling moves the main looper's clock forward and runs every task due within that
            // time, including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // The real sleep gives threads off the looper wall-clock time, which the simulated
                // clock alone never gives them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping, so an interrupt never ends the
                // wait early.
                Thread.currentThread().interrupt();
            }
        }
        // This last check catches a condition that became true during the final sleep.
        return done.getAsBoolean();
    }

    /** The activity the given one starts within the time, created and resumed, or null. */
    public static Activity next(Activity from, long millis) {
        // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // consumes that intent, so it cannot be asked for a second time.
        final Intent[] started = new Intent[1];
        runUntil(millis, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0] == null ? null : launch(started[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            // The intent must name an explicit component. For an implicit intent getComponent
            // returns null, and this line throws.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, post-create, resume and visible, so the returned activity
            // has its views in place.
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // A GONE or INVISIBLE view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text add nothing, so the list holds only non-empty strings.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void snapshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each size is at least 1 because createBitmap rejects a zero size, and a view that was
        // never laid out reports zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the output directory. This needs a file path that has a parent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
