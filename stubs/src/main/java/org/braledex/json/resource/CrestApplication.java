// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** An application served over HTTP: its connection factory and the id and version of its API. */
public interface CrestApplication {

    /** Returns the connection factory. */
    ConnectionFactory getConnectionFactory();
}
