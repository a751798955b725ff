/*
 * Checks that mainBus delivers posts made on a worker thread to handlers on the main looper, in
 * post order. After the worker joins, nothing has arrived. Idling the Robolectric main looper then
 * delivers all five strings in order, even though the worker unregistered right after posting.
 */
package com.fenrilix.clouddrive.service;

import com.fenrilix.clouddrive.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MainThreadBusTest extends AppTestCase {
    public static class Listener {
        final List<String> received = new ArrayList<>();
        /**
         * onMain starts true and is ANDed on every call, so a single delivery off the main looper
         * leaves it false for good.
         */
        boolean onMain = true;

        @Subscribe
        public void onText(String text) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            received.add(text);
        }
    }

    @Test
    public void postsFromAWorkerReachMainThreadHandlersInOrder() throws Exception {
        Listener listener = new Listener();
        Thread worker = new Thread(() -> {
            ServiceGlobals.mainBus.register(listener);
            for (int i = 0; i < 5; i++) {
                ServiceGlobals.mainBus.post("event " + i);
            }
            // Unregistering before the looper runs does not stop the five posts already queued.
            // The assert after the idle call relies on that.
            ServiceGlobals.mainBus.unregister(listener);
        });
        worker.start();
        worker.join();
        // After the join the posts are only queued. Nothing has run yet, because the main looper
        // has not been idled.
        assertTrue(listener.received.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("event 0", "event 1", "event 2", "event 3", "event 4"), listener.received);
        assertTrue(listener.onMain);
        // A post made after unregistering must not reach the listener, so the count stays at 5.
        ServiceGlobals.mainBus.post("after unregister");
        assertEquals(5, listener.received.size());
    }
}
