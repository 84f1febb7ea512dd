// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import java.util.List;

import org.braledex.opendj.ldap.controls.Control;

/**
 * An LDAP request and its request controls.
 */
public interface Request {
    /** Adds a control and returns this request. */
    Request addControl(Control control);

    /** Returns the controls, in the order they were added (a live list). */
    List<Control> getControls();
}
