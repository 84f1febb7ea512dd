// Stand-in for org.braledex.util.promise, written from this project's calls.
package org.braledex.util.promise;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.braledex.util.Function;

/**
 * The result of an asynchronous task: a value of type {@code V} or an exception of type {@code E}.
 * Callbacks registered before or after completion run exactly once.
 *
 * @param <V> the result type
 * @param <E> the exception type
 */
public interface Promise<V, E extends Exception> {

    /**
     * Tells whether this promise has completed.
     *
     * @return true when completed
     */
    boolean isDone();

    /**
     * Waits for completion and returns the result or throws the exception.
     *
     * @return the result
     * @throws InterruptedException when interrupted while waiting
     * @throws E when the promise failed
     */
    V getOrThrow() throws InterruptedException, E;

    /**
     * Waits at most the given time for completion and returns the result or throws the exception.
     *
     * @param timeout the longest time to wait
     * @param unit its unit
     * @return the result
     * @throws InterruptedException when interrupted while waiting
     * @throws E when the promise failed
     * @throws TimeoutException when the promise did not complete in time
     */
    V getOrThrow(long timeout, TimeUnit unit) throws InterruptedException, E, TimeoutException;

    /**
     * Registers a callback for the result.
     *
     * @param onResult the callback
     * @return this promise
     */
    Promise<V, E> thenOnResult(ResultHandler<? super V> onResult);

    /**
     * Registers callbacks for the result and for the exception.
     *
     * @param onResult the result callback
     * @param onException the exception callback
     * @return this promise
     */
    Promise<V, E> thenOnResultOrException(ResultHandler<? super V> onResult, ExceptionHandler<? super E> onException);

    /**
     * Registers a callback that runs on completion, whatever its outcome.
     *
     * @param onResultOrException the callback
     * @return this promise
     */
    Promise<V, E> thenAlways(Runnable onResultOrException);

    /**
     * Returns a promise of the function applied to this promise's result; an exception passes through.
     *
     * @param onResult the function
     * @param <VOUT> the new result type
     * @return the new promise
     */
    <VOUT> Promise<VOUT, E> then(Function<? super V, VOUT, E> onResult);
}
