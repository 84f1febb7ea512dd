// Stand-in for org.braledex.util.promise, written from this project's calls.
package org.braledex.util.promise;

/**
 * Receives the result of a {@link Promise}.
 *
 * @param <V> the result type
 */
@FunctionalInterface
public interface ResultHandler<V> {

    /**
     * Called with the promise's result.
     *
     * @param result the result
     */
    void handleResult(V result);
}
