// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;

/**
 * A failed request, carrying its HTTP status code. Its JSON form is {"code", "reason", "message"}.
 */
public class ResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    /** Creates an exception with a status code, a message and a cause, which may be null. */
    protected ResourceException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** Returns an exception for a status code, of the subclass that this code has, if any. */
    public static ResourceException newResourceException(int code, String message) {
        return newResourceException(code, message, null);
    }

    /** Same as {@link #newResourceException(int, String)}, with a cause, which may be null. */
    public static ResourceException newResourceException(int code, String message, Throwable cause) {
        switch (code) {
        case 400: return new BadRequestException(message, cause);
        case 403: return new ForbiddenException(message, cause);
        case 404: return new NotFoundException(message, cause);
        case 409: return new ConflictException(message, cause);
        case 412: return new PreconditionFailedException(message, cause);
        case 500: return new InternalServerErrorException(message, cause);
        case 501: return new NotSupportedException(message, cause);
        case 503: return new ServiceUnavailableException(message, cause);
        default: return new ResourceException(code, message, cause);
        }
    }

    /** Returns the HTTP status code. */
    public int getCode() {
        return code;
    }

    /** Returns the reason phrase of the status code (such as "Bad Request"). */
    public String getReason() {
        return code >= 100 && code <= 599 ? Status.valueOf(code).getReasonPhrase() : "Unknown";
    }

    /** Returns the JSON form {"code", "reason", "message"}. */
    public JsonValue toJsonValue() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", code);
        json.put("reason", getReason());
        json.put("message", getMessage());
        return new JsonValue(json);
    }
}
