// Stand-in for org.braledex.http.filter, written from this project's calls.
package org.braledex.http.filter;

import org.braledex.http.Filter;
import org.braledex.http.handler.Handlers;

/** Factories of filters. */
public final class Filters {

    private Filters() {
    }

    /**
     * Returns a filter that runs the filters in the order listed, then the next handler.
     *
     * @param filters the filters, first one outermost
     * @return the combined filter
     */
    public static Filter chainOf(Filter... filters) {
        Filter[] copy = filters.clone();
        return (context, request, next) -> Handlers.chainOf(next, copy).handle(context, request);
    }
}
