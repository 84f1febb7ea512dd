// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** Factories of applications. */
public final class Applications {

    private Applications() {
    }

    /** Returns an application made of a connection factory and its API id and version. */
    public static CrestApplication simpleCrestApplication(ConnectionFactory connectionFactory, String apiId,
            String apiVersion) {
        if (connectionFactory == null) {
            throw new NullPointerException("connectionFactory");
        }
        return () -> connectionFactory;
    }
}
