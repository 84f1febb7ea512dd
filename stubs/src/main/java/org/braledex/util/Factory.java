// Stand-in for org.braledex.util, written from this project's calls.
package org.braledex.util;

/**
 * Creates new instances of a type.
 *
 * @param <T> the type of the instances
 */
@FunctionalInterface
public interface Factory<T> {

    /**
     * Returns a new instance.
     *
     * @return a new instance
     */
    T newInstance();
}
