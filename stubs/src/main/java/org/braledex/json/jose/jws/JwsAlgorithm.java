// Stand-in for org.braledex.json.jose.jws, written from this project's calls.
package org.braledex.json.jose.jws;

/** The JWS signing algorithms, by JWA name and JCA name. */
public enum JwsAlgorithm {
    /** HMAC with SHA-256. */
    HS256("HS256", "HmacSHA256"),
    /** HMAC with SHA-384. */
    HS384("HS384", "HmacSHA384"),
    /** HMAC with SHA-512. */
    HS512("HS512", "HmacSHA512"),
    /** RSA PKCS#1 v1.5 with SHA-256. */
    RS256("RS256", "SHA256withRSA"),
    /** RSA PKCS#1 v1.5 with SHA-384. */
    RS384("RS384", "SHA384withRSA"),
    /** RSA PKCS#1 v1.5 with SHA-512. */
    RS512("RS512", "SHA512withRSA"),
    /** ECDSA on P-256 with SHA-256. */
    ES256("ES256", "SHA256withECDSA"),
    /** ECDSA on P-384 with SHA-384. */
    ES384("ES384", "SHA384withECDSA"),
    /** ECDSA on P-521 with SHA-512. */
    ES512("ES512", "SHA512withECDSA");

    private final String jwaAlgorithmName;
    private final String algorithm;

    JwsAlgorithm(String jwaAlgorithmName, String algorithm) {
        this.jwaAlgorithmName = jwaAlgorithmName;
        this.algorithm = algorithm;
    }

    /**
     * Returns the algorithm with this JWA name.
     *
     * @param jwaAlgorithmName a JWA name such as "HS256"
     * @return the algorithm
     * @throws IllegalArgumentException when the name is null or unknown
     */
    public static JwsAlgorithm parseAlgorithm(String jwaAlgorithmName) {
        for (JwsAlgorithm a : values()) {
            if (a.jwaAlgorithmName.equals(jwaAlgorithmName)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown JWS algorithm: " + jwaAlgorithmName);
    }

    /**
     * Returns the JWA name, such as "HS256".
     *
     * @return the JWA name
     */
    public String getJwaAlgorithmName() {
        return jwaAlgorithmName;
    }

    /**
     * Returns the JCA name, such as "HmacSHA256" or "SHA256withRSA".
     *
     * @return the JCA name
     */
    public String getAlgorithm() {
        return algorithm;
    }
}
