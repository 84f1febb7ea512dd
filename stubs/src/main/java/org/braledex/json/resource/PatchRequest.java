// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A request to apply patch operations to one resource, optionally at an expected revision. */
public final class PatchRequest extends Request {

    private final List<PatchOperation> patchOperations = new ArrayList<>();
    private String revision;

    PatchRequest() {
        // See Requests.
    }

    private PatchRequest(PatchRequest other) {
        super(other);
        patchOperations.addAll(other.patchOperations);
        revision = other.revision;
    }

    @Override
    PatchRequest copy() {
        return new PatchRequest(this);
    }

    /** Returns the operations, in order. */
    public List<PatchOperation> getPatchOperations() {
        return Collections.unmodifiableList(patchOperations);
    }

    /** Adds operations. */
    public PatchRequest addPatchOperation(PatchOperation... operations) {
        Collections.addAll(patchOperations, operations);
        return this;
    }

    /** Returns the expected revision (null for any). */
    public String getRevision() {
        return revision;
    }

    /** Sets the expected revision (null for any). */
    public PatchRequest setRevision(String revision) {
        this.revision = revision;
        return this;
    }
}
