// Stand-in for org.braledex.json, written from this project's calls.
package org.braledex.json;

import java.util.ArrayList;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.braledex.util.Function;

/**
 * A JSON value over plain Java objects: {@link Map} (objects), {@link List} (arrays), {@link String},
 * {@link Number}, {@link Boolean} and null, with the pointer at which it sits in its document.
 */
public class JsonValue implements Iterable<JsonValue> {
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

    /**
     * Returns a new JSON array of the given values.
     *
     * @param values the values; {@code JsonValue}s are unwrapped
     * @return a modifiable list
     */
    public static List<Object> array(Object... values) {
        List<Object> list = new ArrayList<>(values.length);
        for (Object value : values) {
            list.add(unwrap(value));
        }
        return list;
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
     * Returns an element of this array.
     *
     * @param index the element's index
     * @return the element; wraps null when it is missing or when this is not an array
     */
    public JsonValue get(int index) {
        Object element = object instanceof List<?> list && index >= 0 && index < list.size() ? list.get(index) : null;
        return new JsonValue(element, pointer.child(String.valueOf(index)));
    }

    /**
     * Returns the value that a pointer, relative to this value, designates.
     *
     * @param pointer the pointer
     * @return the value; wraps null when there is none
     */
    public JsonValue get(JsonPointer pointer) {
        JsonValue value = this;
        for (String token : pointer) {
            if (value.isList()) {
                try {
                    value = value.get(Integer.parseInt(token));
                } catch (NumberFormatException e) {
                    value = new JsonValue(null, value.pointer.child(token));
                }
            } else {
                value = value.get(token);
            }
        }
        return value;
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

    /**
     * Tells whether this value is a string.
     *
     * @return true when a string
     */
    public boolean isString() {
        return object instanceof String;
    }

    /**
     * Tells whether this value is a number.
     *
     * @return true when a number
     */
    public boolean isNumber() {
        return object instanceof Number;
    }

    /**
     * Tells whether this value is a boolean.
     *
     * @return true when a boolean
     */
    public boolean isBoolean() {
        return object instanceof Boolean;
    }

    /**
     * Tells whether this value is an object.
     *
     * @return true when a map
     */
    public boolean isMap() {
        return object instanceof Map;
    }

    /**
     * Tells whether this value is an array.
     *
     * @return true when a list
     */
    public boolean isList() {
        return object instanceof List;
    }

    /**
     * Tells whether this object has the given field, even with a null value.
     *
     * @param key the field name
     * @return true when the field is present
     */
    public boolean isDefined(String key) {
        return object instanceof Map<?, ?> map && map.containsKey(key);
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
     * Returns this value as a double.
     *
     * @return the double, or null
     * @throws JsonValueException when it is not a number
     */
    public Double asDouble() {
        Number number = as(Number.class, "a number");
        return number == null ? null : number.doubleValue();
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
     * Returns this value as an array, the wrapped list itself.
     *
     * @return the list, or null
     * @throws JsonValueException when it is not an array
     */
    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        return as(List.class, "an array");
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
     * Returns the field names of this object.
     *
     * @return the field names, in order; empty when this is not an object
     */
    public Set<String> keys() {
        return object instanceof Map<?, ?> ? asMap().keySet() : Collections.emptySet();
    }

    /**
     * Returns the number of fields or elements.
     *
     * @return the size of this object or array, 0 otherwise
     */
    public int size() {
        if (object instanceof Map<?, ?> map) {
            return map.size();
        }
        return object instanceof List<?> list ? list.size() : 0;
    }

    /**
     * Iterates over the elements of this array or the field values of this object.
     *
     * @return the iterator; empty for other values
     */
    @Override
    public Iterator<JsonValue> iterator() {
        List<JsonValue> values = new ArrayList<>();
        if (isList()) {
            for (int i = 0; i < size(); i++) {
                values.add(get(i));
            }
        } else {
            for (String key : keys()) {
                values.add(get(key));
            }
        }
        return values.iterator();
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
