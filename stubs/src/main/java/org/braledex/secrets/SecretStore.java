// Stand-in for org.braledex.secrets, written from this project's calls.
package org.braledex.secrets;

import java.time.Clock;
import java.util.List;

import org.braledex.util.Option;

/**
 * Hands out secrets by purpose.
 *
 * @param <T> the type of secret
 */
public interface SecretStore<T extends Secret> {

    /** The clock that decides which secrets are valid now; defaults to the system UTC clock. */
    Option<Clock> CLOCK = Option.of(Clock.class, Clock.systemUTC());

    /**
     * Returns the secret to use now for a purpose, such as the key to sign with.
     *
     * @param purpose the purpose
     * @return the active secret
     * @throws NoSuchSecretException when there is none
     */
    T getActive(Purpose<?> purpose);

    /**
     * Returns every secret valid now for a purpose, the active ones first, such as the keys to verify with.
     *
     * @param purpose the purpose
     * @return the secrets, empty when there are none
     */
    List<T> getValid(Purpose<?> purpose);
}
