/*
 * Tests the serial task queue of the MediaServerRTCManager singleton: tasks offered with offerTask
 * run one at a time, and the next one starts only after Task.taskDone() or clearTask(). Step
 * records its name when it runs and opens a latch, so the test can wait for or rule out its start.
 * Both tests end with their last task finished, so the shared singleton is left without a pending
 * task.
 */
package cn.rongcloud.rtc.media.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    private final List<String> ran = new CopyOnWriteArrayList<>();

    /** A task that records its run, opens its latch and, when sync, finishes inside run(). */
    private class Step extends Task {
        final String name;
        final boolean sync;
        /**
         * Opens when run() starts, so awaitStart() and the 200 ms checks can tell whether the
         * queue has reached this task.
         */
        final CountDownLatch started = new CountDownLatch(1);

        Step(String name, boolean sync) {
            this.name = name;
            this.sync = sync;
        }

        @Override
        public void run() {
            ran.add(name);
            started.countDown();
            if (sync) {
                taskDone();
            }
        }

        void awaitStart() throws InterruptedException {
            assertTrue(name + " did not start", started.await(10, TimeUnit.SECONDS));
        }
    }

    /**
     * One task at a time: the next starts when the running one is done, from another thread or
     * inside run(); a second taskDone() does not release the task after it.
     */
    @Test
    public void runsOneTaskAtATime() throws Exception {
        MediaServerRTCManager queue = MediaServerRTCManager.getInstance();
        Step a = new Step("a", false);
        Step b = new Step("b", true);
        Step c = new Step("c", false);
        Step d = new Step("d", true);
        queue.offerTask(a);
        queue.offerTask(b);
        a.awaitStart();
        // b stays queued while a is running and has not called taskDone().
        assertFalse(b.started.await(200, TimeUnit.MILLISECONDS));
        queue.offerTask(c);
        // a finishes from the test thread; b then runs and finishes inside run(), so c starts
        // without further calls.
        a.taskDone();
        c.awaitStart();
        queue.offerTask(d);
        // A repeated taskDone() from a and a late one from b must not count as c being finished,
        // so d must still wait.
        a.taskDone();
        b.taskDone();
        assertFalse(d.started.await(200, TimeUnit.MILLISECONDS));
        c.taskDone();
        d.awaitStart();
        assertEquals(List.of("a", "b", "c", "d"), ran);
    }

    /** clearTask drops the queued tasks and frees the consumer waiting on an unfinished one. */
    @Test
    public void clearTaskFreesTheQueue() throws Exception {
        MediaServerRTCManager queue = MediaServerRTCManager.getInstance();
        Step waiting = new Step("waiting", false);
        queue.offerTask(waiting);
        queue.offerTask(new Step("dropped", true));
        waiting.awaitStart();
        // "dropped" is discarded, and the consumer stuck on "waiting", which never calls
        // taskDone(), is freed for the next task.
        queue.clearTask();
        Step next = new Step("next", true);
        queue.offerTask(next);
        next.awaitStart();
        assertEquals(List.of("waiting", "next"), ran);
    }
}
