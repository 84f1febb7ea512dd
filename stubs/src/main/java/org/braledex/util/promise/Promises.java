// Stand-in for org.braledex.util.promise, written from this project's calls.
package org.braledex.util.promise;

/**
 * Factories of completed promises.
 */
public final class Promises {
    private Promises() {
    }

    /**
     * Returns a promise completed with a result.
     *
     * @param result the result
     * @param <V> the result type
     * @param <E> the exception type
     * @return the promise
     */
    public static <V, E extends Exception> Promise<V, E> newResultPromise(V result) {
        PromiseImpl<V, E> promise = PromiseImpl.create();
        promise.handleResult(result);
        return promise;
    }

    /**
     * Returns a promise failed with an exception.
     *
     * @param exception the exception
     * @param <V> the result type
     * @param <E> the exception type
     * @return the promise
     */
    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(E exception) {
        PromiseImpl<V, E> promise = PromiseImpl.create();
        promise.handleException(exception);
        return promise;
    }
}
