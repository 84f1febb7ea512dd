// Stand-in for org.braledex.services.context, written from this project's calls.
package org.braledex.services.context;

/**
 * The context at the root of every context chain; it has no parent.
 */
public final class RootContext extends AbstractContext {

    /**
     * Creates a root context.
     */
    public RootContext() {
        super(null, "root");
    }
}
