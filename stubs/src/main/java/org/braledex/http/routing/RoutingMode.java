// Stand-in for org.braledex.http.routing, written from this project's calls.
package org.braledex.http.routing;

/** How a route's URI template is matched against a request path. */
public enum RoutingMode {
    /** The template matches the whole path. */
    EQUALS,
    /** The template matches the start of the path; the rest is handed on. */
    STARTS_WITH
}
