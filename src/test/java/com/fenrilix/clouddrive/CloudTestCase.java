package com.fenrilix.clouddrive;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.service.MetadataSyncEngine;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.login.LoadingActivity;
import com.fenrilix.procloud.R;
import com.squareup.otto.Subscribe;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.auth.AuthStateManager;
import app.events.status.ImportUploadEvent;
import cloudserver.CloudServer;
import cloudserver.SignInServer;
import events.MetadataSyncFinishedEvent;
import sync.MetadataSyncRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A test against the cloud-server stand-in (stubs/server), started once for all tests, with the
 * user signed in at the sign-in stand-in: the app holds an access token whose claims name the
 * stand-in's domain.
 */
public abstract class CloudTestCase extends AppTestCase {
    protected static final String MAIL = "ann@example.com";
    protected static CloudServer cloud;
    protected static CloudServer other;
    private static SignInServer signInServer;

    /** Collects what is posted on a bus, by type. */
    public static final class Recorder {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Object event) {
            events.add(event);
        }

        public <T> T last(Class<T> type) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (type.isInstance(events.get(i))) {
                    return type.cast(events.get(i));
                }
            }
            return null;
        }
    }

    protected final Recorder main = new Recorder();
    protected final Recorder sync = new Recorder();

    protected static synchronized void startServers() throws Exception {
        if (cloud == null) {
            cloud = CloudServer.start(0, "cloud.test:*");
            other = CloudServer.start(0, "other.test:*");
        }
    }

    /** The sign-in service, started once on the port of the app's address. */
    protected static synchronized SignInServer signInServer() throws Exception {
        if (signInServer == null) {
            signInServer = SignInServer.start(443);
        }
        return signInServer;
    }

    /** Signs the user in anew with a token for the given domains, the first one primary. */
    protected void signIn(String mail, String... domains) throws Exception {
        exchange(authorize(mail, domains));
        waitFor(() -> AuthStateManager.getInstance(app).getCurrent().isAuthorized());
    }

    /**
     * Signs out, opens the file browser, which starts the sign-in, and acts as the browser on the
     * stand-in's page: the authorization response delivered to LoadingActivity.
     */
    protected Intent authorize(String mail, String... domains) throws Exception {
        signInServer().signsIn(mail, domains);
        installBrowser();
        AuthStateManager.getInstance(app).replace(new AuthState());
        assertTrue(Robolectric.buildActivity(FileBrowserActivity.class).create().get().isFinishing());
        ActivityController<AuthorizationManagementActivity> manager =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(app).getNextStartedActivity().getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).create();
        manager.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();

        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals("com.fenrilix.androidclient.HANDLE_AUTHORIZATION_RESPONSE", loading.getAction());
        return loading;
    }

    /** LoadingActivity takes the authorization response and exchanges its code. */
    protected ActivityController<LoadingActivity> exchange(Intent loading) {
        return Robolectric.buildActivity(LoadingActivity.class, loading).setup();
    }

    /**
     * Logs out as the user does: the settings tab's log-out row, then the popup's button. The sync
     * the browser starts ends first, so its answers do not meet the wipe stopping the engine.
     */
    protected FileBrowserActivity logOutInTheSettingsMenu() throws InterruptedException {
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        waitFor(() -> !MetadataSyncEngine.isRunning.get());
        browser.tabViewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        browser.findViewById(R.id.logoutConstraintLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        browser.findViewById(R.id.logoutButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }

    /** A browser for AppAuth to open the sign-in page in. */
    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("00")};
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        ComponentName activity = new ComponentName(browser.packageName, "org.example.browser.Browser");
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /** Registers the recorders on both buses; the device gets an id, as a real one has. */
    /** A file "gone" at the top of shareId that is stored here but that the stand-in does not hold. */
    protected void recordFileTheServerLacks(String shareId) {
        ContentValues values = new ContentValues();
        values.put("share_id", shareId);
        values.put("parent_id", shareId);
        values.put("internal_name", "gone");
        values.put("download_name", "gone");
        values.put("public_name", "gone.txt");
        values.put("attributes", 32);
        values.put("file_size", 10);
        app.getContentResolver().insert(ProviderContract.FilesUris.filesUri, values);
    }

    protected void record() {
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ServiceGlobals.mainBus.register(main);
        ServiceGlobals.syncBus.register(sync);
    }

    /** Runs a forced metadata sync of every domain of the token and waits for its end. */
    protected void syncAll() throws InterruptedException {
        syncThrough(new MetadataSyncRequest(true));
    }

    /**
     * Posts a sync request on the sync bus and waits for the sync it starts to end. A change pushed
     * before is caught up first, so that the catch-up's own finish is not taken for this sync's. The
     * end is the engine's last event, ImportUploadEvent, once every handler of the finish has run.
     */
    protected void syncThrough(Object request) throws InterruptedException {
        settlePushes();
        int before = countFinished();
        ServiceGlobals.syncBus.post(request);
        waitFor(() -> countFinished() > before && sync.events.lastIndexOf(sync.last(ImportUploadEvent.class))
                > sync.events.lastIndexOf(sync.last(MetadataSyncFinishedEvent.class)));
    }

    private int countFinished() {
        int n = 0;
        for (Object e : sync.events) {
            if (e instanceof MetadataSyncFinishedEvent) {
                n++;
            }
        }
        return n;
    }

    /** Waits until the engine's 2 s debounce of the last change the hub queued or handed over is over. */
    protected void waitOutPushes() throws InterruptedException {
        long left;
        while ((left = Math.max(cloud == null ? 0 : cloud.lastPush(), other == null ? 0 : other.lastPush()) + 2_500 - System.currentTimeMillis()) > 0) {
            Thread.sleep(left);
        }
    }

    /**
     * A change pushed to the app is caught up once the engine's 2 s debounce is over: that
     * catch-up ends before the next test starts.
     */
    @After
    public void settlePushes() throws InterruptedException {
        waitOutPushes();
        waitFor(() -> sync.events.lastIndexOf(sync.last(MetadataSyncFinishedEvent.class))
                >= sync.events.lastIndexOf(sync.last(events.ShareSyncEvent.class)));
    }
}
