// Stand-in for org.braledex.http.routing, written from this project's calls.
package org.braledex.http.routing;

/** A resource API version, "major.minor". */
public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;

    private Version(int major, int minor) {
        if (major < 0 || minor < 0) {
            throw new IllegalArgumentException("Negative version number: " + major + "." + minor);
        }
        this.major = major;
        this.minor = minor;
    }

    /**
     * Parses a version such as "1.0"; "2" is read as "2.0".
     *
     * @param version the text
     * @return the version
     * @throws IllegalArgumentException when the text is malformed
     */
    public static Version version(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Null version");
        }
        String[] parts = version.trim().split("\\.", -1);
        if (parts.length > 2) {
            throw new IllegalArgumentException("Malformed version: " + version);
        }
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length == 2 ? Integer.parseInt(parts[1]) : 0;
            return new Version(major, minor);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed version: " + version, e);
        }
    }

    @Override
    public int compareTo(Version other) {
        int c = Integer.compare(major, other.major);
        return c != 0 ? c : Integer.compare(minor, other.minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
