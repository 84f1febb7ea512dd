// Stand-in for com.braledex.opendj.util, written from this project's calls.
package com.braledex.opendj.util;

import java.util.LinkedHashMap;

/**
 * Collection helpers.
 */
public final class Collections2 {
    private Collections2() {
    }

    /**
     * Returns a new, empty map in insertion order, sized to hold that many entries without growing.
     *
     * @param expectedSize the number of entries expected
     * @param <K> the type of the keys
     * @param <V> the type of the values
     * @return a new map
     */
    public static <K, V> LinkedHashMap<K, V> newLinkedHashMap(int expectedSize) {
        return new LinkedHashMap<>(Math.max(16, (int) Math.ceil(expectedSize / 0.75)));
    }
}
