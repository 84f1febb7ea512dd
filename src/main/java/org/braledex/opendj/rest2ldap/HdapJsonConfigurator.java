package org.braledex.opendj.rest2ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.util.time.Duration.duration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.braledex.json.JsonValue;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.secrets.keystore.KeyStoreSecretStore;
import org.braledex.util.Options;

/**
 * Builds the TLS material, key store and LDAP clients from the JSON configuration.
 * <ul>
 * <li>{@code security} (optional): {@code trustStoreFile}, {@code trustStorePassword} and
 * {@code trustStoreType} for the servers to trust (the JVM's by default); {@code keyManager}
 * ({@code NONE} or {@code KEYSTORE}), with {@code keyStoreFile}, {@code keyStorePassword} and
 * {@code keyStoreType} for the client certificate and the JWT keys.</li>
 * <li>{@code ldapConnection}: {@code host}, {@code port}, {@code connectionSecurity} ({@code none},
 * {@code ssl} or {@code startTls}), {@code connectTimeoutSeconds}, and {@code serviceAccount}
 * with {@code bindDn} and {@code password}, the identity of the proxy client.</li>
 * </ul>
 */
final class HdapJsonConfigurator {

    /** Where the key manager takes its keys from. */
    enum KeyManagerType {
        /** No key manager. */
        NONE,
        /** A key store file. */
        KEYSTORE
    }

    /** A loaded key store and the password of its keys. */
    static final class KeyStoreConfig {
        private final KeyStore keyStore;
        private final char[] password;

        private KeyStoreConfig(KeyStore keyStore, char[] password) {
            this.keyStore = keyStore;
            this.password = password;
        }

        X509KeyManager keyManager() throws GeneralSecurityException {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, password);
            return (X509KeyManager) Arrays.stream(factory.getKeyManagers())
                    .filter(X509KeyManager.class::isInstance)
                    .findFirst()
                    .orElseThrow(() -> new GeneralSecurityException("The key store gives no X.509 key manager"));
        }

        KeyStoreSecretStore newKeyStoreSecretsStore(Options options) {
            return new KeyStoreSecretStore(keyStore, password, options);
        }
    }

    /** The trust manager of the configured trust store, or null to trust what the JVM trusts. */
    static TrustManager configureTrustManager(JsonValue security) throws IOException, GeneralSecurityException {
        if (security.get("trustStoreFile").isNull()) {
            return null;
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(loadKeyStore(security, "trustStore"));
        return factory.getTrustManagers()[0];
    }

    /** The configured key store, or null when the key manager type is NONE. */
    static KeyStoreConfig configureKeyStore(JsonValue security) throws IOException, GeneralSecurityException {
        KeyManagerType type = security.get("keyManager").defaultTo(KeyManagerType.NONE.name())
                                      .as(enumConstant(KeyManagerType.class));
        if (type == KeyManagerType.NONE) {
            return null;
        }
        return new KeyStoreConfig(loadKeyStore(security, "keyStore"), password(security, "keyStore"));
    }

    /** A client of the configured LDAP server; the proxy client binds as the service account. */
    static LdapClient configureLdapClient(JsonValue config, TrustManager trustManager, X509KeyManager keyManager,
            boolean proxy) throws GeneralSecurityException {
        JsonValue ldap = config.get("ldapConnection").required();
        String connectionSecurity = ldap.get("connectionSecurity").defaultTo("none").asString();
        Options options = Options.defaultOptions()
                .set(LdapClient.CONNECT_TIMEOUT, duration(
                        ldap.get("connectTimeoutSeconds").defaultTo(10).asLong(), SECONDS));
        if (!connectionSecurity.equalsIgnoreCase("none")) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManager != null ? new KeyManager[] { keyManager } : null,
                            trustManager != null ? new TrustManager[] { trustManager } : null,
                            null);
            options.set(LdapClient.SSL_CONTEXT, sslContext)
                   .set(LdapClient.USE_STARTTLS, connectionSecurity.equalsIgnoreCase("startTls"));
        }
        if (proxy) {
            JsonValue serviceAccount = ldap.get("serviceAccount").required();
            options.set(LdapClient.AUTHN_BIND_REQUEST, Requests.newSimpleBindRequest(
                    Dn.valueOf(serviceAccount.get("bindDn").required().asString()),
                    serviceAccount.get("password").required().asString()));
        }
        return new LdapClient(ldap.get("host").defaultTo("localhost").asString(),
                              ldap.get("port").required().asInteger(),
                              options);
    }

    private static KeyStore loadKeyStore(JsonValue security, String prefix) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(security.get(prefix + "Type").defaultTo(KeyStore.getDefaultType()).asString());
        try (InputStream in = Files.newInputStream(Paths.get(security.get(prefix + "File").required().asString()))) {
            keyStore.load(in, password(security, prefix));
        }
        return keyStore;
    }

    private static char[] password(JsonValue security, String prefix) {
        String password = security.get(prefix + "Password").asString();
        return password != null ? password.toCharArray() : null;
    }

    private HdapJsonConfigurator() {
        // Static methods only.
    }
}
