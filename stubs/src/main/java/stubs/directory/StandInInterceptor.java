// Stands in for the product's directory server (its etag, numSubordinates and account usability
// features), written for this project's runs and tests on the UnboundID in-memory server.
package stubs.directory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedExtendedRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedExtendedResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.ldap.sdk.ReadOnlyModifyDNRequest;
import com.unboundid.ldap.sdk.ReadOnlySearchRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.PostReadRequestControl;
import com.unboundid.ldap.sdk.controls.PostReadResponseControl;
import com.unboundid.ldap.sdk.controls.ProxiedAuthorizationV2RequestControl;
import com.unboundid.ldap.sdk.extensions.PasswordModifyExtendedRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldap.sdk.unboundidds.controls.AccountUsableResponseControl;

/**
 * Adds to the in-memory server what the program expects of its directory: a stored {@code etag}
 * made new by every add, modify, rename and password change (so filters and the assertion control
 * see it), an {@code etag} on the schema entry that is a hash of the schema, a computed
 * {@code numSubordinates}, and the account usability response control.
 */
final class StandInInterceptor extends InMemoryOperationInterceptor {

    /** The etag attribute. */
    static final String ETAG = "etag";

    /** OID of the account usability request and response controls. */
    static final String ACCOUNT_USABLE_OID = "1.3.6.1.4.1.42.2.27.9.5.8";

    private static final String NUM_SUBORDINATES = "numSubordinates";
    private static final String PASSWORD_MODIFY_OID = "1.3.6.1.4.1.4203.1.11.1";
    private static final String PROXIED_AUTHZ_OID =
            ProxiedAuthorizationV2RequestControl.PROXIED_AUTHORIZATION_V2_REQUEST_OID;
    private static final Filter ALWAYS_TRUE = Filter.createANDFilter();
    private static final Filter ALWAYS_FALSE = Filter.createORFilter();

    private final SecureRandom random = new SecureRandom();
    private final DN schemaDn;
    private volatile InMemoryDirectoryServer server;
    private Schema hashedSchema;
    private String schemaEtag;

    StandInInterceptor(final DN schemaDn) {
        this.schemaDn = schemaDn;
    }

    /** Gives the server whose entries are read and updated; called once it is created. */
    void setServer(final InMemoryDirectoryServer server) {
        this.server = server;
    }

