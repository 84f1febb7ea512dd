// Stand-in for org.braledex.http.protocol, written from this project's calls.
package org.braledex.http.protocol;

/** An HTTP response: status, headers and entity. */
public final class Response {

    private final Status status;
    private final Headers headers = new Headers();
    private final Entity entity = new Entity();

    /**
     * Creates a response.
     *
     * @param status its status
     */
    public Response(Status status) {
        this.status = status;
    }

    /**
     * Returns the status.
     *
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Returns the headers.
     *
     * @return the changeable headers
     */
    public Headers getHeaders() {
        return headers;
    }

    /**
     * Returns the entity.
     *
     * @return the changeable entity
     */
    public Entity getEntity() {
        return entity;
    }
}
