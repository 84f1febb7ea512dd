// Stand-in for org.braledex.json, written from this project's calls.
package org.braledex.json;

import java.util.Arrays;

/**
 * A JSON pointer (RFC 6901): a path of reference tokens, written {@code /a/b} with {@code ~0} for {@code ~} and
 * {@code ~1} for {@code /}. Empty tokens are dropped, so {@code ""} and {@code "/"} are both the root, and a leading
 * slash is optional.
 */
public final class JsonPointer {
    private static final JsonPointer ROOT = new JsonPointer(new String[0]);

    private final String[] tokens;

    /**
     * Creates the root pointer.
     */
    public JsonPointer() {
        this(new String[0]);
    }

    /**
     * Parses a pointer.
     *
     * @param pointer the pointer, such as {@code /a/b}
     */
    public JsonPointer(String pointer) {
        this(parse(pointer));
    }

    private JsonPointer(String[] tokens) {
        this.tokens = tokens;
    }

    private static String[] parse(String pointer) {
        return Arrays.stream(pointer.split("/"))
                .filter(token -> !token.isEmpty())
                .map(token -> token.replace("~1", "/").replace("~0", "~"))
                .toArray(String[]::new);
    }

    /**
     * Parses a pointer.
     *
     * @param pointer the pointer, such as {@code /a/b}
     * @return the pointer
     */
    public static JsonPointer ptr(String pointer) {
        return new JsonPointer(pointer);
    }

    /**
     * Returns the root pointer.
     *
     * @return the root pointer
     */
    public static JsonPointer rootPtr() {
        return ROOT;
    }

    /**
     * Returns the number of tokens.
     *
     * @return the number of tokens, 0 for the root
     */
    public int size() {
        return tokens.length;
    }

    /**
     * Returns a token.
     *
     * @param index its index, from 0
     * @return the token
     */
    public String get(int index) {
        return tokens[index];
    }

    /**
     * Returns the pointer without its last token.
     *
     * @return the parent, or null for the root
     */
    public JsonPointer parent() {
        return tokens.length == 0 ? null : new JsonPointer(Arrays.copyOf(tokens, tokens.length - 1));
    }

    /**
     * Returns this pointer with one more token.
     *
     * @param token the token, taken as it is (not escaped)
     * @return the child pointer
     */
    public JsonPointer child(String token) {
        String[] child = Arrays.copyOf(tokens, tokens.length + 1);
        child[tokens.length] = token;
        return new JsonPointer(child);
    }

    /**
     * Returns this pointer without its first token.
     *
     * @return the relative pointer, the root for the root
     */
    public JsonPointer relativePointer() {
        return tokens.length == 0 ? this : new JsonPointer(Arrays.copyOfRange(tokens, 1, tokens.length));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JsonPointer other && Arrays.equals(tokens, other.tokens);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(tokens);
    }

    @Override
    public String toString() {
        if (tokens.length == 0) {
            return "/";
        }
        StringBuilder builder = new StringBuilder();
        for (String token : tokens) {
            builder.append('/').append(token.replace("~", "~0").replace("/", "~1"));
        }
        return builder.toString();
    }
}
