/*
 * Checks that a Team's logo, loaded in the background, reaches an ImageView only while that view
 * still belongs to the team. A download that finishes late for a team the view has since left must
 * not overwrite the view.
 */
package com.solvelin.Solvelin.model;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.solvelin.Solvelin.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    private static Team team(String image) {
        Team t = new Team();
        // System.nanoTime() in the query makes each logo URL unique to this call.
        t.setLogoUrl("http://127.0.0.1:8642/images/" + image + ".png?" + System.nanoTime());
        return t;
    }

    @Test
    public void aLateLogoDoesNotReplaceTheOneShownSince() throws Exception {
        StandIns.start();
        Team shown = team("team-1");
        shown.assignLogo(null);
        // The first team's logo must have finished loading before the row is reused.
        assertTrue(Screens.runUntil(10000, () -> shown.getLogo() != null));

        ImageView row = new ImageView(RuntimeEnvironment.getApplication());
        Team earlier = team("team-2");
        earlier.assignLogo(row);
        // The row goes to team-2 first and then to the already loaded team-1. When team-2's
        // download ends later, the view must keep team-1's bitmap.
        shown.assignLogo(row);
        assertTrue(Screens.runUntil(10000, () -> earlier.getLogo() != null));
        assertSame(shown.getLogo(), ((BitmapDrawable) row.getDrawable()).getBitmap());
    }
}
