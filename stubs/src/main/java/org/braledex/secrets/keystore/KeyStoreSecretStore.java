// Stand-in for org.braledex.secrets.keystore, written from this project's calls.
package org.braledex.secrets.keystore;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.util.Options;

/**
 * A secret store over a {@link KeyStore}. Each purpose label maps to a list of aliases; the first alias that is active
 * and valid gives the active secret. An alias with an X.509 certificate is valid only within the certificate's dates,
 * read on the store's {@link SecretStore#CLOCK}. For {@code verify}, a private-key entry gives its certificate's public
 * key.
 */
public final class KeyStoreSecretStore implements SecretStore<Secret> {

    private static final String VERIFY = "verify";

    private final KeyStore keyStore;
    private final char[] keyPassword;
    private final Clock clock;
    private final Map<String, List<AliasSpec>> aliasesByPurpose = new ConcurrentHashMap<>();

    /**
     * Creates the store.
     *
     * @param keyStore a loaded key store
     * @param keyPassword the password of the keys, or null when they have none
     * @param options options, {@link SecretStore#CLOCK} among them; null for the defaults
     */
    public KeyStoreSecretStore(KeyStore keyStore, char[] keyPassword, Options options) {
        this.keyStore = Objects.requireNonNull(keyStore, "keyStore");
        this.keyPassword = keyPassword == null ? null : keyPassword.clone();
        this.clock = options == null ? CLOCK.getDefaultValue() : options.get(CLOCK);
    }

    /**
     * Sets the aliases that serve each purpose, replacing earlier settings.
     *
     * @param keysForPurposes lists of aliases keyed by {@link Purpose#getLabel()}, the preferred alias first
     * @return this
     */
    public KeyStoreSecretStore setKeysForPurposes(Map<String, List<AliasSpec>> keysForPurposes) {
        aliasesByPurpose.clear();
        keysForPurposes.forEach((label, specs) -> aliasesByPurpose.put(label, List.copyOf(specs)));
        return this;
    }

    @Override
    public Secret getActive(Purpose<?> purpose) {
        for (AliasSpec spec : aliasesByPurpose.getOrDefault(purpose.getLabel(), List.of())) {
            if (spec.isActive()) {
                Secret secret = load(spec.getAlias(), purpose);
                if (secret != null) {
                    return secret;
                }
            }
        }
        throw new NoSuchSecretException("No active secret for the purpose " + purpose.getLabel());
    }

    @Override
    public List<Secret> getValid(Purpose<?> purpose) {
        List<Secret> active = new ArrayList<>();
        List<Secret> others = new ArrayList<>();
        for (AliasSpec spec : aliasesByPurpose.getOrDefault(purpose.getLabel(), List.of())) {
            Secret secret = load(spec.getAlias(), purpose);
            if (secret != null) {
                (spec.isActive() ? active : others).add(secret);
            }
        }
        active.addAll(others);
        return active;
    }

    /** Returns the secret under this alias for the purpose, or null when absent or outside its validity dates. */
    private Secret load(String alias, Purpose<?> purpose) {
        try {
            if (!keyStore.containsAlias(alias)) {
                return null;
            }
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
                try {
                    ((X509Certificate) certificate).checkValidity(Date.from(clock.instant()));
                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                    return null;
                }
            }
            Key key = keyStore.isKeyEntry(alias) ? keyStore.getKey(alias, keyPassword) : null;
            if (certificate != null && VERIFY.equals(purpose.getLabel()) && (key == null || key instanceof PrivateKey)) {
                key = certificate.getPublicKey();
            }
            return key == null ? null : new Secret(key);
        } catch (GeneralSecurityException e) {
            throw new NoSuchSecretException("Cannot read the key " + alias + " for the purpose "
                    + purpose.getLabel() + ": " + e.getMessage(), e);
        }
    }

    /** An alias of the key store and whether it is active now. */
    public static final class AliasSpec {

        private final String alias;
        private final BooleanSupplier active;

        /**
         * Creates the spec.
         *
         * @param alias the key-store alias
         * @param active asked each time whether the alias is active
         */
        public AliasSpec(String alias, BooleanSupplier active) {
            this.alias = Objects.requireNonNull(alias, "alias");
            this.active = Objects.requireNonNull(active, "active");
        }

        /**
         * Returns the alias.
         *
         * @return the alias
         */
        public String getAlias() {
            return alias;
        }

        /**
         * Tells whether the alias is active now.
         *
         * @return true when active
         */
        public boolean isActive() {
            return active.getAsBoolean();
        }
    }
}
