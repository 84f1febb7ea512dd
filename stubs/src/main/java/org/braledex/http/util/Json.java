// Stand-in for org.braledex.http.util, written from this project's calls.
package org.braledex.http.util;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.io.InputStream;

/** JSON reading helpers. */
public final class Json {

    private static final ObjectMapper LENIENT = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .enable(JsonReadFeature.ALLOW_YAML_COMMENTS)
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
            .build();

    private Json() {
    }

    /**
     * Reads JSON that may have comments, single-quoted strings and unquoted names.
     *
     * @param in the JSON text
     * @return maps (LinkedHashMap), lists (ArrayList), strings, numbers, booleans or null
     * @throws IOException when the text cannot be read or is not JSON
     */
    public static Object readJsonLenient(InputStream in) throws IOException {
        return LENIENT.readValue(in, Object.class);
    }
}
