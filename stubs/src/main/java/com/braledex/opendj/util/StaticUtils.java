// Stand-in for com.braledex.opendj.util, written from this project's calls.
package com.braledex.opendj.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Shared objects.
 */
public final class StaticUtils {
    /**
     * A scheduler of daemon threads, created on the first reference and shut down when the last
     * one is released.
     */
    public static final ReferenceCountedObject<ScheduledExecutorService> DEFAULT_SCHEDULER =
            new ReferenceCountedObject<>() {
                @Override
                protected ScheduledExecutorService newInstance() {
                    return Executors.newSingleThreadScheduledExecutor(runnable -> {
                        final Thread thread = new Thread(runnable, "default-scheduler");
                        thread.setDaemon(true);
                        return thread;
                    });
                }

                @Override
                protected void destroyInstance(ScheduledExecutorService instance) {
                    instance.shutdown();
                }
            };

    private StaticUtils() {
    }
}
