// Stand-in for org.braledex.http.routing, written from this project's calls.
package org.braledex.http.routing;

/** Settings for routing by resource API version: warnings, and what a request without a version gets. */
public interface ResourceApiVersionBehaviourManager {

    /**
     * Turns the warning on or off that a request did not name a resource version.
     *
     * @param warningEnabled true to warn
     */
    void setWarningEnabled(boolean warningEnabled);

    /**
     * Tells whether the warning is on.
     *
     * @return true to warn
     */
    boolean isWarningEnabled();

    /**
     * Sets what a request without a version gets.
     *
     * @param behaviour the behaviour
     */
    void setDefaultVersionBehaviour(DefaultVersionBehaviour behaviour);

    /**
     * Returns what a request without a version gets.
     *
     * @return the behaviour
     */
    DefaultVersionBehaviour getDefaultVersionBehaviour();
}
