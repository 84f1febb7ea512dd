// Stand-in for org.braledex.http.io, written from this project's calls.
package org.braledex.http.io;

import java.io.Closeable;
import java.io.IOException;

/** Storage for the bytes of a message body. */
public interface Buffer extends Closeable {

    /**
     * Appends bytes.
     *
     * @param bytes the source
     * @param offset where to start in the source
     * @param length how many bytes
     * @throws IOException when the bytes cannot be stored
     */
    void append(byte[] bytes, int offset, int length) throws IOException;

    /**
     * Returns how many bytes are stored.
     *
     * @return the length
     * @throws IOException when the storage cannot be read
     */
    int length() throws IOException;

    /**
     * Returns a copy of the stored bytes.
     *
     * @return the bytes
     * @throws IOException when the storage cannot be read
     */
    byte[] toByteArray() throws IOException;
}
