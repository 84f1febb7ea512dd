// Stand-in for org.braledex.json, written from this project's calls.
package org.braledex.json;

/**
 * Thrown when a JSON value is missing or is not of the expected type.
 */
public class JsonValueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     *
     * @param value the value at fault
     * @param message the message
     */
    public JsonValueException(JsonValue value, String message) {
        super(value == null ? message : value.getPointer() + ": " + message);
    }
}
