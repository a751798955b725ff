/*
 * Opens the preview screen for a synced file and drives lock, unlock and public link from its
 * options sheet. setUp creates a share holding notes.bin, signs in, syncs, and then opens the
 * preview. option presses the "more" button, waits until the sheet is showing, taps a row and
 * drains the main looper. banner returns whichever confirmation banner is showing, or null. To
 * unlock, the preview must be opened again so that it reads the file as locked.
 */
package com.fenrilix.clouddrive.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewActivity;
import com.fenrilix.procloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;

import app.filedb.FileStore2;
import app.fileoptions.FileOptionsFragment;
import app.fileoptions.LockedFileBannerFragment;
import app.fileoptions.PublicLinkBannerFragment;
import app.fileoptions.UnlockedFileBannerFragment;
import app.preview.PreviewIntents;

/**
 * Lock and unlock (J47) and the public link (J49) from the options of the preview screen, with
 * the banners that confirm them (J55).
 */
public class LockAndLinkTest extends CloudTestCase {
    /**
     * The exact four bytes the public link must return.
     */
    private static final byte[] BYTES = {4, 5, 6, 7};
    private String shareId;
    private String notes;
    private PreviewActivity preview;

    @Before
    public void setUp() throws Exception {
        startServers();
        shareId = cloud.share(MAIL, "Team " + System.nanoTime());
        notes = cloud.add(shareId, shareId, "notes.bin", BYTES, MAIL);
        signIn(MAIL, cloud.domain());
        record();
        syncAll();
        openPreview();
    }

    private void openPreview() throws InterruptedException {
        // The preview is built from the stored entry and loads its file later, so getVirtualFile
        // is polled until it is set.
        preview = Robolectric.buildActivity(PreviewActivity.class,
                PreviewIntents.createPreviewIntent(app, FileStore2.instance.findByInternalName(app, notes), "0", true)).setup().get();
        waitFor(() -> preview.getVirtualFile() != null);
    }

    /** The preview's "more" button opens the options sheet; a row is tapped. */
    private void option(int row) throws InterruptedException {
        preview.findViewById(R.id.moreActionConstraintLayout).performClick();
        // The file is loaded again before the sheet shows.
        waitFor(() -> preview.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer) instanceof FileOptionsFragment);
        Fragment sheet = preview.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer);
        // The sheet is taken from the same container the wait checked, so the row is clicked on
        // the options sheet.
        sheet.requireView().findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment banner() {
        return preview.getSupportFragmentManager().findFragmentById(R.id.bannerFragmentContainer);
    }

    @Test
    public void lockThenUnlockShowTheirBanners() throws Exception {
        option(R.id.lockTextView);
        waitFor(() -> banner() instanceof LockedFileBannerFragment);
        // Locking sets the server node's lock and names MAIL as its holder.
        assertTrue(cloud.node(shareId, notes).locked);
        assertEquals(MAIL, cloud.node(shareId, notes).lockedBy);

        // The banner's cancel icon must dismiss it, leaving the container empty.
        banner().requireView().findViewById(R.id.cancelImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner());

        // Opened again, the preview reads the file as locked: the same row now unlocks.
        openPreview();
        assertTrue(preview.getVirtualFile().isLocked());
        option(R.id.lockTextView);
        waitFor(() -> banner() instanceof UnlockedFileBannerFragment);
        // The second tap on the same row must clear the lock on the server.
        assertTrue(!cloud.node(shareId, notes).locked);
    }

    @Test
    public void publicLinkIsCopiedAndResolves() throws Exception {
        option(R.id.createPublicLinkTextView);
        waitFor(() -> banner() instanceof PublicLinkBannerFragment);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is the text of the clipboard's first item.
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(BYTES, in.readAllBytes());
        }
    }
}
