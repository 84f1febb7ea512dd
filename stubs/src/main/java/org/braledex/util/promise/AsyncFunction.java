// Stand-in for org.braledex.util.promise, written from this project's calls.
package org.braledex.util.promise;

import org.braledex.util.Function;

/**
 * A function whose result arrives later, as a promise.
 *
 * @param <V> the argument type
 * @param <R> the type of the promised result
 * @param <E> the exception type
 */
@FunctionalInterface
public interface AsyncFunction<V, R, E extends Exception> extends Function<V, Promise<? extends R, ? extends E>, E> {
}
