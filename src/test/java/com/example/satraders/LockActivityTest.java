/*
 * Robolectric tests that drive the PIN lock screen through its create, login, fingerprint and
 * change-PIN flows, and check that the launcher sends a locked app to it. Each test starts locked,
 * because the static unlock flag that MainActivity reads and a successful unlock sets is cleared
 * first. Tests that need the portal set the flag back to true. PINs are seeded into, and read back
 * from, the app's shared preferences. The helpers type a PIN, click the button, capture the toast,
 * read the screen's mode from its label and button, and check that the sender started the expected
 * screen and is finishing.
 */
package com.example.satraders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    /**
     * Same preferences file the app saves its PIN in under "pin_key", so the tests can seed a PIN
     * before launching and inspect the saved one afterwards.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    @Before
    public void lock() {
        // The flag is static and shared by both activities; clearing it makes every test begin
        // from the locked state.
        MainActivity.isAppUnlocked = false;
    }

    private static LockActivity open(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned lock screen
        // is laid out and its views can be clicked.
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    /** Starts the app at its launcher, MainActivity, and opens the lock screen that it starts. */
    private static LockActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The locked MainActivity starts LockActivity rather than showing the portal; replaying
        // that captured intent gives the lock screen whatever MainActivity put on it.
        return open(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Joins the prompt label and button caption, for example "Create PIN / Create", so one
     * assertion tells which mode the screen is in.
     */
    private static String screen(Activity lock) {
        return ((TextView) lock.findViewById(R.id.tv_pin_label)).getText() + " / "
                + ((Button) lock.findViewById(R.id.btn_login)).getText();
    }

    /** Types the PIN, taps the button and returns the toast it shows, if any. */
    private static String enter(Activity lock, String pin) {
        // Clearing earlier toasts makes the result null when this click shows none, which the
        // tests read as the PIN being accepted without a message.
        ShadowToast.reset();
        ((EditText) lock.findViewById(R.id.et_pin)).setText(pin);
        lock.findViewById(R.id.btn_login).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent assertStarts(Class<?> screen, Activity from) {
        // Each call consumes the most recent started intent, so a later call sees only activities
        // started after this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The sender must also finish, so it does not stay beneath the newly started screen.
        assertTrue(from.isFinishing());
        return next;
    }

    private static void assertOpensMainUnlocked(Activity lock) {
        Intent main = assertStarts(MainActivity.class, lock);
        assertTrue(MainActivity.isAppUnlocked);
        // The mask keeps only these two bits, so the check passes when both are set, whatever
        // other flags the intent carries; together they replace the whole task with MainActivity.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, main.getFlags() & newTask);
    }

    @Test
    public void lockedAppShowsTheLockScreenOnStartAndRestart() {
        // A fresh launch while locked goes straight to the lock screen and finishes MainActivity.
        assertStarts(LockActivity.class, Robolectric.buildActivity(MainActivity.class).setup().get());

        MainActivity.isAppUnlocked = true;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The flag is true here, so being sent to the lock screen after restart shows that the
        // lock is applied on returning, not only on first launch.
        main.pause().saveInstanceState(new Bundle()).stop().restart(); // to the background and back: locked
        assertStarts(LockActivity.class, main.get());
    }

    @Test
    public void createsAFourDigitPin() {
        LockActivity lock = launch();
        assertEquals("Create PIN / Create", screen(lock));
        // In create mode the fingerprint button is hidden.
        assertEquals(View.GONE, lock.findViewById(R.id.btn_fingerprint).getVisibility());
        // A three-digit PIN is rejected with a toast and nothing is written, so the length check
        // runs before any save.
        assertEquals("PIN must be 4 digits", enter(lock, "123"));
        assertFalse(prefs.contains("pin_key"));
        // A null toast means the valid PIN was saved and the screen moved on without a message.
        assertNull(enter(lock, "1234"));
        assertEquals("1234", prefs.getString("pin_key", null));
        assertOpensMainUnlocked(lock);
    }

    @Test
    public void logsInWithTheSavedPin() {
        prefs.edit().putString("pin_key", "1234").commit();
        LockActivity lock = launch();
        assertEquals("Enter PIN / Login", screen(lock));
        // A wrong PIN only shows a toast; the lock screen stays open for another try.
        assertEquals("Incorrect PIN", enter(lock, "4321"));
        assertFalse(lock.isFinishing());
        assertNull(enter(lock, "1234"));
        assertOpensMainUnlocked(lock);
    }

    @Test
    public void logsInWithTheFingerprintWhereTheDeviceHasOne() {
        prefs.edit().putString("pin_key", "1234").commit();
        // Shadow.extract returns Robolectric's shadow of the system BiometricManager, whose
        // answers the test sets before each launch.
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        // With authentication unavailable, the button is hidden even though a PIN is saved.
        assertEquals(View.GONE, launch().findViewById(R.id.btn_fingerprint).getVisibility());

        biometrics.setCanAuthenticate(true);
        // Availability and a strong authenticator type are both set before launching, because the
        // button's visibility is checked on the freshly launched screen.
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        LockActivity lock = launch();
        View fingerprint = lock.findViewById(R.id.btn_fingerprint);
        assertEquals(View.VISIBLE, fingerprint.getVisibility());
        fingerprint.performClick();
        // The prompt is shown through the main looper, so the looper is idled before the current
        // prompt is read.
        shadowMainLooper().idle();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Fingerprint Lock", prompt.getTitle());
        assertEquals("Log in using your fingerprint", prompt.getSubtitle());
        assertEquals("Use PIN", prompt.getNegativeButtonText());

        // A failed attempt only shows a toast; the later success on the same session is what opens
        // the portal unlocked.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowMainLooper().idle();
        assertEquals("Fingerprint authentication failed", ShadowToast.getTextOfLatestToast());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowMainLooper().idle();
        assertOpensMainUnlocked(lock);
    }

    @Test
    public void changesThePinFromTheMenu() {
        prefs.edit().putString("pin_key", "1234").commit();
        MainActivity.isAppUnlocked = true;
        // Reports an internet-capable network so that MainActivity takes its portal path rather
        // than showing the offline dialog.
        MainActivityTest.online();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The toolbar is found by AppCompat's action_bar id, and the menu item is invoked as if
        // tapped in the app bar.
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.action_change_pin, 0));
        LockActivity lock = open(shadowOf(main).getNextStartedActivity());
        // Pausing and stopping MainActivity matches it going behind the lock screen, which the
        // later restart relies on.
        controller.pause().stop();

        assertEquals("Enter Current PIN / Verify", screen(lock));
        // Change mode hides the fingerprint button, so only the current PIN can authorise a
        // change.
        assertEquals(View.GONE, lock.findViewById(R.id.btn_fingerprint).getVisibility());
        assertEquals("Incorrect PIN", enter(lock, "0000"));
        assertNull(enter(lock, "1234"));
        assertEquals("Enter New PIN / Next", screen(lock));
        assertEquals("PIN must be 4 digits", enter(lock, "12"));
        assertNull(enter(lock, "5678"));
        assertEquals("Confirm New PIN / Confirm", screen(lock));
        // A mismatch at the confirm step restarts the whole flow at the current-PIN step, not just
        // the confirmation.
        assertEquals("PINs do not match. Please try again.", enter(lock, "5679"));
        assertEquals("Enter Current PIN / Verify", screen(lock));

        assertNull(enter(lock, "1234"));
        assertNull(enter(lock, "5678"));
        // Only the final confirm shows a toast; it saves the new PIN and closes the lock screen.
        assertEquals("PIN changed successfully", enter(lock, "5678"));
        assertEquals("5678", prefs.getString("pin_key", null));
        assertTrue(lock.isFinishing());
        controller.restart().resume(); // back in the portal, still unlocked
        // No started intent means MainActivity did not send the user back to the lock screen after
        // the PIN change.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
