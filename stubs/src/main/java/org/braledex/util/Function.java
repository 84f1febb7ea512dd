// Stand-in for org.braledex.util, written from this project's calls.
package org.braledex.util;

/**
 * A function that may throw a checked exception of type {@code E}.
 *
 * @param <V> the argument type
 * @param <R> the result type
 * @param <E> the exception type
 */
@FunctionalInterface
public interface Function<V, R, E extends Exception> {

    /**
     * Applies this function.
     *
     * @param value the argument
     * @return the result
     * @throws E when the function fails
     */
    R apply(V value) throws E;

    /**
     * Returns a function that applies this function, then {@code after} to its result.
     *
     * @param after the function applied to this function's result
     * @param <T> the result type of {@code after}
     * @return the composed function
     */
    default <T> Function<V, T, E> andThen(Function<? super R, ? extends T, ? extends E> after) {
        return value -> after.apply(apply(value));
    }
}
