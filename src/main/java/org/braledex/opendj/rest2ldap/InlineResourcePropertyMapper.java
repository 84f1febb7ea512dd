/*
 * Maps a JSON property holding embedded objects onto a DN-valued LDAP attribute, describing each
 * referenced entry with a nested ObjectPropertyMapper. Hooks inherited from
 * AbstractReferencePropertyMapper supply the search base from a DN template, a whole-subtree
 * scope, the primary-key attribute and the LDAP attributes needed for the requested fields. Reads
 * and filters are passed to the nested mapper together with the Resource recorded by build.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.braledex.opendj.util.Collections2;

import io.reactivex.rxjava3.core.Maybe;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.Resources;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.services.context.Context;

/**
 * A property mapper that can be used to map JSON objects representing embedded resources to DN-valued
 * attributes.
 */
public final class InlineResourcePropertyMapper extends AbstractReferencePropertyMapper<InlineResourcePropertyMapper> {

    private static final Set<JsonPointer> ALL_FIELDS = Collections.singleton(Resources.FIELD_VALUE_ALL_PTR);

    private final DnTemplate baseDnTemplate;
    private final ObjectPropertyMapper mapper;
    private final String primaryKey;
    /**
     * Set by build and passed to every nested read and filter, so build must run before those
     * methods are used; until then it is null.
     */
    private Resource resourceType;

    InlineResourcePropertyMapper(String ldapAttributeName, String baseDnTemplate, String primaryKey,
            ObjectPropertyMapper mapper, String optionalJsonPropertyName) {
        super(ldapAttributeName, optionalJsonPropertyName);
        // The template is compiled once here and then formatted against each request's Context in
        // resolveBaseDn.
        this.baseDnTemplate = DnTemplate.compile(baseDnTemplate);
        this.primaryKey = primaryKey;
        this.mapper = mapper;
    }

    @Override
    void build(Resource resource, String propertyName) {
        this.resourceType = resource;
    }

    @Override
    SearchScope getSearchScope() {
        return SearchScope.WHOLE_SUBTREE;
    }

    @Override
    PropertyMapper getReferencedPropertyMapper() {
        return mapper;
    }

    @Override
    Set<String> getLdapAttributesForReferencedResource(final JsonPointer matchedPath,
                                                       final Collection<JsonPointer> subPaths) {
        // Sized by the number of sub-paths; each sub-path adds the LDAP attributes its nested
        // mapping needs, relative to matchedPath, into the shared set, so duplicates collapse.
        Set<String> ldapAttributes = Collections2.newHashSet(subPaths.size());
        subPaths.forEach(field -> mapper.collectLdapAttributes(matchedPath, field, ldapAttributes));
        return ldapAttributes;
    }

    @Override
    Collection<JsonPointer> getDefaultReadFields() {
        // When no fields are requested explicitly, reads return all fields of the embedded object.
        return ALL_FIELDS;
    }

    @Override
    Dn resolveBaseDn(final Context context) {
        return baseDnTemplate.format(context);
    }

    @Override
    AttributeDescription getPrimaryKey() {
        // The attribute name is parsed on every call rather than cached.
        return AttributeDescription.valueOf(primaryKey);
    }

    @Override
    InlineResourcePropertyMapper getThis() {
        return this;
    }

    @Override
    Maybe<JsonValue> resolveTypeAndRead(final Context context, final JsonPointer matchedPath, final Collection<JsonPointer> requestedFields, final Entry entry) {
        return mapper.read(context, resourceType, matchedPath, requestedFields, entry);
    }

    @Override
    Maybe<Filter> toLdapFilterForName(final Context context, final JsonPointer matchedPath, final JsonPointer remainingPath,
            ComparisonQueryFilter queryFilter) {
        // The nested mapper's filter is then handed to the inherited toEqualityFilterWithDnValues;
        // an empty nested result stays empty because flatMap is never reached.
        return mapper.toLdapFilter(context, resourceType, matchedPath, remainingPath, queryFilter)
                     .flatMap(filter -> toEqualityFilterWithDnValues(context, filter));
    }

    @Override
    JsonValue toJsonSchema() {
        // A multi-valued attribute becomes an array of unique embedded objects, with writability
        // properties added at the array level. A single-valued one returns the nested mapper's
        // schema as it is, without those properties.
        if (isMultiValued()) {
            final JsonValue jsonSchema = json(
                    object(
                            field("type", "array"),
                            field("items", mapper.toJsonSchema().getObject()),
                            field("uniqueItems", true)));
            putWritabilityProperties(jsonSchema);
            return jsonSchema;
        }
        return mapper.toJsonSchema();
    }

    @Override
    public String toString() {
        return "reference(" + ldapAttributeName + ")";
    }
}
