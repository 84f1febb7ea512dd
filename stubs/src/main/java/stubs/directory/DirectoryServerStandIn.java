// Stands in for the product's directory server, written for this project's runs and tests on the
// UnboundID in-memory directory server.
package stubs.directory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

/**
 * An LDAP directory on 127.0.0.1 holding the example data under {@code dc=example,dc=com}, with
 * what the program expects of its directory: {@code etag} and {@code numSubordinates}, the account
 * usability control, SASL SCRAM-SHA-256 binds, and an administrator {@code cn=Directory Manager}.
 * Run {@code main} to serve it (port from the first argument or {@code -Dldap.port}, default
 * 1389), or call {@link #start(int)} and {@link #close()} in-process.
 */
public final class DirectoryServerStandIn implements AutoCloseable {

    /** The base DN of the example data. */
    public static final String BASE_DN = "dc=example,dc=com";

    /** The administrator, who binds with {@link #ADMIN_PASSWORD} and has no entry. */
    public static final String ADMIN_DN = "cn=Directory Manager";

    /** The administrator's password. */
    public static final String ADMIN_PASSWORD = "password";

    /** The port used by {@code main} when none is given. */
    public static final int DEFAULT_PORT = 1389;

    private final InMemoryDirectoryServer server;

    private DirectoryServerStandIn(final InMemoryDirectoryServer server) {
        this.server = server;
    }

    /**
     * Starts a server loaded with the example data on 127.0.0.1.
     *
     * @param port the port to listen on, or 0 for any free port
     * @return the running server
     * @throws LDAPException when the server cannot be set up or cannot listen
     */
    public static DirectoryServerStandIn start(final int port) throws LDAPException {
        final DN schemaDn = new DN("cn=schema");
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback(), port, null));
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        final StandInInterceptor interceptor = new StandInInterceptor(schemaDn);
        config.addInMemoryOperationInterceptor(interceptor);
        config.addSASLBindHandler(new ScramSha256BindHandler());
        final List<Entry> entries = new ArrayList<>();
        try (InputStream schema = resource("schema.ldif");
             LDIFReader data = new LDIFReader(resource("example.ldif"))) {
            config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(schema)));
            for (Entry entry = data.readEntry(); entry != null; entry = data.readEntry()) {
                entry.setAttribute(StandInInterceptor.ETAG, interceptor.newEtag());
                entries.add(entry);
            }
        } catch (IOException | LDIFException e) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, "Cannot read the stand-in's schema or data", e);
        }
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        interceptor.setServer(server);
        server.addEntries(entries);
        server.startListening();
        return new DirectoryServerStandIn(server);
    }

    /**
     * Gives the port the server listens on.
     *
     * @return the port
     */
    public int getPort() {
        return server.getListenPort();
    }

    /** Stops the server and closes its connections. */
    @Override
    public void close() {
        server.shutDown(true);
    }

    /**
     * Serves the example data until the process ends.
     *
     * @param args optionally the port; otherwise the {@code ldap.port} system property, else 1389
     * @throws Exception when the server cannot start
     */
    public static void main(final String[] args) throws Exception {
        final int port = Integer.parseInt(args.length > 0 ? args[0]
                : System.getProperty("ldap.port", String.valueOf(DEFAULT_PORT)));
        final DirectoryServerStandIn standIn = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        System.out.println("Directory stand-in listening on ldap://127.0.0.1:" + standIn.getPort() + "/" + BASE_DN);
        Thread.currentThread().join();
    }

    private static InetAddress loopback() throws LDAPException {
        try {
            return InetAddress.getByName("127.0.0.1");
        } catch (IOException e) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, e);
        }
    }

    private static InputStream resource(final String name) throws IOException {
        final InputStream in = DirectoryServerStandIn.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Missing resource " + name);
        }
        return in;
    }
}
