// Stand-in for org.braledex.util, written from this project's calls.
package org.braledex.util;

/**
 * Argument checks.
 */
public final class Reject {
    private Reject() {
    }

    /**
     * Throws a {@link NullPointerException} when any of the objects is null.
     *
     * @param objects the objects to check
     */
    public static void ifNull(Object... objects) {
        if (objects == null) {
            throw new NullPointerException();
        }
        for (Object object : objects) {
            if (object == null) {
                throw new NullPointerException();
            }
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} when the condition holds.
     *
     * @param condition the condition
     * @param message the exception's message
     */
    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} when the condition does not hold.
     *
     * @param condition the condition
     * @param message the exception's message
     */
    public static void ifFalse(boolean condition, String message) {
        ifTrue(!condition, message);
    }
}
