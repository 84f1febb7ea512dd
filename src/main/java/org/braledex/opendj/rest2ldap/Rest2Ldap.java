package org.braledex.opendj.rest2ldap;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_PRECON_FAILED;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;
import static java.net.HttpURLConnection.HTTP_UNAVAILABLE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.util.time.Duration.duration;

import java.util.concurrent.ScheduledExecutorService;

import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ResourceException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.util.Option;
import org.braledex.util.time.Duration;

/** The options of the REST to LDAP endpoint, and the translation of its errors. */
public final class Rest2Ldap {
    /** How LDAP entries and controls are decoded: by default with the current default schema. */
    public static final Option<DecodeOptions> DECODE_OPTIONS = Option.of(DecodeOptions.class, new DecodeOptions());
    /** Whether the attributes that an entry may hold but lacks are returned as null or []. */
    public static final Option<Boolean> RETURN_NULL_FOR_MISSING_PROPERTIES = Option.of(Boolean.class, false);
    /** Whether the response handling of a request runs in the thread that invoked it. */
    public static final Option<Boolean> IN_INVOKER_THREAD = Option.of(Boolean.class, false);
    /** The scheduler of background work; null for the shared default scheduler. */
    public static final Option<ScheduledExecutorService> SCHEDULER = Option.of(ScheduledExecutorService.class, null);
    /** How long to wait before reading the LDAP schema again after a failure. */
    public static final Option<Duration> SCHEMA_RETRY_INTERVAL = Option.of(Duration.class, duration(5, SECONDS));
    /** How long to wait before checking whether the LDAP schema has changed. */
    public static final Option<Duration> SCHEMA_RELOAD_INTERVAL = Option.of(Duration.class, duration(60, SECONDS));

    /**
     * The resource exception for an error: a resource exception as it is, an LDAP error with the
     * HTTP status that fits its result code, malformed input as a bad request, and anything else as
     * an internal server error.
     */
    public static ResourceException asResourceException(Throwable t) {
        if (t instanceof ResourceException) {
            return (ResourceException) t;
        }
        if (t instanceof LdapException) {
            LdapException e = (LdapException) t;
            String message = e.getResult().getDiagnosticMessage();
            return ResourceException.newResourceException(httpStatusOf(e.getResultCode().intValue()),
                    message != null && !message.isEmpty() ? message : e.getResultCode().getName(), e);
        }
        if (t instanceof IllegalArgumentException || t instanceof JsonValueException) {
            // Malformed input, such as a missing JSON field or a bad paging cookie.
            return ResourceException.newResourceException(HTTP_BAD_REQUEST, String.valueOf(t.getMessage()), t);
        }
        return ResourceException.newResourceException(HTTP_INTERNAL_ERROR, String.valueOf(t.getMessage()), t);
    }

    private static int httpStatusOf(int resultCode) {
        switch (resultCode) {
        case 32: // noSuchObject
        case 94: // noResultsReturned
            return HTTP_NOT_FOUND;
        case 122: // assertionFailed
            return HTTP_PRECON_FAILED;
        case 49: // invalidCredentials
            return HTTP_UNAUTHORIZED;
        case 50: // insufficientAccessRights
            return HTTP_FORBIDDEN;
        case 68: // entryAlreadyExists
            return HTTP_PRECON_FAILED;
        case 51: // busy
        case 52: // unavailable
        case 81: // serverDown
        case 91: // connectError
            return HTTP_UNAVAILABLE;
        case 1: // operationsError
        case 3: // timeLimitExceeded
        case 11: // adminLimitExceeded
        case 54: // loopDetect
        case 80: // other
        case 82: // localError
        case 85: // timeout
            return HTTP_INTERNAL_ERROR;
        default:
            return HTTP_BAD_REQUEST;
        }
    }

    private Rest2Ldap() {
        // Constants and static methods only.
    }
}
