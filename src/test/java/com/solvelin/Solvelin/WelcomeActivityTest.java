/*
 * Checks WelcomeActivity's gate on accepting the terms. Each test builds a fresh activity with
 * welcome, and reads the intent it started, the terms flag and the user held by SolvelinEngine's
 * engine. With the box unchecked, no button moves on. With it checked, each button opens its own
 * screen and finishes the welcome screen. A stored approval or a logged-in user changes what the
 * screen does when it is created.
 */
package com.solvelin.Solvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.solvelin.Mestis.R;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private static WelcomeActivity welcome() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    private static Intent started(Activity a) {
        // Consumes the intent, so each start can be read only once.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void uncheckedTermsGiveAToastAndGoNowhere() {
        WelcomeActivity a = welcome();
        // Both continue buttons are pressed on the same activity, which must stay open after each
        // press.
        for (int button : new int[]{R.id.continue_login_button, R.id.continue_no_login_button}) {
            a.findViewById(button).performClick();
            assertEquals(a.getString(R.string.terms_must_be_accepted), ShadowToast.getTextOfLatestToast());
            assertNull(started(a));
            assertFalse(a.isFinishing());
        }
        // Refused presses must not record approval.
        assertFalse(SolvelinEngine.getEngine().isTermsApproved());
    }

    @Test
    public void checkedTermsOpenTheChosenScreen() {
        int[] buttons = {R.id.continue_login_button, R.id.continue_no_login_button, R.id.reset_passwd};
        // The arrays run in parallel: the button at index i opens the screen at index i.
        Class<?>[] screens = {LoginActivity.class, MainActivity.class, ResetPasswdActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A new activity is built for each button, because every accepted press finishes the
            // one before it.
            WelcomeActivity a = welcome();
            ((CheckBox) a.findViewById(R.id.login_agree)).setChecked(true);
            a.findViewById(buttons[i]).performClick();
            Intent next = started(a);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertTrue(a.isFinishing());
            assertTrue(SolvelinEngine.getEngine().isTermsApproved());
            // Only the login button, at index 0, sends agreed as true. The other buttons send
            // false or leave the extra out.
            assertEquals(i == 0, next.getBooleanExtra("agreed", false));
        }
    }

    @Test
    public void storedApprovalChecksTheBox() {
        assertFalse(((CheckBox) welcome().findViewById(R.id.login_agree)).isChecked());
        // The approval stored in the engine is read when the next welcome activity is created.
        SolvelinEngine.getEngine().setTermsApproved(true);
        assertTrue(((CheckBox) welcome().findViewById(R.id.login_agree)).isChecked());
    }

    @Test
    public void aLoggedInUserGoesStraightToTheMainScreen() {
        User user = new User();
        user.setName("matti@example.com");
        user.setToken("token");
        // The user is set before creation, so the new welcome screen starts MainActivity at once.
        SolvelinEngine.getEngine().setUser(user);
        WelcomeActivity a = welcome();
        assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
