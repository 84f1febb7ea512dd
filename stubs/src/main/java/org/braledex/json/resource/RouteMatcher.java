// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.http.routing.RoutingMode;

/**
 * Matches a request's resource path against a URI template such as "users/{id}", segment by
 * segment: a "{name}" segment takes any one segment, others must be equal. EQUALS needs the
 * whole path; STARTS_WITH needs its leading segments, and the rest is left for the route's handler.
 */
public final class RouteMatcher {

    private final RoutingMode mode;
    private final List<String> segments;

    RouteMatcher(RoutingMode mode, String template) {
        if (mode == null || template == null) {
            throw new NullPointerException("mode and template are required");
        }
        this.mode = mode;
        List<String> parsed = new ArrayList<>();
        for (String segment : ResourcePath.valueOf(template)) {
            parsed.add(segment);
        }
        this.segments = Collections.unmodifiableList(parsed);
    }

    /** Matches a path; null when it does not match. */
    Match match(ResourcePath path) {
        if (path.size() < segments.size() || (mode == RoutingMode.EQUALS && path.size() != segments.size())) {
            return null;
        }
        Map<String, String> variables = new LinkedHashMap<>();
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            if (segment.length() > 2 && segment.startsWith("{") && segment.endsWith("}")) {
                variables.put(segment.substring(1, segment.length() - 1), path.get(i));
            } else if (!segment.equals(path.get(i))) {
                return null;
            }
        }
        return new Match(segments.size(), mode == RoutingMode.EQUALS, variables);
    }

    /** A successful match: how many segments it took and the template variables. */
    static final class Match {
        final int matched;
        final boolean exact;
        final Map<String, String> variables;

        Match(int matched, boolean exact, Map<String, String> variables) {
            this.matched = matched;
            this.exact = exact;
            this.variables = variables;
        }

        /** More segments win, then an exact match, then fewer variables. */
        boolean isBetterThan(Match other) {
            if (matched != other.matched) {
                return matched > other.matched;
            }
            if (exact != other.exact) {
                return exact;
            }
            return variables.size() < other.variables.size();
        }
    }
}
