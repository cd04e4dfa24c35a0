/*
 * Robolectric tests that drive LoginActivity, ResetPasswdActivity and WelcomeActivity through
 * their views and then check the user that SolvelinEngine keeps. Each test starts StandIns anew
 * and opens screens through login, which records every controller so tearDown can take them down.
 * The tests fill the form with type, click, and then wait either for the screen to finish into
 * MainActivity or for the dialog tagged modalDialog. standIns.down is switched on to reach the
 * try-again messages and is always switched back in a finally block, so later tests get answers
 * again.
 */
package com.solvelin.Solvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.Session;
import com.solvelin.Mestis.R;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/**
 * Creating an account, logging in, resetting a password and Facebook sign-in, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Email of the Facebook profile. aRefusedFacebookSignInIsUndone also gives this address a
     * password account so that its registration is refused.
     */
    private static final String FACEBOOK_EMAIL = "maija.facebook@example.com";
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    private static String newEmail() {
        // nanoTime makes each address differ from call to call, so a new account never runs into
        // the duplicate-email refusal that a reused address would get.
        return "user" + System.nanoTime() + "@example.com";
    }

    /**
     * Every controller built by login, kept so tearDown can shut down each screen, including
     * screens a test left open.
     */
    private final List<ActivityController<LoginActivity>> screens = new ArrayList<>();

    /** Pausing the login screens takes their Facebook callbacks away again. */
    @After
    public void tearDown() {
        for (ActivityController<LoginActivity> c : screens) {
            // Already destroyed screens are skipped, because facebookSignInRegistersTheProfile
            // calls tearDown itself and the @After run then meets the same controllers again.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    private LoginActivity loginScreen(boolean existingAccount) {
        Intent intent = new Intent();
        // Putting any data on the intent, here Uri.EMPTY, is how these tests open the log-in form
        // for an existing account. Without data the screen creates accounts.
        if (existingAccount) intent.setData(android.net.Uri.EMPTY);
        return login(intent);
    }

    private LoginActivity login(Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist before they
        // are clicked.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        screens.add(c);
        return c.get();
    }

    private static void type(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.loginUserName)).setText(email);
        ((EditText) a.findViewById(R.id.loginPassword)).setText(password);
    }

    /** The message of the error dialog shown, waiting for it. */
    private static String dialogMessage(FragmentActivity a) {
        // Waits up to the 10000 limit for the dialog fragment to be added. If none appears, the
        // lookup below finds nothing and the method returns null.
        Screens.runUntil(10000, () -> a.getSupportFragmentManager().findFragmentByTag("modalDialog") != null);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("modalDialog");
        // The text is read from the dialog's arguments under the key message, not from the shown
        // view.
        return d == null ? null : d.getArguments().getString("message");
    }

    private static boolean openedMain(Activity a) {
        // Succeeds only when the screen starts finishing within the limit and the next started
        // activity is MainActivity. The && keeps the intent from being read when the screen never
        // finished.
        return Screens.runUntil(10000, a::isFinishing)
                && MainActivity.class.getName().equals(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private String createAccount(String email, String password) {
        // The terms box is checked first, because without it the screen refuses before any request
        // is made, as creatingAnAccountNeedsTheTermsAccepted shows.
        LoginActivity a = loginScreen(false);
        ((CheckBox) a.findViewById(R.id.login_agree)).setChecked(true);
        type(a, email, password);
        a.findViewById(R.id.login_create).performClick();
        // Returns null on success and the dialog message on failure, so callers can compare the
        // result with a string resource directly.
        return openedMain(a) ? null : dialogMessage(a);
    }

    @Test
    public void creatingAnAccountStoresTheUserWithItsToken() {
        String email = newEmail();
        // null here means no error dialog appeared and MainActivity was opened.
        assertNull(createAccount(email, "salasana123"));
        User user = SolvelinEngine.getEngine().getUser();
        // The typed email becomes the user's name.
        assertEquals(email, user.getName());
        assertTrue(user.hasToken());
    }

    @Test
    public void creatingAnAccountNeedsTheTermsAccepted() {
        LoginActivity a = loginScreen(false);
        ((CheckBox) a.findViewById(R.id.login_agree)).setChecked(false);
        type(a, newEmail(), "salasana123");
        a.findViewById(R.id.login_create).performClick();
        // The refusal comes from the screen itself: a dialog appears and the screen stays open.
        assertEquals(a.getString(R.string.terms_must_be_accepted), dialogMessage(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void eachRegistrationFailureHasItsMessage() {
        // Any activity can read the string resources; this screen is used only for getString.
        Activity strings = loginScreen(false);
        // Each call opens its own screen, so the failures do not build on each other. The cases
        // cover an address with no at sign, an address already registered, an empty address, an
        // empty password and a password that is too short.
        assertEquals(strings.getString(R.string.registration_failed_invalid_email), createAccount("no-at-sign", "salasana123"));
        assertEquals(strings.getString(R.string.registration_failed_duplicate_email), createAccount("matti@example.com", "salasana123"));
        assertEquals(strings.getString(R.string.registration_failed_check_email), createAccount("", "salasana123"));
        assertEquals(strings.getString(R.string.registration_failed_check_password), createAccount(newEmail(), ""));
        assertEquals(strings.getString(R.string.registration_failed_password_too_simple), createAccount(newEmail(), "short"));
        // With down set, even a valid registration fails. It must then show the try-again message,
        // not one of the causes above.
        standIns.down = true;
        try {
            assertEquals(strings.getString(R.string.registration_failed_try_again), createAccount(newEmail(), "salasana123"));
        } finally {
            standIns.down = false;
        }
        // None of the failed registrations may leave a user in the engine.
        assertNull(SolvelinEngine.getEngine().getUser());
    }

    @Test
    public void loggingInToAnExistingAccountClosesBothLoginScreens() {
        LoginActivity first = loginScreen(false);
        // The existing-account button starts a second LoginActivity for a result instead of
        // switching the form in place.
        first.findViewById(R.id.login_existing).performClick();
        Intent form = shadowOf(first).getNextStartedActivityForResult().intent;
        // The started intent is turned into a real screen. That screen must come up as the log-in
        // form, with the create button relabelled.
        LoginActivity login = login(form);
        assertEquals(a(login, R.string.login_login), ((android.widget.Button) login.findViewById(R.id.login_create)).getText().toString());
        type(login, "matti@example.com", "salasana1");
        login.findViewById(R.id.login_create).performClick();
        assertTrue(openedMain(login));
        // The log-in screen sets result code 113. When the first screen receives that result
        // below, it finishes too, so both screens close.
        assertEquals(113, shadowOf(login).getResultCode());
        assertTrue(SolvelinEngine.getEngine().getUser().hasToken());
        shadowOf(first).receiveResult(form, 113, null);
        assertTrue(first.isFinishing());
    }

    /**
     * Short helper that reads a string resource; it is used for the button label.
     */
    private static String a(Activity a, int id) {
        return a.getString(id);
    }

    @Test
    public void aWrongPasswordOrNoAnswerIsToldApart() {
        LoginActivity login = loginScreen(true);
        type(login, "matti@example.com", "wrong");
        login.findViewById(R.id.login_create).performClick();
        // A refused password shows the mismatch message.
        assertEquals(login.getString(R.string.email_or_password_does_not_match), dialogMessage(login));

        LoginActivity again = loginScreen(true);
        // An unanswered request must show a different message from a wrong password, so the two
        // cases can be told apart.
        standIns.down = true;
        try {
            type(again, "matti@example.com", "salasana1");
            again.findViewById(R.id.login_create).performClick();
            assertEquals(again.getString(R.string.login_failed_try_again), dialogMessage(again));
        } finally {
            standIns.down = false;
        }
        // Neither attempt leaves a signed-in user.
        assertNull(SolvelinEngine.getEngine().getUser());
    }

    private String reset(String email) {
        // A new reset screen is built for each call, so each call finds only its own dialog.
        ResetPasswdActivity a = Robolectric.buildActivity(ResetPasswdActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.new_passwd_username)).setText(email);
        a.findViewById(R.id.new_passwd).performClick();
        return dialogMessage(a);
    }

    @Test
    public void resettingAPasswordNeedsAKnownEmail() {
        Activity strings = loginScreen(false);
        // An empty address gets its own message, a known address the ok message, and an unknown
        // one the fail message.
        assertEquals(strings.getString(R.string.reset_passwd_empty), reset(""));
        assertEquals(strings.getString(R.string.reset_passwd_ok), reset("matti@example.com"));
        assertEquals(strings.getString(R.string.reset_passwd_fail), reset(newEmail()));
        // An address containing a plus sign is added to the backend's passwords. The ok message
        // then shows that the address reached the backend without the plus sign being changed.
        standIns.backend.passwords.put("a+b@example.com", "salasana123");
        assertEquals("the email arrives as typed", strings.getString(R.string.reset_passwd_ok), reset("a+b@example.com"));
    }

    @Test
    public void facebookSignInRegistersTheProfile() {
        // The first start goes through the welcome screen, which records the app's version.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Clicking the Facebook button runs sign-in, the profile request and registration in turn.
        // The screen must end by opening MainActivity.
        LoginActivity a = loginScreen(false);
        a.findViewById(R.id.login_facebook).performClick();
        assertTrue(openedMain(a));
        User user = SolvelinEngine.getEngine().getUser();
        // The profile's email, sex, birth year and hometown are copied into the user, and the open
        // Facebook session's access token becomes the user's token.
        assertEquals(FACEBOOK_EMAIL, user.getName());
        assertTrue(user.isFacebook());
        assertEquals(User.Sex.FEMALE, user.getSex());
        assertEquals(1990, user.getYearOfBirth());
        assertEquals("Turku", user.getHometown());
        assertEquals(Session.getActiveSession().getAccessToken(), user.getToken());
        // The expiry is compared with the wall clock in milliseconds, so it must lie in the
        // future.
        assertTrue(user.getTokenExpires() > System.currentTimeMillis());

        // Closes the login screens before WelcomeActivity is started again. The @After run later
        // skips them because they are already destroyed.
        tearDown();
        // Started a second time with a Facebook user stored, the welcome screen must forward
        // straight to MainActivity.
        WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("a Facebook user skips the welcome screen", MainActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedFacebookSignInIsUndone() {
        // The Facebook email gets a password account of its own and is dropped from the Facebook
        // users, so the backend refuses to register it as a Facebook user.
        standIns.backend.passwords.put(FACEBOOK_EMAIL, "an account of its own");
        standIns.backend.facebookUsers.remove(FACEBOOK_EMAIL);
        try {
            LoginActivity a = loginScreen(false);
            a.findViewById(R.id.login_facebook).performClick();
            // The refusal shows its own message, leaves no user behind and closes the Facebook
            // session.
            assertEquals(a.getString(R.string.registration_failed_facebook_solvelin_backend), dialogMessage(a));
            assertNull(SolvelinEngine.getEngine().getUser());
            assertFalse(Session.getActiveSession().isOpened());
        } finally {
            // Removed in finally, so the extra password account does not outlive this test even
            // when an assertion fails.
            standIns.backend.passwords.remove(FACEBOOK_EMAIL);
        }
    }

    @Test
    public void aFailedProfileRequestIsUndone() {
        LoginActivity a = loginScreen(false);
        a.findViewById(R.id.login_facebook).performClick();
        // The session closes before the profile request runs, so Facebook answers an error.
        Session.getActiveSession().closeAndClearTokenInformation();
        // The failed profile request gives the general try-again message. No user is stored, and
        // the login screen stays open.
        assertEquals(a.getString(R.string.registration_failed_try_again), dialogMessage(a));
        assertNull(SolvelinEngine.getEngine().getUser());
        assertFalse(a.isFinishing());
    }
}
