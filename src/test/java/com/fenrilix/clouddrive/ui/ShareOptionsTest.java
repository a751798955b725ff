/*
 * Drives the options popup that opens for a share row in the file browser, and the screen it leads
 * to, against a running server holding one share with one file. Each test posts the same
 * FileSyncEvent the row's icon would, idles the main looper so the popup fragment is attached,
 * then clicks one popup row and checks that the popup container is empty again. setUp syncs before
 * the browser is built, and it clears the started-activity queue so later checks see only intents
 * started after that point.
 */
package com.fenrilix.clouddrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.folders.options.ShareOptionsActivity;
import com.fenrilix.procloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.events.FileSyncEvent;
import app.filedb.FileStore2;
import app.fileoptions.ShareOptionsPopupFragment;

/** The share row's options popup (J54), its always-available row (J48) and the share options screen (J53). */
public class ShareOptionsTest extends CloudTestCase {
    private String shareId;
    private String report;
    private FileBrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        startServers();
        // The nanoTime suffix gives each run its own share name, which is why the options screen
        // is checked only for the "Team " prefix.
        shareId = cloud.share(MAIL, "Team " + System.nanoTime());
        report = cloud.add(shareId, shareId, "report.txt", new byte[]{1, 2, 3}, MAIL);
        signIn(MAIL, cloud.domain());
        record();
        syncAll();
        browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        // Without this, getNextStartedActivity could return an intent the browser started while
        // setting up instead of the one the details row starts.
        shadowOf(app).clearNextStartedActivities();
    }

    private Fragment popup() {
        return browser.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer);
    }

    /** The share row's right icon posts FileSyncEvent: the popup opens. */
    private ShareOptionsPopupFragment openPopup() {
        // The popup shows the name carried by the event, "Team", not the stored name with its
        // suffix, so the assertion below expects "Team" exactly.
        ServiceGlobals.mainBus.post(new FileSyncEvent(shareId, "Team", false));
        // Idling runs the posted event and the fragment transaction it causes, so popup() finds
        // the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ShareOptionsPopupFragment popup = (ShareOptionsPopupFragment) popup();
        assertEquals("Team", ((TextView) popup.requireView().findViewById(R.id.shareNameTextView)).getText().toString());
        return popup;
    }

    private boolean shareSync() {
        // Reads the share's sync column from the provider; no row yet yields false, so waitFor
        // keeps polling instead of failing.
        try (Cursor c = app.getContentResolver().query(ProviderContract.SharesUris.uri, new String[]{"sync"}, "share_id=?", new String[]{shareId}, null)) {
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }

    @Test
    public void alwaysAvailableFlagsTheShareAndItsFiles() throws Exception {
        openPopup().requireView().findViewById(R.id.alwaysAvailableTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popup());

        // Both the share and its file must carry the flag before the file's download is awaited on
        // the next line.
        waitFor(() -> shareSync() && FileStore2.instance.findByInternalName(app, report).getSync());
        waitFor(() -> FileStore2.instance.findByInternalName(app, report).getDownloaded());
    }

    @Test
    public void detailsOpenTheShareOptionsScreen() throws Exception {
        openPopup().requireView().findViewById(R.id.showDetailsTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popup());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareOptionsActivity.class.getName(), intent.getComponent().getClassName());

        ShareOptionsActivity screen = Robolectric.buildActivity(ShareOptionsActivity.class, intent).setup().get();
        // The screen fills the name asynchronously, so the check polls until the stored name, with
        // its suffix, appears.
        waitFor(() -> ((TextView) screen.findViewById(R.id.shareNameTextView)).getText().toString().startsWith("Team "));
        // The share was never made always available, so its status reads as the cloud string.
        assertEquals(app.getString(R.string.cloud), ((TextView) screen.findViewById(R.id.syncStatusTextViewValue)).getText().toString());
        screen.findViewById(R.id.cancelButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelClosesThePopup() {
        openPopup().requireView().findViewById(R.id.cancelTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popup());
    }
}
