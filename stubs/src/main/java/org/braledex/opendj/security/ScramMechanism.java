// Stand-in for org.braledex.opendj.security, written from this project's calls.
package org.braledex.opendj.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * A SASL SCRAM mechanism (RFC 5802, RFC 7677).
 */
public final class ScramMechanism {
    /** The SCRAM-SHA-1 mechanism name. */
    public static final String SCRAM_SHA_1 = "SCRAM-SHA-1";
    /** The SCRAM-SHA-256 mechanism name. */
    public static final String SCRAM_SHA_256 = "SCRAM-SHA-256";
    /** The SCRAM-SHA-512 mechanism name. */
    public static final String SCRAM_SHA_512 = "SCRAM-SHA-512";

    private final String name;

    private ScramMechanism(String name) {
        this.name = name;
    }

    /**
     * Returns the mechanism of that name.
     *
     * @param name "SCRAM-SHA-1", "SCRAM-SHA-256" or "SCRAM-SHA-512", in any case
     * @param minIterations the least iteration count accepted from a server; not enforced, as UnboundID's SCRAM
     *        binds take no minimum
     * @return the mechanism
     * @throws NoSuchAlgorithmException when the name is unknown or the JDK lacks its digest
     */
    public static ScramMechanism getInstance(String name, int minIterations) throws NoSuchAlgorithmException {
        final String upper = name != null ? name.toUpperCase(Locale.ROOT) : "";
        final String digest;
        switch (upper) {
        case SCRAM_SHA_1:
            digest = "SHA-1";
            break;
        case SCRAM_SHA_256:
            digest = "SHA-256";
            break;
        case SCRAM_SHA_512:
            digest = "SHA-512";
            break;
        default:
            throw new NoSuchAlgorithmException("Unknown SCRAM mechanism: " + name);
        }
        MessageDigest.getInstance(digest);
        return new ScramMechanism(upper);
    }

    /**
     * Returns the SASL mechanism name, such as "SCRAM-SHA-256".
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
}
