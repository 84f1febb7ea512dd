// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** A request to delete one resource, optionally at an expected revision. */
public final class DeleteRequest extends Request {

    private String revision;

    DeleteRequest() {
        // See Requests.
    }

    private DeleteRequest(DeleteRequest other) {
        super(other);
        revision = other.revision;
    }

    @Override
    DeleteRequest copy() {
        return new DeleteRequest(this);
    }

    /** Returns the expected revision (null for any). */
    public String getRevision() {
        return revision;
    }

    /** Sets the expected revision (null for any). */
    public DeleteRequest setRevision(String revision) {
        this.revision = revision;
        return this;
    }
}
