/*
 * Holds the HDAP endpoint's fixed message descriptors. Each is a String.format template whose
 * Arg0, Arg1 or Arg2 type fixes how many arguments it takes and of what types. Callers such as
 * RestLogger call get with those arguments to build the message.
 */
package org.braledex.opendj.rest2ldap;

import java.nio.file.Path;
import java.time.Instant;

import org.braledex.i18n.LocalizableMessageDescriptor.Arg0;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;

/** The messages of the HDAP endpoint, each formatted with {@link String#format}. */
public final class Rest2ldapMessages {
    /**
     * Arg0 descriptors take no arguments, so their text has no %s placeholder.
     */
    public static final Arg0 ERR_ACCOUNT_USER_AUTHENTICATED =
            new Arg0("The account usability of an entry can only be read by an authenticated user");
    public static final Arg1<Object> ERR_ACTION_NOT_SUPPORTED =
            new Arg1<>("The action or schema element type '%s' is not supported");
    public static final Arg0 ERR_CANNOT_ANSWER_COUNT_ONLY_REQUEST =
            new Arg0("The count-only query cannot be answered because the entry has no numSubordinates attribute");
    public static final Arg1<Object> ERR_DECODING_CONTROL =
            new Arg1<>("Unable to decode an LDAP response control: %s");
    /**
     * The field name fills the first %s and the cause fills the second, in that order.
     */
    public static final Arg2<Object, Object> ERR_ENCODING_VALUES_FOR_FIELD =
            new Arg2<>("Unable to encode the values of field '%s': %s");
    public static final Arg1<Object> ERR_HDAP_MALFORMED_RESOURCE_PATH =
            new Arg1<>("The resource path '%s' is not a valid path of RDNs");
    public static final Arg1<Object> ERR_MVCC_NO_VERSION_INFORMATION =
            new Arg1<>("The resource could not be changed because it has no revision, but revision '%s' was expected");
    /**
     * The expected revision comes first and the current revision second, matching the order of the
     * two %s in the text.
     */
    public static final Arg2<Object, Object> ERR_MVCC_VERSIONS_MISMATCH =
            new Arg2<>("The resource could not be changed because revision '%s' was expected, but its revision is '%s'");
    /**
     * Used when the current revision cannot be reported, so only the expected revision is filled
     * in.
     */
    public static final Arg1<Object> ERR_MVCC_VERSIONS_MISMATCH_UNKNOWN_CURRENT_VERSION =
            new Arg1<>("The resource could not be changed because its revision is not the expected revision '%s'");
    public static final Arg0 ERR_PAGE_RESULTS_OFFSET_NOT_SUPPORTED =
            new Arg0("Paged results with a non-zero offset are not supported: use the paged results cookie");
    public static final Arg0 ERR_PASSWORD_MODIFY_REQUEST_IS_INVALID =
            new Arg0("The password change request is invalid: it must hold the passwords as strings");
    public static final Arg0 ERR_PASSWORD_MODIFY_SECURE_CONNECTION =
            new Arg0("Passwords can only be changed over a secure connection");
    public static final Arg0 ERR_PASSWORD_MODIFY_USER_AUTHENTICATED =
            new Arg0("Passwords can only be changed by an authenticated user");
    public static final Arg0 ERR_PASSWORD_RESET_SECURE_CONNECTION =
            new Arg0("Passwords can only be reset over a secure connection");
    public static final Arg0 ERR_PASSWORD_RESET_USER_AUTHENTICATED =
            new Arg0("Passwords can only be reset by an authenticated user");
    public static final Arg1<Object> ERR_PATCH_UNSUPPORTED_OPERATION =
            new Arg1<>("The patch operation '%s' is not supported");
    public static final Arg1<Object> ERR_SCHEMA_NEEDS_TWO_COMPONENTS =
            new Arg1<>("The schema path '%s' must name an element type and an element name");
    public static final Arg2<Object, Object> ERR_SCHEMA_UNRECOGNIZED_NAME =
            new Arg2<>("The schema has no %s named '%s'");
    /**
     * The purposes fill the first %s and the algorithm the second.
     */
    public static final Arg2<Object, Object> ERR_HDAP_JWT_DEFAULT_SECRET_STORE =
            new Arg2<>("Unable to create the default secret store for purposes %s: no key generator for algorithm %s");
    public static final Arg2<Object, Object> ERR_HDAP_JWT_REQUIRES_KEYSTORE_CONFIG =
            new Arg2<>("The JWT key alias '%s' needs a key store: configure a key manager of type %s");
    /**
     * The second argument is typed Path, so callers pass the configuration file itself; it prints
     * through its toString.
     */
    public static final Arg2<Object, Path> ERR_HDAP_UNKNOWN_BIND_MECHANISM =
            new Arg2<>("Unknown bind mechanism '%s' in configuration file %s");
    /**
     * RestLogger.note passes this Path as the first argument, and since it is not a Throwable, no
     * cause is attached to the log record.
     */
    public static final Arg1<Path> INFO_HDAP_STARTING =
            new Arg1<>("Starting the HTTP Directory API with configuration file %s");
    /**
     * The first argument is a Throwable, so RestLogger.error both prints it in the text and
     * attaches it to the log record as the thrown cause. The Instant says when the schema is read
     * next.
     */
    public static final Arg2<Throwable, Instant> ERR_UNABLE_LOAD_SCHEMA =
            new Arg2<>("Unable to load the LDAP schema: %s; next attempt at %s");
    /**
     * ErrorLoggerFilter passes the method and URI joined by a space, for example "GET /users",
     * then the response body or the exception. Because the first argument is a String, RestLogger
     * attaches no Throwable to the record.
     */
    public static final Arg2<Object, Object> ERR_HDAP_REQUEST_FAILED =
            new Arg2<>("The request %s failed: %s");
    public static final Arg0 ERR_READ_ONLY_ENDPOINT =
            new Arg0("This endpoint is read-only");

    /**
     * Private, so the class serves only as a holder of its constants.
     */
    private Rest2ldapMessages() {
        // Constants only.
    }
}
