/*
 * Checks that the browser's two folder actions, taking a photo and picking a file on the device,
 * each upload into the open folder. setUp makes a share with a "Photos" folder, signs in, syncs
 * and registers one back-facing camera, and openPhotos opens that folder in the browser. Each test
 * clicks its action, grants the permission, answers the permission request by hand and follows the
 * started intent. It then waits for an UploadFinishedEvent and compares the file in "Photos" with
 * the bytes the cloud holds. PictureCamera, installed through @Config, makes taking a picture hand
 * over the fixed JPEG array.
 */
package com.fenrilix.clouddrive.ui.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.ui.Screens;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.procloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.base.ui.FolderListFragment;
import app.base.ui.ShareListFragment;
import app.events.model.UploadFinishedEvent;
import app.filedb.FileStore2;
import app.model.sync.FileEntry;

/** The folder's actions (J40): a photo taken (J68) or a file picked on the device goes up into the folder shown. */
@Config(shadows = CameraTest.PictureCamera.class)
public class CameraTest extends CloudTestCase {
    /**
     * The bytes every picture taken under PictureCamera returns; the photo test expects the cloud
     * to hold this same array.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};

    /** The host's camera, handing over a picture's bytes when one is taken. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is called, at once on the calling thread; shutter and raw are
            // ignored and the camera passed is null.
            jpeg.onPictureTaken(JPEG, null);
        }
    }

    private String shareId;
    private String photos;

    @Before
    public void setUp() throws Exception {
        startServers();
        shareId = cloud.share(MAIL, "Camera " + System.nanoTime());
        photos = cloud.add(shareId, shareId, "Photos", null, MAIL);
        signIn(MAIL, cloud.domain());
        record();
        syncAll();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing so the shadow camera has one to report when
        // CameraActivity asks.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The browser with the photos folder open. */
    private FileBrowserActivity openPhotos() throws InterruptedException {
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        // The share list must be showing before the folder is opened, and the folder list
        // afterwards.
        settle(() -> page(browser) instanceof ShareListFragment);
        // The folder is opened through its local entry, found by the internal name the cloud
        // returned.
        browser.openEntry(FileStore2.instance.findByInternalName(app, photos));
        settle(() -> page(browser) instanceof FolderListFragment);
        // Drops any intent started so far, so each test reads only the one its own click starts.
        Screens.lastStarted();
        return browser;
    }

    @Test
    public void aPhotoTakenInTheFolderShownIsUploadedThere() throws Exception {
        FileBrowserActivity browser = openPhotos();

        View takePhoto = browser.findViewById(R.id.takePhotoTextView);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.folderActionsLayout).getVisibility());
        takePhoto.performClick();
        // The click first asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // calls the callback itself with request code 75, the code the browser's camera action is
        // expected to handle.
        browser.onRequestPermissionsResult(75, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = Screens.lastStarted();
        assertEquals(CameraActivity.class.getName(), start.getComponent().getClassName());

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        camera.findViewById(R.id.takePhotoImageView).performClick();
        // The picture is handed over as soon as the button is clicked, so the upload needs no
        // further input.
        waitFor(() -> main.last(UploadFinishedEvent.class) != null);
        assertTrue(camera.isFinishing());

        FileEntry photo = FileStore2.instance.listChildren(app, photos).get(0);
        // The name must be CAM_, eight digits, an underscore, nine digits and .jpg; the name
        // itself is the failure message.
        assertTrue(photo.getPublicName(), photo.getPublicName().matches("CAM_\\d{8}_\\d{9}\\.jpg"));
        assertArrayEquals(JPEG, cloud.content(shareId, photo.getInternalName()));
    }

    /**
     * The fragment currently in the browser's main container.
     */
    private static Fragment page(FileBrowserActivity browser) {
        return browser.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void aFilePickedOnTheDeviceIsUploadedIntoTheFolderShown() throws Exception {
        File picked = new File(app.getCacheDir(), "picked.txt");
        Files.write(picked.toPath(), "picked".getBytes(StandardCharsets.UTF_8));
        FileBrowserActivity browser = openPhotos();

        browser.findViewById(R.id.uploadFromDeviceTextView).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The same manual permission answer as for the camera, here with request code 83 for
        // reading storage.
        browser.onRequestPermissionsResult(83, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = Screens.lastStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // Answers the chooser with RESULT_OK and the file's URI as data, as a picker app would.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> main.last(UploadFinishedEvent.class) != null);

        FileEntry file = FileStore2.instance.listChildren(app, photos).get(0);
        // get(0) is the picked file because "Photos" started empty, and the cloud must hold
        // exactly its bytes.
        assertArrayEquals("picked".getBytes(StandardCharsets.UTF_8), cloud.content(shareId, file.getInternalName()));
    }
}
