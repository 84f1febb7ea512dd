/*
 * Holds every REST request until the LDAP schema has been read once, then keeps reloading it in
 * the background. The first request to arrive starts the loader, using the schema-reading LDAP
 * client from its LdapClientContext. Requests wait on a one-shot completion signal and are passed
 * to the next handler once it fires. The loader reads the schema entry and installs it as the
 * default Schema. It then re-reads the entry after a delay, using an etag filter so that an
 * unchanged schema returns no entry and is not rebuilt. lastEtag is shared between request threads
 * and the loader, and it also marks whether loading has started.
 */
package org.braledex.opendj.rest2ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.rest2ldap.Rest2Ldap.SCHEDULER;
import static org.braledex.opendj.rest2ldap.Rest2Ldap.SCHEMA_RELOAD_INTERVAL;
import static org.braledex.opendj.rest2ldap.Rest2Ldap.SCHEMA_RETRY_INTERVAL;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_UNABLE_LOAD_SCHEMA;

import com.braledex.opendj.util.ReferenceCountedObject;
import com.braledex.opendj.util.StaticUtils;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.Utils;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.ldap.schema.SchemaBuilder;
import org.braledex.opendj.ldap.schema.SchemaOptions;
import org.braledex.opendj.rest2ldap.schema.JsonSchema;
import org.braledex.services.context.Context;
import org.braledex.util.Options;
import org.braledex.util.promise.Promise;

final class HdapSchemaLoaderFilter implements Filter {
    /**
     * Attribute whose value identifies the current version of the schema entry; it is compared
     * between reloads.
     */
    private static final AttributeDescription ETAG_ATTR =
            CoreSchema.getEtagAttributeType().toAttributeDescription();
    /**
     * Initial lastEtag value, meaning no load has started yet; the first request swaps it for
     * FIRST_ETAG.
     */
    private static final ByteString NO_TAG = ByteString.empty();
    /**
     * Marker stored while the first read is pending. While it is set, readSchemaRequest adds no
     * etag condition and read failures are logged as errors rather than info.
     */
    private static final ByteString FIRST_ETAG = ByteString.valueOfUtf8("first-request");
    private static final Dn SCHEMA_DN = Dn.valueOf("cn=schema", CoreSchema.getInstance());

    /**
     * Holds NO_TAG, then FIRST_ETAG, then the etag of the last schema entry read; compareAndSet on
     * it ensures that only one request starts the loader.
     */
    private final AtomicReference<ByteString> lastEtag = new AtomicReference<>(NO_TAG);
    /**
     * Completed on the first successful read, or failed if the loader stops with an error before
     * that; later onComplete calls on the completed subject change nothing.
     */
    private final CompletableSubject schemaLoaded = CompletableSubject.create();
    /**
     * Scheduler reference held for the loader's retry and reload timers; it is released when the
     * reload loop terminates.
     */
    private final ReferenceCountedObject<ScheduledExecutorService>.Reference scheduler;
    private final long retryDelaySeconds;
    private final long reloadDelaySeconds;

    HdapSchemaLoaderFilter(final Options options) {
        // Uses the scheduler given in the options, or acquires the shared default when that option
        // holds none.
        this.scheduler = StaticUtils.DEFAULT_SCHEDULER.acquireIfNull(options.get(SCHEDULER));
        this.retryDelaySeconds = options.get(SCHEMA_RETRY_INTERVAL).to(SECONDS);
        this.reloadDelaySeconds = options.get(SCHEMA_RELOAD_INTERVAL).to(SECONDS);
    }

    /**
     * Runs action at once when the schema is already loaded. Otherwise the result is deferred
     * until schemaLoaded terminates, and a loading failure becomes the ResourceException of the
     * returned promise.
     */
    private <T extends Response> Promise<T, ResourceException> waitUntilSchemaIsLoaded(
            final Context context, final Supplier<Promise<T, ResourceException>> action) {
        if (schemaLoaded.hasComplete()) {
            return action.get();
        }
        // Only the request that moves lastEtag away from NO_TAG starts loading; concurrent first
        // requests lose the swap and just wait. After a terminal loading failure the swap never
        // succeeds again, so later requests fail with the error stored in schemaLoaded.
        if (lastEtag.compareAndSet(NO_TAG, FIRST_ETAG)) {
            loadSchema(context);
        }
        return schemaLoaded
                // Once the schema is loaded, forward the request to the next handler
                .andThen(Utils.toSingle(action::get))
                // Map schema loading error to a ResourceException
                .to(v -> Utils.toPromise(v, Rest2Ldap::asResourceException));
    }

