// Stand-in for org.braledex.http, written from this project's calls.
package org.braledex.http;

/**
 * Produces an API description.
 *
 * @param <D> the type of the description
 */
public interface ApiProducer<D> {

    /**
     * Produces a new description of the API.
     *
     * @return a new description
     */
    D newApiDescription();
}
