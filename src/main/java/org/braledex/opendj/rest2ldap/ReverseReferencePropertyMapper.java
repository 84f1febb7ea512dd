package org.braledex.opendj.rest2ldap;

import static io.reactivex.rxjava3.core.Flowable.fromIterable;
import static java.util.Optional.of;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.opendj.ldap.LinkedHashMapEntry.shallowCopyOfEntry;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.MANDATORY_FIELDS;
import static org.braledex.opendj.rest2ldap.Rest2Ldap.RETURN_NULL_FOR_MISSING_PROPERTIES;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_CREATION_READ_ONLY_FIELD;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_MODIFY_READ_ONLY_FIELD;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_REVERSE_PROPERTY_NOT_FOUND;
import static org.braledex.opendj.rest2ldap.Utils.INNER_REQUESTS_CONCURRENCY;
import static org.braledex.opendj.rest2ldap.schema.JsonSchema.byteStringToNameAndOptionalJson;
import static org.braledex.opendj.rest2ldap.schema.JsonSchema.getInstance;
import static org.braledex.util.Reject.checkNotNull;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.PatchOperation;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.SortKey;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.MatchedValuesRequestControl;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.rest2ldap.LocalSortKeyComparator.LocalSortKey;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;

/**
 * Property mapper that takes another configured resource to map
 * to a collection JSON value.  When an entry is retrieved from
 * the LDAP server a new query is issued to fetch the referenced
 * JSON resource. This query is scoped onto the base DN of the
 * referenced resource, and filtered by the equality filter
 * associated with the reference in the property mapper definition.
 * <p>
 * This property mapper is reversed - it looks at value of a field, specified by
 * {@code foreignPropertyName}, of another resource, specified by {@code resourceReference}.
 */
