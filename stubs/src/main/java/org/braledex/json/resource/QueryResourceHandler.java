// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** Receives the resources of a query one by one, before the query's promise completes. */
@FunctionalInterface
public interface QueryResourceHandler {

    /** Takes one resource (false to ask for no more resources). */
    boolean handleResource(ResourceResponse resource);
}
