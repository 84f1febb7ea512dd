/*
 * Maps a read-only JSON property whose values are the entries of another resource type that point
 * back to the current entry through one of their reference properties. Reads search under the
 * referenced base DN for entries whose reference attribute holds the current entry's DN. The
 * foreign resource's mapper turns those entries into JSON, and the results go through local or
 * server-side sorting and paging. In name-and-JSON mode each matching attribute value also carries
 * JSON, which is filtered per value and merged into the result. Query filters on the property
 * become an OR of entryDN equalities: the referencing entries are searched first and the DNs they
 * point to are collected. build resolves the referenced resource and reference mapper and must run
 * before the other methods, which read the fields it sets.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonPointer.rootPtr;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.copyOfQueryRequest;
import static org.braledex.opendj.ldap.ByteString.valueOfBase64;
import static org.braledex.opendj.ldap.Filter.alwaysFalse;
import static org.braledex.opendj.ldap.Filter.alwaysTrue;
import static org.braledex.opendj.ldap.Filter.and;
import static org.braledex.opendj.ldap.Filter.equality;
import static org.braledex.opendj.ldap.Filter.present;
import static org.braledex.opendj.ldap.messages.Requests.copyOfSearchRequest;
import static org.braledex.opendj.ldap.messages.Requests.newSearchRequest;
import static org.braledex.opendj.ldap.schema.CoreSchema.getEntryDNAttributeType;
import static org.braledex.opendj.ldap.schema.Schema.getDefaultSchema;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.FIELD_CONTENT_ID_PTR;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.FIELD_CONTENT_TARGET_PTR;
import static org.braledex.opendj.rest2ldap.QueryFilterAnalysisVisitor.Target.ALL;
import static org.braledex.opendj.rest2ldap.QueryFilterAnalysisVisitor.isTargetField;
import static org.braledex.opendj.rest2ldap.QueryFilterAnalysisVisitor.visit;
import static org.braledex.opendj.rest2ldap.ResourceReference.newResourceReference;
import static org.braledex.opendj.rest2ldap.Rest2Ldap.DECODE_OPTIONS;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_CREATION_READ_ONLY_FIELD;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_MODIFY_READ_ONLY_FIELD;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_REVERSE_PROPERTY_NOT_FOUND;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_TOO_MANY_ENTRIES_FOUND;
import static org.braledex.opendj.rest2ldap.SpecResourceReferencePropertyMapper.computeSubPaths;
import static org.braledex.opendj.rest2ldap.SpecResourceReferencePropertyMapper.getParentEtagOrNull;
import static org.braledex.opendj.rest2ldap.SpecResourceReferencePropertyMapper.reduceValues;
import static org.braledex.opendj.rest2ldap.SpecResourceReferencePropertyMapper.returnResourceReferenceAsTargetField;
import static org.braledex.opendj.rest2ldap.Tracing.traceMapping;
import static org.braledex.opendj.rest2ldap.Tracing.traceMultipleSearch;
import static org.braledex.opendj.rest2ldap.Utils.INNER_REQUESTS_CONCURRENCY;
import static org.braledex.opendj.rest2ldap.Utils.ldapClientSocketFrom;
import static org.braledex.opendj.rest2ldap.Utils.newBadRequestException;
import static org.braledex.opendj.rest2ldap.Utils.returnNullOnMissingProperties;
import static org.braledex.opendj.rest2ldap.schema.JsonSchema.byteStringToNameAndJson;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.QueryRequest;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.MatchedValuesRequestControl;
import org.braledex.opendj.ldap.controls.SimplePagedResultsControl;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.rest2ldap.QueryFilterAnalysisVisitor.QueryFilterAnalysis;
import org.braledex.opendj.rest2ldap.schema.JsonSchema;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.braledex.util.query.QueryFilter;

/**
 * Property mapper for the reverse side of a reference: it is configured with a resource reference
 * and the name of the foreign property, then completed by build.
 */
