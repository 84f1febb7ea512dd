/*
 * Builds signed JSON web tokens and checks their signatures with keys drawn from a secret store.
 * JwtSecretsProvider pairs the store with a clock: the active SIGN key picks the signer, and each
 * valid VERIFY key is tried in turn to check a token. SignedJwtFactory lets the caller fill a
 * ClaimsBuilder, then stamps the issue time and, for a positive validity, the expiry from the
 * provider's clock. It signs with the provider's signer and wraps the result in a SignedJwt that
 * remembers its lifetime in seconds. A JOSEException during signing comes back as a failed promise
 * instead of being thrown.
 */
package org.braledex.opendj.rest2ldap.authz;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.util.Function;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** Signs and verifies the JSON web tokens of the endpoint. */
public final class JwtFactories {
    /** The clock of the tokens' issue and expiry times. */
    public static final Clock JWT_CLOCK = Clock.systemUTC();

    /**
     * The provider asks the store for keys by the SIGN and VERIFY purposes at the moment it signs
     * or verifies.
     */
    public static JwtSecretsProvider newSecretsProvider(Clock clock, SecretStore<?> store, Purpose<?>... purposes) {
        return new JwtSecretsProvider(clock, store);
    }

    /** The keys that sign and verify tokens, from a secret store, and the clock that dates them. */
    public static final class JwtSecretsProvider {
        /**
         * Supplies the instant used for the issue and expiry times of new tokens and for the
         * expiry check on received tokens.
         */
        private final Clock clock;
        private final SecretStore<?> store;

        private JwtSecretsProvider(Clock clock, SecretStore<?> store) {
            this.clock = clock;
            this.store = store;
        }

        Clock clock() {
            return clock;
        }

        /** Whether one of the keys valid for verifying has signed the token. */
        boolean verify(SignedJWT jwt) throws JOSEException {
            // Keys are tried in the store's order, and the first one that verifies returns true.
            // An empty list of valid keys returns false. A JOSEException from building a verifier
            // propagates at once, so later keys are not tried.
            for (Secret secret : store.getValid(Purpose.VERIFY)) {
                if (jwt.verify(verifier(secret.getKey()))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The key type picks the algorithm family: a SecretKey gives HMAC, an EC private key gives
         * ECDSA, and any other key is cast to PrivateKey for RSA signing.
         */
        private JWSSigner signer() throws JOSEException {
            Key key = store.getActive(Purpose.SIGN).getKey();
            if (key instanceof SecretKey) {
                return new MACSigner((SecretKey) key);
            }
            return key instanceof ECPrivateKey ? new ECDSASigner((ECPrivateKey) key) : new RSASSASigner((PrivateKey) key);
        }

        /**
         * Mirrors signer: secret keys verify HMAC, EC public keys verify ECDSA, and any other key
         * is cast to RSAPublicKey.
         */
        private static JWSVerifier verifier(Key key) throws JOSEException {
            if (key instanceof SecretKey) {
                return new MACVerifier((SecretKey) key);
            }
            return key instanceof ECPublicKey ? new ECDSAVerifier((ECPublicKey) key) : new RSASSAVerifier((RSAPublicKey) key);
        }
    }

    /** Sets the claims of a token. */
    public static final class ClaimsBuilder {
        /**
         * Each ClaimsBuilder has its own mutable builder, which SignedJwtFactory reads directly
         * after the caller's function returns.
         */
        private final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();

        public ClaimsBuilder aud(List<String> audience) {
            builder.audience(audience);
            return this;
        }

        public ClaimsBuilder claim(String name, Object value) {
            builder.claim(name, value);
            return this;
        }
    }

    /** A signed token. */
    public static final class SignedJwt {
        private final SignedJWT jwt;
        /**
         * Null when the token was signed without an expiry claim.
         */
        private final Long expiresInSec;

        private SignedJwt(SignedJWT jwt, Long expiresInSec) {
            this.jwt = jwt;
            this.expiresInSec = expiresInSec;
        }

        /** The token in its compact form. */
        public String build() {
            return jwt.serialize();
        }
    }

    /**
     * Signs tokens with the active signing key; each token expires after the validity period, or
     * never when that period is not positive.
     */
    public static final class SignedJwtFactory {
        private final JwtSecretsProvider secretsProvider;
        private final JwsAlgorithm algorithm;
        private final Duration validity;

        SignedJwtFactory(JwtSecretsProvider secretsProvider, JwsAlgorithm algorithm, Duration validity) {
            this.secretsProvider = secretsProvider;
            this.algorithm = algorithm;
            this.validity = validity;
        }

        public Promise<SignedJwt, JOSEException> sign(
                Function<ClaimsBuilder, ClaimsBuilder, NeverThrowsException> claims) {
            // One instant serves as both the issue time and the base of the expiry, so exp minus
            // iat equals the validity exactly.
            Date now = Date.from(secretsProvider.clock().instant());
            ClaimsBuilder claimsBuilder = claims.apply(new ClaimsBuilder());
            // Set after the caller's claims are applied, so this issue time replaces any iat claim
            // the caller added.
            claimsBuilder.builder.issueTime(now);
            Long expiresInSec = null;
            // A zero or negative validity leaves out the exp claim and keeps expiresInSec null.
            // For example, a 15-minute validity at 12:00:00 sets exp to 12:15:00 and expiresInSec
            // to 900. getSeconds truncates, so a validity of 90.5 seconds reports 90.
            if (!validity.isNegative() && !validity.isZero()) {
                claimsBuilder.builder.expirationTime(Date.from(now.toInstant().plus(validity)));
                expiresInSec = validity.getSeconds();
            }
            // The header algorithm is parsed from the configured algorithm's JWA name, such as
            // HS256, while the key type alone chooses the signer.
            SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.parse(algorithm.getJwaAlgorithmName())),
                                          claimsBuilder.builder.build());
            try {
                // A JOSEException from building the signer or from signing becomes a failed
                // promise rather than propagating out of sign.
                jwt.sign(secretsProvider.signer());
                return Promises.newResultPromise(new SignedJwt(jwt, expiresInSec));
            } catch (JOSEException e) {
                return Promises.newExceptionPromise(e);
            }
        }

        /** The seconds the token is valid for, or null when it never expires. */
        public Long expiresInSec(SignedJwt signedJwt) {
            // Reads the lifetime recorded at signing time, not the token's claims.
            return signedJwt.expiresInSec;
        }
    }

    private JwtFactories() {
        // Static methods and nested classes only.
    }
}
