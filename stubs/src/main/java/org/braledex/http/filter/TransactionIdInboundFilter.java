// Stand-in for org.braledex.http.filter, written from this project's calls.
package org.braledex.http.filter;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.TransactionId;
import org.braledex.services.context.Context;
import org.braledex.services.context.TransactionIdContext;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Puts a transaction-id context on each request: the id from the {@value #TRANSACTION_ID_HEADER} header when that
 * header is trusted and present, else a new id.
 */
public final class TransactionIdInboundFilter implements Filter {

    /** The request header that carries a caller's transaction id. */
    public static final String TRANSACTION_ID_HEADER = "X-TransactionId";

    private final boolean trustHeader;

    /**
     * Creates the filter.
     *
     * @param trustHeader whether the id in the request header is used
     */
    public TransactionIdInboundFilter(boolean trustHeader) {
        this.trustHeader = trustHeader;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        String value = trustHeader ? request.getHeaders().getFirst(TRANSACTION_ID_HEADER) : null;
        TransactionId id = value != null && !value.isBlank() ? new TransactionId(value.trim()) : new TransactionId();
        return next.handle(new TransactionIdContext(context, id), request);
    }
}
