// Stand-in for org.braledex.secrets, written from this project's calls.
package org.braledex.secrets;

import java.security.Key;
import java.util.Objects;

/** A cryptographic key with a stable id, as a secret store hands it out. */
public class Secret {

    private final String stableId;
    private final Key key;

    /**
     * Creates a secret.
     *
     * @param stableId an id that stays the same for this key, such as its key-store alias
     * @param key the key
     */
    public Secret(String stableId, Key key) {
        this.stableId = Objects.requireNonNull(stableId, "stableId");
        this.key = Objects.requireNonNull(key, "key");
    }

    /**
     * Returns the stable id.
     *
     * @return the id
     */
    public String getStableId() {
        return stableId;
    }

    /**
     * Returns the key.
     *
     * @return the key
     */
    public Key getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Secret(" + stableId + ", " + key.getAlgorithm() + ")";
    }
}
