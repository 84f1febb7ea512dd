// Stand-in for org.braledex.http.io, written from this project's calls.
package org.braledex.http.io;

import java.io.Closeable;

/** Storage for the bytes of a message body. */
public interface Buffer extends Closeable {
}
