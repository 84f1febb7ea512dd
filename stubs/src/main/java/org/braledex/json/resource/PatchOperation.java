// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/**
 * One patch operation: an operation name such as "add", "remove", "replace" or "increment", the
 * field it applies to and its value. Its JSON form is {"operation", "field", "value"}.
 */
public final class PatchOperation {

    private final String operation;
    private final JsonPointer field;
    private final JsonValue value;

    private PatchOperation(String operation, JsonPointer field, Object value) {
        if (operation == null || operation.isEmpty()) {
            throw new IllegalArgumentException("Patch operation without an operation name");
        }
        if (field == null) {
            throw new IllegalArgumentException("Patch operation without a field");
        }
        this.operation = operation;
        this.field = field;
        this.value = value instanceof JsonValue ? (JsonValue) value : new JsonValue(value);
    }

    /** Returns an operation on a field such as "/mail" or "mail", with a value or null. */
    public static PatchOperation operation(String operation, String field, Object value) {
        return new PatchOperation(operation, new JsonPointer(field), value);
    }

    /**
     * Reads an operation from its JSON form {"operation", "field", "value"} ( BadRequestException when the JSON
     * is not such an object).
     */
    public static PatchOperation valueOf(JsonValue json) throws BadRequestException {
        if (!(json.getObject() instanceof Map)) {
            throw new BadRequestException("A patch operation must be a JSON object: " + json);
        }
        Map<?, ?> map = (Map<?, ?>) json.getObject();
        Object operation = map.get("operation");
        Object field = map.get("field");
        if (!(operation instanceof String) || !(field instanceof String)) {
            throw new BadRequestException("A patch operation needs string 'operation' and 'field' members: " + json);
        }
        try {
            return operation((String) operation, (String) field, map.get("value"));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Malformed patch operation " + json + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads a list of operations from a JSON array (in order; BadRequestException when the JSON is not such
     * an array).
     */
    public static List<PatchOperation> valueOfList(JsonValue json) throws BadRequestException {
        if (!(json.getObject() instanceof List)) {
            throw new BadRequestException("A patch must be a JSON array of operations");
        }
        List<PatchOperation> operations = new ArrayList<>();
        for (Object element : (List<?>) json.getObject()) {
            operations.add(valueOf(new JsonValue(element)));
        }
        return operations;
    }

    /** Returns the operation name (such as "add"). */
    public String getOperation() {
        return operation;
    }

    /** Returns the field. */
    public JsonPointer getField() {
        return field;
    }

    /** Returns the value (never null; it wraps null when there is none). */
    public JsonValue getValue() {
        return value;
    }

    /** Tells whether this is an "add" operation. */
    public boolean isAdd() {
        return "add".equals(operation);
    }
}
