// Stand-in for org.braledex.http.io, written from this project's calls.
package org.braledex.http.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.braledex.util.Factory;

/** Factories of body storage. */
public final class IO {

    private IO() {
    }

    /**
     * Returns a factory of buffers that hold body bytes in memory.
     *
     * @return the factory
     */
    public static Factory<Buffer> newTemporaryStorage() {
        return MemoryBuffer::new;
    }

    /** A buffer in memory; closing it drops its bytes. */
    private static final class MemoryBuffer implements Buffer {

        private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public synchronized void append(byte[] b, int offset, int length) throws IOException {
            open().write(b, offset, length);
        }

        @Override
        public synchronized int length() throws IOException {
            return open().size();
        }

        @Override
        public synchronized byte[] toByteArray() throws IOException {
            return open().toByteArray();
        }

        @Override
        public synchronized void close() {
            bytes = null;
        }

        private ByteArrayOutputStream open() throws IOException {
            if (bytes == null) {
                throw new IOException("Buffer closed");
            }
            return bytes;
        }
    }
}
