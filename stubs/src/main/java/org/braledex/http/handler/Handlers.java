// Stand-in for org.braledex.http.handler, written from this project's calls.
package org.braledex.http.handler;

import java.util.List;

import org.braledex.http.Filter;
import org.braledex.http.Handler;

/** Factories of handlers. */
public final class Handlers {

    private Handlers() {
    }

    /**
     * Returns a handler that runs the filters in the order listed, then the handler.
     *
     * @param handler the last handler
     * @param filters the filters, first one outermost
     * @return the chain
     */
    public static Handler chainOf(Handler handler, Filter... filters) {
        List<Filter> list = List.of(filters);
        Handler chain = handler;
        for (int i = list.size() - 1; i >= 0; i--) {
            Filter filter = list.get(i);
            Handler next = chain;
            chain = (context, request) -> filter.filter(context, request, next);
        }
        return chain;
    }
}
