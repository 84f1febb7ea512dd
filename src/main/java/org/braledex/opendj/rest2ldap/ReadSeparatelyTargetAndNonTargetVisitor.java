/*
 * Evaluates a JSON query filter by splitting it between two reader functions, one for filters on
 * the target field and one for all other filters, then merges their result streams by each
 * object's _id. AND and OR nodes separate their compound children from their scalar children.
 * Compound children are evaluated by recursing through this visitor. Scalar children are analysed
 * together and sent at most once to each reader. NOT nodes are analysed as a whole; when both
 * readers are involved, the result follows De Morgan's laws on the negated filter. Leaf filters
 * are routed by field through read.
 */
package org.braledex.opendj.rest2ldap;

import io.reactivex.rxjava3.core.Flowable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.BadRequestException;
import org.braledex.util.query.BaseQueryFilterVisitor;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Reads results for queries targeting sub resources and returns the intersection (logical AND) or the union (logical OR)
 * of the sets of JSON objects.
 * <p>
 * This is achieved by
 * <ul>
 * <li>reading the results for the target field and for the non target fields separately;</li>
 * <li>calling itself recursively to get results for each compound sub filter.</li>
 * </ul>
 * Then the results are combined in memory, using their {@code _id} to match them.
 */
final class ReadSeparatelyTargetAndNonTargetVisitor
        implements QueryFilterVisitor<Flowable<Map<String, Object>>, QueryFilter<JsonPointer>, JsonPointer> {

    /**
     * Reader for the target field; it receives either a filter whose field had its target prefix
     * removed by read, or the target part produced by the filter analysis.
     */
    private final Function<QueryFilter<JsonPointer>, Flowable<Map<String, Object>>> readTarget;
    /**
     * Reader for everything else; leaf filters reach it unchanged, and boolean literals reach it
     * as alwaysTrue or alwaysFalse.
     */
    private final Function<QueryFilter<JsonPointer>, Flowable<Map<String, Object>>> readNonTarget;
    /**
     * Extended-match operators that may be forwarded to a reader; any other operator makes
     * visitExtendedMatchFilter fail with a BadRequestException.
     */
    private final Collection<String> supportedExtendedMatchFilterOperators;

    ReadSeparatelyTargetAndNonTargetVisitor(
            Function<QueryFilter<JsonPointer>, Flowable<Map<String, Object>>> readTarget,
            Function<QueryFilter<JsonPointer>, Flowable<Map<String, Object>>> readNonTarget,
            Collection<String> supportedExtendedMatchFilterOperators) {
        this.readTarget = readTarget;
        this.readNonTarget = readNonTarget;
        this.supportedExtendedMatchFilterOperators = supportedExtendedMatchFilterOperators;
    }

    @Override
    public Flowable<Map<String, Object>> visitAndFilter(QueryFilter<JsonPointer> thisFilter,
            List<QueryFilter<JsonPointer>> subFilters) {
        // groupingBy creates no entry for a key that no child maps to, so getOrDefault below
        // supplies an empty list for that group.
        Map<Boolean, List<QueryFilter<JsonPointer>>> compoundToQueryFilters =
                subFilters.stream().collect(Collectors.groupingBy(QueryFilterOptimizerVisitor::isCompoundFilter));
        List<QueryFilter<JsonPointer>> subCompoundFilters = compoundToQueryFilters.getOrDefault(true, List.of());
        List<QueryFilter<JsonPointer>> subScalarFilters = compoundToQueryFilters.getOrDefault(false, List.of());
        // Scalar children are re-joined into one AND filter and analysed together, so each reader
        // gets a single query for all of them.
        QueryFilterAnalysisVisitor.QueryFilterAnalysis analysis = analyzeQueryFilter(QueryFilter.and(subScalarFilters));
        Flowable<Map<String, Object>> target = analysis.queriesTargetField()
                                                ? readTarget(analysis.queryFilterForTarget())
                                                : Flowable.empty();
        Flowable<Map<String, Object>> nonTarget = analysis.queriesAnyNonTargetField()
                                                ? readNonTarget(analysis.queryFilterForNonTarget())
                                                : Flowable.empty();
        // Number of streams a result must appear in: one per compound child plus one per reader
        // actually queried. For example, two compound children and a target-only scalar part give
        // 3.
        int nbMergedFlowables =
                subCompoundFilters.size() + (analysis.queriesTargetField() ? 1 : 0)
                        + (analysis.queriesAnyNonTargetField() ? 1 : 0);
        // Compound children are evaluated recursively through this visitor, and their streams are
        // merged with the reader streams before being intersected by _id.
        return Flowable.fromIterable(subCompoundFilters)
                       .flatMap(compoundFilter -> QueryFilterAnalysisVisitor.visit(this, compoundFilter))
                       .mergeWith(target)
                       .mergeWith(nonTarget)
                       .compose(jsonResults -> intersection(jsonResults, nbMergedFlowables));
    }

    /**
     * A fresh analysis visitor is built for every call.
     */
    private QueryFilterAnalysisVisitor.QueryFilterAnalysis analyzeQueryFilter(QueryFilter<JsonPointer> queryFilter) {
        return QueryFilterAnalysisVisitor.visit(new QueryFilterAnalysisVisitor(false), queryFilter);
    }

    @Override
    public Flowable<Map<String, Object>> visitOrFilter(QueryFilter<JsonPointer> thisFilter,
            List<QueryFilter<JsonPointer>> subFilters) {
        Map<Boolean, List<QueryFilter<JsonPointer>>> compoundToQueryFilters =
                subFilters.stream().collect(Collectors.groupingBy(QueryFilterOptimizerVisitor::isCompoundFilter));
        List<QueryFilter<JsonPointer>> subCompoundFilters = compoundToQueryFilters.getOrDefault(true, List.of());
        List<QueryFilter<JsonPointer>> subScalarFilters = compoundToQueryFilters.getOrDefault(false, List.of());
        // Same split as visitAndFilter, but scalar children are re-joined with OR, so one reader
        // query covers the union of those children.
        QueryFilterAnalysisVisitor.QueryFilterAnalysis analysis = analyzeQueryFilter(QueryFilter.or(subScalarFilters));
        Flowable<Map<String, Object>> target = analysis.queriesTargetField()
                                                ? readTarget(analysis.queryFilterForTarget())
                                                : Flowable.empty();
        Flowable<Map<String, Object>> nonTarget = analysis.queriesAnyNonTargetField()
                                                ? readNonTarget(analysis.queryFilterForNonTarget())
                                                : Flowable.empty();
        // Union of all streams: distinct by _id keeps the first object emitted for each id,
        // whichever stream it comes from.
        return Flowable.fromIterable(subCompoundFilters)
                       .flatMap(compoundFilter -> QueryFilterAnalysisVisitor.visit(this, compoundFilter))
                       .mergeWith(target)
                       .mergeWith(nonTarget)
                       .distinct(ReadSeparatelyTargetAndNonTargetVisitor::jsonId);
    }

    /** Keeps only the JSON objects returned by each of the {@code nbSubQueries} merged sub queries. */
    private static Flowable<Map<String, Object>> intersection(Flowable<Map<String, Object>> jsonResults,
            int nbSubQueries) {
        // Emits only the nbSubQueries-th occurrence of each _id. With 3 sub queries, take(3) keeps
        // up to three copies and skip(2) drops the first two, so an id seen only twice yields
        // nothing. Because occurrences are counted, each sub query must emit a given id at most
        // once.
        return jsonResults.groupBy(ReadSeparatelyTargetAndNonTargetVisitor::jsonId)
                          .flatMap(group -> group.take(nbSubQueries).skip(nbSubQueries - 1));
    }

    @Override
    public Flowable<Map<String, Object>> visitNotFilter(QueryFilter<JsonPointer> thisFilter,
            QueryFilter<JsonPointer> subFilter) {
        // The negation is analysed as a whole to learn which readers it involves and which filter
        // each reader should receive.
        QueryFilterAnalysisVisitor.QueryFilterAnalysis analysis = analyzeQueryFilter(QueryFilter.not(subFilter));

        switch (analysis.target()) {
        case TARGET_FIELD:
            return readTarget(analysis.queryFilterForTarget());
        case ANY_NON_TARGET_FIELD:
            return readNonTarget(analysis.queryFilterForNonTarget());
        // Both readers are involved, so the way their results combine depends on the shape of the
        // negated filter.
        case ALL:
            Flowable<Map<String, Object>> target = readTarget(analysis.queryFilterForTarget());
            Flowable<Map<String, Object>> nonTarget = readNonTarget(analysis.queryFilterForNonTarget());
            return subFilter.accept(new BaseQueryFilterVisitor<Flowable<Map<String, Object>>, Object, JsonPointer>() {
                @Override
                public Flowable<Map<String, Object>> visitAndFilter(Object parameters,
                        List<QueryFilter<JsonPointer>> subFilters) {
                    // NOT (A AND B) equals NOT A OR NOT B, hence the union of both readers'
                    // results, de-duplicated by _id.
                    return target.mergeWith(nonTarget).distinct(ReadSeparatelyTargetAndNonTargetVisitor::jsonId);
                }

                @Override
                public Flowable<Map<String, Object>> visitOrFilter(Object parameters,
                        List<QueryFilter<JsonPointer>> subFilters) {
                    // NOT (A OR B) equals NOT A AND NOT B, hence an intersection where each _id
                    // must come from both streams.
                    return target.mergeWith(nonTarget).compose(jsonResults -> intersection(jsonResults, 2));
                }
            }, null);
        // Reached only for a target value other than the three handled above.
        default:
            throw new IncompatibleClassChangeError();
        }
    }

    /**
     * _id is the key used to match objects coming from different streams in the union and the
     * intersection.
     */
    private static Object jsonId(Map<String, Object> json) {
        return json.get("_id");
    }

    private Flowable<Map<String, Object>> readTarget(QueryFilter<JsonPointer> queryFilter) {
        return readTarget.apply(queryFilter);
    }

    private Flowable<Map<String, Object>> readNonTarget(QueryFilter<JsonPointer> queryFilter) {
        return readNonTarget.apply(queryFilter);
    }

    @Override
    public Flowable<Map<String, Object>> visitBooleanLiteralFilter(QueryFilter<JsonPointer> thisFilter, boolean value) {
        // Boolean literals involve no field, so they go to the non-target reader.
        return readNonTarget(value ? QueryFilter.alwaysTrue() : QueryFilter.alwaysFalse());
    }

    @Override
    public Flowable<Map<String, Object>> visitComplexFilter(QueryFilter<JsonPointer> thisFilter, JsonPointer field,
            QueryFilter<JsonPointer> subFilter) {
        // An empty field pointer makes the sub filter itself be visited, with the sub filter also
        // passed as thisFilter. Otherwise the complex filter is routed like any leaf filter.
        return field.isEmpty() ? subFilter.accept(this, subFilter)
                : read(field, thisFilter, f -> QueryFilter.complex(f, subFilter));
    }

    @Override
    public Flowable<Map<String, Object>> visitContainsFilter(QueryFilter<JsonPointer> thisFilter, JsonPointer field,
            Object valueAssertion) {
        return read(field, thisFilter, f -> QueryFilter.contains(f, valueAssertion));
    }

    @Override
    public Flowable<Map<String, Object>> visitEqualsFilter(QueryFilter<JsonPointer> thisFilter, JsonPointer field,
            Object valueAssertion) {
        return read(field, thisFilter, f -> QueryFilter.equalTo(f, valueAssertion));
    }

    @Override
    public Flowable<Map<String, Object>> visitExtendedMatchFilter(QueryFilter<JsonPointer> thisFilter,
            JsonPointer field, String operator, Object valueAssertion) {
        // An unsupported operator is reported as a failed stream rather than a thrown exception,
        // so the error surfaces when the result is subscribed to.
        return supportedExtendedMatchFilterOperators.contains(operator)
                ? read(field, thisFilter, f -> QueryFilter.extendedMatch(f, operator, valueAssertion))
                : Flowable.error(new BadRequestException(
                        Rest2ldapMessages.ERR_UNRECOGNIZED_FILTER_OPERATOR.get(thisFilter, operator).toString()));
    }

    @Override
    public Flowable<Map<String, Object>> visitGreaterThanFilter(QueryFilter<JsonPointer> thisFilter, JsonPointer field,
            Object valueAssertion) {
        return read(field, thisFilter, f -> QueryFilter.greaterThan(f, valueAssertion));
    }

    @Override
    public Flowable<Map<String, Object>> visitGreaterThanOrEqualToFilter(QueryFilter<JsonPointer> thisFilter,
            JsonPointer field, Object valueAssertion) {
        return read(field, thisFilter, f -> QueryFilter.greaterThanOrEqualTo(f, valueAssertion));
    }

    @Override
    public Flowable<Map<String, Object>> visitLessThanFilter(QueryFilter<JsonPointer> thisFilter, JsonPointer field,
            Object valueAssertion) {
        return read(field, thisFilter, f -> QueryFilter.lessThan(f, valueAssertion));
    }

    @Override
    public Flowable<Map<String, Object>> visitLessThanOrEqualToFilter(QueryFilter<JsonPointer> thisFilter,
            JsonPointer field, Object valueAssertion) {
        return read(field, thisFilter, f -> QueryFilter.lessThanOrEqualTo(f, valueAssertion));
    }

    @Override
    public Flowable<Map<String, Object>> visitPresentFilter(QueryFilter<JsonPointer> thisFilter, JsonPointer field) {
        return read(field, thisFilter, QueryFilter::present);
    }

    @Override
    public Flowable<Map<String, Object>> visitStartsWithFilter(QueryFilter<JsonPointer> thisFilter, JsonPointer field,
            Object valueAssertion) {
        return read(field, thisFilter, f -> QueryFilter.startsWith(f, valueAssertion));
    }

    private Flowable<Map<String, Object>> read(JsonPointer field, QueryFilter<JsonPointer> thisFilter,
            Function<JsonPointer, QueryFilter<JsonPointer>> queryFilterRewriter) {
        // Target-field filters are rebuilt by the rewriter around the field with its target prefix
        // removed, and go to the target reader. All other filters reach the non-target reader
        // unchanged, as thisFilter.
        if (QueryFilterAnalysisVisitor.isTargetField(field)) {
            return readTarget(queryFilterRewriter.apply(QueryFilterAnalysisVisitor.removeTargetPrefix(field)));
        } else {
            return readNonTarget(thisFilter);
        }
    }
}
