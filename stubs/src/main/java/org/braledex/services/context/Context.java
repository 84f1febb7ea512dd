// Stand-in for org.braledex.services.context, written from this project's calls.
package org.braledex.services.context;

/**
 * A request context: a chain of typed contexts, each with its parent, ending at a root.
 */
public interface Context {

    /**
     * Returns the parent of this context.
     *
     * @return the parent, or null for a root context
     */
    Context getParent();

    /**
     * Tells whether this context or one of its parents is of the given type.
     *
     * @param type the context type
     * @return true when one is found
     */
    boolean containsContext(Class<? extends Context> type);

    /**
     * Returns the nearest context of the given type, this one or a parent.
     *
     * @param type the context type
     * @param <T> the context type
     * @return the context
     * @throws IllegalArgumentException when there is none
     */
    <T extends Context> T asContext(Class<T> type);
}
