/*
 * Maps a JSON property that points at entries of another resource onto one LDAP attribute. Each
 * attribute value holds either a plain DN or, when isNameAndJson is set, a DN together with a JSON
 * object of link properties. The referenced resource's own entry appears under "_target". build
 * must run before any other mapping call, because it resolves the referenced resource, picks the
 * primary-key attribute and creates the virtual sub-resource. On write, each JSON value is mapped
 * through the referenced resource's mapper, and its primary-key value is searched for under the
 * referenced base DN to get the DN to store. On read, each stored value is decoded and the target
 * entry is fetched by a base-object search when needed, and query filters are turned into LDAP
 * filters by searching the referenced base and OR-ing matches on the found DNs.
 */
package org.braledex.opendj.rest2ldap;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonPointer.rootPtr;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Resources.FIELD_VALUE_ALL_PTR;
import static org.braledex.opendj.ldap.Filter.alwaysTrue;
import static org.braledex.opendj.ldap.Filter.objectClassPresent;
import static org.braledex.opendj.ldap.Filter.or;
import static org.braledex.opendj.ldap.SearchScope.BASE_OBJECT;
import static org.braledex.opendj.ldap.SearchScope.SINGLE_LEVEL;
import static org.braledex.opendj.ldap.messages.Requests.newSearchRequest;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.FIELD_CONTENT_ID_PTR;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.FIELD_CONTENT_TARGET_PTR;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.ID_FIELDS;
import static org.braledex.opendj.rest2ldap.QueryOperators.NO_QUERY_OPERATORS;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PRIMARY_KEY_NOT_FOUND;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_REFERENCE_CANNOT_BE_UPDATED;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_REFERENCE_FIELD_AMBIGUOUS;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_REFERENCE_FIELD_DOES_NOT_EXIST;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_REFERENCE_FIELD_MULTIPLE_PRIMARY_KEYS;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_REFERENCE_FIELD_NO_PRIMARY_KEY;
import static org.braledex.opendj.rest2ldap.RoutingContext.newRoutingContext;
import static org.braledex.opendj.rest2ldap.Tracing.traceMapping;
import static org.braledex.opendj.rest2ldap.Tracing.traceMultipleSearch;
import static org.braledex.opendj.rest2ldap.Tracing.traceSingleSearch;
import static org.braledex.opendj.rest2ldap.Utils.ldapClientSocketFrom;
import static org.braledex.opendj.rest2ldap.Utils.newBadRequestException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.braledex.opendj.util.Collections2;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.http.routing.UriRouterContext;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.EntryNotFoundException;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.MultipleEntriesFoundException;
import org.braledex.opendj.ldap.SortKey;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.rest2ldap.schema.JsonSchema;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.braledex.util.query.BaseQueryFilterVisitor;
import org.braledex.util.query.QueryFilter;

/**
 * Set up through the fluent setters, then build; referencedResource, virtualSubResource and
 * primaryKey stay null until build runs, and most mapping methods dereference them.
 */