    private void loadSchema(final Context context) {
        // The client comes from the context of whichever request started loading, and it is reused
        // for every later retry and reload.
        final LdapClient ldapClient = context.asContext(LdapClientContext.class)
                                             .getLdapClientForReadingSchema();
        // Each successful read installs the schema. A failure other than IllegalStateException is
        // retried after retryDelaySeconds, and every completed pass, whether it produced a schema
        // or an empty result, is followed by another after reloadDelaySeconds. Only an
        // IllegalStateException ends the loop: it is logged, fails waiting requests if no schema
        // was ever loaded, and is then swallowed, after which the completion action releases the
        // scheduler.
        readSchema(ldapClient)
                .doOnSuccess(schema -> {
                    // Installed before schemaLoaded completes, so waiting requests resume with the
                    // new default schema already in place.
                    Schema.setDefaultSchema(schema);
                    schemaLoaded.onComplete();
                })
                .ignoreElement()
                .retryWhen(errors -> errors.flatMap(err ->
                        err instanceof IllegalStateException
                                ? Flowable.error(err)
                                : Flowable.timer(retryDelaySeconds, SECONDS, Schedulers.from(scheduler.get()))))
                .repeatWhen(done -> done.flatMap(tick ->
                        Flowable.timer(reloadDelaySeconds, SECONDS, Schedulers.from(scheduler.get()))))
                // An error that is not retried fails the requests that wait for the first load.
                .doOnError(err -> {
                    if (!schemaLoaded.hasComplete()) {
                        schemaLoaded.onError(err);
                    }
                })
                .onErrorComplete()
                .subscribe(scheduler::release);
    }

    private Maybe<Schema> readSchema(LdapClient ldapClient) {
        // The search request is built inside the lambda, so each resubscription reads the current
        // lastEtag rather than the value from the first call. firstElement turns an empty search,
        // as when the etag filter excludes an unchanged schema, into an empty Maybe that skips the
        // rebuild.
        return Utils.tryWith(ldapClient.connect(),
                             ldapSocket -> ldapSocket.search(readSchemaRequest(lastEtag.get())))
                .firstElement()
                .map(entry -> {
                    // A schema entry without an etag gets a fixed placeholder tag, so lastEtag
                    // still leaves the FIRST_ETAG state and the next search carries an etag
                    // condition.
                    ByteString newTag = entry.containsAnyAttributes(ETAG_ATTR)
                            ? entry.getAttribute(ETAG_ATTR).firstValue()
                            : ByteString.valueOfUtf8("missing-in-previous-result");
                    // Swapped atomically so that the debug line reports the tag being replaced,
                    // for example from first-request to the server's first etag.
                    ByteString previousTag = lastEtag.getAndSet(newTag);
                    RestLogger.REST.debug("LDAP schema reloaded (etag from=%s to=%s)", previousTag, newTag);
                    // The JSON schema elements are added on top of the server's definitions and
                    // the given syntax OID is made the default, before the result is turned into a
                    // non-strict schema.
                    return new SchemaBuilder(entry)
                            .addSchema(JsonSchema.getInstance(), true)
                            .setOption(SchemaOptions.DEFAULT_SYNTAX_OID, "1.3.6.1.4.1.1466.115.121.1.15")
                            .toSchema()
                            .asNonStrictSchema();
                })
                .doOnError(err -> {
                    Instant nextAttempt = Clock.systemDefaultZone().instant().plusSeconds(retryDelaySeconds);
                    // Failures while the first read is still pending are logged at error level
                    // because requests are blocked on them. Failures on later reloads are logged
                    // as info, since no new schema is installed and the previous default stays in
                    // use.
                    if (FIRST_ETAG.equals(lastEtag.get())) {
                        RestLogger.HDAP.error(ERR_UNABLE_LOAD_SCHEMA, err, nextAttempt);
                    } else {
                        RestLogger.REST.info(ERR_UNABLE_LOAD_SCHEMA, err, nextAttempt);
                    }
                });
    }

    private static SearchRequest readSchemaRequest(ByteString etag) {
        SearchRequest request = Schema.getReadSchemaSearchRequest(SCHEMA_DN);
        // Example: with lastEtag "abc", the base filter F becomes (&F(!(etag=abc))) and etag is
        // added to the requested attributes, so the server returns the entry only when its etag
        // differs from abc. The first read uses the base request unchanged.
        return FIRST_ETAG.equals(etag)
                ? request
                : request
                    .setFilter(org.braledex.opendj.ldap.Filter.and(request.getFilter(),
                            org.braledex.opendj.ldap.Filter.not(
                                    org.braledex.opendj.ldap.Filter.equality("etag", etag))))
                    .addAttribute("etag");
    }

    /**
     * Each filter method defers its call to the next handler through waitUntilSchemaIsLoaded, so
     * no request moves past this filter before a schema is installed.
     */
    @Override
    public Promise<ActionResponse, ResourceException> filterAction(
            Context context, ActionRequest request, RequestHandler next) {
        return waitUntilSchemaIsLoaded(context, () -> next.handleAction(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(
            Context context, CreateRequest request, RequestHandler next) {
        return waitUntilSchemaIsLoaded(context, () -> next.handleCreate(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(
            Context context, DeleteRequest request, RequestHandler next) {
        return waitUntilSchemaIsLoaded(context, () -> next.handleDelete(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(
            Context context, PatchRequest request, RequestHandler next) {
        return waitUntilSchemaIsLoaded(context, () -> next.handlePatch(context, request));
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(
            Context context, QueryRequest request, QueryResourceHandler handler, RequestHandler next) {
        // The query result handler is passed along untouched; results reach it only after the
        // schema wait has ended.
        return waitUntilSchemaIsLoaded(context, () -> next.handleQuery(context, request, handler));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(
            Context context, ReadRequest request, RequestHandler next) {
        return waitUntilSchemaIsLoaded(context, () -> next.handleRead(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(
            Context context, UpdateRequest request, RequestHandler next) {
        return waitUntilSchemaIsLoaded(context, () -> next.handleUpdate(context, request));
    }
}
