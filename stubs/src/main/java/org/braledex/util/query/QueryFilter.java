// Stand-in for org.braledex.util.query, written from this project's calls.
package org.braledex.util.query;

import java.util.List;
import java.util.Objects;

import org.braledex.json.JsonPointer;

/**
 * A query filter over fields of type {@code F}: comparisons, presence, {@code and}, {@code or}, {@code !},
 * {@code true}, {@code false} and extended matches. {@link #parse} reads the {@code _queryFilter} syntax.
 *
 * @param <F> the field type
 */
public abstract class QueryFilter<F> {

    /** The kinds of filter node. */
    private enum Kind {
        AND, OR, NOT, BOOLEAN, EQ, CO, SW, LT, LE, GT, GE, PR, EXTENDED
    }

    private final Kind kind;
    private final F field;
    private final String operator;
    private final Object value;
    private final List<QueryFilter<F>> subFilters;

    private QueryFilter(Kind kind, F field, String operator, Object value, List<QueryFilter<F>> subFilters) {
        this.kind = kind;
        this.field = field;
        this.operator = operator;
        this.value = value;
        this.subFilters = subFilters;
    }

    /**
     * Returns a filter that matches everything.
     *
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> alwaysTrue() {
        return new Node<>(Kind.BOOLEAN, null, null, true, List.of());
    }

    /**
     * Returns a filter that matches nothing.
     *
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> alwaysFalse() {
        return new Node<>(Kind.BOOLEAN, null, null, false, List.of());
    }

    /**
     * Returns a filter that matches when all the sub-filters match.
     *
     * @param subFilters the sub-filters
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> and(List<QueryFilter<F>> subFilters) {
        return new Node<>(Kind.AND, null, null, null, List.copyOf(subFilters));
    }

    /**
     * Returns a filter that matches when one of the sub-filters matches.
     *
     * @param subFilters the sub-filters
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> or(List<QueryFilter<F>> subFilters) {
        return new Node<>(Kind.OR, null, null, null, List.copyOf(subFilters));
    }

    /**
     * Returns a filter that matches when the sub-filter does not.
     *
     * @param subFilter the sub-filter
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> not(QueryFilter<F> subFilter) {
        return new Node<>(Kind.NOT, null, null, null, List.of(subFilter));
    }

    /**
     * Returns an {@code eq} filter.
     *
     * @param field the field
     * @param value the value
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> equalTo(F field, Object value) {
        return comparison(Kind.EQ, field, value);
    }

    /**
     * Returns a {@code co} filter.
     *
     * @param field the field
     * @param value the value
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> contains(F field, Object value) {
        return comparison(Kind.CO, field, value);
    }

    /**
     * Returns a {@code sw} filter.
     *
     * @param field the field
     * @param value the value
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> startsWith(F field, Object value) {
        return comparison(Kind.SW, field, value);
    }

    /**
     * Returns a {@code lt} filter.
     *
     * @param field the field
     * @param value the value
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> lessThan(F field, Object value) {
        return comparison(Kind.LT, field, value);
    }

    /**
     * Returns a {@code le} filter.
     *
     * @param field the field
     * @param value the value
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> lessThanOrEqualTo(F field, Object value) {
        return comparison(Kind.LE, field, value);
    }

    /**
     * Returns a {@code gt} filter.
     *
     * @param field the field
     * @param value the value
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> greaterThan(F field, Object value) {
        return comparison(Kind.GT, field, value);
    }

    /**
     * Returns a {@code ge} filter.
     *
     * @param field the field
     * @param value the value
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> greaterThanOrEqualTo(F field, Object value) {
        return comparison(Kind.GE, field, value);
    }

    /**
     * Returns a {@code pr} filter.
     *
     * @param field the field
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> present(F field) {
        return new Node<>(Kind.PR, Objects.requireNonNull(field), null, null, List.of());
    }

    /**
     * Returns a filter with another operator than the standard ones.
     *
     * @param field the field
     * @param operator the operator
     * @param valueAssertion the value
     * @param <F> the field type
     * @return the filter
     */
    public static <F> QueryFilter<F> extendedMatch(F field, String operator, Object valueAssertion) {
        return new Node<>(Kind.EXTENDED, Objects.requireNonNull(field), Objects.requireNonNull(operator),
                valueAssertion, List.of());
    }

    private static <F> QueryFilter<F> comparison(Kind kind, F field, Object value) {
        return new Node<>(kind, Objects.requireNonNull(field), null, value, List.of());
    }

    /**
     * Parses a filter in the {@code _queryFilter} syntax, for example
     * {@code (/cn sw "Bab" or /sn eq 'Jensen') and !(/age lt 18)}.
     *
     * @param filterString the filter
     * @return the filter over JSON pointers
     * @throws IllegalArgumentException when the filter is malformed
     */
    public static QueryFilter<JsonPointer> parse(String filterString) {
        return new QueryFilterParser(filterString).parse();
    }

    /**
     * Applies a visitor to this filter.
     *
     * @param visitor the visitor
     * @param parameter the parameter passed to the visitor
     * @param <R> the result type
     * @param <P> the parameter type
     * @return the visitor's result
     */
    public abstract <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P parameter);

    /** The one implementation: dispatches to the visitor by kind. */
    private static final class Node<F> extends QueryFilter<F> {
        Node(Kind kind, F field, String operator, Object value, List<QueryFilter<F>> subFilters) {
            super(kind, field, operator, value, subFilters);
        }

        @Override
        public <R, P> R accept(QueryFilterVisitor<R, P, F> v, P p) {
            QueryFilter<F> f = this;
            return switch (f.kind) {
            case AND -> v.visitAndFilter(p, f.subFilters);
            case OR -> v.visitOrFilter(p, f.subFilters);
            case NOT -> v.visitNotFilter(p, f.subFilters.get(0));
            case BOOLEAN -> v.visitBooleanLiteralFilter(p, (Boolean) f.value);
            case EQ -> v.visitEqualsFilter(p, f.field, f.value);
            case CO -> v.visitContainsFilter(p, f.field, f.value);
            case SW -> v.visitStartsWithFilter(p, f.field, f.value);
            case LT -> v.visitLessThanFilter(p, f.field, f.value);
            case LE -> v.visitLessThanOrEqualToFilter(p, f.field, f.value);
            case GT -> v.visitGreaterThanFilter(p, f.field, f.value);
            case GE -> v.visitGreaterThanOrEqualToFilter(p, f.field, f.value);
            case PR -> v.visitPresentFilter(p, f.field);
            case EXTENDED -> v.visitExtendedMatchFilter(p, f.field, f.operator, f.value);
            };
        }
    }
}
