// Stand-in for org.braledex.services.context, written from this project's calls.
package org.braledex.services.context;

/**
 * The base of the contexts: a parent, with the search of the parent chain.
 */
public abstract class AbstractContext implements Context {
    private final Context parent;

    /**
     * Creates a context.
     *
     * @param parent the parent, or null for a root context
     * @param name the name of this kind of context
     */
    protected AbstractContext(Context parent, String name) {
        this.parent = parent;
    }

    @Override
    public final Context getParent() {
        return parent;
    }

    @Override
    public final boolean containsContext(Class<? extends Context> type) {
        return find(type) != null;
    }

    @Override
    public final <T extends Context> T asContext(Class<T> type) {
        T context = find(type);
        if (context == null) {
            throw new IllegalArgumentException("No context of type " + type.getName() + " found");
        }
        return context;
    }

    private <T extends Context> T find(Class<T> type) {
        for (Context context = this; context != null; context = context.getParent()) {
            if (type.isInstance(context)) {
                return type.cast(context);
            }
        }
        return null;
    }
}
