/*
 * Checks that TaskExecutor runs submitted runnables off the calling thread. Both runnables must
 * count the latch down within five seconds, and the first one records the thread it ran on.
 */
package app.events.dispatch;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskExecutorTest {
    @Test
    public void runnablesRunOnThePoolThreads() throws Exception {
        CountDownLatch done = new CountDownLatch(2);
        Thread[] ran = new Thread[1];
        TaskExecutor.Companion.execute(() -> {
            ran[0] = Thread.currentThread();
            done.countDown();
        });
        TaskExecutor.Companion.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ran[0]);
    }
}
