// Stand-in for org.braledex.http.routing, written from this project's calls.
package org.braledex.http.routing;

/** Settings for routing by resource API version. This stand-in never warns, so the setting has no effect. */
public interface ResourceApiVersionBehaviourManager {

    /**
     * Turns the warning on or off that a request did not name a resource version.
     *
     * @param warningEnabled true to warn
     */
    void setWarningEnabled(boolean warningEnabled);
}
