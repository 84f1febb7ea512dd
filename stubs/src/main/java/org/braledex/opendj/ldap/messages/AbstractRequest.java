// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.controls.Control;

/**
 * The base of the request classes: holds the controls.
 *
 * @param <R> the request type, returned by {@link #addControl}
 */
public abstract class AbstractRequest<R extends Request> implements Request {
    private final List<Control> controls = new ArrayList<>();

    AbstractRequest() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public R addControl(Control control) {
        controls.add(control);
        return (R) this;
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }
}
