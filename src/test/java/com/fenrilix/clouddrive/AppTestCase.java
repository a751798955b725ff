package com.fenrilix.clouddrive;

import android.os.Looper;

import com.fenrilix.clouddrive.provider.CloudDriveDbHelper;
import com.fenrilix.clouddrive.service.MetadataSyncEngine;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.auth.AuthStateManager;
import app.events.dispatch.MediaFileManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test inside the started application. Robolectric makes a new application for every
 * test while static state stays, so what the last one left on the buses and in the singletons is
 * cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected CloudDriveApplication app;

    @Before
    public void startApp() {
        app = (CloudDriveApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void clearProcessState() throws Exception {
        clearBus(ServiceGlobals.mainBus);
        clearBus(ServiceGlobals.syncBus);
        CloudDriveDbHelper.instance = null;
        Field manager = AuthStateManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
        MediaFileManager.galleryDir = null;
        MediaFileManager.publicDir = null;
        MediaFileManager.uploadDir = null;
        // The engine's state is static: a sync that a test left running would hold it for the next.
        MetadataSyncEngine.isRunning.set(false);
        for (AtomicInteger counter : new AtomicInteger[]{MetadataSyncEngine.domainsTotal, MetadataSyncEngine.domainsDone,
                MetadataSyncEngine.sharesTotal, MetadataSyncEngine.sharesDone}) {
            counter.set(0);
        }
    }

    private static void clearBus(Bus bus) throws Exception {
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(bus)).clear();
        }
    }

    /** How many of this process's descriptors are open on a path that starts with path. */
    protected static long openDescriptors(String path) {
        return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
            try {
                return Files.readSymbolicLink(fd.toPath()).toString().startsWith(path);
            } catch (IOException closed) {
                return false;
            }
        }).count();
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Like waitFor, letting the screen draw frames (layout) while it waits. */
    protected static void settle(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }
}
