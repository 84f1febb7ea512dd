// Stand-in for org.braledex.util.promise, written from this project's calls.
package org.braledex.util.promise;

/**
 * Receives the exception that failed a {@link Promise}.
 *
 * @param <E> the exception type
 */
@FunctionalInterface
public interface ExceptionHandler<E> {

    /**
     * Called with the promise's exception.
     *
     * @param exception the exception
     */
    void handleException(E exception);
}
