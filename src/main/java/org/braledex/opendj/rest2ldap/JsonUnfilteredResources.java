package org.braledex.opendj.rest2ldap;

import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Resources;

/**
 * Connections to a request handler whose responses keep all their fields: HDAP selects the fields
 * itself, with the LDAP rules for attribute names.
 */
final class JsonUnfilteredResources {

    static ConnectionFactory newInternalConnectionFactory(RequestHandler handler) {
        return Resources.newInternalConnectionFactory(handler);
    }

    private JsonUnfilteredResources() {
        // Static methods only.
    }
}
