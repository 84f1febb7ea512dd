// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The path of a resource: a list of decoded segments, root first. Its text form joins the
 * percent-encoded segments with "/".
 */
public final class ResourcePath implements Iterable<String> {

    private static final ResourcePath EMPTY = new ResourcePath(List.of());

    private final List<String> elements;

    private ResourcePath(List<String> elements) {
        this.elements = elements;
    }

    /** Returns the empty path. */
    public static ResourcePath empty() {
        return EMPTY;
    }

    /**
     * Parses a path such as "dc=com/dc=example"; one leading and one trailing "/" are ignored and each
     * segment is percent-decoded (IllegalArgumentException when a segment is empty or badly encoded).
     */
    public static ResourcePath valueOf(String path) {
        String p = path;
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.isEmpty()) {
            return EMPTY;
        }
        List<String> elements = new ArrayList<>();
        for (String segment : p.split("/", -1)) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Empty segment in resource path '" + path + "'");
            }
            elements.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return new ResourcePath(Collections.unmodifiableList(elements));
    }

    /** Same as {@link #valueOf(String)}. */
    public static ResourcePath resourcePath(String path) {
        return valueOf(path);
    }

    /** Returns the number of segments. */
    public int size() {
        return elements.size();
    }

    /** Tells whether the path has no segment. */
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /** Returns a segment, index 0 being the one nearest the root. */
    public String get(int index) {
        return elements.get(index);
    }

    /** Returns the last segment (null for the empty path). */
    public String leaf() {
        return elements.isEmpty() ? null : elements.get(elements.size() - 1);
    }

    /** Returns the path without its last segment (null for the empty path). */
    public ResourcePath parent() {
        return elements.isEmpty() ? null : head(elements.size() - 1);
    }

    /** Returns this path with one more segment. */
    public ResourcePath child(String segment) {
        if (segment == null || segment.isEmpty()) {
            throw new IllegalArgumentException("Empty resource path segment");
        }
        List<String> child = new ArrayList<>(elements);
        child.add(segment);
        return new ResourcePath(Collections.unmodifiableList(child));
    }

    /** Returns the first segments. */
    public ResourcePath head(int endIndex) {
        return new ResourcePath(elements.subList(0, endIndex));
    }

    /** Returns the segments from an index on. */
    public ResourcePath tail(int beginIndex) {
        return new ResourcePath(elements.subList(beginIndex, elements.size()));
    }

    /** Tells whether this path begins with the segments of another. */
    public boolean startsWith(ResourcePath prefix) {
        return prefix.size() <= size() && elements.subList(0, prefix.size()).equals(prefix.elements);
    }

    @Override
    public Iterator<String> iterator() {
        return elements.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourcePath && ((ResourcePath) o).elements.equals(elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String element : elements) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(encode(element));
        }
        return builder.toString();
    }

    /** Percent-encodes all but the characters that a URI path segment may hold as they are. */
    private static String encode(String segment) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~!$&'()*+,;=:@".indexOf(c) >= 0) {
                out.write(c);
            } else {
                out.writeBytes(String.format("%%%02X", (int) c).getBytes(StandardCharsets.US_ASCII));
            }
        }
        return out.toString(StandardCharsets.US_ASCII);
    }
}
