// Stand-in for org.braledex.util.query, written from this project's calls.
package org.braledex.util.query;

import java.util.List;

/**
 * Visits the nodes of a {@link QueryFilter}.
 *
 * @param <R> the result type
 * @param <P> the type of the parameter passed along
 * @param <F> the field type
 */
public interface QueryFilterVisitor<R, P, F> {

    /**
     * Visits an {@code and} filter.
     *
     * @param p the parameter
     * @param subFilters the sub-filters
     * @return the result
     */
    R visitAndFilter(P p, List<QueryFilter<F>> subFilters);

    /**
     * Visits {@code true} or {@code false}.
     *
     * @param p the parameter
     * @param value the literal
     * @return the result
     */
    R visitBooleanLiteralFilter(P p, boolean value);

    /**
     * Visits a {@code co} filter.
     *
     * @param p the parameter
     * @param field the field
     * @param valueAssertion the value
     * @return the result
     */
    R visitContainsFilter(P p, F field, Object valueAssertion);

    /**
     * Visits an {@code eq} filter.
     *
     * @param p the parameter
     * @param field the field
     * @param valueAssertion the value
     * @return the result
     */
    R visitEqualsFilter(P p, F field, Object valueAssertion);

    /**
     * Visits a filter with an operator other than the standard ones.
     *
     * @param p the parameter
     * @param field the field
     * @param operator the operator
     * @param valueAssertion the value
     * @return the result
     */
    R visitExtendedMatchFilter(P p, F field, String operator, Object valueAssertion);

    /**
     * Visits a {@code gt} filter.
     *
     * @param p the parameter
     * @param field the field
     * @param valueAssertion the value
     * @return the result
     */
    R visitGreaterThanFilter(P p, F field, Object valueAssertion);

    /**
     * Visits a {@code ge} filter.
     *
     * @param p the parameter
     * @param field the field
     * @param valueAssertion the value
     * @return the result
     */
    R visitGreaterThanOrEqualToFilter(P p, F field, Object valueAssertion);

    /**
     * Visits a {@code lt} filter.
     *
     * @param p the parameter
     * @param field the field
     * @param valueAssertion the value
     * @return the result
     */
    R visitLessThanFilter(P p, F field, Object valueAssertion);

    /**
     * Visits a {@code le} filter.
     *
     * @param p the parameter
     * @param field the field
     * @param valueAssertion the value
     * @return the result
     */
    R visitLessThanOrEqualToFilter(P p, F field, Object valueAssertion);

    /**
     * Visits a {@code !} filter.
     *
     * @param p the parameter
     * @param subFilter the negated filter
     * @return the result
     */
    R visitNotFilter(P p, QueryFilter<F> subFilter);

    /**
     * Visits an {@code or} filter.
     *
     * @param p the parameter
     * @param subFilters the sub-filters
     * @return the result
     */
    R visitOrFilter(P p, List<QueryFilter<F>> subFilters);

    /**
     * Visits a {@code pr} filter.
     *
     * @param p the parameter
     * @param field the field
     * @return the result
     */
    R visitPresentFilter(P p, F field);

    /**
     * Visits a {@code sw} filter.
     *
     * @param p the parameter
     * @param field the field
     * @param valueAssertion the value
     * @return the result
     */
    R visitStartsWithFilter(P p, F field, Object valueAssertion);
}
