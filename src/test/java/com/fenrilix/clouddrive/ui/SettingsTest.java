/*
 * Exercises the settings tab of the file browser against a cloud server whose user profile is
 * filled in before sign-in, recording and a sync. setUp builds the browser and switches its pager
 * to index 1. Helpers find the settings menu among the browser's fragments, the page in
 * settingsFragmentContainer and any popup in popupFragmentContainer, and idle the main looper
 * after each tap. save clears the recorded main-bus events, taps save and waits for a
 * ProfileUpdatedEvent. The tests cover the menu rows, the profile page and its pin rows, field and
 * picture edits, and the crash-reporting switch.
 */
package com.fenrilix.clouddrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.procloud.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import app.backup.BackupFragment;
import app.backup.EditProfileFragment;
import app.backup.MainFragment;
import app.backup.GeneralSettingsFragment;
import app.backup.ProfileFragment;
import app.events.ui.CrashReportingEvent;
import app.responses.ProfileUpdatedEvent;
import app.settings.AppSettings;
import app.ui.files.ProfileErrorFragment;
import cloudserver.CloudServer;

/**
 * The settings tab of the file browser: its menu (J80), the profile (J81), editing and saving it
 * (J82), the picture source popup (J83) and the crash-reporting switch (J84).
 */
public class SettingsTest extends CloudTestCase {
    /**
     * Email of the account every test signs in with.
     */
    private static final String SAM = "sam@example.com";
    /**
     * Pin pad buttons ordered by digit, so DIGITS[d] is the button for d.
     */
    private static final int[] DIGITS = {R.id.zeroButtonTextView, R.id.oneButtonTextView, R.id.twoButtonTextView,
            R.id.threeButtonTextView, R.id.fourButtonTextView, R.id.fiveButtonTextView, R.id.sixButtonTextView,
            R.id.sevenButtonTextView, R.id.eightButtonTextView, R.id.nineButtonTextView};

    private FileBrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        startServers();
        // The server's profile is filled in before signIn so the app receives these values; a null
        // picture means no stored picture.
        CloudServer.Profile profile = cloud.user(SAM);
        profile.firstName = "Sam";
        profile.lastName = "Lund";
        profile.title = "Pilot";
        profile.telephone = "+45 555";
        profile.company = "Northwind";
        profile.picture = null;
        signIn(SAM, cloud.domain());
        record();
        syncAll();
        browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        // Index 1 is set without smooth scrolling, and idling lets that page's fragments attach
        // before any lookup.
        browser.tabViewPager.setCurrentItem(1, false);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each tap is followed by idling, so fragment transactions the click queues are done before
     * the next check.
     */
    private static void click(Fragment fragment, int id) {
        fragment.requireView().findViewById(id).performClick();
        idle();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private static int visibility(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id).getVisibility();
    }

    /**
     * The menu is searched among all the browser's fragments rather than in a container; if none
     * matches, an AssertionError fails the test.
     */
    private Fragment menu() {
        for (Fragment fragment : browser.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no settings menu");
    }

    private Fragment page() {
        return browser.getSupportFragmentManager().findFragmentById(R.id.settingsFragmentContainer);
    }

    private Fragment popup() {
        return browser.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer);
    }

    private Fragment openProfile() {
        click(menu(), R.id.profileConstraintLayout);
        return page();
    }

