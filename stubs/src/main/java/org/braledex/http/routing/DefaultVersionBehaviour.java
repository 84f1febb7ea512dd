// Stand-in for org.braledex.http.routing, written from this project's calls.
package org.braledex.http.routing;

/** Which version route a request without a resource version goes to. */
public enum DefaultVersionBehaviour {
    /** The newest version. */
    LATEST,
    /** The oldest version. */
    OLDEST,
    /** None: the request has to name a version. */
    NONE
}
