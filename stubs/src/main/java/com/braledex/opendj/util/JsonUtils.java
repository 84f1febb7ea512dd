// Stand-in for com.braledex.opendj.util, written from this project's calls.
package com.braledex.opendj.util;

import static org.braledex.i18n.LocalizableMessage.raw;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonPointer;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Conversions between the JSON forms of the resource side and LDAP.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Turns a query filter into an LDAP filter. Each field is a one-segment pointer naming an
     * attribute, and each value is converted by that attribute's syntax (userPassword values are
     * taken as they are): eq is an equality, co a substring anywhere, sw an initial substring,
     * lt/le/gt/ge orderings, pr presence, true and false the absolute filters, and an extended
     * match an extensible match whose matching rule is the operator.
     *
     * @param filter the query filter
     * @param schema the schema defining the attributes
     * @return the LDAP filter
     * @throws LocalizedIllegalArgumentException when the filter cannot be expressed in LDAP, for
     *         example a pointer of several segments, an unknown attribute in a strict schema or a
     *         value its syntax rejects
     */
    public static Filter filterFromJson(QueryFilter<JsonPointer> filter, Schema schema) {
        return filter.accept(new FilterConverter(schema), null);
    }

    /**
     * Checks a sort or field name and gives its attribute description.
     *
     * @param field an attribute description such as "cn;lang-fr", or a one-segment pointer "/cn"
     * @return the attribute description
     * @throws LocalizedIllegalArgumentException when malformed
     */
    public static String attributeDescriptionFromJson(String field) {
        final String name = field != null && field.startsWith("/") ? singleSegment(new JsonPointer(field)) : field;
        return AttributeDescription.valueOf(name, Schema.getDefaultSchema().asNonStrictSchema()).toString();
    }

    /**
     * Turns a resource path into a DN: "dc=com/dc=example/ou=people" gives
     * "ou=people,dc=example,dc=com", each element percent-decoded, and "" gives the root DN.
     *
     * @param path the resource path
     * @param schema the schema used to parse the DN
     * @return the DN
     * @throws LocalizedIllegalArgumentException when an element is not a valid RDN
     */
    public static Dn dnFromJson(String path, Schema schema) {
        return Dn.valueOf(CoreSchema.getDNSyntax().fromJson(path).toString(), schema);
    }

    private static String singleSegment(JsonPointer pointer) {
        if (pointer.size() != 1) {
            throw new LocalizedIllegalArgumentException(
                    raw("The field '%s' must name a single attribute", pointer));
        }
        return pointer.get(0);
    }

    /**
     * Turns each node of a query filter into an LDAP filter.
     */
    private static final class FilterConverter implements QueryFilterVisitor<Filter, Void, JsonPointer> {
        private final Schema schema;

        FilterConverter(Schema schema) {
            this.schema = schema;
        }

        private AttributeDescription attribute(JsonPointer field) {
            return AttributeDescription.valueOf(singleSegment(field), schema);
        }

        private ByteString value(AttributeDescription ad, Object json) {
            if (json == null) {
                throw new LocalizedIllegalArgumentException(raw("The filter on '%s' has no value", ad));
            }
            final boolean userPassword =
                    ad.getAttributeType().equals(CoreSchema.getUserPasswordAttributeType());
            return userPassword ? ByteString.valueOfObject(json) : ad.getAttributeType().getSyntax().fromJson(json);
        }

        /** Applies the filter factory to the field's attribute description and the value in its syntax. */
        private Filter assertion(JsonPointer field, Object json, BiFunction<String, ByteString, Filter> factory) {
            final AttributeDescription ad = attribute(field);
            return factory.apply(ad.toString(), value(ad, json));
        }

        private List<Filter> all(List<QueryFilter<JsonPointer>> subFilters) {
            final List<Filter> filters = new ArrayList<>(subFilters.size());
            for (QueryFilter<JsonPointer> subFilter : subFilters) {
                filters.add(subFilter.accept(this, null));
            }
            return filters;
        }

        @Override
        public Filter visitAndFilter(Void p, List<QueryFilter<JsonPointer>> subFilters) {
            return Filter.and(all(subFilters));
        }

        @Override
        public Filter visitOrFilter(Void p, List<QueryFilter<JsonPointer>> subFilters) {
            return Filter.or(all(subFilters));
        }

        @Override
        public Filter visitNotFilter(Void p, QueryFilter<JsonPointer> subFilter) {
            return Filter.not(subFilter.accept(this, null));
        }

        @Override
        public Filter visitBooleanLiteralFilter(Void p, boolean value) {
            return value ? Filter.alwaysTrue() : Filter.alwaysFalse();
        }

        @Override
        public Filter visitPresentFilter(Void p, JsonPointer field) {
            return Filter.present(attribute(field).toString());
        }

        @Override
        public Filter visitEqualsFilter(Void p, JsonPointer field, Object valueAssertion) {
            return assertion(field, valueAssertion, Filter::equality);
        }

        @Override
        public Filter visitContainsFilter(Void p, JsonPointer field, Object valueAssertion) {
            return assertion(field, valueAssertion, (a, v) -> Filter.substrings(a, null, List.of(v), null));
        }

        @Override
        public Filter visitStartsWithFilter(Void p, JsonPointer field, Object valueAssertion) {
            return assertion(field, valueAssertion, (a, v) -> Filter.substrings(a, v, List.of(), null));
        }

        @Override
        public Filter visitLessThanFilter(Void p, JsonPointer field, Object valueAssertion) {
            return assertion(field, valueAssertion, Filter::lessThan);
        }

        @Override
        public Filter visitLessThanOrEqualToFilter(Void p, JsonPointer field, Object valueAssertion) {
            return assertion(field, valueAssertion, Filter::lessOrEqual);
        }

        @Override
        public Filter visitGreaterThanFilter(Void p, JsonPointer field, Object valueAssertion) {
            return assertion(field, valueAssertion, Filter::greaterThan);
        }

        @Override
        public Filter visitGreaterThanOrEqualToFilter(Void p, JsonPointer field, Object valueAssertion) {
            return assertion(field, valueAssertion, Filter::greaterOrEqual);
        }

        @Override
        public Filter visitExtendedMatchFilter(Void p, JsonPointer field, String operator, Object valueAssertion) {
            return assertion(field, valueAssertion, (a, v) -> Filter.extensible(operator, a, v, false));
        }
    }
}
