package org.braledex.opendj.rest2ldap.authz;

import static org.braledex.opendj.rest2ldap.authz.ConditionalFilters.newConditionalFilter;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.braledex.http.protocol.Request;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.rest2ldap.authz.ConditionalFilters.ConditionalFilter;
import org.braledex.opendj.rest2ldap.authz.JwtFactories.JwtSecretsProvider;
import org.braledex.opendj.rest2ldap.authz.JwtFactories.SignedJwtFactory;
import org.braledex.services.context.SecurityContext;

/** The filters that issue and accept the endpoint's JSON web tokens. */
public final class JwtFilters {
    private static final String BEARER = "Bearer ";

    /**
     * Applies to the {@code authenticate} action, and gives it the factory that signs the token of
     * the user it authenticates.
     */
    public static ConditionalFilter newJwtAuthenticationFilter(JwtSecretsProvider secretsProvider,
            JwsAlgorithm algorithm, Duration validityPeriod, Schema schema) {
        SignedJwtFactory factory = new SignedJwtFactory(secretsProvider, algorithm, validityPeriod);
        return newConditionalFilter(
                (context, request, next) -> next.handle(new JwtSigningContext(context, factory), request),
                (context, request) -> "POST".equalsIgnoreCase(request.getMethod())
                        && List.of("authenticate").equals(request.getQueryParameters().get("_action")));
    }

    /**
     * Applies to requests with an {@code Authorization: Bearer} header. The token must be signed by
     * a verification key, not expired, and meant for "hdap"; its {@code userDN} claim becomes the
     * request's authenticated user.
     */
    public static ConditionalFilter newJwtAuthorizationFilter(JwtSecretsProvider secretsProvider, Schema schema) {
        return newConditionalFilter((context, request, next) -> {
            String userDn;
            try {
                userDn = verifiedUserDn(secretsProvider, bearerToken(request), schema);
            } catch (Exception e) {
                return Authorization.unauthorized("Invalid bearer token");
            }
            return next.handle(new SecurityContext(context, userDn, Map.of("dn", userDn)), request);
        }, (context, request) -> bearerToken(request) != null);
    }

    private static String verifiedUserDn(JwtSecretsProvider secretsProvider, String token, Schema schema)
            throws Exception {
        SignedJWT jwt = SignedJWT.parse(token);
        JWTClaimsSet claims = jwt.getJWTClaimsSet();
        Date expiry = claims.getExpirationTime();
        if (!secretsProvider.verify(jwt)
                || (expiry != null && !expiry.toInstant().isAfter(secretsProvider.clock().instant()))
                || claims.getAudience() == null || !claims.getAudience().contains("hdap")) {
            throw new IllegalArgumentException("The token is not valid");
        }
        return Dn.valueOf(claims.getStringClaim("userDN"), schema).toString();
    }

    private static String bearerToken(Request request) {
        String authorization = request.getHeaders().getFirst("Authorization");
        return authorization != null && authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())
                ? authorization.substring(BEARER.length()).trim()
                : null;
    }

    private JwtFilters() {
        // Static methods only.
    }
}