    /** Taps save and waits for the server's answer. */
    private ProfileUpdatedEvent save(EditProfileFragment editor) throws InterruptedException {
        // Clearing the recorded events first makes main.last return only this save's answer, not
        // one from an earlier save in the same test.
        main.events.clear();
        editor.requireView().findViewById(R.id.saveTextView).performClick();
        // The progress overlay must already show right after the tap, before the server has
        // answered.
        assertEquals(View.VISIBLE, editor.progressConstraintLayout.getVisibility());
        waitFor(() -> main.last(ProfileUpdatedEvent.class) != null);
        idle();
        return main.last(ProfileUpdatedEvent.class);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void menuRowsOpenTheirPages() {
        click(menu(), R.id.profileConstraintLayout);
        assertTrue(page() instanceof ProfileFragment);
        browser.onBackPressed();
        // After back, the settings container must be empty again.
        idle();
        assertNull(page());

        click(menu(), R.id.generalSettingsConstraintLayout);
        assertTrue(page() instanceof GeneralSettingsFragment);
        browser.onBackPressed();
        idle();

        click(menu(), R.id.backupConstraintLayout);
        assertTrue(page() instanceof BackupFragment);
    }

    @Test
    public void profileShowsTheServersProfileAndItsPinRowsRunThePinScreen() {
        Fragment profile = openProfile();
        assertEquals("Sam Lund", text(profile, R.id.fullNameValueTextView));
        assertEquals("Pilot", text(profile, R.id.titleValueTextView));
        assertEquals("+45 555", text(profile, R.id.phoneValueTextView));
        assertEquals("Northwind", text(profile, R.id.companyValueTextField));
        assertFalse(text(profile, R.id.appVersionValueTextField).isEmpty());

        // Without a pin only "activate" is offered; a pin screen left without a pin changes nothing.
        assertEquals(View.GONE, visibility(profile, R.id.activatedPincodeConstraintLayout));
        click(profile, R.id.activatePincodeTextView);
        // The pin screen is started for a result, and its ACTIVITY_FLOW extra asks for activation.
        Intent cancelled = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(PincodeActivity.Flow.ACTIVATE, cancelled.getSerializableExtra("ACTIVITY_FLOW"));
        // A cancelled result must leave the activated row hidden.
        shadowOf(browser).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.GONE, visibility(profile, R.id.activatedPincodeConstraintLayout));

        click(profile, R.id.activatePincodeTextView);
        Intent activate = shadowOf(browser).getNextStartedActivityForResult().intent;
        // The pin screen is built from the same intent; each character c taps DIGITS[c - '0'], so
        // for example '2' taps twoButtonTextView.
        PincodeActivity pin = Robolectric.buildActivity(PincodeActivity.class, activate).setup().get();
        for (char c : "25802580".toCharArray()) {
            pin.findViewById(DIGITS[c - '0']).performClick();
        }
        assertTrue(pin.isFinishing());
        // The pin screen's own result code is handed back to the browser, after which the pin is
        // enabled and the two rows swap visibility.
        shadowOf(browser).receiveResult(activate, shadowOf(pin).getResultCode(), null);
        idle();
        assertTrue(AppSettings.instance.isPinEnabled());
        assertEquals(View.VISIBLE, visibility(profile, R.id.activatedPincodeConstraintLayout));
        assertEquals(View.GONE, visibility(profile, R.id.activatePincodeConstraintLayout));
    }

    @Test
    public void editedProfileIsSavedOnTheServer() throws Exception {
        Fragment profile = openProfile();
        click(profile, R.id.titleTapArea);
        // Tapping the title row opens the editor, prefilled from the profile.
        EditProfileFragment editor = (EditProfileFragment) page();
        assertEquals("Sam", editor.firstNameEditText.getText().toString());
        editor.titleEditText.setText("Captain");
        // An empty phone field is saved as no telephone on the server (null), not as an empty
        // string.
        editor.phoneEditText.setText("");

        assertNull(save(editor).error);
        assertEquals("Captain", cloud.user(SAM).title);
        assertNull(cloud.user(SAM).telephone);
        // The saved title is also written to the user settings under USER_TITLE.
        assertEquals("Captain", AppSettings.instance.getUserSettings().getString("USER_TITLE", null));
        // After a successful save, the same profile page instance is back in the container.
        assertSame(profile, page());
    }

    @Test
    public void aProfileWithoutFirstNameIsRefused() throws Exception {
        Fragment profile = openProfile();
        click(profile, R.id.fullNameTapArea);
        EditProfileFragment editor = (EditProfileFragment) page();
        editor.firstNameEditText.setText("");

        // An empty first name comes back with an error; the server keeps the old name, the editor
        // stays open, its progress hides and an error popup shows.
        assertNotNull(save(editor).error);
        assertEquals("Sam", cloud.user(SAM).firstName);
        assertSame(editor, page());
        assertEquals(View.GONE, editor.progressConstraintLayout.getVisibility());
        assertTrue(popup() instanceof ProfileErrorFragment);
    }

