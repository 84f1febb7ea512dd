// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** A request to read one resource. */
public final class ReadRequest extends Request {

    ReadRequest() {
        // See Requests.
    }

    private ReadRequest(ReadRequest other) {
        super(other);
    }

    @Override
    ReadRequest copy() {
        return new ReadRequest(this);
    }
}
