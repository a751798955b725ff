/*
 * Drives file previews end to end against a cloud server started for each test. Files are added to
 * a share on that server, synced into the app's store and, when asked, downloaded through the sync
 * bus. Each file is then opened by posting an OpenFileEvent to a file browser, and the intent the
 * browser starts is fed to the preview screen. The tests check which screen and type each
 * extension gets, the image slide screen, PDF and converted-document previews, video and audio
 * playback through AudioPlayService, and the failure messages. Robolectric's PdfRenderer cannot
 * open a descriptor, so the PDF paths catch the resulting NoSuchMethodError and poll until the
 * renderer step is reached.
 */
package com.fenrilix.clouddrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.service.AudioPlayService;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.folders.FilePreviewInformationFragment;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewActivity;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewSlideActivity;
import com.fenrilix.procloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import app.events.OpenFileEvent;
import app.events.dispatch.MediaFileManager;
import app.fileoptions.FileOptionsFragment;
import app.filedb.FileStore2;
import app.model.sync.FileEntry;
import app.preview.AudioPreviewFragment;
import app.preview.PdfPreviewFragment;
import app.preview.PictureZoomFragment;
import app.preview.VideoPreviewFragment;
import app.ui.files.ConfirmationPopupFragment;
import cloudserver.Pdf;
import events.DownloadRequestEvent;

