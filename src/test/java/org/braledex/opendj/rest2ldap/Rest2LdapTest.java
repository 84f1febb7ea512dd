/*
 * Checks, one row of failures at a time, that Rest2Ldap.asResourceException turns an LDAP result
 * code, an existing resource exception, a JSON value error or any other throwable into a resource
 * exception carrying the expected HTTP status code.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.json.JsonValue.json;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.util.stream.Stream;

import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ResourceException;
import org.braledex.opendj.ldap.ResultCode;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The HTTP status that {@link Rest2Ldap#asResourceException(Throwable)} gives each kind of failure. */
class Rest2LdapTest {

    /**
     * Each row pairs a failure with its expected status. The OPERATIONS_ERROR row carries a
     * message, and the last row is a plain unchecked exception with no LDAP code; both are
     * expected to give 500.
     */
    static Stream<Arguments> failures() {
        return Stream.of(
                arguments(newLdapException(ResultCode.NO_SUCH_OBJECT), 404),
                arguments(newLdapException(ResultCode.ASSERTION_FAILED), 412),
                arguments(newLdapException(ResultCode.INVALID_CREDENTIALS), 401),
                arguments(newLdapException(ResultCode.INSUFFICIENT_ACCESS_RIGHTS), 403),
                arguments(newLdapException(ResultCode.UNAVAILABLE), 503),
                arguments(newLdapException(ResultCode.OPERATIONS_ERROR, "disk full"), 500),
                arguments(newLdapException(ResultCode.INVALID_ATTRIBUTE_SYNTAX), 400),
                arguments(ResourceException.newResourceException(409, "conflict"), 409),
                arguments(new JsonValueException(json(null), "/newId: Expecting a value"), 400),
                arguments(new IllegalStateException("bug"), 500));
    }

    @ParameterizedTest
    @MethodSource("failures")
    void mapsFailureToHttpStatus(Throwable failure, int status) {
        ResourceException e = Rest2Ldap.asResourceException(failure);
        assertEquals(status, e.getCode());
        // A failure that is already a ResourceException must come back as the very same object, so
        // its code and message pass through unchanged.
        if (failure instanceof ResourceException) {
            assertSame(failure, e);
        }
    }
}
