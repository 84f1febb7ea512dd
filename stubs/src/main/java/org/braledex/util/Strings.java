// Stand-in for org.braledex.util, written from this project's calls.
package org.braledex.util;

/**
 * String helpers.
 */
public final class Strings {
    private Strings() {
    }

    /**
     * Tells whether a string is null or empty.
     *
     * @param s the string
     * @return true when {@code s} is null or empty
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
