// Stand-in for org.braledex.http.protocol, written from this project's calls.
package org.braledex.http.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An HTTP status code with its reason phrase. */
public final class Status {

    private static final Map<Integer, Status> KNOWN = new ConcurrentHashMap<>();

    /** 200 OK. */
    public static final Status OK = known(200, "OK");
    /** 201 Created. */
    public static final Status CREATED = known(201, "Created");
    /** 204 No Content. */
    public static final Status NO_CONTENT = known(204, "No Content");
    /** 400 Bad Request. */
    public static final Status BAD_REQUEST = known(400, "Bad Request");
    /** 401 Unauthorized. */
    public static final Status UNAUTHORIZED = known(401, "Unauthorized");
    /** 403 Forbidden. */
    public static final Status FORBIDDEN = known(403, "Forbidden");
    /** 404 Not Found. */
    public static final Status NOT_FOUND = known(404, "Not Found");
    /** 500 Internal Server Error. */
    public static final Status INTERNAL_SERVER_ERROR = known(500, "Internal Server Error");

    static {
        known(202, "Accepted");
        known(304, "Not Modified");
        known(405, "Method Not Allowed");
        known(406, "Not Acceptable");
        known(408, "Request Timeout");
        known(409, "Conflict");
        known(410, "Gone");
        known(412, "Precondition Failed");
        known(413, "Payload Too Large");
        known(415, "Unsupported Media Type");
        known(428, "Precondition Required");
        known(429, "Too Many Requests");
        known(501, "Not Implemented");
        known(502, "Bad Gateway");
        known(503, "Service Unavailable");
        known(504, "Gateway Timeout");
    }

    private final int code;
    private final String reasonPhrase;

    private Status(int code, String reasonPhrase) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
    }

    private static Status known(int code, String reasonPhrase) {
        Status status = new Status(code, reasonPhrase);
        KNOWN.put(code, status);
        return status;
    }

    /**
     * Returns the status with this code.
     *
     * @param code an HTTP status code (100 to 599)
     * @return the status; an unlisted code gets the reason phrase "Unknown"
     */
    public static Status valueOf(int code) {
        if (code < 100 || code > 599) {
            throw new IllegalArgumentException("Invalid HTTP status code: " + code);
        }
        return KNOWN.computeIfAbsent(code, c -> new Status(c, "Unknown"));
    }

    /**
     * Returns the numeric code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the reason phrase.
     *
     * @return the reason phrase
     */
    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
