// Stand-in for org.braledex.http.routing, written from this project's calls.
package org.braledex.http.routing;

/** Factories of routing helpers. */
public final class RouteMatchers {

    private RouteMatchers() {
    }

    /**
     * Returns a new version-behaviour manager: warnings on, LATEST as the default behaviour.
     *
     * @return the manager
     */
    public static ResourceApiVersionBehaviourManager newResourceApiVersionBehaviourManager() {
        return new BehaviourManager();
    }

    /** A thread-safe manager holding the two settings. */
    private static final class BehaviourManager implements ResourceApiVersionBehaviourManager {

        private volatile boolean warningEnabled = true;
        private volatile DefaultVersionBehaviour defaultVersionBehaviour = DefaultVersionBehaviour.LATEST;

        @Override
        public void setWarningEnabled(boolean warningEnabled) {
            this.warningEnabled = warningEnabled;
        }

        @Override
        public boolean isWarningEnabled() {
            return warningEnabled;
        }

        @Override
        public void setDefaultVersionBehaviour(DefaultVersionBehaviour behaviour) {
            if (behaviour == null) {
                throw new IllegalArgumentException("Null default version behaviour");
            }
            this.defaultVersionBehaviour = behaviour;
        }

        @Override
        public DefaultVersionBehaviour getDefaultVersionBehaviour() {
            return defaultVersionBehaviour;
        }
    }
}