@SuppressWarnings("javadoc")
public final class ReverseReferencePropertyMapper
        extends PropertyMapper {

    /**
     * The entry DN attribute name, used to build equality filters that select the referenced
     * entries by DN.
     */
    private static final String ENTRY_DN_ATTRIBUTE = CoreSchema.getEntryDNAttributeType()
                                                               .toAttributeDescription()
                                                               .toString();

    private final ResourceReference resourceReference;
    private final String foreignPropertyName;
    /**
     * All the fields below are set by build and stay null until it runs.
     */
    private AbstractReferencePropertyMapper<?> foreignReferenceMapper;
    private Filter filter;
    private String dnAttribute;
    private Resource resourceType;
    private ObjectPropertyMapper foreignMapper;

    ReverseReferencePropertyMapper(final String resourceReference,
            final String referencePropertyName) {
        this.resourceReference = ResourceReference.newResourceReference(resourceReference);
        foreignPropertyName = referencePropertyName;
    }

    /**
     * Sets the search filter used to restrict the set of matching
     * entries.
     *
     * @param filter
     *            The search filter.
     * @return This property mapper.
     */
    public ReverseReferencePropertyMapper searchFilter(final Filter filter) {
        // A null filter is rejected; leaving it unset means no extra restriction.
        this.filter = checkNotNull(filter);

        return this;
    }

    /**
     * Sets the search filter used to restrict the set of matching
     * entries.
     *
     * @param filter
     *            The search filter string representation.
     * @return This property mapper.
     */
    public ReverseReferencePropertyMapper searchFilter(final String filter) {
        return searchFilter(Filter.valueOf(filter));
    }

    @Override
    void build(final Resource resource, final String propertyName) {
        resourceType = resourceReference.resolveReferencedResource(resource, propertyName);
        foreignMapper = resourceType.getPropertyMapper();

        final PropertyMapper m = foreignMapper.getPropertyMapperOrNull(foreignPropertyName);
        // A missing foreign property (null) fails this check too, so both cases report the same
        // error.
        if (!(m instanceof AbstractReferencePropertyMapper)) {
            throw new LocalizedIllegalArgumentException(
                    ERR_REVERSE_PROPERTY_NOT_FOUND.get(propertyName, resourceType.getResourceId()));
        }
        foreignReferenceMapper = (AbstractReferencePropertyMapper<?>) m;
        // The LDAP attribute on the foreign entries that holds their reference values; it drives
        // every filter and read below.
        dnAttribute = foreignReferenceMapper.ldapAttributeName;
    }

    @Override
    boolean collectLdapSortKeys(final Context context, final JsonPointer matchedPath,
            final JsonPointer remainingPath, final boolean isReverseOrder,
            final List<SortKey> ldapSortKeys, final List<LocalSortKey> localSortKeys) {
        // Sorting on the optional JSON property attached to a reference is done locally, keyed
        // under that property name.
        if (foreignReferenceMapper.isOptionalJsonProperty(remainingPath)) {
            localSortKeys.add(
                    JsonPropertyMapper.getLocalSortKey(
                            matchedPath.child(foreignReferenceMapper.optionalJsonPropertyName),
                            remainingPath.relativePointer(),
                            isReverseOrder,
                            foreignReferenceMapper.getExtensibleJsonOrderingMatchingRule()));
        } else {
            foreignMapper.collectLdapSortKeys(context, matchedPath, remainingPath, isReverseOrder,
                    ldapSortKeys, localSortKeys);
        }

        return false;
    }

    @Override
    Maybe<Filter> toLdapFilter(final Context context, final Resource resource,
            final JsonPointer matchedPath, final JsonPointer remainingPath,
            final ComparisonQueryFilter queryFilter) {
        Dn baseDn = resourceReference.resolveReferencedBaseDn(context);
        return foreignReferenceMapper.isOptionalJsonProperty(remainingPath)
                ? toLdapFilterForOptionalJsonProperty(context, baseDn, remainingPath, queryFilter)
                : toLdapFilterForName(context, baseDn, remainingPath, queryFilter);
    }

    /**
     * Maps this property mapper references with additional JSON properties into an
     * <em>OR-ed</em> LDAP filter.
     * <p>
     * I.e. matches subject that contain the given {@code queryFilter}.
     */
    private Maybe<Filter> toLdapFilterForOptionalJsonProperty(
            Context context,
            Dn baseDn,
            JsonPointer remainingPath,
            ComparisonQueryFilter queryFilter) {

        // Matches reference values whose JSON part satisfies the query; the remaining path is made
        // relative to the property.
        final Filter filter =
                Filter.extensible(
                        foreignReferenceMapper.getJsonFirstComponentMatchingRule(),
                        dnAttribute,
                        queryFilter.toQueryFilter(remainingPath.relativePointer()),
                        false);

        // The critical matched-values control makes the server return only the matching reference
        // values, so unrelated references of the same entry do not become filters.
        final Control control = MatchedValuesRequestControl.newControl(true, List.of(filter));
        return toEqualityFilters(context, baseDn, filter, control);
    }

    /**
     * Maps this property mapper references into an <em>OR-ed</em> LDAP filter.
     * <p>
     * I.e. matches subject that contain the given {@code queryFilter}.
     */
    Maybe<Filter> toLdapFilterForName(Context context, Dn baseDn, JsonPointer remainingPath,
            ComparisonQueryFilter queryFilter) {
        // This is just like a normal reference.
        return resourceType
                .toLdapFilter(context, queryFilter.toQueryFilter(remainingPath))
                .flatMapMaybe(filter -> toEqualityFilters(context, baseDn, filter, null));
    }

    /**
     * Search for all references LDAP entries. The search will make a filter based on the predicate
     * given.
     * The format of the attribute {@code dnAttribute} depends on the
     * sub-type of {@link AbstractReferencePropertyMapper} {@code foreignReferenceMapper} of the
     * mapper referenced by this {@code ReverseReferencePropertyMapper}.
     *
     * @param context The context.
     * @param baseDn The base DN.
     * @param filter A filter to search with.
     * @param optionalControl An optional control to use on the search. (Maybe null.)
     * @return The resolved filters.
     */
    private Maybe<Filter> toEqualityFilters(
            Context context, Dn baseDn, Filter filter, Control optionalControl) {

        // Compared by identity, so only the shared constant filters skip the search; they pass
        // through unchanged.
        if (filter == Filter.alwaysFalse() || filter == Filter.alwaysTrue()) {
            return Maybe.just(filter);
        }

        LdapClientSocket socket = Utils.ldapClientSocketFrom(context);
        return socket.search(createSearchRequest(baseDn, filter, optionalControl))
                     .concatMap(reference -> {
                         // Entries without the reference attribute contribute no filters.
                         Attribute dnReferencee = reference.getAttribute(dnAttribute);
                         return dnReferencee != null ? fromIterable(dnReferencee) : Flowable.empty();
                     })
                     // Limit search results to avoid references with a crazy amount
                     // of values to clog our memory.
                     .take(1000)
                     .map(nameAndOptionalJson -> Filter.equality(
                         ENTRY_DN_ATTRIBUTE,
                         byteStringToNameAndOptionalJson(
                             Schema.getDefaultSchema(),
                             nameAndOptionalJson).getFirst()))
                     .toList()
                     .mapOptional(filters -> of(Utils.orFilter(filters)));
    }

    /**
     * Construct a search request for executing a reference search. Any
     * generic filter specified for this mapper is used, in addition to the predicate
     * filter {@code filter}.
     * <p>
     * Only referencing entries that actually contain the reference under the foreign field
     * should be included in the filter.
     *
     * @param baseDn The base DN.
     * @param filter The filter to use in the search.
     * @param optionalControl And optional control to use in the search request.
     *                        Maybe null.
     * @return The search request.
     */
    private SearchRequest createSearchRequest(
            Dn baseDn, Filter filter, Control optionalControl) {

        // The presence test keeps out entries that hold no reference; a configured filter is ANDed
        // in as well.
        final Filter searchFilter = this.filter != null
            ? Filter.and(this.filter, filter, Filter.present(dnAttribute))
            : Filter.and(filter, Filter.present(dnAttribute));

        // Only the immediate children of the base DN are searched, and only the reference
        // attribute is returned.
        final SearchRequest search = Requests.newSearchRequest(
            baseDn,
            SearchScope.SINGLE_LEVEL,
            searchFilter,
            dnAttribute
        );

        if (optionalControl != null) {
            search.addControl(optionalControl);
        }

        return search;
    }

    @Override
    Maybe<JsonValue> read(final Context context,
            final Resource resource,
            final JsonPointer path,
            final List<JsonPointer> fields,
            final Entry e) {

        // No requested field lies under this property, so no search is issued.
        final Set<JsonPointer> subPaths = AbstractReferencePropertyMapper.computeSubPaths(path, fields);
        if (subPaths.isEmpty()) {
            return Maybe.empty();
        }
        // Always include the mandatory fields of the mapped resource.
        subPaths.addAll(MANDATORY_FIELDS);
        final Set<String> requestedLdapAttributes = resourceType.getLdapAttributes(path, subPaths);
        // Finds the foreign entries whose reference attribute points at this entry's DN and that
        // match the configured search filter, if any.
        final SearchRequest searchRequest =  Requests.newSearchRequest(
                resourceReference.resolveReferencedBaseDn(context),
                SearchScope.SINGLE_LEVEL, filter != null
                        ? Filter.and(filter, foreignReferenceMapper.toDnEqualityFilter(e.getName()))
                        : foreignReferenceMapper.toDnEqualityFilter(e.getName()),
                requestedLdapAttributes.toArray(new String[0]));
        // With optional JSON on the reference, the reference attribute is fetched too, and the
        // property name is kept in the output.
        if (foreignReferenceMapper.optionalJsonPropertyName != null) {
            subPaths.add(ptr(foreignReferenceMapper.optionalJsonPropertyName));
            searchRequest.addAttribute(dnAttribute).addControl(
                    returnOnlyValuesFor(e.getName(), requestedLdapAttributes));
        }

        // The Rest2LdapContext must be present in the context chain, or this lookup fails.
        boolean returnNullForMissingProperties = context
                .asContext(Rest2LdapContext.class)
                .getRest2ldap()
                .getOptions()
                .get(RETURN_NULL_FOR_MISSING_PROPERTIES);

        final LdapClientSocket socket = Utils.ldapClientSocketFrom(context);
        return socket.search(searchRequest)
            .onBackpressureBuffer()
            .concatMapEager(referencee -> searchRequest.containsControl(MatchedValuesRequestControl.OID)
                      ? readEntryAndOptionalJson(context, path, fields, referencee, returnNullForMissingProperties)
                      : readEntry(context, path, fields, referencee)
                , INNER_REQUESTS_CONCURRENCY, 1)
            .map(JsonValue::asMap)
            .map(MapFilter.retainAllKeysAtFirstLevel(subPaths)::apply)
            .toList()
            .flatMapMaybe(values -> AbstractReferencePropertyMapper.reduceValues(isMultiValued(), values));
    }

    /**
     * Present filters keep every value of the other requested attributes; the reference attribute
     * keeps only the values equal to forName.
     */
    private Control returnOnlyValuesFor(Dn forName,
                                        Set<String> otherRequestedLdapAttributes) {
        Collection<Filter> filters = new ArrayList<>(otherRequestedLdapAttributes.size());
        otherRequestedLdapAttributes.forEach(attribute -> filters.add(Filter.present(attribute)));
        filters.add(foreignReferenceMapper.toDnEqualityFilter(forName));
        return MatchedValuesRequestControl.newControl(true, filters);
    }

    private Flowable<JsonValue> readEntryAndOptionalJson(
            Context context,
            JsonPointer path,
            List<JsonPointer> fields,
            Entry referencee,
            boolean returnNullOnMissingProperties) {
        // The values are captured before the attribute is removed from the copy; they supply the
        // optional JSON for the output.
        final Attribute refProperties = referencee.getAttribute(dnAttribute);
        // The copy leaves the searched entry untouched, and the foreign mapper never sees the
        // reference attribute.
        final Entry filtered = shallowCopyOfEntry(referencee);
        filtered.removeAttribute(dnAttribute);

        // One result is emitted for each remaining reference value; the control normally leaves
        // just the values for this entry.
        return readEntry(context, path, fields, filtered)
            .concatMap(ref -> appendOptionalJsonPropertyTo(
                ref,
                refProperties,
                returnNullOnMissingProperties));
    }

    Flowable<JsonValue> appendOptionalJsonPropertyTo(
            JsonValue result,
            Iterable<ByteString> nameAndOptionalJsons,
            boolean returnNullOnMissingProperty) {

        return fromIterable(nameAndOptionalJsons)
            .map(value -> appendOptionalJsonPropertyTo(
                result,
                byteStringToNameAndOptionalJson(getInstance(), value),
                returnNullOnMissingProperty));
    }

    private JsonValue appendOptionalJsonPropertyTo(
            JsonValue result,
            Pair<Dn, Object> nameAndOptionalJson,
            boolean returnNullOnMissingProperty) {

        final Object optionalJson = nameAndOptionalJson.getSecond();

        // The property is appended only when it is configured, and then only if JSON is present or
        // nulls are requested for missing properties.
        boolean append = foreignReferenceMapper.optionalJsonPropertyName != null
            && (optionalJson != null || returnNullOnMissingProperty);

        // The result is cloned because the same result is shared by every reference value of the
        // entry.
        return append
            ? result.clone().put(foreignReferenceMapper.optionalJsonPropertyName, optionalJson)
            : result;
    }

    private Flowable<JsonValue> readEntry(
            final Context context,
            final JsonPointer path,
            final List<JsonPointer> fields,
            final Entry referencee) {

        return foreignMapper.read(context, resourceType, path, fields, referencee).toFlowable();
    }

    @Override
    void collectLdapAttributes(final JsonPointer matchedPath, final JsonPointer remainingPath,
            final Set<String> ldapAttributes) {
        // This property maps no LDAP attributes of the entry itself.
    }

    @Override
    boolean isRequired() {
        return false;
    }

    @Override
    boolean isMultiValued() {
        // Read always reduces the matches as a collection.
        return true;
    }

    @Override
    Flowable<Attribute> create(final Context context, final Resource resource,
            final JsonPointer jsonPointer, final JsonValue v) {
        // Read-only: omitting the field on create is accepted, but any supplied value, even JSON
        // null, is rejected.
        return v == null ? Flowable.empty()
                : Flowable.error(Utils.newBadRequestException(ERR_CREATION_READ_ONLY_FIELD.get(jsonPointer)));
    }

    @Override
    Flowable<Modification> patch(final Context context, final Resource resource,
            final JsonPointer jsonPointer, final PatchOperation operation) {
        // Every patch is rejected, whatever the operation.
        return Flowable.error(Utils.newBadRequestException(ERR_MODIFY_READ_ONLY_FIELD.get("patch", jsonPointer)));
    }

    @Override
    Flowable<Modification> update(final Context context, final Resource resource,
            final JsonPointer jsonPointer, final Entry e, final JsonValue v,
            final String revision) {
        // No modifications are produced, so a supplied value is ignored rather than rejected.
        return Flowable.empty();
    }

    @Override
    JsonValue toJsonSchema() {
        return json(object(field("$ref", "#/definitions/" + resourceType.getResourceId())));
    }
}
