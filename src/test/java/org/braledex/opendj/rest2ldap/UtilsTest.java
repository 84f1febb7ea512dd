/*
 * Checks two Utils helpers. The first is buildHdapFilters, whose list holds the schema loader
 * filter, preceded by the shared InInvokerThreadFilter only when IN_INVOKER_THREAD is true. The
 * second is jsonToAttribute, which turns a JSON list or scalar into attribute values through a
 * given converter.
 */
package org.braledex.opendj.rest2ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.braledex.json.resource.Filter;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.util.Options;
import org.junit.jupiter.api.Test;

/** The HDAP filter order and the JSON to attribute rule of {@link Utils}. */
class UtilsTest {

    @Test
    void inInvokerThreadFilterComesFirstOnlyWhenAskedFor() {
        // With default options the list holds just the schema loader filter.
        List<Filter> plain = Utils.buildHdapFilters(Options.defaultOptions());
        assertEquals(1, plain.size());
        assertInstanceOf(HdapSchemaLoaderFilter.class, plain.get(0));

        // Setting IN_INVOKER_THREAD to true adds the single shared InInvokerThreadFilter instance
        // at the head of the list, ahead of the schema loader filter.
        List<Filter> inInvoker = Utils.buildHdapFilters(
                Options.defaultOptions().set(Rest2Ldap.IN_INVOKER_THREAD, true));
        assertEquals(2, inInvoker.size());
        assertSame(InInvokerThreadFilter.INSTANCE, inInvoker.get(0));
        assertInstanceOf(HdapSchemaLoaderFilter.class, inInvoker.get(1));
    }

    @Test
    void jsonListGivesOneValuePerElementAndScalarOneValue() {
        AttributeDescription ad = AttributeDescription.valueOf("description");
        // A list gives one value per element in list order, and a scalar gives a single value.
        // toValue converts each one through toString to UTF-8 bytes, and values reads them back as
        // strings for comparison.
        assertEquals(List.of("a", "b"), values(Utils.jsonToAttribute(List.of("a", "b"), ad, this::toValue)));
        assertEquals(List.of("c"), values(Utils.jsonToAttribute("c", ad, this::toValue)));
    }

    private ByteString toValue(Object json) {
        return ByteString.valueOfUtf8(json.toString());
    }

    private static List<String> values(Attribute attribute) {
        List<String> values = new ArrayList<>();
        attribute.forEach(value -> values.add(value.toString()));
        return values;
    }
}
