// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.function.Function;
import java.util.function.Supplier;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.reactivestreams.Publisher;

/**
 * Bridges between RxJava and promises, and a socket-scoped flow.
 */
public final class Utils {
    private Utils() {
    }

    /** A Single of the promise's outcome; the supplier is called at each subscription. A null result fails. */
    public static <T> Single<T> toSingle(Supplier<? extends Promise<? extends T, ? extends Exception>> supplier) {
        return Single.create(emitter -> supplier.get().thenOnResultOrException(
                v -> {
                    if (v == null) {
                        emitter.onError(new NullPointerException("The promise completed with null"));
                    } else {
                        emitter.onSuccess(v);
                    }
                },
                emitter::onError));
    }

    /** A Maybe of the promise's outcome, empty for a null result; the supplier is called at each subscription. */
    public static <T> Maybe<T> toMaybe(Supplier<? extends Promise<? extends T, ? extends Exception>> supplier) {
        return Maybe.create(emitter -> supplier.get().thenOnResultOrException(
                v -> {
                    if (v == null) {
                        emitter.onComplete();
                    } else {
                        emitter.onSuccess(v);
                    }
                },
                emitter::onError));
    }

    /** Subscribes to the Single at once and completes the promise with its outcome, errors mapped. */
    public static <T, E extends Exception> Promise<T, E> toPromise(Single<T> single,
            Function<? super Throwable, ? extends E> errorMapper) {
        PromiseImpl<T, E> promise = PromiseImpl.create();
        single.subscribe(promise::handleResult, e -> promise.handleException(errorMapper.apply(e)));
        return promise;
    }

    /** Opens the socket, runs the flow on it, and closes the socket on completion, error or cancellation. */
    public static <S extends LdapClientSocket, T> Flowable<T> tryWith(Single<S> socket,
            Function<? super S, ? extends Publisher<? extends T>> function) {
        return socket.flatMapPublisher(s -> Flowable.<T>defer(() -> function.apply(s)).doFinally(s::close));
    }
}
