// Stand-in for org.braledex.util.promise, written from this project's calls.
package org.braledex.util.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.braledex.util.Function;

/**
 * A promise completed by calling {@link #handleResult} or {@link #handleException}, from any thread. The first
 * completion wins; later ones are ignored. Callbacks run in the completing thread, or at once in the registering
 * thread when the promise has already completed.
 *
 * @param <V> the result type
 * @param <E> the exception type
 */
public class PromiseImpl<V, E extends Exception> implements Promise<V, E>, ResultHandler<V>, ExceptionHandler<E> {
    private final CountDownLatch completed = new CountDownLatch(1);
    /** Callbacks waiting for completion; null once completed. Guarded by {@code this}. */
    private List<Runnable> callbacks = new ArrayList<>();
    private V result;
    private E exception;

    /**
     * Creates a promise that has not completed.
     */
    public PromiseImpl() {
    }

    /**
     * Returns a new promise that has not completed.
     *
     * @param <V> the result type
     * @param <E> the exception type
     * @return the new promise
     */
    public static <V, E extends Exception> PromiseImpl<V, E> create() {
        return new PromiseImpl<>();
    }

    @Override
    public void handleResult(V result) {
        complete(result, null);
    }

    @Override
    public void handleException(E exception) {
        complete(null, Objects.requireNonNull(exception, "exception"));
    }

    private void complete(V newResult, E newException) {
        List<Runnable> waiting;
        synchronized (this) {
            if (callbacks == null) {
                return;
            }
            result = newResult;
            exception = newException;
            waiting = callbacks;
            callbacks = null;
        }
        completed.countDown();
        RuntimeException failure = null;
        for (Runnable callback : waiting) {
            try {
                callback.run();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void whenDone(Runnable callback) {
        synchronized (this) {
            if (callbacks != null) {
                callbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    @Override
    public boolean isDone() {
        return completed.getCount() == 0;
    }

    @Override
    public V getOrThrow() throws InterruptedException, E {
        completed.await();
        return outcome();
    }

    @Override
    public V getOrThrow(long timeout, TimeUnit unit) throws InterruptedException, E, TimeoutException {
        if (!completed.await(timeout, unit)) {
            throw new TimeoutException("The promise did not complete within " + timeout + " " + unit);
        }
        return outcome();
    }

    private V outcome() throws E {
        if (exception != null) {
            throw exception;
        }
        return result;
    }

    @Override
    public Promise<V, E> thenOnResult(ResultHandler<? super V> onResult) {
        return thenOnResultOrException(onResult, e -> { });
    }

    @Override
    public Promise<V, E> thenOnResultOrException(ResultHandler<? super V> onResult,
            ExceptionHandler<? super E> onException) {
        whenDone(() -> {
            if (exception != null) {
                onException.handleException(exception);
            } else {
                onResult.handleResult(result);
            }
        });
        return this;
    }

    @Override
    public Promise<V, E> thenAlways(Runnable onResultOrException) {
        whenDone(onResultOrException);
        return this;
    }

    @Override
    public <VOUT> Promise<VOUT, E> then(Function<? super V, VOUT, E> onResult) {
        PromiseImpl<VOUT, E> next = create();
        whenDone(() -> {
            if (exception != null) {
                next.handleException(exception);
                return;
            }
            VOUT value;
            try {
                value = onResult.apply(result);
            } catch (Exception e) {
                next.handleException(asE(e));
                return;
            }
            next.handleResult(value);
        });
        return next;
    }

    /** The function throws only E or unchecked exceptions; an unchecked one fails the promise as it is. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> E asE(Exception e) {
        return (E) e;
    }
}
