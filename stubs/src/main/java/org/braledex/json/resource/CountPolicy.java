// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** How the total number of query results is counted. */
public enum CountPolicy {
    /** Not counted. */
    NONE,
    /** An estimate. */
    ESTIMATE,
    /** The exact number. */
    EXACT
}
