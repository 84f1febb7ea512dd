// Stand-in for org.braledex.services.context, written from this project's calls.
package org.braledex.services.context;

import java.util.Objects;

import org.braledex.services.TransactionId;

/**
 * Carries the transaction id of a request.
 */
public final class TransactionIdContext extends AbstractContext {
    private final TransactionId transactionId;

    /**
     * Creates a transaction id context.
     *
     * @param parent the parent context
     * @param transactionId the transaction id
     */
    public TransactionIdContext(Context parent, TransactionId transactionId) {
        super(parent, "transactionId");
        this.transactionId = Objects.requireNonNull(transactionId);
    }

    /**
     * Returns the transaction id.
     *
     * @return the transaction id
     */
    public TransactionId getTransactionId() {
        return transactionId;
    }
}
