package org.braledex.opendj.rest2ldap.authz;

import java.time.Clock;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;

/** Secret stores of the endpoint. */
public final class SecretStores {

    /**
     * An in-memory store holding one generated secret key for all its purposes. The key lives as
     * long as the store: tokens signed with it are not valid after a restart.
     */
    public static final class SecretKeyStore implements SecretStore<Secret> {
        private final Secret secret;
        private final Set<Purpose<?>> purposes;

        public SecretKeyStore(Clock clock, Supplier<SecretKey> keyGenerator, Purpose<?>[] purposes) {
            this.secret = new Secret(keyGenerator.get());
            this.purposes = Set.of(purposes);
        }

        @Override
        public Secret getActive(Purpose<?> purpose) {
            if (!purposes.contains(purpose)) {
                throw new NoSuchSecretException("No secret for purpose " + purpose.getLabel());
            }
            return secret;
        }

        @Override
        public List<Secret> getValid(Purpose<?> purpose) {
            return purposes.contains(purpose) ? List.of(secret) : List.of();
        }
    }

    private SecretStores() {
        // Nested classes only.
    }
}
