// Stand-in for org.braledex.secrets, written from this project's calls.
package org.braledex.secrets;

/**
 * What a secret is used for; stores look secrets up by purpose.
 *
 * @param <T> the type of secret that serves the purpose
 */
public final class Purpose<T extends Secret> {

    /** Signing, such as a JWT signature. */
    public static final Purpose<Secret> SIGN = new Purpose<>("sign");

    /** Verifying a signature. */
    public static final Purpose<Secret> VERIFY = new Purpose<>("verify");

    private final String label;

    private Purpose(String label) {
        this.label = label;
    }

    /**
     * Returns the label, such as "sign".
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }
}
