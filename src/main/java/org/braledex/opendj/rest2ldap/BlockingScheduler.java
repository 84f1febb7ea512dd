package org.braledex.opendj.rest2ldap;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A scheduler whose work runs on the thread that calls {@link #execute()}: tasks are queued, and
 * {@code execute()} runs them one after the other until {@link #shutdown()} is called. A scheduler
 * shut down before {@code execute()} starts makes it return at once.
 */
final class BlockingScheduler extends Scheduler {
    /** Queued to wake up {@link #execute()} after shutdown. */
    private static final Runnable WAKE_UP = () -> { };

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private volatile boolean shutdown;

    /** Runs the queued tasks on the calling thread until this scheduler is shut down. */
    void execute() {
        try {
            while (!shutdown) {
                queue.take().run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void shutdown() {
        shutdown = true;
        queue.offer(WAKE_UP);
    }

    @Override
    public Worker createWorker() {
        return new BlockingWorker();
    }

    /** Queues its tasks on the scheduler; disposing it drops the tasks not yet run. */
    private final class BlockingWorker extends Worker {
        private final CompositeDisposable tasks = new CompositeDisposable();

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (tasks.isDisposed()) {
                return Disposable.disposed();
            }
            QueuedTask task = new QueuedTask(run);
            tasks.add(task);
            if (delay <= 0) {
                queue.offer(task);
            } else {
                tasks.add(Schedulers.computation().scheduleDirect(() -> queue.offer(task), delay, unit));
            }
            return task;
        }

        @Override
        public void dispose() {
            tasks.dispose();
        }

        @Override
        public boolean isDisposed() {
            return tasks.isDisposed();
        }

        /** A task that does nothing once disposed. */
        private final class QueuedTask implements Runnable, Disposable {
            private final Runnable run;
            private volatile boolean disposed;

            QueuedTask(Runnable run) {
                this.run = run;
            }

            @Override
            public void run() {
                if (!disposed) {
                    try {
                        run.run();
                    } finally {
                        tasks.delete(this);
                    }
                }
            }

            @Override
            public void dispose() {
                disposed = true;
                tasks.delete(this);
            }

            @Override
            public boolean isDisposed() {
                return disposed;
            }
        }
    }
}