    /** A new, random etag value. */
    String newEtag() {
        final byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    @Override
    public void processAddRequest(final InMemoryInterceptedAddRequest request) {
        final AddRequest add = request.getRequest().duplicate();
        add.replaceAttribute(ETAG, newEtag());
        request.setRequest(add);
    }

    @Override
    public void processModifyRequest(final InMemoryInterceptedModifyRequest request) throws LDAPException {
        if (schemaDn.equals(new DN(request.getRequest().getDN()))) {
            return;
        }
        final ModifyRequest modify = request.getRequest().duplicate();
        modify.addModification(new Modification(ModificationType.REPLACE, ETAG, newEtag()));
        request.setRequest(modify);
    }

    /**
     * A rename cannot carry modifications, so the new etag is written after it, and a post-read
     * response control is built again so that it shows that etag.
     */
    @Override
    public void processModifyDNResult(final InMemoryInterceptedModifyDNResult result) {
        final LDAPResult ldapResult = result.getResult();
        if (ldapResult.getResultCode() != ResultCode.SUCCESS) {
            return;
        }
        try {
            final ReadOnlyModifyDNRequest request = result.getRequest();
            final DN superior = request.getNewSuperiorDN() != null
                    ? new DN(request.getNewSuperiorDN())
                    : new DN(request.getDN()).getParent();
            final DN newDn = new DN(new RDN(request.getNewRDN()), superior);
            renewEtag(newDn.toString());
            final Control postRead = request.getControl(PostReadRequestControl.POST_READ_REQUEST_OID);
            if (postRead != null) {
                final String[] attributes = new PostReadRequestControl(postRead).getAttributes();
                final List<Control> controls = new ArrayList<>();
                for (Control control : ldapResult.getResponseControls()) {
                    if (!control.getOID().equals(PostReadResponseControl.POST_READ_RESPONSE_OID)) {
                        controls.add(control);
                    }
                }
                controls.add(new PostReadResponseControl(
                        new ReadOnlyEntry(server.getEntry(newDn.toString(), attributes))));
                result.setResult(new LDAPResult(ldapResult.getMessageID(), ldapResult.getResultCode(),
                        ldapResult.getDiagnosticMessage(), ldapResult.getMatchedDN(),
                        ldapResult.getReferralURLs(), controls.toArray(new Control[0])));
            }
        } catch (LDAPException e) {
            throw new IllegalStateException("Cannot set the etag of a renamed entry", e);
        }
    }

    /**
     * The in-memory server's password modify handler refuses the proxied authorization control that
     * the program's proxy connection sends: the control's user must exist, then the change is made
     * without the control.
     */
    @Override
    public void processExtendedRequest(final InMemoryInterceptedExtendedRequest request) throws LDAPException {
        final ExtendedRequest extended = request.getRequest();
        final Control proxied = extended.getControl(PROXIED_AUTHZ_OID);
        if (PASSWORD_MODIFY_OID.equals(extended.getOID()) && proxied != null) {
            final String authzId = new ProxiedAuthorizationV2RequestControl(proxied).getAuthorizationID();
            if (!authzId.startsWith("dn:") || server.getEntry(authzId.substring(3)) == null) {
                throw new LDAPException(ResultCode.AUTHORIZATION_DENIED, "Unknown proxied user " + authzId);
            }
            final List<Control> controls = new ArrayList<>(Arrays.asList(extended.getControls()));
            controls.remove(proxied);
            request.setRequest(extended.duplicate(controls.toArray(new Control[0])));
        }
    }

    /** A changed password changes the entry, so its etag is renewed. */
    @Override
    public void processExtendedResult(final InMemoryInterceptedExtendedResult result) {
        final ExtendedRequest request = result.getRequest();
        if (!PASSWORD_MODIFY_OID.equals(request.getOID())
                || result.getResult().getResultCode() != ResultCode.SUCCESS) {
            return;
        }
        try {
            String identity = new PasswordModifyExtendedRequest(request).getUserIdentity();
            if (identity != null && !identity.startsWith("u:")) {
                identity = identity.startsWith("dn:") ? identity.substring(3) : identity;
                renewEtag(identity);
            }
        } catch (LDAPException e) {
            throw new IllegalStateException("Cannot set the etag after a password change", e);
        }
    }

    /**
     * Sets a new etag on an entry after a change. The change's modifiersName is kept by making the
     * internal modify with proxied authorization as that name, when the server accepts it.
     */
    private void renewEtag(final String dn) throws LDAPException {
        final String modifiersName = server.getEntry(dn, "modifiersName").getAttributeValue("modifiersName");
        final ModifyRequest modify = new ModifyRequest(dn, new Modification(ModificationType.REPLACE, ETAG, newEtag()));
        if (modifiersName != null && !modifiersName.isEmpty()) {
            try {
                modify.addControl(new ProxiedAuthorizationV2RequestControl("dn:" + modifiersName));
                server.modify(modify);
                return;
            } catch (LDAPException e) {
                modify.clearControls();
            }
        }
        server.modify(modify);
    }

    /**
     * A critical account usability request control is made non-critical, which the in-memory
     * server ignores, so that the search is not refused and each entry can be answered. For a
     * search of the schema entry, the parts of the filter on etag are decided here, because that
     * etag is not stored.
     */
    @Override
    public void processSearchRequest(final InMemoryInterceptedSearchRequest request) throws LDAPException {
        final ReadOnlySearchRequest readOnly = request.getRequest();
        final Control usable = readOnly.getControl(ACCOUNT_USABLE_OID);
        final boolean schemaSearch = schemaDn.equals(new DN(readOnly.getBaseDN()));
        if ((usable == null || !usable.isCritical()) && !schemaSearch) {
            return;
        }
        final SearchRequest search = readOnly.duplicate();
        if (usable != null) {
            search.replaceControl(new Control(ACCOUNT_USABLE_OID, false, usable.getValue()));
        }
        if (schemaSearch) {
            final Entry etagOnly = new Entry(schemaDn, new Attribute(ETAG, schemaEtag()));
            search.setFilter(decideEtag(readOnly.getFilter(), etagOnly, server.getSchema()));
        }
        request.setRequest(search);
    }

    @Override
    public void processSearchEntry(final InMemoryInterceptedSearchEntry intercepted) {
        final SearchResultEntry entry = intercepted.getSearchEntry();
        final ReadOnlySearchRequest request = intercepted.getRequest();
        try {
            final DN dn = entry.getParsedDN();
            final Entry result = entry.duplicate();
            final List<Control> controls = new ArrayList<>(Arrays.asList(entry.getControls()));
            if (dn.equals(schemaDn)) {
                if (requested(request, ETAG)) {
                    result.setAttribute(ETAG, schemaEtag());
                }
            } else if (!dn.isNullDN()) {
                if (requested(request, NUM_SUBORDINATES)) {
                    final int children = server.search(dn.toString(), SearchScope.ONE, ALWAYS_TRUE, "1.1")
                                               .getEntryCount();
                    result.setAttribute(NUM_SUBORDINATES, String.valueOf(children));
                }
                if (request.hasControl(ACCOUNT_USABLE_OID)) {
                    controls.add(accountUsability(dn));
                }
            }
            intercepted.setSearchEntry(new SearchResultEntry(entry.getMessageID(), result.getDN(),
                    result.getAttributes(), controls.toArray(new Control[0])));
        } catch (LDAPException e) {
            throw new IllegalStateException("Cannot complete the search entry " + entry.getDN(), e);
        }
    }

    /**
     * Usable unless locked ({@code pwdAccountLockedTime} present: no unlock time is known, which
     * is sent as 0 seconds) or reset ({@code pwdReset: TRUE}, the password must be changed).
     */
    private Control accountUsability(final DN dn) throws LDAPException {
        final Entry entry = server.getEntry(dn.toString(), "pwdAccountLockedTime", "pwdReset");
        final boolean locked = entry.hasAttribute("pwdAccountLockedTime");
        final boolean reset = "TRUE".equalsIgnoreCase(entry.getAttributeValue("pwdReset"));
        return locked || reset
                ? new AccountUsableResponseControl(false, reset, false, -1, locked ? 0 : -1)
                : new AccountUsableResponseControl(-1);
    }

    private static boolean requested(final ReadOnlySearchRequest request, final String name) {
        for (String attribute : request.getAttributeList()) {
            if (attribute.equals("+") || attribute.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Replaces each part of the filter on etag by true or false, as it matches the entry. */
    private static Filter decideEtag(final Filter filter, final Entry entry, final Schema schema) {
        switch (filter.getFilterType()) {
        case Filter.FILTER_TYPE_AND:
        case Filter.FILTER_TYPE_OR:
            final Filter[] components = filter.getComponents();
            final Filter[] decided = new Filter[components.length];
            for (int i = 0; i < components.length; i++) {
                decided[i] = decideEtag(components[i], entry, schema);
            }
            return filter.getFilterType() == Filter.FILTER_TYPE_AND
                    ? Filter.createANDFilter(decided) : Filter.createORFilter(decided);
        case Filter.FILTER_TYPE_NOT:
            return Filter.createNOTFilter(decideEtag(filter.getNOTComponent(), entry, schema));
        default:
            if (!ETAG.equalsIgnoreCase(filter.getAttributeName())) {
                return filter;
            }
            try {
                return filter.matchesEntry(entry, schema) ? ALWAYS_TRUE : ALWAYS_FALSE;
            } catch (LDAPException e) {
                return ALWAYS_FALSE;
            }
        }
    }

    /** A hash of the current schema, computed again only when the schema changes. */
    private synchronized String schemaEtag() throws LDAPException {
        final Schema schema = server.getSchema();
        if (schema != hashedSchema) {
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                for (String line : schema.getSchemaEntry().toLDIF()) {
                    digest.update(line.getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) '\n');
                }
                schemaEtag = HexFormat.of().formatHex(digest.digest(), 0, 16);
                hashedSchema = schema;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return schemaEtag;
    }
}
