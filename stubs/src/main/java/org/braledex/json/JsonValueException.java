// Stand-in for org.braledex.json, written from this project's calls.
package org.braledex.json;

/**
 * Thrown when a JSON value is missing or is not of the expected type.
 */
public class JsonValueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final transient JsonValue value;

    /**
     * Creates an exception.
     *
     * @param value the value at fault
     * @param message the message
     */
    public JsonValueException(JsonValue value, String message) {
        this(value, message, null);
    }

    /**
     * Creates an exception with a cause.
     *
     * @param value the value at fault
     * @param message the message
     * @param cause the cause
     */
    public JsonValueException(JsonValue value, String message, Throwable cause) {
        super(value == null ? message : value.getPointer() + ": " + message, cause);
        this.value = value;
    }

    /**
     * Returns the value at fault.
     *
     * @return the value
     */
    public JsonValue getJsonValue() {
        return value;
    }
}
