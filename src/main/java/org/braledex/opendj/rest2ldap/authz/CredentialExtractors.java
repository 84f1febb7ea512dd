package org.braledex.opendj.rest2ldap.authz;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Base64;

import org.braledex.http.protocol.Headers;
import org.braledex.util.Function;
import org.braledex.util.Pair;
import org.braledex.util.promise.NeverThrowsException;

/** Reads user credentials from HTTP request headers. */
public final class CredentialExtractors {

    /**
     * The user name and password of an {@code Authorization: Basic} header, or null when the
     * request has none.
     */
    public static Function<Headers, Pair<String, String>, NeverThrowsException> httpBasicExtractor() {
        return headers -> {
            String authorization = headers.getFirst("Authorization");
            if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = credentials.indexOf(':');
            return colon < 0 ? null : Pair.of(credentials.substring(0, colon), credentials.substring(colon + 1));
        };
    }

    private CredentialExtractors() {
        // Static methods only.
    }
}
