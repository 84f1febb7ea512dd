package org.braledex.opendj.rest2ldap.authz;

import static java.nio.charset.StandardCharsets.UTF_8;

import io.reactivex.rxjava3.core.Single;

import java.util.Map;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.security.ScramMechanism;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.Function;

/** Authentication by an LDAP bind, each on a new connection that is closed afterwards. */
public final class AuthenticationStrategies {

    /** A simple bind as the DN that the mapper gives for the user name. */
    public static AuthenticationStrategy newSimpleBindStrategy(LdapClient ldapClient,
            Function<String, Dn, LocalizedIllegalArgumentException> bindDnMapper) {
        return (username, password, parentContext) -> Single.defer(() -> {
            Dn dn = bindDnMapper.apply(username);
            return bind(ldapClient, Requests.newSimpleBindRequest(dn, password), dn, parentContext);
        });
    }

    /**
     * A SASL SCRAM bind whose authentication id is the template formatted with the user name; the
     * user name is the user's DN.
     */
    public static AuthenticationStrategy newSaslScramStrategy(LdapClient ldapClient, ScramMechanism mechanism,
            Schema schema, String authcIdTemplate) {
        return (username, password, parentContext) -> Single.defer(() -> bind(ldapClient,
                Requests.newScramBindRequest(mechanism, String.format(authcIdTemplate, username),
                                             password.getBytes(UTF_8)),
                Dn.valueOf(username, schema), parentContext));
    }

    private static Single<SecurityContext> bind(LdapClient ldapClient, BindRequest request, Dn dn,
            Context parentContext) {
        return ldapClient.connect()
                .flatMap(socket -> socket.bind(request).doFinally(socket::close))
                .flatMap(result -> result.isSuccess()
                        ? Single.just(new SecurityContext(parentContext, dn.toString(), Map.of("dn", dn.toString())))
                        : Single.error(LdapException.newLdapException(ResultCode.INVALID_CREDENTIALS)));
    }

    private AuthenticationStrategies() {
        // Static methods only.
    }
}