final class SpecReverseResourceReferencePropertyMapper
        extends AbstractReverseResourceReferencePropertyMapper<SpecReverseResourceReferencePropertyMapper> {

    /**
     * Attribute description of the entryDN attribute, used to build equality filters that select
     * entries of this resource by DN.
     */
    private static final String ENTRY_DN_ATTRIBUTE = getEntryDNAttributeType().toAttributeDescription().toString();
    private final ResourceReference resourceReference;
    private final String foreignPropertyName;
    /**
     * Mapper of the foreign reference property, set by build. It tells whether values are plain
     * DNs or name-and-JSON values and supplies the LDAP attribute name.
     */
    private SpecResourceReferencePropertyMapper foreignReferenceMapper;
    /**
     * Extra filter ANDed into every search; alwaysTrue adds no constraint.
     */
    private Filter filter = alwaysTrue();
    /**
     * LDAP attribute on referencing entries that stores the reference, copied from the foreign
     * mapper in build.
     */
    private String dnAttribute;
    /**
     * Resource type of the referencing entries, resolved in build.
     */
    private Resource resourceType;
    /**
     * Sub-resource exposing the reverse references: a collection when multi-valued and a singleton
     * otherwise. Its kind also picks the search scope.
     */
    private SubResource virtualSubResource;
    /**
     * Property mapper of the referencing resource type, used to read referencing entries and to
     * look up their properties.
     */
    private ObjectPropertyMapper foreignMapper;

    /**
     * Only parses the reference here; the referenced resource and the foreign mapper are resolved
     * later in build.
     */
    SpecReverseResourceReferencePropertyMapper(final String resourceReference, final String referencePropertyName) {
        this.resourceReference = newResourceReference(resourceReference);
        foreignPropertyName = referencePropertyName;
    }

    /**
     * Plain DN references always allow server-side sorting. In name-and-JSON mode the server sorts
     * only when the filter is absent or touches one side only, and every sort key is a target
     * field whose first property is not itself a reference or reverse reference.
     */
    public boolean isServerSideSortingPossible(QueryRequest request) {
        return !isNameAndJson()
                || isServerSideSortingPossible(request.getQueryFilter())
                   && request.getSortKeys()
                             .stream()
                             .allMatch(sortKey -> isTargetField(sortKey.getField())
                                                  && hasNoJoinQuery(sortKey.getField()));
    }

    /**
     * alwaysTrue stands for no filter and so needs no analysis.
     */
    private boolean isServerSideSortingPossible(QueryFilter<JsonPointer> queryFilter) {
        return queryFilter.equals(QueryFilter.alwaysTrue()) || exclusivelyQueriesTargetOrNonTargetFields(queryFilter);
    }

    private boolean exclusivelyQueriesTargetOrNonTargetFields(QueryFilter<JsonPointer> queryFilter) {
        // Complex filters are not analysed inside: each one is reported as target ALL, with the
        // whole filter as both parts of the analysis.
        QueryFilterAnalysis queryFilterAnalysis = visit(new QueryFilterAnalysisVisitor(true) {
            @Override
            public QueryFilterAnalysis visitComplexFilter(QueryFilter<JsonPointer> queryFilter,
                    JsonPointer field, QueryFilter<JsonPointer> subFilter) {
                return new QueryFilterAnalysis(ALL, queryFilter, queryFilter);
            }
        }, queryFilter);
        // True only when exactly one of the two is queried (target fields only, or non-target
        // fields only). A filter mixing both, or touching neither, gives false.
        return queryFilterAnalysis.queriesTargetField() != queryFilterAnalysis.queriesAnyNonTargetField();
    }

    private boolean hasNoJoinQuery(JsonPointer sortKeyField) {
        // Takes the first property name after any target prefix is removed. A property with no
        // mapper passes both instanceof checks below, so it counts as having no join.
        final String propertyName = removePrefixIfTarget(sortKeyField).get(0);
        final PropertyMapper propertyMapper = foreignMapper.getPropertyMapperOrNull(propertyName);

        return !(propertyMapper instanceof SpecResourceReferencePropertyMapper)
               && !(propertyMapper instanceof SpecReverseResourceReferencePropertyMapper);
    }

    /**
     * Paths outside the target field are returned unchanged.
     */
    private static JsonPointer removePrefixIfTarget(JsonPointer path) {
        return isTargetField(path) ? QueryFilterAnalysisVisitor.removeTargetPrefix(path) : path;
    }

    @Override
    public String toString() {
        return "reverseReference(" + resourceType + '#' + foreignPropertyName + ')';
    }

    @Override
    public SpecReverseResourceReferencePropertyMapper searchFilter(final Filter filter) {
        // The objectClass-presence filter matches every entry, so it is stored as alwaysTrue. The
        // check is by identity, so only that shared instance is replaced. A null filter throws
        // NullPointerException.
        this.filter = Objects.requireNonNull(filter) == Filter.objectClassPresent() ? alwaysTrue() : filter;
        return this;
    }

    @Override
    public SpecReverseResourceReferencePropertyMapper searchFilter(final String filter) {
        // Parses the text with Filter.valueOf, which rejects malformed input, then applies the
        // same rules as the Filter overload.
        return searchFilter(Filter.valueOf(filter));
    }

    @Override
    void build(Resource resource, String propertyName) {
        // Resolution happens here rather than in the constructor because it needs the owning
        // resource and the property name.
        resourceType = resourceReference.resolveReferencedResource(resource, propertyName);
        foreignMapper = resourceType.getPropertyMapper();
        final PropertyMapper m = foreignMapper.getPropertyMapperOrNull(foreignPropertyName);

        // The reverse side needs the foreign property to be a forward reference mapper. Any other
        // mapper, or none, fails the build with ERR_REVERSE_PROPERTY_NOT_FOUND.
        if (!(m instanceof SpecResourceReferencePropertyMapper)) {
            throw new LocalizedIllegalArgumentException(
                    ERR_REVERSE_PROPERTY_NOT_FOUND.get(propertyName, resourceType.getResourceId()));
        }

        foreignReferenceMapper = (SpecResourceReferencePropertyMapper) m;
        dnAttribute = foreignReferenceMapper.ldapAttributeName;
        // Registers the name-and-JSON matching rule as a supported extended-match operator of the
        // referenced resource.
        resourceType.addSupportedExtendedMatchFilterOperator(foreignReferenceMapper.nameAndJsonQueryMatchingRule());
        // Multi-valued properties become a collection sub-resource and single-valued ones a
        // singleton; isCollection on it later picks the search scope.
        virtualSubResource =
                isMultiValued() ? new ReverseReferenceSubResource(resourceType, this, propertyName)
                                : new ReverseReferenceSingletonSubResource(resourceType,this, propertyName);
    }

    SubResource toVirtualSubResource() {
        return virtualSubResource;
    }

    @Override
    boolean collectSortKeys(final Context context,
                            final JsonPointer matchedPath,
                            final JsonPointer remainingPath,
                            final boolean isReverseOrder,
                            final List<org.braledex.opendj.ldap.SortKey> ldapSortKeys,
                            final List<LocalSortKey> localSortKeys) {
        // The foreign reference mapper fills the sort key lists first, using the referencing
        // resource's mapper. In plain DN mode its result is final.
        final boolean result = foreignReferenceMapper.collectSortKeys(context,
                                                                      matchedPath,
                                                                      remainingPath,
                                                                      isReverseOrder,
                                                                      ldapSortKeys,
                                                                      localSortKeys,
                                                                      foreignMapper);
        if (!isNameAndJson()) {
            return result;
        }

        // In name-and-JSON mode the key is resolved again against the referencing resource. The
        // target prefix is removed, and the first property's mapper adds only server-side keys,
        // because its local keys go into a throwaway list. The method returns false when that
        // property has no mapper, whatever the first call returned.
        final JsonPointer path = removePrefixIfTarget(remainingPath);
        final PropertyMapper propertyMapper = foreignMapper.getPropertyMapperOrNull(path.get(0));

        return (propertyMapper != null
                && propertyMapper.collectSortKeys(context,
                                                  rootPtr(),
                                                  path.relativePointer(),
                                                  isReverseOrder,
                                                  ldapSortKeys,
                                                  new ArrayList<>(1)));
    }

    @Override
    Maybe<Filter> toLdapFilter(final Context context,
                               final Resource resource,
                               final JsonPointer matchedPath,
                               final JsonPointer remainingPath,
                               final ComparisonQueryFilter queryFilter) {
        // Base DN of the referencing entries, resolved per request from the context.
        Dn baseDn = resourceReference.resolveReferencedBaseDn(context);
        if (foreignReferenceMapper.isNameAndJson()) {
            // For name-and-JSON references, a path under the target field filters the referencing
            // entries themselves, with its leading token dropped. Any other path filters the JSON
            // stored with each reference value.
            return FIELD_CONTENT_TARGET_PTR.isPrefixOf(remainingPath)
                    ? toLdapFilterForName(context, baseDn, remainingPath.relativePointer(), queryFilter)
                    : toLdapFilterForJsonProperty(context, baseDn, remainingPath, queryFilter);
        }
        // Plain DN references carry only names, so every path filters the referencing entries.
        return toLdapFilterForName(
                context, baseDn, remainingPath, queryFilter);
    }

    private Maybe<Filter> toLdapFilterForJsonProperty(
            Context context, Dn baseDn, JsonPointer remainingPath, ComparisonQueryFilter queryFilter) {
        // Builds a filter over the JSON part of the reference attribute values.
        Filter filter = foreignReferenceMapper.queryJsonField(queryFilter.toQueryFilter(remainingPath));
        // The matched-values control makes the server return only the reference values that match
        // the same filter. DNs are therefore collected only from matching values, not from every
        // value of a matching entry.
        Control control = MatchedValuesRequestControl.newControl(
                true, List.of(filter));
        return toEqualityFilters(context, baseDn, filter, control);
    }

    Maybe<Filter> toLdapFilterForName(
            Context context, Dn baseDn, JsonPointer remainingPath, ComparisonQueryFilter queryFilter) {
        // The referencing resource turns the query into an LDAP filter; the entries it selects
        // supply the referenced DNs.
        return resourceType.toLdapFilter(context, queryFilter.toQueryFilter(remainingPath))
                           .flatMapMaybe(f ->toEqualityFilters(context, baseDn, f,null));
    }

    private Maybe<Filter> toEqualityFilters(
            Context context, Dn baseDn, Filter filter, Control optionalControl) {
        // Constant filters are returned unchanged with no search, since they already say whether
        // every entry matches or none does. The comparison is by identity.
        if (filter == alwaysFalse() || filter == alwaysTrue()) {
            return Maybe.just(filter);
        }
        LdapClientSocket socket = ldapClientSocketFrom(context);
        SearchRequest searchRequest = singleLevelSearchRequest(baseDn, filter, optionalControl);
        // Counts distinct referenced DNs across the whole stream, which caps the size of the OR
        // built at the end.
        AtomicInteger dnReferenceesCounter = new AtomicInteger();
        // The result is one entryDN equality per distinct referenced DN, joined in one OR; for
        // example, two DNs give an OR of two equalities. With no matches, the OR has no terms.
        return socket.search(searchRequest)
                      .compose(entries -> traceMultipleSearch(context, resourceType, searchRequest, entries))
                      .concatMap(reference -> {
                               // A referencing entry without the reference attribute contributes
                               // nothing.
                               final Attribute dnReferencee = reference.getAttribute(dnAttribute);

                               // Each value yields one candidate. It is then decoded to its DN
                               // alone, dropping any JSON part, so distinct compares DNs.
                               return dnReferencee != null
                                       ? Flowable.fromIterable(dnReferencee)
                                       : Flowable.empty();
                       })
                       .map(nameAndJson -> JsonSchema.byteStringToNameWithoutJson(getDefaultSchema(), nameAndJson))
                       .distinct()
                       .doOnNext(dn -> {
                               // Counting happens after distinct, so three referencing entries
                               // pointing to the same DN count once. The 1001st distinct DN fails
                               // the stream with BadRequestException carrying
                               // ERR_TOO_MANY_ENTRIES_FOUND.
                               if (dnReferenceesCounter.incrementAndGet() > 1000) {
                                   throw new BadRequestException(
                                       ERR_TOO_MANY_ENTRIES_FOUND.get(1000).toString());
                               }
                       })
                       .map(dnReferencee -> equality(ENTRY_DN_ATTRIBUTE, dnReferencee))
                       .toList()
                       .mapOptional((List<Filter> f)-> Optional.of(Filter.or(f)));
    }

    private SearchRequest singleLevelSearchRequest(Dn baseDn, Filter filter, Control optionalControl) {
        // Single-level search under the base DN that ANDs the configured filter, the query filter
        // and a presence test on the reference attribute. It asks for that attribute only, since
        // only its values are used.
        SearchRequest search = newSearchRequest(baseDn,
                                  SearchScope.SINGLE_LEVEL,
                                  and(this.filter, filter, present(dnAttribute)),
                                   dnAttribute);
        // The control is optional: JSON property filters pass a matched-values control and name
        // filters pass null.
        if (optionalControl != null) {
            search.addControl(optionalControl);
        }
        return search;
    }

    /**
     * Reads every reference to this entry with no extra query filter. The results are reduced to a
     * single value or a list according to the multi-valued setting.
     */
    @Override
    Maybe<JsonValue> read(final Context context,
                          final Resource resource,
                          final JsonPointer matchedPath,
                          final Collection<JsonPointer> requestedFields,
                          final Entry e) {
        // References are then selected only by this entry's DN, with no query operators and the
        // READ type.
        traceMapping(context, matchedPath, resourceType, e, foreignPropertyName);
        return filteredRead(context, matchedPath, requestedFields, alwaysTrue(),
                            e.getName(), QueryOperators.NO_QUERY_OPERATORS, QueryType.READ)
                .toList()
                .flatMapMaybe(values -> reduceValues(isMultiValued(), values));
    }

    Flowable<Map<String, Object>> filteredRead(Context context,
                                                       JsonPointer matchedPath,
                                                       Collection<JsonPointer> requestedFields,
                                                       Filter ldapFilter,
                                                       Dn referencedEntryDn,
                                                       QueryOperators queryOperators,
                                                       QueryType queryType) {

        // Name-and-JSON references need per-value filtering and merging, so they take a separate
        // path; plain DN references only need entry lookups.
        return isNameAndJson()
               ? filteredReadNameAndJson(context, matchedPath, requestedFields, ldapFilter, referencedEntryDn, queryOperators, queryType)
               : filteredReadDnOnly(context, matchedPath, requestedFields, ldapFilter, referencedEntryDn, queryOperators);
    }

    private Flowable<Map<String, Object>> filteredReadNameAndJson(final Context context,
                                                                  final JsonPointer matchedPath,
                                                                  final Collection<JsonPointer> requestedFields,
                                                                  final Filter ldapFilter,
                                                                  final Dn referencedEntryDn,
                                                                  final QueryOperators queryOperators,
                                                                  final QueryType queryType) {
        // Requested fields below this property. None means nothing under it was asked for, so no
        // search runs.
        Set<JsonPointer> subPaths = computeSubPaths(matchedPath, requestedFields);
        if (subPaths.isEmpty()) {
            return Flowable.empty();
        }
        // The id field is added to the kept fields, as the local pager orders values by _id.
        subPaths.add(FIELD_CONTENT_ID_PTR);

        traceMapping(context,
                     !matchedPath.isEmpty() ? matchedPath : ptr(foreignPropertyName),
                     resourceType,
                     filter,
                     foreignPropertyName);

        // Sort keys on target fields need attributes of the referencing entry, so they join the
        // requested fields when the LDAP attributes are chosen.
        final List<JsonPointer> sortKeysOnTargetField = queryOperators.sortKeys.sortKeysOnTargetField();
        final Set<JsonPointer> requestedFieldsOnTargetEntry =
                SpecResourceReferencePropertyMapper.requestedFieldsOnTargetEntry(
                        Stream.concat(subPaths.stream(), sortKeysOnTargetField.stream()));
        Set<String> requestedLdapAttributes = resourceType.getLdapAttributes(matchedPath.relativePointer(),
                                                                             requestedFieldsOnTargetEntry);
        // Records whether the caller asked for the reference attribute itself, before it is added
        // below for internal use.
        boolean nameAndJsonAttributeRequested = requestedLdapAttributes.contains(dnAttribute);
        // Equality filter on the reference attribute holding this entry's DN.
        Filter selectReferencedEntryDnOnly = foreignReferenceMapper.toEqualityFilterWithDnValue(referencedEntryDn);
        // A query using the name-and-JSON matching rule already selects this entry's DN in its
        // filter, so the extra equality term is only added for the other query types. The
        // configured search filter always applies.
        Filter newFilter = queryType != QueryType.QUERY_FILTER_WITH_NAME_AND_JSON_QUERY_MATCHING_RULE
                           ? and(this.filter, ldapFilter, selectReferencedEntryDnOnly)
                           : and(this.filter, ldapFilter);

        // The reference attribute is always requested, since mapEntryAndJson reads every value of
        // it. toArray copies the set, so removing it from the set later does not change the search
        // attributes.
        requestedLdapAttributes.add(dnAttribute);
        // Collection sub-resources search one level under the base DN; singletons search the whole
        // subtree.
        SearchRequest searchRequest = newSearchRequest(resourceReference.resolveReferencedBaseDn(context),
                                                       virtualSubResource.isCollection() ? SearchScope.SINGLE_LEVEL
                                                                                         : SearchScope.WHOLE_SUBTREE,
                                                       newFilter,
                                                       requestedLdapAttributes.toArray(new String[0]));
        boolean returnReferenceAsTargetField = returnResourceReferenceAsTargetField(matchedPath, requestedFields);
        // The referencing entry must be read and mapped for queries, for sorting on target fields,
        // or when the target field is returned. A plain READ asking only for JSON can use the
        // reference values alone.
        boolean needToReadTarget = queryType != QueryType.READ
                                   || !sortKeysOnTargetField.isEmpty()
                                   || returnReferenceAsTargetField;
        // The whole reference attribute is returned when it was requested or when the target field
        // is returned.
        boolean returnTargetRefField = nameAndJsonAttributeRequested || returnReferenceAsTargetField;

        // Otherwise the matched-values control keeps every value of the other attributes, through
        // presence filters, but only the reference values naming this entry. The reference
        // attribute is removed from the set first, so it gets no presence filter.
        if (!returnTargetRefField) {
            requestedLdapAttributes.remove(dnAttribute);
            searchRequest.addControl(returnOnlyValuesFor(selectReferencedEntryDnOnly, requestedLdapAttributes));
        }
        final boolean nullOnMissingProperties = returnNullOnMissingProperties(context);
        // Adds a server-side sort control when the sort keys allow it.
        queryOperators.sortKeys.addServerSideSortControlIfNeeded(searchRequest);
        // With server-side paging or sorting, the server is asked for every entry up to the end of
        // the requested page. Values are then filtered locally, so the local pager below can re-cut
        // the page itself.
        if (queryOperators.isServerSidePagingOrSortingRequested()) {
            QueryOperators queryOperatorsForServerPagination =
                queryOperators.withQueryRequest(askForLeadingAndPagedResults(queryOperators.queryRequest));
            // Order of steps: page from the server, trace, count entries in the local pager, and
            // map each entry's matching values, emitted in entry order. The local pager then
            // re-cuts the page and issues the client cookie; local sort and page follow, and each
            // value is trimmed to the requested fields.
            return paginate(context, searchRequest, queryOperatorsForServerPagination).compose(entries ->
                  traceMultipleSearch(context, resourceType, searchRequest, entries))
                  .onBackpressureBuffer()
                  .compose(queryOperators.reverseReferenceNameAndJsonLocalPager::countEntries)
                  .concatMapEager(referencee -> mapEntryAndJson(context, matchedPath, requestedFieldsOnTargetEntry, referencee,
                                nullOnMissingProperties, needToReadTarget,
                                filterNameAndJson(referencedEntryDn, queryOperators.filterJson),
                                queryOperators.reverseReferenceNameAndJsonLocalPager),
                                  INNER_REQUESTS_CONCURRENCY,
                                  1)
                  .compose(json -> queryOperators.reverseReferenceNameAndJsonLocalPager.paginate(context,
                                                                                                 searchRequest,
                                                                                                 queryOperatorsForServerPagination,
                                                                                                 this,
                                                                                                 json))
                  .compose(queryOperators.localSortAndPage)
                  .map(json -> foreignReferenceMapper.retainKeys(subPaths, json, nullOnMissingProperties));
        }
        // Without server paging or sorting, every matching entry is fetched and the local pager
        // cuts the page from the values ordered by _id. onBackpressureBuffer lets the search emit
        // faster than the eager mapping requests. concatMapEager maps up to
        // INNER_REQUESTS_CONCURRENCY entries at once with prefetch 1 but still emits results in
        // search order.
        return ldapClientSocketFrom(context).search(searchRequest)
                      .compose(entries -> traceMultipleSearch(context, resourceType, searchRequest, entries))
                      .onBackpressureBuffer()
                      .concatMapEager(referencee -> mapEntryAndJson(context, matchedPath, requestedFieldsOnTargetEntry, referencee,
                                      nullOnMissingProperties,needToReadTarget,
                                      filterNameAndJson(referencedEntryDn, queryOperators.filterJson),
                                      queryOperators.reverseReferenceNameAndJsonLocalPager),
                                      INNER_REQUESTS_CONCURRENCY,
                                      1)
                      .compose(filteredJson -> queryOperators.reverseReferenceLocalPager
                                    .paginate(filteredJson, compareJsonId()))
                      .compose(queryOperators.localSortAndPage)
                      .map(json -> foreignReferenceMapper.retainKeys(subPaths, json, nullOnMissingProperties));
    }

    /**
     * Example: offset 20 and page size 10 become offset 0 and page size 30. The server returns the
     * first 30 entries, and the local pager recuts the page after filtering the values.
     */
    private QueryRequest askForLeadingAndPagedResults(QueryRequest queryRequest) {
        return copyOfQueryRequest(queryRequest)
                .setPagedResultsOffset(0)
                .setPageSize(queryRequest.getPagedResultsOffset() + queryRequest.getPageSize());
    }

    /**
     * Orders JSON values by the string form of their _id.
     */
    private static Comparator<Map<String, Object>> compareJsonId() {
        return Comparator.comparing(SpecReverseResourceReferencePropertyMapper::getJsonId);
    }

    /**
     * Reads _id through toString, so non-string ids compare by their text.
     */
    static String getJsonId(Map<String, Object> json) {
        return json.get("_id").toString();
    }

    private Flowable<Map<String, Object>> mapEntryAndJson(final Context context,
                                                          final JsonPointer matchedPath,
                                                          final Collection<JsonPointer> requestedFields,
                                                          final Entry referencee,
                                                          final boolean returnNullOnMissingProperties,
                                                          final boolean needToReadTarget,
                                                          final Predicate<Pair<Dn, Object>> filterNameAndJson,
                                                          final ReverseReferenceNameAndJsonLocalPager
                                                                reverseReferenceNameAndJsonLocalPager) {
        // Every value of the reference attribute, which the search always requests.
        final Attribute nameAndJsons = referencee.getAttribute(dnAttribute);

        // Without the target, each value is decoded into a DN and JSON pair. A pair is kept only
        // when it names the referenced entry and passes the JSON filter; it is then recorded by
        // the local pager and returned as its JSON map.
        if (!needToReadTarget) {
            return Flowable.fromIterable(nameAndJsons)
                           .map(encodedNameAndJson -> byteStringToNameAndJson(getDefaultSchema(), encodedNameAndJson))
                           .filter(filterNameAndJson)
                           .compose(nameAndJson -> reverseReferenceNameAndJsonLocalPager.trackFilteredJson(referencee,
                                                                                                           nameAndJson))
                           .map(nameAndJson -> (Map<String, Object>) nameAndJson.getSecond());
        }

        // With the target, the referencing entry is mapped once, and each matching value yields
        // its own result merging the entry with that value's JSON and the entry's etag. An entry
        // with two matching values gives two results.
        return mapEntry(context, matchedPath, requestedFields, referencee)
                       .concatMap(ref -> Flowable.fromIterable(nameAndJsons)
                                        .map(encodedNameAndJson ->
                                             byteStringToNameAndJson(getDefaultSchema(), encodedNameAndJson))
                                        .filter(filterNameAndJson)
                                        .compose(nameAndJson -> reverseReferenceNameAndJsonLocalPager
                                                     .trackFilteredJson(referencee, nameAndJson))
                                        .map(nameAndJson -> appendJsonPropertyTo(ref,
                                                                                 nameAndJson.getSecond(),
                                                                                 returnNullOnMissingProperties,
                                                                                 getParentEtagOrNull(resourceType,
                                                                                                     referencee))));
    }

    private Flowable<Map<String, Object>> mapEntry(final Context context,
                                                   final JsonPointer matchedPath,
                                                   final Collection<JsonPointer> requestedFields,
                                                   final Entry referencee) {
        // Reads through the referencing resource's mapper; an empty read yields no result for the
        // entry.
        return foreignMapper.read(context, resourceType, matchedPath, requestedFields, referencee)
                            .map(JsonValue::asMap)
                            .toFlowable();
    }

    private Map<String, Object> appendJsonPropertyTo(final Map<String, Object> result,
                                                     final Object json,
                                                     final boolean returnNullOnMissingProperty,
                                                     final String parentEtag) {
        // Merges into a copy because the same mapped entry is reused for every value of that
        // entry, so the values do not share one map. When appendJsonPropertyName returns false,
        // the entry map is returned unchanged.
        if (foreignReferenceMapper.appendJsonPropertyName(json, returnNullOnMissingProperty)) {
            return foreignReferenceMapper.appendJsonPropertyTo(
                    new LinkedHashMap<>(result), json, returnNullOnMissingProperty, parentEtag);
        }

        return result;
    }

    private Predicate<Pair<Dn, Object>> filterNameAndJson(
            final Dn dn, final Predicate<Map<String, Object>> filterJson) {
        // A value passes only when its DN equals the referenced entry's DN and its JSON, taken as
        // a map, satisfies the query's JSON predicate.
        return nameAndJson -> dn.equals(nameAndJson.getFirst()) && filterJson.test((Map<String, Object>) nameAndJson.getSecond());
    }

    private Flowable<Map<String, Object>> filteredReadDnOnly(
            Context context,
            JsonPointer matchedPath,
            Collection<JsonPointer> requestedFields,
            Filter ldapFilter,
            Dn referencedEntryDn,
            QueryOperators queryOperators) {
        // As in the name-and-JSON path, no requested sub-field means no search, and the id field
        // is always kept.
        Set<JsonPointer> subPaths = computeSubPaths(matchedPath, requestedFields);
        if (subPaths.isEmpty()) {
            return Flowable.empty();
        }
        subPaths.add(FIELD_CONTENT_ID_PTR);

        traceMapping(context, matchedPath, resourceType, filter, foreignPropertyName);
        // Local sort keys add their fields to the requested attributes, because sorting happens on
        // the mapped JSON.
        List<JsonPointer> sortKeysFields = queryOperators.localSortKeysFields();
        Set<String> requestedLdapAttributes = resourceType.getLdapAttributes(matchedPath.relativePointer(),
                Stream.concat(subPaths.stream(), sortKeysFields.stream()).collect(Collectors.toSet()));
        // The search ANDs the configured filter, the query filter and an equality on the reference
        // attribute with this entry's DN; the scope follows the sub-resource kind.
        SearchRequest searchRequest = newSearchRequest(resourceReference.resolveReferencedBaseDn(context),
                                                       virtualSubResource.isCollection() ? SearchScope.SINGLE_LEVEL
                                                       : SearchScope.WHOLE_SUBTREE, and(this.filter, ldapFilter,
                       foreignReferenceMapper.toEqualityFilterWithDnValue(referencedEntryDn)),
                                                       requestedLdapAttributes.toArray(new String[0]));

        // The returned sort key state tells whether sorting must still happen locally, which
        // decides how findReferences pages.
        QueryOperators.SortKeys sortKeys = queryOperators.sortKeys.addServerSideSortControlIfNeeded(searchRequest);
        // Entries are mapped eagerly but emitted in search order, then sorted and paged locally
        // and trimmed to the requested fields.
        return findReferences(context, searchRequest, queryOperators, sortKeys.isLocalSortingRequested())
                .compose(entries -> traceMultipleSearch(context, resourceType, searchRequest, entries))
                .onBackpressureBuffer()
                .concatMapEager(referencee -> mapEntry(context, matchedPath, requestedFields, referencee),
                                INNER_REQUESTS_CONCURRENCY, 1)
                .compose(queryOperators.localSortAndPage)
                .map(json -> foreignReferenceMapper.retainKeys(subPaths, json, returnNullOnMissingProperties(context)));
    }

    Flowable<SearchResultEntry> findReferences(final Context context,
                                               final SearchRequest searchRequest,
                                               final QueryOperators queryOperators,
                                               boolean localSortingRequested) {
        // Server-side paging is used only when paging is requested and no local sort is needed. A
        // local sort needs every entry, so in that case a plain search runs.
        return queryOperators.pagingRequested() && !localSortingRequested
                ? paginate(context, searchRequest, queryOperators)
                : ldapClientSocketFrom(context).search(searchRequest);
    }

    Flowable<SearchResultEntry> paginate(Context context, SearchRequest searchRequest, QueryOperators queryOperators) {
        LdapClientSocket socket = ldapClientSocketFrom(context);
        // Keeps only entries, counting each one. The final result is consumed to update the
        // response's cookie and total count, then dropped.
        return paginate(socket, searchRequest, queryOperators).filter(response ->
                         updateCookieAndTotalCount(queryOperators, response))
                       .cast(SearchResultEntry.class);
    }

    private boolean updateCookieAndTotalCount(QueryOperators queryOperators, Response response) {
        if (response instanceof SearchResultEntry) {
            queryOperators.queryResponseBuilder.incrementTotalCount();
            return true;
        }
        if (response instanceof Result) {
            // Decodes the result's controls with the configured decode options and passes the
            // client's cookie along.
            SubResourceImpl.setCookieAndTotalCount(queryOperators.queryResponseBuilder,
                                                   response,
                                                   virtualSubResource.rest2Ldap.getOptions().get(DECODE_OPTIONS),
                                                   queryOperators.pagedResultsCookie());
            return false;
        }
        // Any other response type is dropped with no side effect.
        return false;
    }

    private Flowable<Response> paginate(LdapClientSocket socket, SearchRequest searchRequest, QueryOperators queryOperators) {
        int pagedResultsOffset = queryOperators.pagedResultsOffset();
        int pageSize = queryOperators.pageSize();

        // Zero offset and zero page size mean no paging, so the request is sent as is.
        if (pagedResultsOffset == 0 && pageSize == 0) {
            return socket.send(searchRequest);
        }

        String clientCookie = queryOperators.pagedResultsCookie();
        // With server-side paging or sorting, the client cookie is one issued by the local pager and
        // must be turned back into the server's cookie before use.
        if (queryOperators.isServerSidePagingOrSortingRequested()) {
            // With server-side paging or sorting, the client cookie is replaced by the server
            // cookie decoded from it.
            clientCookie =
                    queryOperators.reverseReferenceNameAndJsonLocalPager.decodeServerCookie(clientCookie);
        }
        // Holds the server cookie between the two searches. Without a client cookie it starts
        // empty, which asks the server for the first page.
        AtomicReference<ByteString> internalCookieRef =
                new AtomicReference<>(clientCookie != null ? valueOfBase64(clientCookie)
                                                                           : ByteString.empty());

        // With no offset, one paged search with the requested size and cookie is enough.
        if (pagedResultsOffset == 0) {
            return socket.send(addPagingControl(searchRequest, pageSize, internalCookieRef));
        }

        // Skip the leading entries without returning any attribute, only to obtain the cookie of the requested page.
        SearchRequest skippedEntriesSearch = copyOfSearchRequest(searchRequest);
        // Requesting only 1.1 makes the server return entries with no attributes, keeping the
        // skipping search cheap.
        skippedEntriesSearch.getAttributes().clear();
        skippedEntriesSearch.addAttribute("1.1");

        // Example: offset 20 and page size 10. The first search pages 20 entries and stores the
        // cookie from its result. An empty cookie means the results ended within the offset, so
        // nothing is returned; otherwise a second search asks for 10 entries with that cookie.
        // defer delays reading the cookie until the first search has completed.
        return socket.send(addPagingControl(skippedEntriesSearch, pagedResultsOffset, internalCookieRef))
                     .filter(response ->setInternalCookieRef(response, internalCookieRef))
                     .ignoreElements()
                     .andThen(Flowable.defer(() -> internalCookieRef.getPlain().isEmpty()
                            ? Flowable.<Response>empty()
                            : socket.send(addPagingControl(searchRequest, pageSize, internalCookieRef))));
    }

    private SearchRequest addPagingControl(SearchRequest searchRequest,
                                           int pageSize,
                                           AtomicReference<ByteString> internalCookieRef) {
        // The control is marked critical and takes the cookie as it is at call time.
        final SimplePagedResultsControl pagingControl = SimplePagedResultsControl.newControl(true,
                                                                                             pageSize,
                                                                                             internalCookieRef.getPlain());

        // Works on a copy, so the caller's request never keeps a paging control.
        return copyOfSearchRequest(searchRequest).addControl(pagingControl);
    }

    private boolean setInternalCookieRef(final Response response, final AtomicReference<ByteString> internalCookieRef)
            throws DecodeException {
        // Only the final result carries the paged results control. A result without it leaves an
        // empty cookie, which stops paging; entries are filtered out.
        if (response instanceof Result) {
            final SimplePagedResultsControl control = response.getControl(
                    SimplePagedResultsControl.DECODER, virtualSubResource.rest2Ldap.getOptions().get(DECODE_OPTIONS));

            internalCookieRef.setPlain(control != null ? control.getCookie() : ByteString.empty());
            return true;
        }
        return false;
    }

    boolean isNameAndJson() {
        // Delegates to the foreign reference mapper, so it works only after build.
        return foreignReferenceMapper.isNameAndJson();
    }

    Filter queryJsonField(final QueryFilter<JsonPointer> queryFilter) {
        return foreignReferenceMapper.queryJsonField(queryFilter);
    }

    QueryFilter<JsonPointer> nameAndJsonQueryFilterMatch(final QueryFilter<JsonPointer> queryFilter, final Dn dn) {
        // Builds an extended-match filter on the foreign property with the name-and-JSON matching
        // rule. Its value is the query filter's text in parentheses followed directly by the DN.
        return QueryFilter.extendedMatch(ptr(foreignPropertyName),
                                         foreignReferenceMapper.nameAndJsonQueryMatchingRule(),
                                         "(" + queryFilter + ")" + dn);
    }

    private Control returnOnlyValuesFor(final Filter selectReferencedEntryDnOnly,
                                        final Set<String> otherRequestedLdapAttributes) {
        // Sized for one presence filter per other attribute plus the DN equality. Presence filters
        // keep every value of each listed attribute, while the equality keeps only the reference
        // values naming this entry.
        Collection<Filter> filters = new ArrayList<>(otherRequestedLdapAttributes.size() + 1);

        otherRequestedLdapAttributes
                .forEach(attribute -> filters.add(Filter.present(attribute)));
        filters.add(selectReferencedEntryDnOnly);

        return MatchedValuesRequestControl.newControl(true, filters);
    }

    /**
     * Adds nothing: this property's values come from other entries, not from attributes of the
     * entry being mapped.
     */
    @Override
    void collectLdapAttributes(JsonPointer matchedPath, JsonPointer remainingPath, Set<String> ldapAttributes) {
    }

    @Override
    boolean isRequired() {
        // Never required, because its value is computed from other entries.
        return false;
    }

    @Override
    Flowable<Attribute> create(Context context, Resource resource, JsonPointer matchedPath, JsonValue v) {
        // Read-only on create: an absent value is accepted with no attributes, and any supplied
        // value fails with ERR_CREATION_READ_ONLY_FIELD.
        return v == null
                ? Flowable.<Attribute>empty()
                : Flowable.<Attribute>error(newBadRequestException(ERR_CREATION_READ_ONLY_FIELD.get(matchedPath)));
    }

    @Override
    Flowable<Modification> patch(Context context,
                                  Resource resource,
                                  JsonPointer matchedPath,
                                  PatchOperation operation) {
        // Every patch fails, whatever the operation.
        return Flowable.<Modification>error(newBadRequestException(ERR_MODIFY_READ_ONLY_FIELD.get("patch", matchedPath)));
    }

    @Override
    Flowable<Modification> update(Context context, Resource resource, JsonPointer matchedPath, Entry e, JsonValue v,
                                  String revision) {
        // Updates produce no modification, and the supplied value is ignored.
        return Flowable.<Modification>empty();
    }

    @Override
    JsonValue toJsonSchema() {
        // The schema is a $ref to the definition named after the referenced resource id.
        return json(object(field("$ref", "#/definitions/" + resourceType.getResourceId())));
    }

    /**
     * Steers filteredReadNameAndJson: any type other than READ forces reading the referencing
     * entry, and only the matching-rule type leaves out the DN equality term.
     */
    enum QueryType {
        READ,
        QUERY_FILTER_ON_TARGET_FIELD,
        QUERY_FILTER_WITH_NAME_AND_JSON_QUERY_MATCHING_RULE;
    }
}