    @Test
    public void pictureComesFromCameraOrGalleryOrIsRemoved() throws Exception {
        Fragment profile = openProfile();
        click(profile, R.id.fullNameTapArea);
        EditProfileFragment editor = (EditProfileFragment) page();
        click(editor, R.id.uploadPictureTextView);
        // With no picture yet, the popup offers no remove row.
        assertEquals(View.GONE, visibility(popup(), R.id.removePictureTextView));
        click(popup(), R.id.takePictureTextView);
        assertNull(popup());
        Intent camera = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A JPEG is written to the EXTRA_OUTPUT URI of the capture intent, as a camera app would,
        // before the OK result is delivered.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg());
        }
        shadowOf(browser).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertNotNull(editor.selectedBitmap);
        assertNull(save(editor).error);
        String taken = cloud.user(SAM).picture;
        // The saved picture is sent as a data URL carrying base64 JPEG.
        assertTrue(taken.startsWith("data:image/jpeg;base64,"));

        // Tapping the picture opens the editor with the stored picture, so it can be removed.
        click(profile, R.id.profilePictureImageView);
        editor = (EditProfileFragment) page();
        assertEquals(taken, editor.getEncodedImage());
        click(editor, R.id.uploadPictureTextView);
        click(popup(), R.id.uploadPictureTextView);
        Intent gallery = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery result is a media URI whose stream is registered with the shadow content
        // resolver, so the editor can read a JPEG from it.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(browser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(picked.toString(), editor.selectedImagePath);
        assertNotNull(editor.selectedBitmap);

        click(editor, R.id.uploadPictureTextView);
        // With a picture selected, the popup now offers removal; removing clears the bitmap, and
        // saving then clears the server's picture.
        assertEquals(View.VISIBLE, visibility(popup(), R.id.removePictureTextView));
        click(popup(), R.id.removePictureTextView);
        assertNull(editor.selectedBitmap);
        assertNull(save(editor).error);
        assertNull(cloud.user(SAM).picture);
    }

    /** A picture stored on the server and in the app, as a sign-in brings it. */
    private String storedPicture() {
        // A data URL of base64 JPEG is put on the server and under USER_PROFILE_PICTURE, in the
        // same form the camera save above produced.
        String picture = "data:image/jpeg;base64," + Base64.encodeToString(jpeg(), Base64.DEFAULT);
        cloud.user(SAM).picture = picture;
        AppSettings.instance.getUserSettings().edit().putString("USER_PROFILE_PICTURE", picture).apply();
        return picture;
    }

    @Test
    public void aFieldEditKeepsThePictureAndThePageShowsTheSavedValues() throws Exception {
        String picture = storedPicture();
        Fragment profile = openProfile();
        click(profile, R.id.phoneTapArea);
        EditProfileFragment editor = (EditProfileFragment) page();
        editor.phoneEditText.setText("+47 411 22 333");

        assertNull(save(editor).error);
        // A phone edit must leave the stored picture on the server exactly as it was.
        assertEquals(picture, cloud.user(SAM).picture);
        assertSame(profile, page());
        assertEquals("+47 411 22 333", text(profile, R.id.phoneValueTextView));
    }

    @Test
    public void removeInTheEditorRemovesTheStoredPicture() throws Exception {
        storedPicture();
        click(openProfile(), R.id.fullNameTapArea);
        EditProfileFragment editor = (EditProfileFragment) page();
        click(editor, R.id.uploadPictureTextView);
        assertEquals(View.VISIBLE, visibility(popup(), R.id.removePictureTextView));
        click(popup(), R.id.removePictureTextView);
        // After removal the button label returns to the add-picture text.
        assertEquals(app.getString(R.string.add_picture), text(editor, R.id.uploadPictureTextView));

        assertNull(save(editor).error);
        assertNull(cloud.user(SAM).picture);
    }

    @Test
    public void crashReportSwitchStoresTheChoice() {
        Fragment profile = openProfile();
        assertEquals(View.VISIBLE, visibility(profile, R.id.crashReportsConstraintLayout));
        // Reporting starts off, so the first tap turns it on: a CrashReportingEvent with enabled
        // true, the preference set and Crashlytics collection on; the second tap turns both back
        // off.
        click(profile, R.id.reportsSwitch);

        assertTrue(main.last(CrashReportingEvent.class).getEnabled());
        assertTrue(AppSettings.instance.getCrashReportPreferences().getBoolean("IS_CRASH_REPORTING_ENABLED", false));
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        click(profile, R.id.reportsSwitch);
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertFalse(AppSettings.instance.getCrashReportPreferences().getBoolean("IS_CRASH_REPORTING_ENABLED", false));
    }
}
