package org.braledex.opendj.rest2ldap.authz;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;

/** Filters that apply only to the requests that their condition accepts. */
public final class ConditionalFilters {

    /** Tells whether a filter applies to a request. */
    @FunctionalInterface
    public interface Condition {
        boolean canApplyFilter(Context context, Request request);
    }

    /** A filter together with the condition under which it applies. */
    public interface ConditionalFilter {
        Filter getFilter();

        Condition getCondition();
    }

    public static ConditionalFilter newConditionalFilter(Filter filter, Condition condition) {
        return new ConditionalFilter() {
            @Override
            public Filter getFilter() {
                return filter;
            }

            @Override
            public Condition getCondition() {
                return condition;
            }
        };
    }

    private ConditionalFilters() {
        // Static methods only.
    }
}
