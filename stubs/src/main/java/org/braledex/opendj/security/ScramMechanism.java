// Stand-in for org.braledex.opendj.security, written from this project's calls.
package org.braledex.opendj.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * A SASL SCRAM mechanism (RFC 5802, RFC 7677) with the least iteration count a client accepts.
 */
public final class ScramMechanism {
    /** The SCRAM-SHA-1 mechanism name. */
    public static final String SCRAM_SHA_1 = "SCRAM-SHA-1";
    /** The SCRAM-SHA-256 mechanism name. */
    public static final String SCRAM_SHA_256 = "SCRAM-SHA-256";
    /** The SCRAM-SHA-512 mechanism name. */
    public static final String SCRAM_SHA_512 = "SCRAM-SHA-512";

    private final String name;
    private final String digestAlgorithm;
    private final int minIterations;

    private ScramMechanism(String name, String digestAlgorithm, int minIterations) {
        this.name = name;
        this.digestAlgorithm = digestAlgorithm;
        this.minIterations = minIterations;
    }

    /**
     * Returns the mechanism of that name.
     *
     * @param name "SCRAM-SHA-1", "SCRAM-SHA-256" or "SCRAM-SHA-512", in any case
     * @param minIterations the least iteration count accepted from a server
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
        return new ScramMechanism(upper, digest, Math.max(0, minIterations));
    }

    /**
     * Returns the SASL mechanism name, such as "SCRAM-SHA-256".
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the JCA name of the digest, such as "SHA-256".
     *
     * @return the digest algorithm
     */
    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Returns the least iteration count accepted from a server.
     *
     * @return the minimum iteration count
     */
    public int getMinIterations() {
        return minIterations;
    }

    @Override
    public String toString() {
        return name;
    }
}
