// Stand-in for org.braledex.secrets, written from this project's calls.
package org.braledex.secrets;

import java.security.Key;
import java.util.Objects;

/** A cryptographic key, as a secret store hands it out. */
public class Secret {

    private final Key key;

    /**
     * Creates a secret.
     *
     * @param key the key
     */
    public Secret(Key key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    /**
     * Returns the key.
     *
     * @return the key
     */
    public Key getKey() {
        return key;
    }
}
