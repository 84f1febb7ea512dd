// Stand-in for org.braledex.util.promise, written from this project's calls.
package org.braledex.util.promise;

/**
 * The exception type of a promise or function that never fails; it has no instances.
 */
public final class NeverThrowsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private NeverThrowsException() {
    }
}
