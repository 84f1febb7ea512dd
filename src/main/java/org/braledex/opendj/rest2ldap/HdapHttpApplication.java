/*
 * Builds the HTTP handler chain for a REST-to-LDAP directory API from a JSON configuration file
 * found on the classpath. start reads that file, builds trust and key material, opens three LDAP
 * clients, and then assembles an authorization filter with HTTP Basic, JWT-authentication,
 * JWT-authorization and anonymous branches. It places that filter in front of a CREST handler that
 * sends every request path to the Hdap request handler. The LDAP client fields are filled in by
 * start and closed by stop, and the filter builders read them, so the connection factories must be
 * configured before any filter is built.
 */
package org.braledex.opendj.rest2ldap;

import static com.braledex.opendj.util.JsonUtils.dnFromJson;
import static org.braledex.http.filter.Filters.chainOf;
import static org.braledex.http.io.IO.newTemporaryStorage;
import static org.braledex.http.routing.RoutingMode.STARTS_WITH;
import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.json.resource.Applications.simpleCrestApplication;
import static org.braledex.json.resource.RouteMatchers.requestUriMatcher;
import static org.braledex.opendj.rest2ldap.JsonUnfilteredResources.newInternalConnectionFactory;
import static org.braledex.opendj.rest2ldap.Rest2Ldap.RETURN_NULL_FOR_MISSING_PROPERTIES;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_HDAP_JWT_DEFAULT_SECRET_STORE;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_HDAP_JWT_REQUIRES_KEYSTORE_CONFIG;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_HDAP_UNKNOWN_BIND_MECHANISM;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.INFO_HDAP_STARTING;
import static org.braledex.opendj.rest2ldap.authz.AuthenticationStrategies.newSaslScramStrategy;
import static org.braledex.opendj.rest2ldap.authz.AuthenticationStrategies.newSimpleBindStrategy;
import static org.braledex.opendj.rest2ldap.authz.ConditionalFilters.newConditionalFilter;
import static org.braledex.opendj.rest2ldap.authz.JwtFactories.newSecretsProvider;
import static org.braledex.util.Closeables.closeSilently;
import static org.braledex.util.Options.defaultOptions;

import com.braledex.opendj.util.Version;
import com.braledex.opendj.util.Version.VersionFormat;

import io.swagger.models.Info;
import io.swagger.models.Swagger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.KeyGenerator;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.braledex.http.ApiProducer;
import org.braledex.http.DescribedHttpApplication;
import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.HttpApplicationException;
import org.braledex.http.filter.TransactionIdInboundFilter;
import org.braledex.http.handler.Handlers;
import org.braledex.http.io.Buffer;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.swagger.OpenApiRequestFilter;
import org.braledex.http.swagger.SwaggerApiProducer;
import org.braledex.http.util.Json;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Router;
import org.braledex.json.resource.http.CrestHttp;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.rest2ldap.HdapJsonConfigurator.KeyStoreConfig;
import org.braledex.opendj.rest2ldap.authz.AuthenticationStrategy;
import org.braledex.opendj.rest2ldap.authz.Authorization;
import org.braledex.opendj.rest2ldap.authz.ConditionalFilters.ConditionalFilter;
import org.braledex.opendj.rest2ldap.authz.CredentialExtractors;
import org.braledex.opendj.rest2ldap.authz.JwtFactories;
import org.braledex.opendj.rest2ldap.authz.JwtFactories.JwtSecretsProvider;
import org.braledex.opendj.rest2ldap.authz.JwtFilters;
import org.braledex.opendj.rest2ldap.authz.SecretStores.SecretKeyStore;
import org.braledex.opendj.security.ScramMechanism;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keystore.KeyStoreSecretStore;
import org.braledex.secrets.keystore.KeyStoreSecretStore.AliasSpec;
import org.braledex.services.context.Context;
import org.braledex.util.Factory;
import org.braledex.util.Function;
import org.braledex.util.Options;
import org.braledex.util.Pair;
import org.braledex.util.promise.NeverThrowsException;

/** Application to launch the HTTP Directory API server. */
public final class HdapHttpApplication implements DescribedHttpApplication {

    /** LDAP bind mechanisms supported. */
    private enum BindMechanism {

        /** Simple bind. */
        SIMPLE("simple"),

        /** SASL SCRAM bind. */
        SASL_SCRAM("sasl-scram");

        /**
         * Configuration spelling of the mechanism, returned by toString, such as "sasl-scram" for
         * SASL_SCRAM.
         */
        private final String name;

