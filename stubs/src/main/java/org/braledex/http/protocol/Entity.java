// Stand-in for org.braledex.http.protocol, written from this project's calls.
package org.braledex.http.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** The body of an HTTP message, held in memory; JSON goes through Jackson. */
public final class Entity {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private byte[] bytes = new byte[0];

    /**
     * Returns the body bytes.
     *
     * @return a copy of the bytes
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Returns the body as UTF-8 text.
     *
     * @return the text
     */
    public String getString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Parses the body as JSON.
     *
     * @return maps, lists, strings, numbers, booleans or null; null for an empty body
     * @throws IOException when the body is not JSON
     */
    public Object getJson() throws IOException {
        if (isEmpty()) {
            return null;
        }
        return MAPPER.readValue(bytes, Object.class);
    }

    /**
     * Sets the body bytes.
     *
     * @param bytes the bytes (null for none)
     * @return this
     */
    public Entity setBytes(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
        return this;
    }

    /**
     * Sets the body to the JSON text of a value. No header is set.
     *
     * @param json maps, lists, strings, numbers, booleans or null
     * @return this
     */
    public Entity setJson(Object json) {
        try {
            this.bytes = MAPPER.writeValueAsBytes(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /**
     * Tells whether the body is empty.
     *
     * @return true when there are no bytes
     */
    public boolean isEmpty() {
        return bytes.length == 0;
    }
}
