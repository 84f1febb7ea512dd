// Stand-in for com.braledex.opendj.util, written from this project's calls.
package com.braledex.opendj.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A shared object created on the first acquired reference and destroyed when the last one is
 * released.
 *
 * @param <T> the type of the shared object
 */
public abstract class ReferenceCountedObject<T> {
    private T instance;
    private int references;

    /**
     * A reference to the shared object, or to an object of the caller's that it does not own.
     */
    public final class Reference {
        private final T value;
        private final boolean counted;
        private final AtomicBoolean released = new AtomicBoolean();

        private Reference(T value, boolean counted) {
            this.value = value;
            this.counted = counted;
        }

        /**
         * Returns the referenced object.
         *
         * @return the object
         */
        public T get() {
            return value;
        }

        /**
         * Releases this reference; later calls do nothing. Releasing the last counted reference
         * destroys the shared object.
         */
        public void release() {
            if (counted && released.compareAndSet(false, true)) {
                ReferenceCountedObject.this.release();
            }
        }
    }

    /**
     * Creates the shared object.
     *
     * @return a new instance
     */
    protected abstract T newInstance();

    /**
     * Destroys the shared object once it is no longer referenced.
     *
     * @param instance the instance to destroy
     */
    protected abstract void destroyInstance(T instance);

    /**
     * Acquires a counted reference to the shared object, creating it when needed.
     *
     * @return the reference
     */
    public final synchronized Reference acquire() {
        if (instance == null) {
            instance = newInstance();
        }
        references++;
        return new Reference(instance, true);
    }

    /**
     * Acquires a counted reference to the shared object when the value is null; otherwise wraps
     * the value in a reference that does not own it.
     *
     * @param value the caller's object, or null
     * @return the reference
     */
    public final Reference acquireIfNull(T value) {
        return value != null ? new Reference(value, false) : acquire();
    }

    private synchronized void release() {
        if (--references == 0) {
            final T destroyed = instance;
            instance = null;
            destroyInstance(destroyed);
        }
    }
}
