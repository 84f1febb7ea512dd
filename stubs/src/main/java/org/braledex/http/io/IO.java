// Stand-in for org.braledex.http.io, written from this project's calls.
package org.braledex.http.io;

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

    /** A buffer in memory; nothing here writes bodies to it, so it holds no bytes. */
    private static final class MemoryBuffer implements Buffer {

        @Override
        public void close() {
            // Nothing to release.
        }
    }
}
