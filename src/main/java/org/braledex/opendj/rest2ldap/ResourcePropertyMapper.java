/*
 * Maps a JSON property to a single resource that an LDAP attribute on the entry points at. The
 * build method must run before any other override, because it sets the referenced resource and the
 * primary key attribute that the rest depend on. Reads pick a concrete subtype of the referenced
 * resource from the entry's object classes, then hand off to that subtype's mapper. Query filters
 * are first evaluated against the referenced resource and then passed on to the inherited
 * toEqualityFilters.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonPointer.rootPtr;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.MANDATORY_FIELDS;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PRIMARY_KEY_NOT_FOUND;

import io.reactivex.rxjava3.core.Maybe;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.services.context.Context;

/**
 * Property mapper that takes another configured resource to map to a single JSON
 * value. When an entry is retrieved from the LDAP server a new query is issued
 * to fetch the referenced JSON resource. This query is scoped onto the base DN
 * of the referenced resource, and filtered by the equality filter associated
 * with the reference in the property mapper definition.
 */
@SuppressWarnings("javadoc")
public final class ResourcePropertyMapper
        extends AbstractReferencePropertyMapper<ResourcePropertyMapper> {

    /**
     * Added to every referenced read so that resolveTypeAndRead can inspect the object classes.
     */
    private static final AttributeDescription OBJECT_CLASS =
            CoreSchema.getObjectClassAttributeType().toAttributeDescription();

    private final ResourceReference resourceReference;
    /**
     * Both this field and primaryKey stay null until build has run.
     */
    private Resource referencedResource;
    private String primaryKey;

    ResourcePropertyMapper(final String ldapAttributeName, final String resourceReference,
            final String optionalJsonPropertyName) {
        super(ldapAttributeName, optionalJsonPropertyName);
        this.resourceReference = ResourceReference.newResourceReference(resourceReference);
    }

    @Override
    void build(final Resource resource, final String propertyName) {
        // This must be set first, because getReferencedPropertyMapper below reads it.
        referencedResource = resourceReference.resolveReferencedResource(resource, propertyName);

        final Set<String> ldapAttributes = new HashSet<>();
        // Collects the LDAP attributes that the referenced resource maps to its "_id" field.
        getReferencedPropertyMapper().collectLdapAttributes(rootPtr(), ptr("_id"), ldapAttributes);
        // An empty set means the referenced "_id" maps to no attribute, so the configuration is
        // rejected when it is built rather than when it is queried.
        if (ldapAttributes.isEmpty()) {
            throw new LocalizedIllegalArgumentException(
                    ERR_PRIMARY_KEY_NOT_FOUND.get(propertyName));
        }
        // If more than one attribute is found, whichever the HashSet iterator yields first is
        // kept, and a HashSet gives no defined order.
        primaryKey = ldapAttributes.iterator().next();
    }

    @Override
    SearchScope getSearchScope() {
        // Referenced entries are searched for only directly beneath the referenced base DN.
        return SearchScope.SINGLE_LEVEL;
    }

    @Override
    PropertyMapper getReferencedPropertyMapper() {
        return referencedResource.getPropertyMapper();
    }

    @Override
    Set<String> getLdapAttributesForReferencedResource(final JsonPointer path,
            final Collection<JsonPointer> subPaths) {
        // The set returned by the referenced resource is changed in place by the add below.
        final Set<String> ldapAttributes = referencedResource.getLdapAttributes(path, subPaths);
        /*
         * The mapped resource may be polymorphic and may need access to object classes when
         * reading.
         */
        ldapAttributes.add(OBJECT_CLASS.toString());
        return ldapAttributes;
    }

    @Override
    Set<JsonPointer> getDefaultReadFields() {
        return MANDATORY_FIELDS;
    }

    @Override
    Dn resolveBaseDn(final Context context) {
        return resourceReference.resolveReferencedBaseDn(context);
    }

    @Override
    AttributeDescription getPrimaryKey() {
        // The stored name is parsed again on each call.
        return AttributeDescription.valueOf(primaryKey);
    }

    @Override
    ResourcePropertyMapper getThis() {
        return this;
    }

    @Override
    Maybe<JsonValue> resolveTypeAndRead(Context context, JsonPointer path, List<JsonPointer> fields,
            Entry entry) {
        // An entry without object classes falls back to the configured resource; otherwise the
        // subtype that matches its object classes is used.
        Resource resource =
                !entry.containsAnyAttributes(OBJECT_CLASS) ? referencedResource
                        : referencedResource.resolveTypeFromObjectClasses(entry);
        return resource.getPropertyMapper().read(context, resource, path, fields, entry);
    }

    /**
     * The remaining path is applied as a filter on the referenced resource, and the resulting LDAP
     * filter goes through toEqualityFilters from the superclass.
     */
    @Override
    Maybe<Filter> toLdapFilterForName(Context context, JsonPointer matchedPath,
            JsonPointer remainingPath, ComparisonQueryFilter queryFilter) {
        // We need to filter the referenced resource.
        return referencedResource //
                .toLdapFilter(context, queryFilter.toQueryFilter(remainingPath))
                .flatMapMaybe(filter -> toEqualityFilters(context, filter));
    }

    @Override
    JsonValue toJsonSchema() {
        // For a referenced resource with id "users", this yields {"$ref": "#/definitions/users"}.
        return json(object(field("$ref", "#/definitions/" + referencedResource.getResourceId())));
    }

    @Override
    public String toString() {
        return "reference(" + ldapAttributeName + ")";
    }
}
