// Stand-in for org.braledex.opendj.ldif, written from this project's calls.
package org.braledex.opendj.ldif;

import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.messages.Request;

/**
 * A change to the directory: an add, delete, modify or modify DN request.
 */
public interface ChangeRecord extends Request {
    @Override
    ChangeRecord addControl(Control control);
}
