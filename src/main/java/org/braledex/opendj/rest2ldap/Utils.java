/*
 * Provides static helpers for the HDAP request handlers. It reads the user's LDAP socket out of
 * the request context and builds the ordered filter list for the HDAP routes from options. It also
 * supplies a handler that fails every request with a bad request naming the supported resource
 * versions. The exception builders turn localizable messages into plain-text resource exceptions,
 * and jsonToAttribute converts a JSON value into an LDAP attribute through a value converter that
 * the caller provides.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.i18n.LocalizableMessage.raw;
import static org.braledex.opendj.rest2ldap.Rest2Ldap.IN_INVOKER_THREAD;

import java.util.ArrayList;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.Options;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** Helpers shared by the HDAP request handlers. */
final class Utils {

    /** The user's LDAP socket of the request, put there by the authorization filters. */
    static LdapClientSocket ldapClientSocketFrom(Context context) {
        // Looks up the LdapClientContext among the request's chained contexts and returns the user
        // socket it holds.
        return context.asContext(LdapClientContext.class).getUserLdapClientSocket();
    }

    /**
     * The filters that wrap the HDAP routes: the in-invoker-thread filter first when it is asked
     * for, then the schema loader.
     */
    static List<Filter> buildHdapFilters(Options options) {
        // Capacity 2 matches the most filters this method can add: the optional invoker-thread
        // filter and the schema loader.
        List<Filter> filters = new ArrayList<>(2);
        // When the IN_INVOKER_THREAD option is false, only the schema loader is added, giving a
        // one-element list.
        if (options.get(IN_INVOKER_THREAD)) {
            filters.add(InInvokerThreadFilter.INSTANCE);
        }
        // Each call builds a new schema loader filter from the same options.
        filters.add(new HdapSchemaLoaderFilter(options));
        return filters;
    }

    /** Answers every request, whatever its resource version, as a bad request naming the supported versions. */
    static RequestHandler badResourceVersionHandler(List<String> supportedVersions, Options options) {
        // Every operation ignores the context and delegates to badVersion, so no request of any
        // kind reaches LDAP code.
        return new RequestHandler() {
            @Override
            public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
                return badVersion(request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
                return badVersion(request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
                return badVersion(request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
                return badVersion(request);
            }

            @Override
            public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                    QueryResourceHandler handler) {
                // The query resource handler is never called, so no resources are streamed before
                // the error.
                return badVersion(request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
                return badVersion(request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
                return badVersion(request);
            }

            // The method is generic in T, so one helper yields the failed promise for every
            // response type. For example, a request whose resource version prints as 3.0, with
            // supported versions 1.0 and 2.0, fails with "Unsupported resource version 3.0: the
            // supported versions are 1.0, 2.0".
            private <T> Promise<T, ResourceException> badVersion(Request request) {
                return Promises.newExceptionPromise(newBadRequestException(
                        raw("Unsupported resource version %s: the supported versions are %s",
                            request.getResourceVersion(), String.join(", ", supportedVersions))));
            }
        };
    }

    /**
     * The message is flattened with toString, so the exception carries plain text rather than a
     * localizable message.
     */
    static BadRequestException newBadRequestException(LocalizableMessage message) {
        return new BadRequestException(message.toString());
    }

    /**
     * Same as the one-argument form, but the cause is kept in the exception chain.
     */
    static BadRequestException newBadRequestException(LocalizableMessage message, Throwable cause) {
        return new BadRequestException(message.toString(), cause);
    }

    static NotSupportedException newNotSupportedException(LocalizableMessage message) {
        return new NotSupportedException(message.toString());
    }

    /** A JSON list gives one value per element, any other JSON value a single value. */
    static <E extends Exception> Attribute jsonToAttribute(Object json, AttributeDescription ad,
            Function<Object, ByteString, E> fromJson) throws E {
        Attribute attribute = new LinkedAttribute(ad);
        // A List is walked element by element, and anything else is wrapped by List.of as a single
        // element. For example, ["a", "b"] gives two values, "a" gives one, and an empty list
        // gives an attribute with no values. A null json makes List.of throw NullPointerException.
        // An exception from fromJson stops the loop and propagates, and the partly filled
        // attribute is dropped.
        for (Object value : json instanceof List ? (List<?>) json : List.of(json)) {
            attribute.add(fromJson.apply(value));
        }
        return attribute;
    }

    private Utils() {
        // Static methods only.
    }
}
