package org.braledex.opendj.rest2ldap.authz;

import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;
import static org.braledex.opendj.rest2ldap.authz.ConditionalFilters.newConditionalFilter;

import java.util.List;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.resource.ResourceException;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ProxiedAuthorizationV2RequestControl;
import org.braledex.opendj.rest2ldap.LdapClientContext;
import org.braledex.opendj.rest2ldap.RequestControlLdapClientSocketDecorator;
import org.braledex.opendj.rest2ldap.Rest2Ldap;
import org.braledex.opendj.rest2ldap.authz.ConditionalFilters.ConditionalFilter;
import org.braledex.services.TransactionId;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.services.context.TransactionIdContext;
import org.braledex.util.Function;
import org.braledex.util.Pair;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.promise.Promises;

/**
 * The filters that authenticate a request and open its LDAP connection. Each connection filter
 * opens a socket, puts it in an {@link LdapClientContext} for the request, and closes it once the
 * response is done.
 */
public final class Authorization {

    /** Runs the first filter whose condition accepts the request; a request that none accepts is unauthorized. */
    public static Filter newAuthorizationFilter(List<ConditionalFilter> filters) {
        return (context, request, next) -> {
            for (ConditionalFilter filter : filters) {
                if (filter.getCondition().canApplyFilter(context, request)) {
                    return filter.getFilter().filter(context, request, next);
                }
            }
            return unauthorized("No authentication method accepts the request");
        };
    }

    /** Applies to every request: a connection on the client, with no proxied authorization. */
    public static ConditionalFilter newConditionalDirectConnectionFilter(LdapClient ldapClient) {
        return newConditionalFilter((context, request, next) -> connect(ldapClient, null, context, request, next),
                                    (context, request) -> true);
    }

    /**
     * Applies to requests that carry credentials: checks them with the strategy, and puts the
     * authenticated user in a {@link SecurityContext}. Wrong credentials are unauthorized.
     */
    public static ConditionalFilter newConditionalHttpBasicAuthenticationFilter(
            AuthenticationStrategy authenticationStrategy,
            Function<Headers, Pair<String, String>, NeverThrowsException> credentialsExtractor) {
        return newConditionalFilter((context, request, next) -> {
            PromiseImpl<Response, NeverThrowsException> response = PromiseImpl.create();
            try {
                Pair<String, String> credentials = credentialsExtractor.apply(request.getHeaders());
                authenticationStrategy.authenticate(credentials.getFirst(), credentials.getSecond(), context)
                        .subscribe(securityContext -> next.handle(securityContext, request)
                                                          .thenOnResult(response::handleResult),
                                   error -> response.handleResult(errorResponse(Rest2Ldap.asResourceException(error))));
            } catch (RuntimeException e) {
                return unauthorized("Malformed credentials");
            }
            return response;
        }, (context, request) -> {
            try {
                return credentialsExtractor.apply(request.getHeaders()) != null;
            } catch (RuntimeException e) {
                // Malformed credentials: the filter answers them as unauthorized.
                return true;
            }
        });
    }

    /**
     * A connection on the proxy client, whose requests are made on behalf of the authenticated
     * user with the proxied authorization control.
     */
    public static Filter newProxyAuthorizationFilter(LdapClient proxyLdapClient) {
        return (context, request, next) -> connect(proxyLdapClient,
                ProxiedAuthorizationV2RequestControl.newControl(
                        "dn:" + context.asContext(SecurityContext.class).getAuthenticationId()),
                context, request, next);
    }

    private static Promise<Response, NeverThrowsException> connect(LdapClient ldapClient, Control proxiedAuthzControl,
            Context context, Request request, Handler next) {
        TransactionId transactionId = context.containsContext(TransactionIdContext.class)
                ? context.asContext(TransactionIdContext.class).getTransactionId()
                : null;
        PromiseImpl<Response, NeverThrowsException> response = PromiseImpl.create();
        ldapClient.connect().subscribe(socket -> {
            LdapClientContext ldapContext = new LdapClientContext(context, ldapClient,
                    new RequestControlLdapClientSocketDecorator(socket, transactionId, null, proxiedAuthzControl));
            next.handle(ldapContext, request).thenAlways(socket::close).thenOnResult(response::handleResult);
        }, error -> response.handleResult(errorResponse(Rest2Ldap.asResourceException(error))));
        return response;
    }

    static Promise<Response, NeverThrowsException> unauthorized(String message) {
        return Promises.newResultPromise(errorResponse(ResourceException.newResourceException(HTTP_UNAUTHORIZED, message)));
    }

    private static Response errorResponse(ResourceException exception) {
        Response response = new Response(Status.valueOf(exception.getCode()));
        response.getHeaders().put("Content-Type", "application/json");
        response.getEntity().setJson(exception.toJsonValue().getObject());
        return response;
    }

    private Authorization() {
        // Static methods only.
    }
}
