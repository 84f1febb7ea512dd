// Stand-in for org.braledex.util, written from this project's calls.
package org.braledex.util;

/**
 * An immutable pair of values, either of which may be null.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Returns a pair of the two values.
     *
     * @param first the first value
     * @param second the second value
     * @param <A> the type of the first value
     * @param <B> the type of the second value
     * @return the pair
     */
    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    /**
     * Returns the first value.
     *
     * @return the first value
     */
    public A getFirst() {
        return first;
    }

    /**
     * Returns the second value.
     *
     * @return the second value
     */
    public B getSecond() {
        return second;
    }
}
