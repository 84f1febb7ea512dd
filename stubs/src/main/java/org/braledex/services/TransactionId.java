// Stand-in for org.braledex.services, written from this project's calls.
package org.braledex.services;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The id of a transaction that crosses services; each sub-transaction id is this id followed by {@code /n},
 * n counting from 0.
 */
public final class TransactionId {
    private final String value;
    private final AtomicInteger subTransactions = new AtomicInteger();

    /**
     * Creates a new, random transaction id.
     */
    public TransactionId() {
        this(UUID.randomUUID().toString());
    }

    /**
     * Creates a transaction id with the given value.
     *
     * @param value the value, not empty
     */
    public TransactionId(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("A transaction id must not be empty");
        }
        this.value = value;
    }

    /**
     * Returns the value of this id.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the next sub-transaction id of this id.
     *
     * @return a new sub-transaction id
     */
    public TransactionId createSubTransactionId() {
        return new TransactionId(value + "/" + subTransactions.getAndIncrement());
    }
}
