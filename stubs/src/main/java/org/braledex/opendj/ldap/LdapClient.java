// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Closeable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;

/**
 * Opens sockets to one LDAP server, each on a new UnboundID connection: over TLS or StartTLS when an SSL context is
 * set, and bound first with {@link #AUTHN_BIND_REQUEST} when it is set. Closing the client closes its open sockets.
 */
public final class LdapClient implements Closeable {
    /** The SSL context of LDAPS or StartTLS; null (the default) for plain LDAP. */
    public static final Option<SSLContext> SSL_CONTEXT = Option.of(SSLContext.class, null);
    /** With an SSL context: true to connect in plain LDAP and then send StartTLS. Default false. */
    public static final Option<Boolean> USE_STARTTLS = Option.of(Boolean.class, false);
    /** How long to wait for the TCP connection. Default 10 seconds. */
    public static final Option<Duration> CONNECT_TIMEOUT = Option.of(Duration.class, Duration.duration(10, SECONDS));
    /** The bind that each new connection performs first; null (the default) for none. */
    public static final Option<BindRequest> AUTHN_BIND_REQUEST = Option.of(BindRequest.class, null);

    private final String host;
    private final int port;
    private final Options options;
    private final Set<LdapConnectionSocket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public LdapClient(String host, int port, Options options) {
        this.host = host;
        this.port = port;
        this.options = Options.unmodifiableCopyOf(options);
    }

    /**
     * Opens a new connection when subscribed, on an io thread.
     *
     * @return the socket; an {@link IllegalStateException} once the client is closed, an {@link LdapException} when
     *         the server cannot be reached or the bind fails
     */
    public Single<LdapClientSocket> connect() {
        return Single.<LdapClientSocket>fromCallable(this::open).subscribeOn(Schedulers.io());
    }

    private LdapClientSocket open() throws LdapException {
        if (closed) {
            throw closedError();
        }
        SSLContext sslContext = options.get(SSL_CONTEXT);
        boolean startTls = sslContext != null && options.get(USE_STARTTLS);
        int timeout = (int) options.get(CONNECT_TIMEOUT).to(MILLISECONDS);
        LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
        connectionOptions.setConnectTimeoutMillis(timeout);
        SocketFactory factory = sslContext != null && !startTls
                ? sslContext.getSocketFactory() : SocketFactory.getDefault();
        LdapConnectionSocket socket = new LdapConnectionSocket(factory, connectionOptions, sockets::remove);
        sockets.add(socket);
        try {
            socket.connection().connect(host, port, timeout);
            if (startTls) {
                com.unboundid.ldap.sdk.ExtendedResult result =
                        socket.connection().processExtendedOperation(new StartTLSExtendedRequest(sslContext));
                if (result.getResultCode() != com.unboundid.ldap.sdk.ResultCode.SUCCESS) {
                    throw new LDAPException(result);
                }
            }
            BindRequest bind = options.get(AUTHN_BIND_REQUEST);
            if (bind != null) {
                socket.connection().bind(bind.toUnboundId());
            }
        } catch (LDAPException e) {
            socket.close();
            throw LdapException.valueOf(e);
        } catch (RuntimeException e) {
            socket.close();
            throw e;
        }
        if (closed) {
            socket.close();
            throw closedError();
        }
        return socket;
    }

    private IllegalStateException closedError() {
        return new IllegalStateException("The LDAP client of " + host + ":" + port + " is closed");
    }

    /** Closes the client and every socket it opened that is still open. */
    @Override
    public void close() {
        closed = true;
        sockets.forEach(LdapConnectionSocket::close);
    }
}
