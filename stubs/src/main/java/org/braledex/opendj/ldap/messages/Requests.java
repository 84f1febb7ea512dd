// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.SCRAMSHA1BindRequest;
import com.unboundid.ldap.sdk.SCRAMSHA256BindRequest;
import com.unboundid.ldap.sdk.SCRAMSHA512BindRequest;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.Rdn;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.security.ScramMechanism;

/**
 * Request factories.
 */
public final class Requests {
    private Requests() {
    }

    public static AddRequest newAddRequest(Dn name) {
        return new AddRequest(name);
    }

    public static DeleteRequest newDeleteRequest(Dn name) {
        return new DeleteRequest(name);
    }

    public static ModifyRequest newModifyRequest(Dn name) {
        return new ModifyRequest(name);
    }

    public static ModifyDnRequest newModifyDnRequest(Dn name, Rdn newRdn) {
        return new ModifyDnRequest(name, newRdn);
    }

    public static PasswordModifyExtendedRequest newPasswordModifyExtendedRequest() {
        return new PasswordModifyExtendedRequest();
    }

    public static SearchRequest newSearchRequest(Dn name, SearchScope scope, Filter filter,
                                                 String... attributeDescriptions) {
        return new SearchRequest(name, scope, filter, attributeDescriptions);
    }

    /** A search for at most one entry (size limit 1). */
    public static SearchRequest newSingleEntrySearchRequest(Dn name, SearchScope scope, Filter filter,
                                                            String... attributeDescriptions) {
        return newSearchRequest(name, scope, filter, attributeDescriptions).setSizeLimit(1);
    }

    public static BindRequest newSimpleBindRequest(Dn name, String password) {
        return newSimpleBindRequest(name.toString(), password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static BindRequest newSimpleBindRequest(String name, byte[] password) {
        byte[] pw = password.clone();
        // Unlike the library's simple bind request, whose name and password can be read back, this
        // stub keeps only a factory that builds an UnboundID SimpleBindRequest, using the controls
        // present when toUnboundId is called.
        return new BindRequest(controls -> new SimpleBindRequest(name, pw, controls));
    }

    /**
     * A SASL SCRAM bind, by the mechanism's name: SCRAM-SHA-1, SCRAM-SHA-256 or SCRAM-SHA-512.
     *
     * @param mechanism the mechanism
     * @param authenticationId the authentication id, for example "dn:uid=bjensen,ou=people,dc=example,dc=com"
     * @param password the password
     * @return the request
     */
    public static BindRequest newScramBindRequest(ScramMechanism mechanism, String authenticationId,
                                                  byte[] password) {
        byte[] pw = password.clone();
        switch (mechanism.getName()) {
        case ScramMechanism.SCRAM_SHA_1:
            return new BindRequest(c -> new SCRAMSHA1BindRequest(authenticationId, pw, c));
        case ScramMechanism.SCRAM_SHA_256:
            return new BindRequest(c -> new SCRAMSHA256BindRequest(authenticationId, pw, c));
        case ScramMechanism.SCRAM_SHA_512:
            return new BindRequest(c -> new SCRAMSHA512BindRequest(authenticationId, pw, c));
        default:
            throw new IllegalArgumentException("Unsupported SCRAM mechanism " + mechanism.getName());
        }
    }

    public static UnbindRequest newUnbindRequest() {
        return new UnbindRequest();
    }
}
