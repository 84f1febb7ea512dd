// Stand-in for org.braledex.http.routing, written from this project's calls.
package org.braledex.http.routing;

/** Factories of routing helpers. */
public final class RouteMatchers {

    private RouteMatchers() {
    }

    /**
     * Returns a new version-behaviour manager. The routers here give no version warning, so its setting changes
     * nothing, and a request without a version always gets the newest version route.
     *
     * @return the manager
     */
    public static ResourceApiVersionBehaviourManager newResourceApiVersionBehaviourManager() {
        return new BehaviourManager();
    }

    /** A manager with nothing to hold: no warning is given. */
    private static final class BehaviourManager implements ResourceApiVersionBehaviourManager {

        @Override
        public void setWarningEnabled(boolean warningEnabled) {
            // No warning is given, so there is nothing to turn on or off.
        }
    }
}
