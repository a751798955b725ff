/*
 * Tests the PIN screen by tapping its digit buttons: open builds PincodeActivity for a flow
 * through its companion's createIntent, and type clicks one button per character. Activating needs
 * the PIN entered twice; a mismatch shows a toast and keeps the screen open. The stored setting
 * must not hold the PIN in plain text, yet AppSettings.getPincode returns it. A resumed browser
 * asks for the PIN only after time has passed, and the PIN must still unlock after a user change
 * and a fresh AppSettings.
 */
package com.fenrilix.clouddrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.procloud.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.settings.AppSettings;

/** Setting a PIN (J13), and the lock that asks for it when the app comes back (J14). */
public class PincodeTest extends CloudTestCase {
    /**
     * Ordered by digit value, so index 0 is the zero button and index 9 is the nine button.
     */
    private static final int[] DIGITS = {R.id.zeroButtonTextView, R.id.oneButtonTextView, R.id.twoButtonTextView,
            R.id.threeButtonTextView, R.id.fourButtonTextView, R.id.fiveButtonTextView, R.id.sixButtonTextView,
            R.id.sevenButtonTextView, R.id.eightButtonTextView, R.id.nineButtonTextView};

    private static void type(PincodeActivity activity, String pin) {
        for (char c : pin.toCharArray()) {
            // c - '0' maps '2' to index 2; a character that is not a digit would fall outside the
            // array.
            activity.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    private PincodeActivity open(PincodeActivity.Flow flow) {
        Intent intent = PincodeActivity.Companion.createIntent(app, flow);
        return Robolectric.buildActivity(PincodeActivity.class, intent).setup().get();
    }

    @Test
    public void activatedPinIsStoredEncryptedAndUnlocks() {
        PincodeActivity activate = open(PincodeActivity.Flow.ACTIVATE);
        type(activate, "2580");
        // The confirmation differs from the first entry, so activation shows a toast and stays
        // open; the next matching entry then finishes it.
        type(activate, "2581");
        assertFalse(activate.isFinishing());
        assertEquals(app.getString(R.string.wrong_pin_code_try_again), ShadowToast.getTextOfLatestToast());
        type(activate, "2580");
        assertTrue(activate.isFinishing());
        assertTrue(AppSettings.instance.isPinEnabled());
        // The raw PIN does not appear in the stored PINCODE value, yet getPincode returns "2580",
        // so the stored form is decoded on read.
        assertFalse(AppSettings.instance.getUserSettings().getString("PINCODE", "").contains("2580"));
        assertEquals("2580", AppSettings.instance.getPincode());

        PincodeActivity unlock = open(PincodeActivity.Flow.UNLOCK);
        type(unlock, "1111");
        // A wrong PIN leaves the unlock screen open.
        assertFalse(unlock.isFinishing());
        type(unlock, "2580");
        assertTrue(unlock.isFinishing());
        assertEquals(3, shadowOf(unlock).getResultCode());
    }

    @Test
    public void returningToTheAppAsksForThePin() throws Exception {
        signIn(MAIL, "cloud.test");
        PincodeActivity activate = open(PincodeActivity.Flow.ACTIVATE);
        type(activate, "1234");
        type(activate, "1234");
        // Activities started during activation are dropped, so the browser's own start-up intents
        // are the only ones left to check.
        shadowOf(app).clearNextStartedActivities();

        // A screen that comes back right after another one closed is not locked.
        ActivityController<FileBrowserActivity> browser = Robolectric.buildActivity(FileBrowserActivity.class).setup();
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // After a while away, it is.
        browser.pause();
        // With the clock moved one minute forward while the browser was paused, resuming it must
        // start the unlock flow, passed in the ACTIVITY_FLOW extra.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(1));
        browser.resume();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(PincodeActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(PincodeActivity.Flow.UNLOCK, lock.getSerializableExtra("ACTIVITY_FLOW"));
    }

    @Test
    public void aPinSetAfterSigningOutAndInAgainUnlocksAfterARestart() throws Exception {
        startServers();
        signIn(MAIL, cloud.domain());
        // Sign out and then sign in as a different user before setting the PIN.
        logOutInTheSettingsMenu();

        signIn("bob@example.com", cloud.domain());
        PincodeActivity activate = open(PincodeActivity.Flow.ACTIVATE);
        type(activate, "1357");
        type(activate, "1357");
        // A new AppSettings reads everything back from storage, the way it would after a restart,
        // and the stored PIN must still unlock.
        AppSettings.instance = new AppSettings(app);

        PincodeActivity unlock = open(PincodeActivity.Flow.UNLOCK);
        type(unlock, "1357");
        assertTrue(unlock.isFinishing());
    }
}
