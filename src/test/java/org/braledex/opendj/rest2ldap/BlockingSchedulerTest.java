/*
 * Checks that BlockingScheduler queues work and runs it in submission order on the thread that
 * calls execute, and that execute returns once a task, or an earlier call, shuts the scheduler
 * down. Each task records its name together with the running thread's name, so one list checks
 * both order and thread. Because execute blocks, the class timeout, run on a separate thread, ends
 * any test whose scheduler is never shut down.
 */
package org.braledex.opendj.rest2ldap;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** {@link BlockingScheduler} runs its work on the thread that calls {@code execute()}, until shut down. */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BlockingSchedulerTest {
    private final BlockingScheduler scheduler = new BlockingScheduler();
    private final List<String> ran = new CopyOnWriteArrayList<>();

    private Runnable task(String name, boolean shutdown) {
        return () -> {
            ran.add(name + "@" + Thread.currentThread().getName());
            if (shutdown) {
                scheduler.shutdown();
            }
        };
    }

    @Test
    void executeRunsQueuedWorkInOrderOnCallingThreadUntilShutdown() {
        scheduler.scheduleDirect(task("a", false));
        // Task b shuts the scheduler down while it runs, so the queued task c never runs.
        scheduler.scheduleDirect(task("b", true));
        scheduler.scheduleDirect(task("c", false));
        scheduler.execute();
        String me = Thread.currentThread().getName();
        assertEquals(List.of("a@" + me, "b@" + me), ran);
    }

    @Test
    void executeReturnsAtOnceWhenShutDownBefore() {
        scheduler.scheduleDirect(task("a", false));
        // Shutting down before execute makes it return without running the already queued task a.
        scheduler.shutdown();
        scheduler.execute();
        assertEquals(List.of(), ran);
    }

    @Test
    void workScheduledFromOtherThreadsRunsOnExecutingThread() {
        Thread other = new Thread(() -> {
            scheduler.scheduleDirect(task("now", false));
            // This delayed task is what shuts the scheduler down and lets execute on the test
            // thread return; the immediate task runs first.
            scheduler.scheduleDirect(task("later", true), 50, MILLISECONDS);
        });
        other.start();
        scheduler.execute();
        String me = Thread.currentThread().getName();
        assertEquals(List.of("now@" + me, "later@" + me), ran);
    }
}
