// Stand-in for org.braledex.util, written from this project's calls.
package org.braledex.util;

import java.io.Closeable;

/**
 * Helpers for closing resources.
 */
public final class Closeables {
    private Closeables() {
    }

    /**
     * Closes each resource, skipping nulls and ignoring failures.
     *
     * @param resources the resources to close
     */
    public static void closeSilently(Closeable... resources) {
        if (resources == null) {
            return;
        }
        for (Closeable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception ignored) {
                    // Closing silently is the point of this method.
                }
            }
        }
    }
}