/** Previews opened from the file browser on files of the cloud stand-in (J74–J79). */
public class PreviewTest extends CloudTestCase {
    /**
     * The share created in setUp; every file the tests add goes into it, with the share as both
     * share and parent.
     */
    private String shareId;
    /**
     * Built lazily by open, so several opens in one test go through the same browser and a sort
     * choice made on it carries over to later opens.
     */
    private FileBrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        // Servers start first because the share and sign-in below use them; System.nanoTime()
        // gives each test a distinct share name.
        startServers();
        shareId = cloud.share(MAIL, "Media " + System.nanoTime());
        signIn(MAIL, cloud.domain());
        record();
    }

    /** Files added on the stand-in, synced; with download, also fetched the app's way. */
    private FileEntry[] files(boolean download, Object... namesAndBytes) throws Exception {
        // Arguments come as name and bytes pairs, so the integer division yields one entry per
        // pair and drops an odd trailing name; for example, 13 arguments give 6 files.
        FileEntry[] files = new FileEntry[namesAndBytes.length / 2];
        String[] ids = new String[files.length];
        for (int i = 0; i < ids.length; i++) {
            // Each file is added with the share as both share and parent, so all of them land in
            // the same folder.
            ids[i] = cloud.add(shareId, shareId, (String) namesAndBytes[2 * i], (byte[]) namesAndBytes[2 * i + 1], MAIL);
        }
        // One sync after all the adds, so the store holds every entry before any lookup below.
        syncAll();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            FileEntry entry = FileStore2.instance.findByInternalName(app, id);
            if (download) {
                // The download is requested on the sync bus with the entry's upload name, id,
                // share, parent and size, and the test then blocks until the store marks the entry
                // downloaded.
                ServiceGlobals.syncBus.post(new DownloadRequestEvent(entry.getUploadName(), id, shareId, shareId, entry.getFileSize()));
                waitFor(() -> FileStore2.instance.findByInternalName(app, id).getDownloaded());
            }
            // The entry is read again after the download so the returned entry reflects the
            // downloaded state, not the one read before the request.
            files[i] = FileStore2.instance.findByInternalName(app, id);
        }
        return files;
    }

    private static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black 64 by 48 image encoded by ImageIO in the named format, so the decoders get
        // real image bytes.
        ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** The file browser opens the file as a tapped row does; the screen it starts. */
    private Intent open(FileEntry file) {
        if (browser == null) {
            browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        }
        // Posting OpenFileEvent on the main bus does what a tapped row does; idling lets the
        // browser handle it and start a screen, which getNextStartedActivity hands back, or null
        // if none was started.
        ServiceGlobals.mainBus.post(new OpenFileEvent(file));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(browser).getNextStartedActivity();
    }

    private static Fragment shown(FragmentActivity screen) {
        // Both preview screens place what they show in fragment_container, so this returns the
        // current preview or information fragment.
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Runs the main looper until done. Robolectric's PdfRenderer cannot open a descriptor (its
     * ParcelFileDescriptor lacks the libcore call the renderer makes), so a PDF's way ends at the
     * renderer here.
     */
    private static void untilRenderer(BooleanSupplier done) throws InterruptedException {
        // A limit of 10 seconds; each pass idles the looper once and sleeps 10 ms so background
        // loading threads can progress between passes.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (NoSuchMethodError robolectricCannotRender) {
                // Only errors thrown from libcore are tolerated; any other NoSuchMethodError fails
                // this assertion instead of being swallowed.
                assertTrue(robolectricCannotRender.getStackTrace()[0].getClassName().startsWith("libcore."));
            }
            Thread.sleep(10);
        }
    }

    private PreviewActivity viewer(Intent intent) {
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent);
        try {
            // setup runs create through resume; a renderer error raised there is swallowed so the
            // screen can still be inspected afterwards.
            controller.setup();
        } catch (NoSuchMethodError robolectricCannotRender) {
            // see untilRenderer
        }
        return controller.get();
    }

    private String message(FragmentActivity screen) {
        // Reads the message of the information fragment; it throws a NullPointerException if the
        // shown fragment has no view with messageTextView.
        return ((TextView) shown(screen).getView().findViewById(R.id.messageTextView)).getText().toString();
    }

    @Test
    public void theBrowserOpensEachTypeInItsScreenWithItsSortOrder() throws Exception {
        // Six one-byte files with different extensions; their content is irrelevant because only
        // the started intents are checked.
        FileEntry[] files = files(true, "a.jpg", new byte[1], "b.gif", new byte[1], "clip.mp4", new byte[1],
                "song.mp3", new byte[1], "doc.pdf", new byte[1], "notes.xyz", new byte[1]);

        Intent jpg = open(files[0]);
        assertEquals(PreviewSlideActivity.class.getName(), jpg.getComponent().getClassName());
        // Under the browser's default sort the jpg goes to the slide screen with type 0 and a
        // case-insensitive ascending name order.
        assertEquals(0, jpg.getIntExtra("EXTRAS_TYPE", -1));
        assertEquals("public_name COLLATE NOCASE ASC", jpg.getStringExtra("EXTRAS_ORDER_BY"));
        // Choosing sort option 1 on the same browser changes the order sent with the next open to
        // newest write time first.
        browser.onSortOptionSelected(1, false);
        Intent gif = open(files[1]);
        assertEquals(1, gif.getIntExtra("EXTRAS_TYPE", -1));
        assertEquals("last_write_time DESC", gif.getStringExtra("EXTRAS_ORDER_BY"));
        // Expected types for mp4, mp3, pdf and xyz in that order, all opened in PreviewActivity;
        // for example, i = 0 opens files[2], clip.mp4, and expects type 1.
        int[] types = {1, 2, 4, 5};
        for (int i = 0; i < types.length; i++) {
            Intent intent = open(files[i + 2]);
            assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra("EXTRAS_TYPE", -1));
        }
    }

    @Test
    public void theSlideScreenShowsTheImageAndTheFolderStrip() throws Exception {
        // Three decodable images; the gif at index 1 is the one opened.
        FileEntry[] files = files(true, "a.jpg", image("jpg"), "b.gif", image("gif"), "c.png", image("png"));
        PreviewSlideActivity screen = Robolectric.buildActivity(PreviewSlideActivity.class, open(files[1])).setup().get();

        ImageView picture = shown(screen).getView().findViewById(R.id.imageView);
        // Waits until the first picture is drawn and the strip's adapter has loaded the folder's
        // items.
        waitFor(() -> picture.getDrawable() != null && screen.getAdapter().items != null);
        assertEquals(3, screen.getAdapter().items.size());
        // The strip lists all three files in name order, so c.png comes last at index 2.
        assertEquals("c.png", screen.getAdapter().items.get(2).getPublicName());

        // Tapping the third strip row switches the screen to c.png; its zoom fragment is then
        // looked up by the file's internal name as tag.
        screen.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c.png", screen.titleView.getText().toString());
        Fragment zoom = screen.getSupportFragmentManager().findFragmentByTag(files[2].getInternalName());
        assertTrue(zoom instanceof PictureZoomFragment);
        // The zoom view finishes on a drawn frame, as on a screen.
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // The decor view is drawn into the 320 by 470 bitmap on every poll, so the zoom view keeps
        // getting draw passes until its progress bar is gone.
        waitFor(() -> {
            screen.getWindow().getDecorView().draw(new Canvas(frame));
            return zoom.getView().findViewById(R.id.progressbar).getVisibility() == View.GONE;
        });

        // Six seconds of looper time let the screen's delayed work run, after which the strip's
        // tag must be Boolean true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(true, screen.recyclerView.getTag());
    }

    @Test
    public void theSlideScreensButtonsOpenTheOptionsAndTheDeleteConfirmation() throws Exception {
        FileEntry[] files = files(true, "a.gif", image("gif"));
        PreviewSlideActivity screen = Robolectric.buildActivity(PreviewSlideActivity.class, open(files[0])).setup().get();
        // The test waits until the screen has loaded its file before tapping either button.
        waitFor(() -> screen.getVirtualFile() != null);

        screen.findViewById(R.id.moreActionConstraintLayout).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer) instanceof FileOptionsFragment);
        // Popping the options fragment empties the popup container, so the next check sees only
        // what delete adds.
        screen.getSupportFragmentManager().popBackStackImmediate();
        screen.findViewById(R.id.deleteActionConstraintLayout).performClick();
        // The confirmation arrives through queued work, so 200 ms of looper time pass before the
        // container is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer) instanceof ConfirmationPopupFragment);
    }

    @Test
    public void aFileWithoutPreviewSaysSoAndCloses() throws Exception {
        // An unknown extension gets the information fragment with the not-supported message, and
        // its action button closes the screen.
        PreviewActivity screen = viewer(open(files(true, "notes.xyz", new byte[]{1})[0]));

        assertTrue(shown(screen) instanceof FilePreviewInformationFragment);
        assertEquals(app.getString(R.string.preview_not_supported), message(screen));
        shown(screen).getView().findViewById(R.id.actionButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDocumentOpenedOfflineAsksForAConnection() throws Exception {
        Intent intent = open(files(true, "report.txt", "line one".getBytes(StandardCharsets.UTF_8))[0]);
        // The network is removed after the intent is made but before the screen is built, so only
        // the preview runs with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PreviewActivity screen = viewer(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.preview_requires_internet_connection), message(screen));
    }

    @Test
    public void aPdfGoesFromTheProviderToTheRenderer() throws Exception {
        // Pdf.of builds a small PDF carrying the given page text.
        byte[] pdf = Pdf.of("page text");
        PreviewActivity screen = viewer(open(files(true, "doc.pdf", pdf)[0]));
        PdfPreviewFragment preview = (PdfPreviewFragment) shown(screen);
        // Done once the fragment holds a descriptor and its page list is visible.
        untilRenderer(() -> preview.getFileDescriptor() != null && preview.recyclerView.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, preview.animationView.getVisibility());
        // The cached temp.pdf must equal the uploaded bytes; ISO-8859-1 maps each byte to one
        // char, so the string comparison is byte for byte.
        assertEquals(new String(pdf, StandardCharsets.ISO_8859_1),
                new String(Files.readAllBytes(new File(app.getCacheDir(), "temp.pdf").toPath()), StandardCharsets.ISO_8859_1));
    }

    /** Previewing doc leaves no descriptor open on its copy but the one the preview holds. */
    private void assertThePreviewCopyIsClosed(FileEntry doc) throws Exception {
        String copy = new File(app.getCacheDir(), "temp.pdf").getCanonicalPath();
        // A collection before counting lets unreachable streams left from earlier work be
        // reclaimed, so they are less likely to inflate the baseline.
        System.gc();
        long before = openDescriptors(copy);
        PdfPreviewFragment preview = (PdfPreviewFragment) shown(viewer(open(doc)));
        untilRenderer(() -> preview.getFileDescriptor() != null && preview.recyclerView.getVisibility() == View.VISIBLE);
        // The preview's own descriptor is closed by hand, so any count above the baseline means
        // another descriptor on the copy was left open.
        preview.getFileDescriptor().close();
        assertEquals(before, openDescriptors(copy));
    }

    @Test
    public void aPdfPreviewLeavesNoOtherDescriptorOnItsCopy() throws Exception {
        // A real PDF goes to the renderer as it is.
        assertThePreviewCopyIsClosed(files(true, "doc.pdf", Pdf.of("page text"))[0]);
    }

    @Test
    public void aConvertedDocumentLeavesNoOtherDescriptorOnItsCopy() throws Exception {
        // A text file is converted to a PDF before it is previewed, so its copy is checked the
        // same way.
        assertThePreviewCopyIsClosed(files(true, "notes.txt", "line one".getBytes(StandardCharsets.UTF_8))[0]);
    }

    @Test
    public void aPdfPreviewComesBackWhenTheScreenIsRecreated() throws Exception {
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class,
                open(files(true, "doc.pdf", Pdf.of("page text"))[0]));
        try {
            controller.setup();
        } catch (NoSuchMethodError robolectricCannotRender) {
            // see untilRenderer
        }
        PdfPreviewFragment first = (PdfPreviewFragment) shown(controller.get());
        // The test waits for the first fragment's descriptor before recreating, so the recreate
        // happens on a preview that has finished loading.
        untilRenderer(() -> first.getFileDescriptor() != null);
        try {
            controller.recreate();
        } catch (NoSuchMethodError robolectricCannotRender) {
            // see untilRenderer
        }
        PdfPreviewFragment again = (PdfPreviewFragment) shown(controller.get());
        // Recreation must yield a new fragment instance, and that instance must obtain its own
        // descriptor again.
        assertNotEquals(first, again);
        untilRenderer(() -> again.getFileDescriptor() != null);
    }

    @Test
    public void aPictureChangedBeforeItsOrientationIsKnownIsShownOnceItIs() throws Exception {
        FileEntry jpg = files(true, "a.jpg", image("jpg"))[0];
        // The screen is built only through start, so resume has not run when the test clears the
        // changed flag itself.
        PreviewSlideActivity screen = Robolectric.buildActivity(PreviewSlideActivity.class, open(jpg)).create().start().get();
        PictureZoomFragment zoom = (PictureZoomFragment) screen.getSupportFragmentManager().findFragmentByTag(jpg.getInternalName());
        // As onResume does when the file was changed meanwhile: the orientation loader has not answered yet.
        screen.clearFileChanged();
        SubsamplingScaleImageView view = zoom.getView().findViewById(R.id.imageView);
        // Passes once the zoom view receives an image; if the change were lost while the
        // orientation is unknown, this wait would never be satisfied.
        waitFor(view::hasImage);
    }

    @Test
    public void anOfficeDocumentIsConvertedOnTheStandInFirst() throws Exception {
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        // A minimal docx: a zip with only word/document.xml, holding two paragraphs.
        try (ZipOutputStream zip = new ZipOutputStream(docx)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write("<w:document><w:body><w:p><w:r><w:t>line one</w:t></w:r></w:p><w:p><w:r><w:t>line two</w:t></w:r></w:p></w:body></w:document>"
                    .getBytes(StandardCharsets.UTF_8));
        }
        PreviewActivity screen = viewer(open(files(true, "report.docx", docx.toByteArray())[0]));
        PdfPreviewFragment preview = (PdfPreviewFragment) shown(screen);
        untilRenderer(() -> preview.getFileDescriptor() != null && preview.recyclerView.getVisibility() == View.VISIBLE);

        // The cached file is the server's conversion, not the upload: it starts with the PDF
        // header and draws the second paragraph's text with a Tj operator.
        String converted = new String(Files.readAllBytes(new File(app.getCacheDir(), "temp.pdf").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(converted.startsWith("%PDF-"));
        assertTrue(converted.contains("(line two) Tj"));
    }

    @Test
    public void aDocumentGoneFromTheStoreFailsInsteadOfLoadingForever() throws Exception {
        FileEntry doc = files(true, "notes.txt", "line one".getBytes(StandardCharsets.UTF_8))[0];
        Intent intent = open(doc);
        // The row is deleted after the intent is made, so the preview looks up a file the store no
        // longer has.
        app.getContentResolver().delete(ProviderContract.FilesUris.filesUri, "internal_name=?", new String[]{doc.getInternalName()});
        PreviewActivity screen = viewer(intent);
        untilRenderer(() -> shown(screen) instanceof FilePreviewInformationFragment);
        assertEquals(app.getString(R.string.preview_not_supported), message(screen));
    }

    @Test
    public void aConversionTheStandInRefusesShowsTheErrorNotItsAnswer() throws Exception {
        // A pptx whose bytes are plain text, which the server refuses to convert.
        PreviewActivity screen = viewer(open(files(true, "slides.pptx", "not a deck".getBytes(StandardCharsets.UTF_8))[0]));
        untilRenderer(() -> shown(screen) instanceof FilePreviewInformationFragment);

        // No temp.pdf is written, so the error answer never reaches the renderer as a PDF.
        assertFalse(new File(app.getCacheDir(), "temp.pdf").exists());
    }

    @Test
    public void aVideoPlaysOnceThePlayerIsPrepared() throws Exception {
        // The bytes are arbitrary because only the video view's shadow consumes the file.
        FileEntry clip = files(true, "clip.mp4", new byte[]{1, 2, 3})[0];
        PreviewActivity screen = viewer(open(clip));
        VideoPreviewFragment preview = (VideoPreviewFragment) shown(screen);
        VideoView video = preview.videoView;
        // Waits until the preview has set a URI on the video view.
        waitFor(() -> shadowOf(video).getVideoURIString() != null);

        // Before playing, the clip is copied into the gallery directory under its internal name.
        assertTrue(new File(MediaFileManager.instance.getGalleryDir(), clip.getInternalName()).exists());
        // The prepared callback is fired by hand; after it the progress bar must be hidden and
        // playback started.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, preview.progressBar.getVisibility());
        assertTrue(video.isPlaying());
    }

    @Test
    public void anAudioFilePlaysInTheServiceAndDrivesTheControls() throws Exception {
        PreviewActivity screen = viewer(open(files(true, "song.mp3", new byte[]{4, 5, 6})[0]));
        AudioPreviewFragment preview = (AudioPreviewFragment) shown(screen);
        // The preview starts AudioPlayService with an intent whose EXTRAS__AUDIO_URI names the
        // file; registering 3000 ms of media info for that source lets ShadowMediaPlayer prepare
        // it with no delay.
        Intent play = shadowOf(screen).getNextStartedService();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(play.getStringExtra("EXTRAS__AUDIO_URI"))),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The service is built from that same intent and started by hand, because Robolectric only
        // records started services.
        AudioPlayService service = Robolectric.buildService(AudioPlayService.class, play).create().startCommand(0, 1).get();

        waitFor(() -> preview.getProgressBar().getVisibility() == View.GONE);
        assertTrue(preview.mediaController.isShowing());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The foreground notification's text names the file being played.
        assertEquals(app.getString(R.string.playing_file, "song.mp3"),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

        // Pressing back in the preview sends the stop action to the service.
        screen.onBackPressed();
        assertEquals("AudioPlayService.ACTION_STOP", shadowOf(screen).getNextStartedService().getAction());
    }

    @Test
    public void audioThePlayerCannotReadShowsTheFailure() throws Exception {
        PreviewActivity screen = viewer(open(files(true, "broken.mp3", new byte[]{9})[0]));
        // No media info is registered for this file, so the player cannot prepare it and the
        // service reports the failure as a toast.
        Robolectric.buildService(AudioPlayService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);

        waitFor(() -> "Audio playing failed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theAudioServiceRestartedWithoutAnIntentKeepsRunning() {
        AudioPlayService service = Robolectric.buildService(AudioPlayService.class).create().get();
        // With a null intent and the retry flag, onStartCommand must still return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
    }

    @Test
    public void aSecondTracksNotificationShowsAndOpensThatTrack() throws Exception {
        FileEntry[] songs = files(true, "one.mp3", new byte[]{1, 2}, "two.mp3", new byte[]{3, 4});
        // One controller is reused, so the second song's start reaches the service that is already
        // running.
        ServiceController<AudioPlayService> controller = Robolectric.buildService(AudioPlayService.class).create();
        for (FileEntry song : songs) {
            Intent play = shadowOf(viewer(open(song))).getNextStartedService();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(play.getStringExtra("EXTRAS__AUDIO_URI"))),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
            controller.withIntent(play).startCommand(0, 1);
            // Waits for the notification to name this song, so the second pass does not read the
            // first song's notification.
            waitFor(() -> shadowOf(controller.get()).getLastForegroundNotification() != null && app.getString(R.string.playing_file, song.getPublicName())
                    .equals(shadowOf(shadowOf(controller.get()).getLastForegroundNotification()).getContentText().toString()));
            // The notification's content intent carries the same URI the service was given to
            // play.
            Intent shown = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(play.getStringExtra("EXTRAS__AUDIO_URI"), shown.getStringExtra("EXTRAS_FILE_URI"));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's notification channel must exist and must not be set to no importance.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel("com.fenrilix.procloud").getImportance());
    }
}
