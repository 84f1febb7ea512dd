// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** What a request handler answers: a resource, a query's end or an action's result. */
public interface Response {
}