        BindMechanism(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Path of config.json at the classpath root, or null when the resource is absent.
     */
    private final Path configFile;

    private final Schema schema;

    /**
     * Null until start runs configureConnectionFactories; stop closes all three.
     */
    private LdapClient proxyLdapClient;
    private LdapClient bindLdapClient;
    private LdapClient anonymousLdapClient;

    /** Constructs a new HTTP API application. */
    public HdapHttpApplication() {
        URL configUrl = getClass().getResource("/config.json");
        // new File(URI) accepts only file: URIs, so the path can be built only when the resource
        // sits in a directory, not inside an archive.
        this.configFile = configUrl != null ? new File(URI.create(configUrl.toString())).toPath() : null;
        this.schema = Schema.getDefaultSchema();
    }

    @Override
    public Handler start() throws HttpApplicationException {
        // Only IOException and GeneralSecurityException are wrapped;
        // LocalizedIllegalArgumentException and IllegalArgumentException from the builders below
        // are unchecked and propagate unwrapped.
        try {
            RestLogger.HDAP.note(INFO_HDAP_STARTING, configFile);

            JsonValue config = readJson(configFile);

            JsonValue securityConfig = config.get("security");
            TrustManager trustManager = HdapJsonConfigurator.configureTrustManager(securityConfig);
            // May be null when no keystore is configured; a null key manager is then passed on,
            // and a JWT key alias is rejected later.
            KeyStoreConfig keyStoreConfig = HdapJsonConfigurator.configureKeyStore(securityConfig);
            configureConnectionFactories(config, trustManager, keyStoreConfig != null ? keyStoreConfig.keyManager()
                    : null);

            // Runs after configureConnectionFactories because every filter builder captures the
            // LDAP client fields when it is called, and those fields would still be null before
            // that.
            Filter authenticationFilter = buildAuthenticationFilter(config.get("authentication").required(),
                    keyStoreConfig);
            Handler hdapHandler = newCrestHttpHandler(configureHdap(config.get("endpoint").required()));
            // Boolean.getBoolean yields true only if the JVM system property is set to "true", so
            // inbound transaction id headers are not trusted by default.
            return Handlers.chainOf(hdapHandler,
                                    new ErrorLoggerFilter(),
                                    new TransactionIdInboundFilter(Boolean.getBoolean("org.braledex.http.TrustTransactionHeader")),
                                    authenticationFilter,
                                    new OpenApiRequestFilter());
        } catch (IOException | GeneralSecurityException e) {
            throw new HttpApplicationException(e);
        }
    }

    private void configureConnectionFactories(JsonValue config, TrustManager trustManager, X509KeyManager keyManager)
            throws GeneralSecurityException {
        // Only the proxy client is built with the final flag set to true; the other two use false.
        this.proxyLdapClient = HdapJsonConfigurator.configureLdapClient(config, trustManager, keyManager, true);
        this.bindLdapClient = HdapJsonConfigurator.configureLdapClient(config, trustManager, keyManager, false);
        // Same arguments as the bind client, but a separate instance: the bind client serves bind
        // strategies and JWT-authenticated connections, while this one serves only the anonymous
        // fallback branch.
        this.anonymousLdapClient = HdapJsonConfigurator.configureLdapClient(config, trustManager, keyManager, false);
    }

    private Filter buildAuthenticationFilter(JsonValue config, KeyStoreConfig keyStoreConfig)
            throws NoSuchAlgorithmException {
        String alias = config.get("jwtKeyAlias").asString();
        // A key alias can only be resolved against a keystore, so the error lists every
        // KeyManagerType except NONE as the allowed choices.
        if (keyStoreConfig == null && alias != null) {
            String allowedValues = Arrays.stream(HdapJsonConfigurator.KeyManagerType.values())
                    .filter(value -> !value.equals(HdapJsonConfigurator.KeyManagerType.NONE))
                    .map(Objects::toString)
                    .collect(Collectors.joining(", "));
            throw new LocalizedIllegalArgumentException(ERR_HDAP_JWT_REQUIRES_KEYSTORE_CONFIG.get(alias, allowedValues));
        }
        // When jwtAlgorithm is absent, the JWA name of HS256 is used.
        JwsAlgorithm algorithm = JwsAlgorithm
                .parseAlgorithm(config.get("jwtAlgorithm").defaultTo(JwsAlgorithm.HS256.getJwaAlgorithmName()).asString());
        JwtSecretsProvider secretsProvider = secretsProvider(keyStoreConfig, algorithm, alias);
        // For example, a value of 3600 gives issued tokens a one-hour validity.
        Duration validityPeriod = Duration.ofSeconds(config.get("jwtValidityPeriodSeconds").asLong());
        // The four conditional branches are passed in this order: Basic, JWT authentication, JWT
        // authorization, then anonymous direct connection.
        return Authorization.newAuthorizationFilter(
                List.of(basicAuthenticationFilter(config),
                        buildJwtAuthenticationFilter(secretsProvider, algorithm, validityPeriod),
                        buildJwtAuthorizationFilter(secretsProvider),
                        Authorization.newConditionalDirectConnectionFilter(anonymousLdapClient)));
    }

    private ConditionalFilter basicAuthenticationFilter(JsonValue config) {
        // When bindMechanism is absent it defaults to "simple", which maps to SIMPLE.
        BindMechanism bindMechanism = config.get("bindMechanism").defaultTo("simple").as(enumConstant(BindMechanism.class));
        AuthenticationStrategy authenticationStrategy = buildBindStrategy(bindMechanism, config);
        // Credentials taken from the Basic header then have their user name rewritten into a DN
        // string by pathToDnUserNameMapper.
        Function<Headers, Pair<String, String>, NeverThrowsException> credentialsExtractor =
                CredentialExtractors.httpBasicExtractor()
                                    .andThen(credentials -> pathToDnUserNameMapper(credentials));
        ConditionalFilter httpBasicFilter =
                Authorization.newConditionalHttpBasicAuthenticationFilter(authenticationStrategy, credentialsExtractor);
        // Combines the Basic filter with proxy authorization under the Basic filter's own
        // condition, so the proxy step runs only for requests that this branch handles.
        return newConditionalFilter(
                chainOf(
                        httpBasicFilter.getFilter(),
                        Authorization.newProxyAuthorizationFilter(proxyLdapClient)
                ),
                httpBasicFilter.getCondition());
    }

    private JwtSecretsProvider secretsProvider(KeyStoreConfig keyStoreConfig, JwsAlgorithm jwsAlgorithm, String alias) {
        // Both purposes share one secret, so the key that signs tokens is the same key that
        // verifies them.
        Purpose<?>[] purposes = new Purpose<?>[] { Purpose.SIGN, Purpose.VERIFY };
        Clock clock = JwtFactories.JWT_CLOCK;
        // With no alias, a key is generated in memory from the JWS algorithm's name; otherwise the
        // aliased keystore entry is used. Either way, SIGN and VERIFY resolve through the same
        // store.
        return newSecretsProvider(clock,
                                  alias == null
                                          ? defaultSecretStore(clock, jwsAlgorithm.getAlgorithm(), purposes)
                                          : keyStoreSecretStore(clock, keyStoreConfig, alias, purposes),
                                  purposes);
    }

    private static SecretStore<Secret> defaultSecretStore(Clock clock, String algorithm, Purpose<?>[] purposes) {
        try {
            // An algorithm unknown to the JCA makes getInstance throw, and the error then names
            // the purpose labels joined with ", " plus the algorithm.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
            return new SecretKeyStore(clock, keyGenerator::generateKey, purposes);
        } catch (NoSuchAlgorithmException e) {
            throw new LocalizedIllegalArgumentException(ERR_HDAP_JWT_DEFAULT_SECRET_STORE.get(
                    Arrays.stream(purposes).map(Purpose::getLabel).collect(Collectors.joining(", ")), algorithm), e);
        }
    }

    private static KeyStoreSecretStore keyStoreSecretStore(Clock clock,
            KeyStoreConfig keyStoreConfig,
            String alias,
            Purpose<?>[] purposes) {
        Options options = Options.defaultOptions().set(SecretStore.CLOCK, clock);
        KeyStoreSecretStore keyStoreSecretStore = keyStoreConfig.newKeyStoreSecretsStore(options);
        // One alias spec whose predicate always returns true; the same list is mapped to every
        // purpose.
        List<AliasSpec> aliasSpecs = List.of(new AliasSpec(alias, () -> true));
        // Collectors.toMap throws on duplicate keys, so each purpose passed here needs a distinct
        // label; SIGN and VERIFY are the two used.
        Map<String, List<AliasSpec>> purposesAndAliases = Arrays.stream(purposes)
                .collect(Collectors.toMap(Purpose::getLabel, __ -> aliasSpecs));
        keyStoreSecretStore.setKeysForPurposes(purposesAndAliases);
        return keyStoreSecretStore;
    }

    /**
     * Chains JWT validation with a direct connection on bindLdapClient; only the connection
     * filter's filter is used, and the branch is selected by the JWT filter's condition.
     */
    private ConditionalFilter buildJwtAuthenticationFilter(JwtSecretsProvider secretsProvider, JwsAlgorithm algorithm,
            Duration validityPeriod) {
        ConditionalFilter jwtAuthenticationFilter =
                JwtFilters.newJwtAuthenticationFilter(secretsProvider, algorithm, validityPeriod, schema);
        return newConditionalFilter(
                chainOf(
                        jwtAuthenticationFilter.getFilter(),
                        Authorization.newConditionalDirectConnectionFilter(bindLdapClient).getFilter()
                ),
                jwtAuthenticationFilter.getCondition());
    }

    /**
     * Like the JWT-authentication branch, but the identity taken from the token is applied through
     * proxy authorization on proxyLdapClient.
     */
    private ConditionalFilter buildJwtAuthorizationFilter(JwtSecretsProvider secretsProvider) {
        ConditionalFilter
                jwtAuthorizationFilter = JwtFilters.newJwtAuthorizationFilter(secretsProvider, schema);
        return newConditionalFilter(chainOf(jwtAuthorizationFilter.getFilter(),
                                            Authorization.newProxyAuthorizationFilter(proxyLdapClient)),
                                    jwtAuthorizationFilter.getCondition());
    }

    private Pair<String, String> pathToDnUserNameMapper(Pair<String, String> credentials) {
        // A null pair passes through as null; otherwise the user name is converted from its JSON
        // form to a DN string with the schema, and the password is left unchanged.
        return credentials != null ? Pair.of(dnFromJson(credentials.getFirst(), schema).toString(), credentials.getSecond()) : null;
    }

    private AuthenticationStrategy buildBindStrategy(BindMechanism bindMechanism, JsonValue config) {
        switch (bindMechanism) {
        case SIMPLE:
            // The principal is parsed directly as a DN, with no JSON conversion.
            return newSimpleBindStrategy(bindLdapClient, principal -> Dn.valueOf(principal, schema));
        case SASL_SCRAM:
            return buildSaslScramBindStrategy(config);
        }
        // Reached only by a BindMechanism constant that has no case in the switch.
        throw new LocalizedIllegalArgumentException(ERR_HDAP_UNKNOWN_BIND_MECHANISM.get(bindMechanism, configFile));
    }

    private AuthenticationStrategy buildSaslScramBindStrategy(JsonValue config) {
        try {
            // A minimum of 0 iterations is used when scramMinIterations is absent, and the
            // mechanism defaults to SCRAM_SHA_256.
            int scramMinIterations = config.get("scramMinIterations").defaultTo(0).asInteger();
            ScramMechanism scramMechanism =
                    ScramMechanism.getInstance(
                            config.get("scramMechanism").defaultTo(ScramMechanism.SCRAM_SHA_256).asString(),
                                       scramMinIterations);
            return newSaslScramStrategy(bindLdapClient, scramMechanism, schema, "%s");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped unchecked, so this failure bypasses the catch in start and is not turned
            // into an HttpApplicationException.
            throw new IllegalArgumentException(e);
        }
    }

    private Handler newCrestHttpHandler(RequestHandler requestHandler) {
        // The application version string is the binary version in three-digit format.
        return CrestHttp.newHttpHandler(simpleCrestApplication(newInternalConnectionFactory(requestHandler),
                "frapi:opendj:hdap",
                Version.binaryVersion().toString(VersionFormat.THREE_DIGITS)), this::httpContextFactory, newTemporaryStorage());
    }

    /**
     * Adds nothing to the request context; the parent is returned as is.
     */
    private Context httpContextFactory(Context parent, Request request) {
        return parent;
    }

    private static RequestHandler configureHdap(JsonValue endpointConfig) throws IOException {
        // IN_INVOKER_THREAD is always false, and returnNullForMissingProperties defaults to false;
        // the options are made unmodifiable before the handler receives them.
        Options options = Options.unmodifiableCopyOf(defaultOptions()
                .set(RETURN_NULL_FOR_MISSING_PROPERTIES,
                        endpointConfig.get("returnNullForMissingProperties").defaultTo(false).asBoolean())
                .set(Rest2Ldap.IN_INVOKER_THREAD, false));
        Router pathRouter = new Router();
        // STARTS_WITH with an empty prefix matches every request URI, so this single route handles
        // all paths.
        return pathRouter.addRoute(requestUriMatcher(STARTS_WITH, ""), Hdap.newHdapRequestHandler(options));
    }

    private static JsonValue readJson(Path resource) throws IOException {
        try (InputStream in = Files.newInputStream(resource)) {
            // Parsed with lenient JSON rules; try-with-resources closes the stream even when
            // parsing fails.
            return new JsonValue(Json.readJsonLenient(in));
        }
    }

    @Override
    public Factory<Buffer> getBufferFactory() {
        // No buffer factory is supplied; null is returned.
        return null;
    }

    @Override
    public void stop() {
        // Closes all three LDAP clients without letting close failures propagate.
        closeSilently(proxyLdapClient, bindLdapClient, anonymousLdapClient);
    }

    @Override
    public ApiProducer<Swagger> getApiProducer() {
        // The API description carries only the title "hdap".
        return new SwaggerApiProducer(new Info().title("hdap"));
    }
}
