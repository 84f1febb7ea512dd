// Stand-in for org.braledex.json, written from this project's calls.
package org.braledex.json;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.braledex.util.Function;

/**
 * A JSON value over plain Java objects: {@link Map} (objects), {@link List} (arrays), {@link String},
 * {@link Number}, {@link Boolean} and null, with the pointer at which it sits in its document.
 */
public class JsonValue {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Object object;
    private final JsonPointer pointer;

    /**
     * Wraps an object at the root.
     *
     * @param object the object; a {@code JsonValue} is unwrapped
     */
    public JsonValue(Object object) {
        this(object, JsonPointer.rootPtr());
    }

    /**
     * Wraps an object at the given pointer.
     *
     * @param object the object; a {@code JsonValue} is unwrapped
     * @param pointer where the value sits in its document
     */
    public JsonValue(Object object, JsonPointer pointer) {
        this.object = unwrap(object);
        this.pointer = pointer == null ? JsonPointer.rootPtr() : pointer;
    }

    /**
     * Returns the object as a JSON value.
     *
     * @param object the object; a {@code JsonValue} is returned as it is
     * @return the JSON value
     */
    public static JsonValue json(Object object) {
        return object instanceof JsonValue value ? value : new JsonValue(object);
    }

    /**
     * Returns a new JSON object of the given fields, in order.
     *
     * @param fields the fields, see {@link #field}
     * @return a modifiable map
     */
    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, Object>... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields) {
            map.put(field.getKey(), field.getValue());
        }
        return map;
    }

    /**
     * Returns a field for {@link #object}.
     *
     * @param key the field name
     * @param value the field value; a {@code JsonValue} is unwrapped
     * @return the field
     */
    public static Map.Entry<String, Object> field(String key, Object value) {
        return new AbstractMap.SimpleEntry<>(key, unwrap(value));
    }

    private static Object unwrap(Object object) {
        return object instanceof JsonValue value ? value.object : object;
    }

    /**
     * Returns the wrapped object.
     *
     * @return the object, possibly null
     */
    public Object getObject() {
        return object;
    }

    /**
     * Returns the pointer at which this value sits in its document.
     *
     * @return the pointer
     */
    public JsonPointer getPointer() {
        return pointer;
    }

    /**
     * Returns a field of this object.
     *
     * @param key the field name
     * @return the field's value; wraps null when it is missing or when this is not an object
     */
    public JsonValue get(String key) {
        return new JsonValue(object instanceof Map<?, ?> map ? map.get(key) : null, pointer.child(key));
    }

    /**
     * Sets a field of this object.
     *
     * @param key the field name
     * @param value the value; a {@code JsonValue} is unwrapped
     * @return this value
     * @throws JsonValueException when this is not an object
     */
    public JsonValue put(String key, Object value) {
        Map<String, Object> map = asMap();
        if (map == null) {
            throw new JsonValueException(this, "Expecting an object");
        }
        map.put(key, unwrap(value));
        return this;
    }

    /**
     * Checks that this value is not null.
     *
     * @return this value
     * @throws JsonValueException when it is null
     */
    public JsonValue required() {
        if (object == null) {
            throw new JsonValueException(this, "Expecting a value");
        }
        return this;
    }

    /**
     * Returns this value, or the default when this value is null.
     *
     * @param defaultValue the default
     * @return this value or the default, at this value's pointer
     */
    public JsonValue defaultTo(Object defaultValue) {
        return object != null ? this : new JsonValue(defaultValue, pointer);
    }

    /**
     * Tells whether this value is null.
     *
     * @return true when null
     */
    public boolean isNull() {
        return object == null;
    }

    private <T> T as(Class<T> type, String expected) {
        if (object == null) {
            return null;
        }
        if (!type.isInstance(object)) {
            throw new JsonValueException(this, "Expecting " + expected);
        }
        return type.cast(object);
    }

    /**
     * Returns this value as a string.
     *
     * @return the string, or null
     * @throws JsonValueException when it is not a string
     */
    public String asString() {
        return as(String.class, "a string");
    }

    /**
     * Returns this value as a boolean.
     *
     * @return the boolean, or null
     * @throws JsonValueException when it is not a boolean
     */
    public Boolean asBoolean() {
        return as(Boolean.class, "a boolean");
    }

    /**
     * Returns this value as an integer.
     *
     * @return the integer, or null
     * @throws JsonValueException when it is not a number
     */
    public Integer asInteger() {
        Number number = as(Number.class, "a number");
        return number == null ? null : number.intValue();
    }

    /**
     * Returns this value as a long.
     *
     * @return the long, or null
     * @throws JsonValueException when it is not a number
     */
    public Long asLong() {
        Number number = as(Number.class, "a number");
        return number == null ? null : number.longValue();
    }

    /**
     * Returns this value as an object, the wrapped map itself.
     *
     * @return the map, or null
     * @throws JsonValueException when it is not an object
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return as(Map.class, "an object");
    }

    /**
     * Transforms this value with a function.
     *
     * @param transformFunction the function
     * @param <V> the result type
     * @param <E> the exception type
     * @return the function's result
     * @throws E when the function fails
     */
    public <V, E extends Exception> V as(Function<JsonValue, V, E> transformFunction) throws E {
        return transformFunction.apply(this);
    }

    /**
     * Returns this value as JSON text.
     *
     * @return the JSON text
     */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return String.valueOf(object);
        }
    }
}
