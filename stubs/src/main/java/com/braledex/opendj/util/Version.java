// Stand-in for com.braledex.opendj.util, written from this project's calls.
package com.braledex.opendj.util;

import java.util.Arrays;

/**
 * A version number such as "1.0.0".
 */
public final class Version {
    /**
     * Ways of printing a version.
     */
    public enum VersionFormat {
        /** Major, minor and point numbers: "1.2.3". */
        THREE_DIGITS
    }

    private final String version;

    private Version(String version) {
        this.version = version;
    }

    /**
     * Returns the version of this build: the Implementation-Version of its package, else "1.0.0".
     *
     * @return the version of this build
     */
    public static Version binaryVersion() {
        final String implementationVersion = Version.class.getPackage().getImplementationVersion();
        return new Version(implementationVersion != null ? implementationVersion : "1.0.0");
    }

    /**
     * Prints this version in the given format. Missing numbers print as 0, and a qualifier such
     * as "-SNAPSHOT" is left out.
     *
     * @param format the format
     * @return the version, for example "1.0.0"
     */
    public String toString(VersionFormat format) {
        final String[] numbers = Arrays.copyOf(version.split("[^0-9]", -1), 3);
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            s.append(i > 0 ? "." : "").append(numbers[i] == null || numbers[i].isEmpty() ? "0" : numbers[i]);
        }
        return s.toString();
    }
}
