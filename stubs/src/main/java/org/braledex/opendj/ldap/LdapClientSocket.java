// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;

import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.opendj.ldif.ChangeRecord;

/**
 * A connection to an LDAP server. Only {@link #send(Request, RequestHandle)}, the validity checks, the listeners and
 * the two closes are abstract, so that decorators override just those; every operation is built on send.
 */
public interface LdapClientSocket extends Closeable {
    /**
     * Sends a request when subscribed. A search emits each entry then the final result (references are dropped);
     * other operations emit their result, whatever its code. The flow fails only when no result could be had
     * (for example the connection is lost). Cancelling abandons the request.
     *
     * @param request the request
     * @param handle identifies the request
     * @return the responses
     */
    Flowable<Response> send(Request request, RequestHandle handle);

    boolean isValid();

    boolean isClosed();

    void addConnectionEventListener(ConnectionEventListener listener);

    void removeConnectionEventListener(ConnectionEventListener listener);

    void close(UnbindRequest request, String reason);

    @Override
    void close();

    default Flowable<Response> send(Request request) {
        return send(request, RequestHandle.newRequestHandle());
    }

    /** The entries of a search; a failed search result ends the flow with an {@link LdapException}. */
    default Flowable<SearchResultEntry> search(SearchRequest request) {
        return send(request).concatMap(r -> {
            if (r instanceof SearchResultEntry) {
                return Flowable.just((SearchResultEntry) r);
            } else if (r instanceof Result && ((Result) r).getResultCode().isExceptional()) {
                return Flowable.error(LdapException.newLdapException((Result) r));
            }
            return Flowable.empty();
        });
    }

    /**
     * The only entry of a search: {@link EntryNotFoundException} when there is none,
     * {@link MultipleEntriesFoundException} when there are several.
     */
    default Single<SearchResultEntry> searchSingleEntry(SearchRequest request) {
        return search(request)
                .onErrorResumeNext(e -> Flowable.error(e instanceof LdapException
                        && ((LdapException) e).getResultCode().equals(ResultCode.SIZE_LIMIT_EXCEEDED)
                        ? LdapException.newLdapException(ResultCode.CLIENT_SIDE_UNEXPECTED_RESULTS_RETURNED,
                                                         "More than one entry matches " + request, e)
                        : e))
                .toList()
                .flatMap(entries -> entries.size() == 1 ? Single.just(entries.get(0)) : Single.error(
                        LdapException.newLdapException(entries.isEmpty()
                                ? ResultCode.CLIENT_SIDE_NO_RESULTS_RETURNED
                                : ResultCode.CLIENT_SIDE_UNEXPECTED_RESULTS_RETURNED,
                                (entries.isEmpty() ? "No entry matches " : "More than one entry matches ")
                                        + request)));
    }

    /** Reads the entry of this name, with the given attributes (all user attributes when none). */
    default Single<SearchResultEntry> readEntry(Dn name, String... attributeDescriptions) {
        return searchSingleEntry(Requests.newSingleEntrySearchRequest(name, SearchScope.BASE_OBJECT,
                Filter.present("objectClass"), attributeDescriptions));
    }

    /** Applies a change; a failure result gives an {@link LdapException}, no-operation (16654) counts as done. */
    default Single<Result> applyChange(ChangeRecord change) {
        return send(change).ofType(Result.class).lastOrError().flatMap(LdapClientSocket::checked);
    }

    /** Binds; the result is emitted whatever its code. */
    default Single<BindResult> bind(BindRequest request) {
        return send(request).ofType(BindResult.class).lastOrError();
    }

    /** Performs an extended operation; a failure result gives an {@link LdapException}, no-operation is done. */
    default Single<ExtendedResult> extendedRequest(ExtendedRequest<?> request) {
        return send(request).ofType(ExtendedResult.class).lastOrError().flatMap(LdapClientSocket::checked);
    }

    private static <R extends Result> Single<R> checked(R result) {
        return result.getResultCode().isExceptional()
                ? Single.error(LdapException.newLdapException(result))
                : Single.just(result);
    }
}