final class SpecResourceReferencePropertyMapper
        extends AbstractResourceReferencePropertyMapper<SpecResourceReferencePropertyMapper> {
    /**
     * Always added to target-entry reads so resolveTypeAndRead can pick a subtype of the
     * referenced resource from the entry's object classes.
     */
    private static final AttributeDescription OBJECT_CLASS = CoreSchema.getObjectClassAttributeType()
                                                                       .toAttributeDescription();

    private final ResourceReference resourceReference;
    /**
     * When true, each value carries link properties beside the DN, and the referenced entry is
     * nested under "_target"; when false the stored value is the DN alone and the JSON is the
     * referenced entry itself.
     */
    final boolean isNameAndJson;

    /**
     * Set by build from resourceReference; all target searches and filter conversions go through
     * it.
     */
    private Resource referencedResource;
    /**
     * A collection sub-resource for multi-valued attributes, otherwise a singleton one; also
     * passed into rebuilt routing contexts.
     */
    private SubResource virtualSubResource;
    /**
     * Name of the LDAP attribute that the referenced resource maps its ID field to; turned back
     * into an AttributeDescription by getPrimaryKey on each write.
     */
    private String primaryKey;
    /**
     * Extensible matching rule used by queryJsonField for filters that are not extended-match
     * filters, with the whole query filter as its assertion.
     */
    private String jsonFirstComponentMatchingRule =
            JsonSchema.getJsonFirstComponentCaseIgnoreJsonQueryMatchingRule().getNameOrOid();
    /**
     * Ordering rule handed to local sort keys in name-and-JSON mode, where sorting cannot be
     * pushed to the server.
     */
    private String extensibleJsonOrderingMatchingRule =
            JsonSchema.getCaseIgnoreExtensibleJsonOrderingMatchingRule();
    /**
     * Registered by build on the referenced resource as a supported extended-match operator.
     */
    private final String nameAndJsonQueryMatchingRule;
    /**
     * ANDed into every target read and every search under the referenced base DN; alwaysTrue means
     * no extra restriction.
     */
    private Filter filter = Filter.alwaysTrue();


    SpecResourceReferencePropertyMapper(final String ldapAttributeName,
            final String resourceReference,
            final boolean isNameAndJson,
            final String nameAndJsonQueryFilterMatchingRuleName) {
        super(ldapAttributeName);
        this.resourceReference = ResourceReference.newResourceReference(resourceReference);
        this.isNameAndJson = isNameAndJson;
        // requireNonNull makes a null rule name fail here rather than later in build.
        this.nameAndJsonQueryMatchingRule = requireNonNull(nameAndJsonQueryFilterMatchingRuleName);
    }

    @Override
    void build(final Resource resource, final String propertyName) {
        // Needs the owning resource and property name, so it cannot happen in the constructor.
        referencedResource = resourceReference.resolveReferencedResource(resource, propertyName);

        final Set<String> ldapAttributes = new HashSet<>();
        // Asks the referenced mapper which LDAP attributes hold its ID field; these become the
        // primary key used to look up targets on write.
        getReferencedPropertyMapper().collectLdapAttributes(rootPtr(), FIELD_CONTENT_ID_PTR, ldapAttributes);
        // A referenced resource with no attribute behind its ID cannot be looked up, so
        // configuration fails here.
        if (ldapAttributes.isEmpty()) {
            throw new LocalizedIllegalArgumentException(ERR_PRIMARY_KEY_NOT_FOUND.get(propertyName));
        }
        // Only one attribute is kept; if several map the ID, it is whichever the HashSet iterator
        // returns first.
        this.primaryKey = ldapAttributes.iterator().next();
        // Lets query filters on the referenced resource use the name-and-JSON matching rule.
        referencedResource.addSupportedExtendedMatchFilterOperator(nameAndJsonQueryMatchingRule);
        virtualSubResource = isMultiValued() ? new ReferenceSubResource(referencedResource, this, propertyName)
                                             : new ReferenceSingletonSubResource(referencedResource, this, propertyName);
    }

    SubResource toVirtualSubResource() {
        return virtualSubResource;
    }

    public SpecResourceReferencePropertyMapper jsonFirstComponentMatchingRule(
        final String jsonFirstComponentMatchingRule) {
        // Stored as given, with no defaulting, unlike the ordering rule below.
        this.jsonFirstComponentMatchingRule = jsonFirstComponentMatchingRule;
        return getThis();
    }

    public SpecResourceReferencePropertyMapper extensibleJsonOrderingMatchingRule(
        final String extensibleJsonOrderingMatchingRule) {
        // Goes through JsonPropertyMapper.extensibleMatchingRuleOrDefault before being stored.
        this.extensibleJsonOrderingMatchingRule =
            JsonPropertyMapper.extensibleMatchingRuleOrDefault(extensibleJsonOrderingMatchingRule);
        return getThis();
    }

    @Override
    public SpecResourceReferencePropertyMapper searchFilter(final Filter filter) {
        // Throws on null. A filter that is the very instance returned by objectClassPresent is
        // swapped for alwaysTrue, since ANDing it into searches adds nothing; any other filter is
        // kept as is.
        this.filter = requireNonNull(filter) == objectClassPresent() ? alwaysTrue() : filter;
        return getThis();
    }

    @Override
    public SpecResourceReferencePropertyMapper searchFilter(final String filter) {
        return searchFilter(Filter.valueOf(filter));
    }

    @Override
    Maybe<Filter> toLdapFilter(final Context context,
                               final Resource resource,
                               final JsonPointer matchedPath,
                               final JsonPointer remainingPath,
                               final ComparisonQueryFilter queryFilter) {
        // In name-and-JSON mode, paths under the target field query the referenced entry; any
        // other path queries the link JSON stored in this attribute. relativePointer() drops the
        // leading target token, so the rest is a path on the referenced resource.
        if (isNameAndJson) {
            return FIELD_CONTENT_TARGET_PTR.isPrefixOf(remainingPath) ?
                    referencedResource.toLdapFilter(context,
                            queryFilter.toQueryFilter(remainingPath.relativePointer())).flatMapMaybe(
                            ldapFilter -> toEqualityFilterWithDnValues(context, ldapFilter))
                    : Maybe.just(queryJsonField(queryFilter.toQueryFilter(remainingPath)));

        } else {
            // In plain-DN mode the whole remaining path is a path on the referenced resource, and
            // the matching entries' DNs become the filter.
            return referencedResource.toLdapFilter(context,
                            queryFilter.toQueryFilter(remainingPath))
                    .flatMapMaybe(ldapFilter -> toEqualityFilterWithDnValues(context, ldapFilter));
        }
    }

    /**
     * Builds a filter on the link JSON held in this attribute's values. An extended-match filter
     * keeps the client's rule and assertion but ignores its JSON pointer. A complex filter or any
     * other kind sends the whole original query filter, not the sub-filter, as the assertion of
     * jsonFirstComponentMatchingRule.
     */
    Filter queryJsonField(final QueryFilter<JsonPointer> queryFilter) {
        final BaseQueryFilterVisitor<Filter, Void, JsonPointer> filterVisitor
                = new BaseQueryFilterVisitor<>() {
            @Override
            public Filter visitExtendedMatchFilter(final Void ignored,
                                                   final JsonPointer field,
                                                   final String matchingRuleName,
                                                   final Object matchingRuleAssertion) {
                return Filter.extensible(matchingRuleName,
                                         ldapAttributeName,
                                         matchingRuleAssertion,
                                         false);
            }

            @Override
            public Filter visitComplexFilter(final Void ignored,
                                             final JsonPointer subPtr,
                                             final QueryFilter<JsonPointer> subFilter) {
                return extensibleJsonFirstComponentMatchingRule();
            }

            @Override
            protected Filter visitAnyFilter(final Void p) {
                return extensibleJsonFirstComponentMatchingRule();
            }

            private Filter extensibleJsonFirstComponentMatchingRule() {
                return Filter.extensible(jsonFirstComponentMatchingRule,
                                         ldapAttributeName,
                                         queryFilter,
                                         false);
            }
        };
        return queryFilter.accept(filterVisitor, null);
    }

    @Override
    boolean collectSortKeys(final Context context,
                            final JsonPointer matchedPath,
                            final JsonPointer remainingPath,
                            final boolean isReverseOrder,
                            final List<SortKey> ldapSortKeys,
                            final List<LocalSortKey> localSortKeys) {
        // Delegates with the referenced resource's mapper as the fallback mapper.
        return collectSortKeys(
                context, matchedPath, remainingPath, isReverseOrder, ldapSortKeys, localSortKeys,
                getReferencedPropertyMapper()
        );
    }

    boolean collectSortKeys(final Context context,
                            final JsonPointer matchedPath,
                            final JsonPointer remainingPath,
                            final boolean isReverseOrder,
                            final List<SortKey> ldapSortKeys,
                            final List<LocalSortKey> localSortKeys,
                            final PropertyMapper mapper) {
        // Link JSON lives inside the attribute value, so the server cannot sort on it; a local key
        // with the configured ordering rule is added instead and ldapSortKeys is left untouched.
        if (isNameAndJson) {
            localSortKeys.add(JsonPropertyMapper.getLocalSortKey(
                    matchedPath, remainingPath, isReverseOrder, extensibleJsonOrderingMatchingRule)
            );
        } else {
            // Plain DN mode lets the given mapper decide how the path is sorted.
            mapper.collectSortKeys(context, matchedPath, remainingPath, isReverseOrder, ldapSortKeys, localSortKeys);
        }
        // Returns false on both branches, whatever was collected.
        return false;
    }

    @Override
    Flowable<Attribute> getNewLdapAttributes(final Context context,
                                             final Resource resource,
                                             final JsonPointer matchedPath,
                                             final List<Object> newValues) {
        final PropertyMapper mapper = getReferencedPropertyMapper();
        final AttributeDescription primaryKey = getPrimaryKey();

        // concatMapEager keeps results in input order while targets are looked up concurrently.
        // reduce starts from an empty LinkedAttribute, so an empty newValues list still emits one
        // attribute with no values.
        return Flowable.fromIterable(newValues)
                .concatMapEager(value -> {
                    // Throws BadRequestException inside the mapper; RxJava turns it into an error
                    // signal that ends the whole flow.
                    checkValue(context, matchedPath, value);

                    // In name-and-JSON mode only the "_target" object is mapped, so link
                    // properties never reach the referenced mapper.
                    return mapper.create(context, resource, matchedPath,
                                               json(keepOnlyJsonTarget(value)))
                            .filter(attribute -> attribute.getAttributeDescription().equals(primaryKey))
                            .firstElement()
                            .switchIfEmpty(Single.error(() ->
                                            newBadRequestException(ERR_REFERENCE_FIELD_NO_PRIMARY_KEY.get(matchedPath))))
                            .flatMap(primaryKeyAttribute -> fetchReferencedEntry(context, matchedPath, primaryKeyAttribute))
                            .map(name -> buildNameAndJsonAttributeValue(name, removeJsonTarget(value)))
                            .toFlowable();
                })
                .<Attribute>reduce(new LinkedAttribute(ldapAttributeName),
                      (attribute, byteString) -> attribute.put(byteString))
                .toFlowable();
    }

    /**
     * Non-map values pass unchecked. In name-and-JSON mode only "_target" must hold nothing but
     * the ID, so link properties may be set freely; a missing "_target" is not checked here. In
     * plain-DN mode the whole object must be the ID alone.
     */
    private void checkValue(final Context context, final JsonPointer matchedPath, final Object value)
            throws BadRequestException {
        if (value instanceof Map) {
            Map<String, Object> jsonObject = (Map<String, Object>) value;
            if (isNameAndJson) {
                Map<String, Object> target = (Map<String, Object>) jsonObject.get("_target");
                if(target != null) {
                    checkJsonContainsOnlyId(context, matchedPath, target);
                }
            } else {
                checkJsonContainsOnlyId(context, matchedPath, jsonObject);
            }
        }
    }

    private static void checkJsonContainsOnlyId(final Context context,
                                               final JsonPointer matchedPath,
                                               final Map<String, Object> json)
            throws BadRequestException {
        // Example: {"_id":"x"} passes, while {"_id":"x","name":"y"} or {} is rejected, because a
        // reference cannot change fields of the referenced entry.
        if (json.size() == 1 && json.containsKey("_id")) {
            return;
        }
        // The message names the matched URI from the UriRouterContext, so it needs that context in
        // the chain.
        throw newBadRequestException(ERR_REFERENCE_CANNOT_BE_UPDATED.get(
                matchedPath, "/" + context.asContext(UriRouterContext.class).getMatchedUri()));
    }

    /**
     * Changes the given map in place rather than copying it.
     */
    private Object removeJsonTarget(final Object value) {
        if (isNameAndJson) {
            ((Map<String, Object>)value).remove("_target");
        }
        return value;
    }

    private Object keepOnlyJsonTarget(final Object value) {
        // In plain-DN mode the value is passed through untouched.
        return isNameAndJson ? ((Map<String, Object>)value).get("_target") : value;
    }

    private ByteString buildNameAndJsonAttributeValue(final Dn name, final Object jsonObject)
            throws JsonProcessingException {
        // Serialization of the link JSON can throw JsonProcessingException, which ends the write
        // flow as an error.
        return isNameAndJson ? JsonSchema.nameAndJsonToByteString(name, jsonObject) : ByteString.valueOfObject(name);
     }

    @Override
    void collectLdapAttributes(final JsonPointer matchedPath,
                               final JsonPointer remainingPath,
                               final Set<String> ldapAttributes) {
        // Only the reference attribute is read from the parent entry; target attributes come from
        // separate searches in readEntry.
        ldapAttributes.add(ldapAttributeName);
    }

    @Override
    Maybe<JsonValue> read(final Context context,
                          final Resource resource,
                          final JsonPointer matchedPath,
                          final Collection<JsonPointer> requestedFields,
                          final Entry e) {
        traceMapping(context, matchedPath, referencedResource, e, ldapAttributeName);
        // A plain read applies no extra filter and no query operators, then gathers every target
        // before reduceValues picks the JSON shape from the attribute's cardinality.
        return filteredRead(
                context, matchedPath, requestedFields, Single.just(alwaysTrue()), NO_QUERY_OPERATORS, e, false)
                .toList()
                .flatMapMaybe(values -> reduceValues(!attributeIsSingleValued(), values));
    }

    /**
     * Read reference field.
     * @param context request
     * @param matchedPath matched path
     * @param requestedFields Fields to retrieve
     * @param ldapFilterSingle Filter applied when reading the target entries
     * @param queryOperators Operations to filter, sort and paginate the query results
     * @param entry LDAP Entry containing the reference fields.
     * @param queryFilterReadsTarget Whether the query filter reads the contents of the target field
     * @return Flowable of filtered JSON objects.
     */
    Flowable<Map<String, Object>> filteredRead(final Context context,
                                   final JsonPointer matchedPath,
                                   final Collection<JsonPointer> requestedFields,
                                   final Single<Filter> ldapFilterSingle,
                                   final QueryOperators queryOperators,
                                   final Entry entry,
                                   final boolean queryFilterReadsTarget) {
        // An entry without the attribute yields no values, so read completes empty.
        final Attribute references = entry.getAttribute(ldapAttributeName);

        if (references == null) {
            return Flowable.empty();
        }

        final Set<JsonPointer> subPaths;
        // With no requested fields, only the ID fields are returned.
        if (requestedFields.isEmpty()) {
            subPaths = ID_FIELDS;
        } else {
            // Attempt to determine the subset of attributes which need to be processed for all
            // entries.
            final Set<JsonPointer> candidateSubPaths = computeSubPaths(matchedPath, requestedFields);

            // A non-empty result from computeSubPaths is always a fresh mutable set, so adding ID
            // fields here never touches requestedFields.
            if (!candidateSubPaths.isEmpty()) {
                subPaths = candidateSubPaths;
                subPaths.addAll(ID_FIELDS); // Force ID fields
            } else if (requestsRootPtrOrAllPtr(requestedFields, matchedPath)) {
                // A sub entry has been requested.
                subPaths = ID_FIELDS; // Force ID fields
            } else {
                // The property was not requested at all, so no target is read.
                return Flowable.empty();
            }
        }

        final boolean needToReadTarget;
        final Set<JsonPointer> requestedFieldsOnTargetEntry;
        if (isNameAndJson) {
            // Sort keys on the target field need its contents even when the response does not.
            final List<JsonPointer> sortKeysOnTargetField = queryOperators.sortKeys.sortKeysOnTargetField();
            // A target search is needed only if the filter, sorting or the response reads the
            // target; otherwise the stored link JSON alone is returned.
            needToReadTarget = queryFilterReadsTarget
                    || !sortKeysOnTargetField.isEmpty()
                    || returnResourceReferenceAsTargetField(matchedPath, requestedFields);
            requestedFieldsOnTargetEntry =  requestedFieldsOnTargetEntry(
                    Stream.concat(subPaths.stream(), sortKeysOnTargetField.stream()));
        } else {
            // In plain-DN mode there is nothing to return without the target, so each reference is
            // always read.
            needToReadTarget = true;
            requestedFieldsOnTargetEntry = subPaths;
        }
        final Set<String> requestedLdapAttributes
                = referencedResource.getLdapAttributes(matchedPath, requestedFieldsOnTargetEntry);
        // Needed by resolveTypeAndRead to resolve subtypes.
        requestedLdapAttributes.add(OBJECT_CLASS.toString());

        final boolean returnNullOnMissingProperties = Utils.returnNullOnMissingProperties(context);
        // The parent entry's etag is used as "_rev" on links that lack one.
        final String parentEtag = getParentEtagOrNull(context.asContext(RoutingContext.class).getType(), entry);

        return ldapFilterSingle
                .flatMapPublisher(ldapFilter -> {
            // Without a reference pager, every value is decoded, read, filtered and then sorted
            // and paged locally.
            if (queryOperators.noReferenceLocalPager()) {
                return Flowable.fromIterable(references)
                        .map(nameAndJsonBs -> JsonSchema.byteStringToNameAndJson(Schema.getDefaultSchema(), nameAndJsonBs))
                        .concatMapEager(nameAndJson ->
                                readTargetEntryIfRequired(context, needToReadTarget, matchedPath,
                                        requestedFieldsOnTargetEntry, ldapFilter, requestedLdapAttributes,
                                        returnNullOnMissingProperties, parentEtag, nameAndJson),
                                Flowable.bufferSize(),
                                1)
                        .filter(queryOperators.filterJson)
                        .compose(queryOperators.localSortAndPage)
                        .map(json -> retainKeys(subPaths, json, returnNullOnMissingProperties));
                } else {
                    // Read and convert all ByteString to <Name, Object>
                    return Flowable.fromIterable(references)
                            .map(nameAndJsonBs -> Pair.of(nameAndJsonBs,
                                    JsonSchema.byteStringToNameAndJson(Schema.getDefaultSchema(), nameAndJsonBs)))
                            // Drop the expected number of elements
                            .compose(queryOperators.referenceLocalPager::skipToRequestedPage)
                            // Read the target entry if required and inline it.
                            .concatMapEager(bsWithNameAndJson ->
                                            readTargetEntryIfRequired(context, needToReadTarget,
                                                    matchedPath, requestedFieldsOnTargetEntry, ldapFilter,
                                                    requestedLdapAttributes, returnNullOnMissingProperties,
                                                    parentEtag, bsWithNameAndJson.getSecond())
                                            .map(json -> Pair.of(bsWithNameAndJson.getFirst(), json)),
                                    Flowable.bufferSize(),
                                    1)
                            // Filter JSON Objects
                            .filter(bsWithJson -> queryOperators.filterJson.test(bsWithJson.getSecond()))
                            .compose(queryOperators.referenceLocalPager::paginateAfterSkipping)
                            .map(Pair::getSecond)
                            .map(json -> retainKeys(subPaths, json, returnNullOnMissingProperties));
                }
        });
    }

    private Flowable<Map<String, Object>> readTargetEntryIfRequired(
            final Context context, final boolean needToReadTarget,
            final JsonPointer matchedPath,
            final Collection<JsonPointer> requestedFields,
            final Filter filter,
            final Set<String> requestedLdapAttributes,
            final boolean returnNullOnMissingProperties,
            final String parentEtag,
            final Pair<Dn, Object> nameAndJson) {
        // When no read is needed, the stored link JSON is emitted with the parent etag as "_rev"
        // if it has none.
        return needToReadTarget ? readEntry(context, matchedPath,
                requestedFields, filter, requestedLdapAttributes, nameAndJson,
                returnNullOnMissingProperties, parentEtag).toFlowable()
                : Flowable.just(useParentEtagAsRevIfAbsent(nameAndJson.getSecond(), parentEtag));
    }

    boolean isNameAndJson() {
        return isNameAndJson;
    }

    /**
     * Turns response paths into paths on the target entry. A path under the target field loses
     * that prefix, the target field itself becomes empty and is dropped, and paths outside it are
     * dropped. The ID field is always added so each target keeps its identity.
     */
    static Set<JsonPointer> requestedFieldsOnTargetEntry(final Stream<JsonPointer> subPaths) {
        Set<JsonPointer> results = subPaths.filter(FIELD_CONTENT_TARGET_PTR::isPrefixOf)
                       .map(SpecResourceReferencePropertyMapper::removeTargetPrefix)
                       .filter(field -> !field.isEmpty())
                       .collect(Collectors.toSet());
        results.add(FIELD_CONTENT_ID_PTR);
        return results;
    }

    private static JsonPointer removeTargetPrefix(final JsonPointer path) {
        return ReferenceSubResource.removePrefix(path, FIELD_CONTENT_TARGET_PTR);
    }

    Map<String, Object> retainKeys(final Set<JsonPointer> retainedKeys,
                                   final Map<String, Object> map,
                                   final boolean returnNullOnMissingProperties) {
        // The target's fields are trimmed first, because the top-level filter only looks at
        // first-level keys.
        if (isNameAndJson) {
            retainKeysForTargetField(retainedKeys, map, returnNullOnMissingProperties);
        }
        // The cast assumes the filter returns a map for map input.
        return (Map<String, Object>)MapFilter.retainAllKeysAtFirstLevel(retainedKeys,
                returnNullOnMissingProperties).apply(map);
    }

    private void retainKeysForTargetField(final Set<JsonPointer> subPaths,
                                          final Map<String, Object> map,
                                          final boolean returnNullOnMissingProperties) {
        // Only a map-valued "_target" is trimmed; a missing or null target is left as it is.
        Object target = map.get("_target");
        if(target instanceof Map) {
            Map<String, Object> targetObject = (Map<String, Object>)target;
            map.put("_target", MapFilter.retainAllKeysAtFirstLevel(
                    requestedFieldsOnTargetEntry(subPaths.stream()),
                    returnNullOnMissingProperties)
                    .apply(targetObject));
        }
    }

    /**
     * Returns null when the resource has no etag attribute, so links then get no "_rev" fallback.
     */
    static String getParentEtagOrNull(final Resource resource, final Entry entry) {
        final AttributeDescription etagAttribute = resource.getEtagAttribute();
        return etagAttribute != null ? entry.parseAttribute(etagAttribute).asString() : null;
    }

    private boolean requestsRootPtrOrAllPtr(final Collection<JsonPointer> requestedFields,
                                            final JsonPointer matchedPath) {
        // A matched path deeper than one token is checked against its parent; otherwise against
        // the root or the all-fields pointer.
        return matchedPath.size() > 1 ? requestsRootPtrOrAllPtrAtPathLevel(requestedFields, matchedPath) :
                requestsRootPtrOrAllPtrAtFirstLevel(requestedFields);
    }

    private boolean requestsRootPtrOrAllPtrAtPathLevel(final Collection<JsonPointer> requestedFields,
                                                       final JsonPointer matchedPath) {
        final JsonPointer parentPath = matchedPath.parent();
        final JsonPointer parentPathAll = parentPath.concat(FIELD_VALUE_ALL_PTR);
        return requestedFields.contains(parentPath) || requestedFields.contains(parentPathAll);
    }

    private boolean requestsRootPtrOrAllPtrAtFirstLevel(final Collection<JsonPointer> requestedFields) {
        return requestedFields.contains(rootPtr()) || requestedFields.contains(FIELD_VALUE_ALL_PTR);
    }

    private Maybe<Map<String, Object>> readEntry(final Context context,
                                                 final JsonPointer matchedPath,
                                                 final Collection<JsonPointer> requestedFields,
                                                 final Filter filter,
                                                 final Set<String> requestedLdapAttributes,
                                                 final Pair<Dn, Object> nameAndJson,
                                                 final boolean returnNullOnMissingProperty,
                                                 final String parentEtag) {
        // With an empty matched path, the reference string serves as the trace path.
        traceMapping(context, !matchedPath.isEmpty() ? matchedPath : ptr(resourceReference.toString()),
                referencedResource, filter, ldapAttributeName);
        final LdapClientSocket socket = ldapClientSocketFrom(context);
        // Base-object search on the stored DN, so only that one entry can match, and only if both
        // the configured filter and the query filter accept it.
        final SearchRequest request =
                newSearchRequest(nameAndJson.getFirst(), BASE_OBJECT,
                                 Filter.and(this.filter, filter),
                                 requestedLdapAttributes.toArray(new String[0]));

        return socket.searchSingleEntry(request)
                .compose(e -> traceSingleSearch(context, referencedResource, request, e))
                .flatMapMaybe(entry -> resolveTypeAndRead(context, matchedPath, requestedFields, entry))
                .map(json -> appendJsonPropertyTo(json.asMap(), nameAndJson.getSecond(),
                        returnNullOnMissingProperty, parentEtag))
                .onErrorResumeNext(SpecResourceReferencePropertyMapper::onNotFoundComplete);
    }

    /**
     * True when any requested field lies under the target field of this path, or equals this
     * path's all-fields pointer.
     */
    static boolean returnResourceReferenceAsTargetField(final JsonPointer matchedPath,
                                                        final Collection<JsonPointer> requestedFields) {
        final JsonPointer allFieldsPtr = matchedPath.concat(FIELD_VALUE_ALL_PTR);
        final JsonPointer targetPtr = matchedPath.concat(FIELD_CONTENT_TARGET_PTR);

        return requestedFields.stream().anyMatch(field -> targetPtr.isPrefixOf(field)
                                                                      || allFieldsPtr.equals(field));
    }

    /**
     * The given map is changed in place, and "_rev" is set only if absent; a null JSON gets a new
     * map.
     */
    private Map<String, Object> useParentEtagAsRevIfAbsent(final Object json, final String parentEtag) {
        // Without link JSON (null for missing properties), the link holds only _rev and _target.
        final Map<String, Object> jsonProperties = json != null ? (Map<String, Object>) json : new LinkedHashMap<>();
        jsonProperties.computeIfAbsent("_rev", k -> parentEtag);
        return jsonProperties;
    }

    private Maybe<JsonValue> resolveTypeAndRead(final Context context,
                                                final JsonPointer matchedPath,
                                                final Collection<JsonPointer> requestedFields,
                                                final Entry entry) {
        // An entry without objectClass in its attributes is read as the referenced resource
        // itself.
        final Resource resource = entry.containsAnyAttributes(OBJECT_CLASS)
                                          ? referencedResource.resolveTypeFromObjectClasses(entry)
                                          : referencedResource;
        // The routing context is rebuilt for the target entry when the current type is not the
        // referenced resource, so nested mappers see the target's DN and resource.
        Context ctx = referencedResource.equals(context.asContext(RoutingContext.class).getType()) ? context
                : rebuildRoutingContext(context, entry.getName());
        // Reads through the resolved resource's mapper, which may be a subtype's.
        return resource.getPropertyMapper().read(ctx, resource, matchedPath, requestedFields, entry);
    }

    private Context rebuildRoutingContext(Context context, Dn entryDn) {
        return newRoutingContext(resourceReference.getBaseRoutingContext(context), entryDn,
                                           virtualSubResource, referencedResource);
    }

    Map<String, Object> appendJsonPropertyTo(final Map<String, Object> result,
                                                     final Object json,
                                                     final boolean returnNullOnMissingProperty,
                                                     final String parentEtag) {
        // In name-and-JSON mode the link properties become the outer object and the target entry
        // goes under "_target"; otherwise the target entry is the result. With null link JSON and
        // returnNullOnMissingProperty, the outer object holds only "_rev" and "_target".
        if (appendJsonPropertyName(json, returnNullOnMissingProperty)) {
            final Map<String, Object> linkPropertiesWithTarget = useParentEtagAsRevIfAbsent(json, parentEtag);
            linkPropertiesWithTarget.put("_target", result);
            return linkPropertiesWithTarget;
        } else {
            return result;
        }
    }

    boolean appendJsonPropertyName(Object json, boolean returnNullOnMissingProperty) {
        return isNameAndJson && (json != null || returnNullOnMissingProperty);
    }

    private Maybe<Filter> toEqualityFilterWithDnValues(final Context context, final Filter filter) {
        // Identity checks let constant filters pass through without a search.
        if (filter == Filter.alwaysFalse() || filter == Filter.alwaysTrue()) {
            return Maybe.just(filter);
        } else {
            final LdapClientSocket socket = ldapClientSocketFrom(context);
            // Searches one level under the referenced base, with no attributes and a size limit of
            // 1000 entries.
            final SearchRequest request =
                    singleLevelNoAttributesSearchRequest(resolveBaseDn(context), filter).setSizeLimit(1000);

            return socket.search(request)
                    .compose(entries -> traceMultipleSearch(context, referencedResource, request, entries))
                    .map(entry -> toEqualityFilterWithDnValue(((SearchResultEntry) entry).getName()))
                    .toList()
                    .mapOptional(filters -> Optional.of(or(filters)));
        }
    }

    Filter toEqualityFilterWithDnValue(final Dn dn) {
        // In name-and-JSON mode values are not bare DNs, so an extensible match on the DN part is
        // used instead of equality.
        return isNameAndJson ?
                Filter.extensible(JsonSchema.getNameAndJsonMatchingRule().getNameOrOid(), ldapAttributeName, dn, false)
                : Filter.equality(ldapAttributeName, dn);
    }

    private SearchRequest singleLevelNoAttributesSearchRequest(final Dn baseDn, final Filter filter) {
        // The "1.1" attribute list asks for no attributes in LDAP, since only entry names are
        // needed. The configured search filter is ANDed in.
        return Requests.newSearchRequest(baseDn, SINGLE_LEVEL, Filter.and(this.filter, filter), "1.1");
    }

    static Set<JsonPointer> computeSubPaths(final JsonPointer matchedPath,
                                            final Collection<JsonPointer> requestedFields) {
        // At the top level the requested fields are already relative; they are copied into a new
        // mutable set.
        if (matchedPath.isEmpty()) {
            return new HashSet<>(requestedFields);
        } else {
            Set<JsonPointer> relativeFields = Set.of();

            for (final JsonPointer field : requestedFields) {
                // Example: with matchedPath /manager, the field /manager/name becomes /name.
                if (matchedPath.isPrefixOf(field)) {
                    relativeFields = allocateIfNeeded(relativeFields, requestedFields);
                    relativeFields.add(ReferenceSubResource.removePrefix(field, matchedPath));
                } else if (!field.isEmpty()
                        && field.relativePointer(1).equals(FIELD_VALUE_ALL_PTR)
                        && field.parent().equals(matchedPath.parent())) {
                    relativeFields = allocateIfNeeded(relativeFields, requestedFields);
                    relativeFields.add(rootPtr());
                }
            }

            // An empty result is the immutable Set.of(), which callers test before changing it.
            return relativeFields;
        }
    }

    private static Set<JsonPointer> allocateIfNeeded(final Set<JsonPointer> relativeFields,
                                                     final Collection<JsonPointer> fields) {
        // Allocates lazily, sized to the number of requested fields, so paths that match nothing
        // allocate no set.
        return !relativeFields.isEmpty() ? relativeFields : Collections2.newHashSet(fields.size());
    }


    /**
     * Chooses the JSON shape. Zero values give an empty Maybe. One value gives a list when
     * multi-valued, or the object itself. Several values give a list even for a single-valued
     * attribute.
     */
    static Maybe<JsonValue> reduceValues(final boolean isMultiValued,
                                         final List<Map<String, Object>> values) {
        switch (values.size()) {
        case 0: // No entry.
            return Maybe.empty();
        case 1:
            return Maybe.just(json(isMultiValued ? values : values.get(0)));
        default:
            return Maybe.just(json(values));
        }
    }

    private SingleSource<Dn> fetchReferencedEntry(final Context context,
                                                  final JsonPointer matchedPath,
                                                  final Attribute primaryKeyAttribute)
            throws BadRequestException {
        // Exactly one primary-key value is needed to find a single target.
        if (primaryKeyAttribute.isEmpty()) {
            throw newBadRequestException(ERR_REFERENCE_FIELD_NO_PRIMARY_KEY.get(matchedPath));
        }
        if (primaryKeyAttribute.size() > 1) {
            throw newBadRequestException(ERR_REFERENCE_FIELD_MULTIPLE_PRIMARY_KEYS.get(matchedPath));
        }

        final ByteString primaryKeyValue = primaryKeyAttribute.firstValue();
        // Equality search on the primary key, one level under the referenced base DN, with the
        // configured filter ANDed in.
        final Filter filter = Filter.equality(primaryKeyAttribute.getAttributeDescriptionAsString(), primaryKeyValue);
        final LdapClientSocket socket = ldapClientSocketFrom(context);
        SearchRequest request = singleLevelNoAttributesSearchRequest(resolveBaseDn(context), filter);

        return socket.searchSingleEntry(request)
                .compose(e -> traceSingleSearch(context, referencedResource, request, e))
                .map(Entry::getName)
                .onErrorResumeNext(err -> convertError(matchedPath, primaryKeyValue, err));
    }

    private Dn resolveBaseDn(Context context) {
        return resourceReference.resolveReferencedBaseDn(context);
    }

    private AttributeDescription getPrimaryKey() {
        return AttributeDescription.valueOf(primaryKey);
    }

    private static SingleSource<? extends Dn> convertError(final JsonPointer matchedPath,
                                                           final ByteString primaryKeyValue,
                                                           final Throwable err) {
        if (err instanceof EntryNotFoundException) {
            return Single.error(newBadRequestException(
                    ERR_REFERENCE_FIELD_DOES_NOT_EXIST.get(primaryKeyValue, matchedPath)));
        } else if (err instanceof MultipleEntriesFoundException) {
            return Single.error(newBadRequestException(
                    ERR_REFERENCE_FIELD_AMBIGUOUS.get(primaryKeyValue, matchedPath)));
        } else {
            // Other errors keep their original type.
            return Single.error(err);
        }
    }

    private static Maybe<Map<String, Object>> onNotFoundComplete(final Throwable error) {
        // Completes empty only for a missing entry, so readEntry can drop that reference.
        return error instanceof EntryNotFoundException ? Maybe.empty() : Maybe.error(error);
    }

    private PropertyMapper getReferencedPropertyMapper() {
        return referencedResource.getPropertyMapper();
    }

    String nameAndJsonQueryMatchingRule() {
        return nameAndJsonQueryMatchingRule;
    }

    @Override
    SpecResourceReferencePropertyMapper getThis() {
        return this;
    }

    @Override
    JsonValue toJsonSchema() {
        // Points at the referenced resource's schema definition, keyed by its resource id.
        return json(object(field("$ref", "#/definitions/" + referencedResource.getResourceId())));
    }

    @Override
    public String toString() {
        return "reference(" + ldapAttributeName + ")";
    }
}
