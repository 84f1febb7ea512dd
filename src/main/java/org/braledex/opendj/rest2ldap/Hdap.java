/*
 * Translates REST resource requests into LDAP operations, and LDAP results back into JSON
 * resources. Resource paths become DNs with one RDN per segment, JSON fields become attribute
 * values through each attribute's syntax, and read-back controls on each change supply the
 * resource that is returned. Requests first pass a version filter chain, then a router that sends
 * paths starting with "schemas" to a schema reader and all other paths to the directory handler.
 * That handler's create, read, update, patch, delete, query and named actions share
 * AttributeSelection to choose which attributes to fetch and which to hide. They also map etag
 * assertion failures to revision-mismatch errors, while the schema action and reads turn object
 * classes and attribute types into JSON Schema documents.
 */
package org.braledex.opendj.rest2ldap;

import static com.braledex.opendj.util.Collections2.newLinkedHashMap;
import static com.braledex.opendj.util.JsonUtils.attributeDescriptionFromJson;
import static com.braledex.opendj.util.JsonUtils.filterFromJson;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Locale.ROOT;
import static org.braledex.http.routing.Version.version;
import static org.braledex.i18n.LocalizableMessage.raw;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.json.resource.RouteMatchers.requestUriMatcher;
import static org.braledex.json.resource.RouteMatchers.resourceApiVersionContextFilter;
import static org.braledex.opendj.ldap.Attributes.emptyAttribute;
import static org.braledex.opendj.ldap.ByteString.valueOfBase64;
import static org.braledex.opendj.ldap.ByteString.valueOfBytes;
import static org.braledex.opendj.ldap.ByteString.valueOfObject;
import static org.braledex.opendj.ldap.Entries.DiffStrategy.COMPARE_BYTES;
import static org.braledex.opendj.ldap.Entries.getStructuralObjectClass;
import static org.braledex.opendj.ldap.Filter.equality;
import static org.braledex.opendj.ldap.ResultCode.INVALID_CREDENTIALS;
import static org.braledex.opendj.ldap.messages.Requests.newAddRequest;
import static org.braledex.opendj.ldap.messages.Requests.newDeleteRequest;
import static org.braledex.opendj.ldap.messages.Requests.newModifyRequest;
import static org.braledex.opendj.ldap.messages.Requests.newPasswordModifyExtendedRequest;
import static org.braledex.opendj.ldap.messages.Requests.newSearchRequest;
import static org.braledex.opendj.ldap.messages.Requests.newSimpleBindRequest;
import static org.braledex.opendj.ldap.messages.Requests.newSingleEntrySearchRequest;
import static org.braledex.opendj.ldap.schema.Schema.getDefaultSchema;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_ACCOUNT_USER_AUTHENTICATED;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_ACTION_NOT_SUPPORTED;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_CANNOT_ANSWER_COUNT_ONLY_REQUEST;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_DECODING_CONTROL;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_ENCODING_VALUES_FOR_FIELD;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_HDAP_MALFORMED_RESOURCE_PATH;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_MVCC_NO_VERSION_INFORMATION;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_MVCC_VERSIONS_MISMATCH;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_MVCC_VERSIONS_MISMATCH_UNKNOWN_CURRENT_VERSION;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PAGE_RESULTS_OFFSET_NOT_SUPPORTED;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PASSWORD_MODIFY_REQUEST_IS_INVALID;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PASSWORD_MODIFY_SECURE_CONNECTION;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PASSWORD_MODIFY_USER_AUTHENTICATED;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PASSWORD_RESET_SECURE_CONNECTION;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PASSWORD_RESET_USER_AUTHENTICATED;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PATCH_UNSUPPORTED_OPERATION;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_SCHEMA_NEEDS_TWO_COMPONENTS;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_SCHEMA_UNRECOGNIZED_NAME;
import static org.braledex.opendj.rest2ldap.Utils.jsonToAttribute;
import static org.braledex.opendj.rest2ldap.Utils.newBadRequestException;
import static org.braledex.opendj.rest2ldap.Utils.newNotSupportedException;
import static org.braledex.util.Strings.isNullOrEmpty;

import com.braledex.opendj.ldap.controls.AccountUsabilityRequestControl;
import com.braledex.opendj.ldap.controls.AccountUsabilityResponseControl;
import com.braledex.opendj.ldap.controls.PasswordQualityAdviceRequestControl;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.braledex.http.routing.ResourceApiVersionBehaviourManager;
import org.braledex.http.routing.RoutingMode;
import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.FilterChain;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.Router;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.opendj.ldap.AssertionFailureException;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entries;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.ModificationType;
import org.braledex.opendj.ldap.Rdn;
import org.braledex.opendj.ldap.SchemaResolver;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.AssertionRequestControl;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.GenericControl;
import org.braledex.opendj.ldap.controls.ManageDsaItRequestControl;
import org.braledex.opendj.ldap.controls.PermissiveModifyRequestControl;
import org.braledex.opendj.ldap.controls.PostReadRequestControl;
import org.braledex.opendj.ldap.controls.PostReadResponseControl;
import org.braledex.opendj.ldap.controls.PreReadRequestControl;
import org.braledex.opendj.ldap.controls.PreReadResponseControl;
import org.braledex.opendj.ldap.controls.RelaxRulesRequestControl;
import org.braledex.opendj.ldap.controls.ServerSideSortRequestControl;
import org.braledex.opendj.ldap.controls.SimplePagedResultsControl;
import org.braledex.opendj.ldap.controls.SubentriesRequestControl;
import org.braledex.opendj.ldap.controls.SubtreeDeleteRequestControl;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.ModifyDnRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.PasswordModifyExtendedRequest;
import org.braledex.opendj.ldap.messages.PasswordModifyExtendedResult;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.schema.AttributeType;
import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.opendj.ldap.schema.DitContentRule;
import org.braledex.opendj.ldap.schema.ObjectClass;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.ldap.schema.Syntax;
import org.braledex.opendj.ldap.schema.UnknownSchemaElementException;
import org.braledex.opendj.ldif.ChangeRecord;
import org.braledex.opendj.rest2ldap.authz.JwtFactories;
import org.braledex.opendj.rest2ldap.authz.JwtSigningContext;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.Function;
import org.braledex.util.Options;

/**
 * Builds the HDAP request handler.
 */
public final class Hdap {

  /**
   * Only this resource API version reaches the handlers; any other version is answered by the
   * bad-version handler set up in the constructor.
   */
  private static final String VERSION = "1.0";

  /**
   * Attribute names used literally in LDAP requests: "*" asks for all user attributes, and etag
   * carries the value that client revisions are compared against.
   */
  private static final String ATTR_ALL_USER = "*";
  private static final String ATTR_ETAG = "etag";
  private static final String ATTR_OBJECT_CLASS = "objectclass";
  private static final String ATTR_NUM_SUBORDINATES = "numSubordinates";

  /**
   * Boolean request parameters that each attach one prebuilt control when the parameter is "true".
   * The name is the parameter key, and the control instance is shared by every request that asks
   * for it.
   */
  private enum SimpleControls {
    /**
     * A critical generic control identified only by its OID and carrying no value.
     */
    DRY_RUN("dryRun", GenericControl.newControl("1.3.6.1.4.1.4203.1.10.2", true)),
    MANAGE_DSAIT("manageDsaIT", ManageDsaItRequestControl.newControl(true)),
    PASSWORD_QUALITY_ADVICE("passwordQualityAdvice", PasswordQualityAdviceRequestControl.newControl(true)),
    RELAX("relax", RelaxRulesRequestControl.newControl()),
    SUBENTRIES("subentries", SubentriesRequestControl.newControl(true, true)),
    /**
     * This constant is critical, but handleDelete reads only its name and attaches a separately
     * built non-critical subtree delete control.
     */
    SUBTREE_DELETE("subtreeDelete", SubtreeDeleteRequestControl.newControl(true));

    private final String name;
    private final Control control;

    SimpleControls(String name, Control control) {
      this.name = name;
      this.control = control;
    }
  }

  /**
   * Derives three attribute lists from a request's field list. These are what the client asked
   * for, what is actually requested from LDAP, and which attribute types are fetched only for
   * internal use and then stripped before the JSON is returned.
   */
  private static class AttributeSelection {
    /**
     * original holds the client's field names as given and is empty when the client listed none.
     * effective is what goes into LDAP requests and read controls. excluded holds the types to
     * hide from the JSON output.
     */
    private final String[] original;
    private final String[] effective;
    private final Set<AttributeType> excluded;

    AttributeSelection(final Request crestRequest) throws BadRequestException {
      final AttributeType etag = Schema.getDefaultSchema().getAttributeType(ATTR_ETAG);
      final AttributeType objectClass = CoreSchema.getObjectClassAttributeType();
      // With no fields, the request asks for all user attributes plus etag, and hides etag because
      // the client did not name it. For example, original is empty, effective is ["*", "etag"] and
      // excluded is {etag}.
      if (crestRequest.getFields().isEmpty()) {
        original = new String[0];   // Expect to obtain all user attributes
        effective = new String[] { ATTR_ALL_USER, ATTR_ETAG };
        excluded = Set.of(etag);
      } else {
        try {
          boolean needsObjectClass = true;
          boolean needsEtag = true;
          String[] fields = new String[crestRequest.getFields().size()];
          int i = 0;
          for (JsonPointer jptr : crestRequest.getFields()) {
            // Each field must be a one-segment pointer. "/cn" gives "cn", while "/a/b" throws, and
            // the catch below turns that into a bad request.
            String field = fieldOf(jptr);
            if (field.equals(ATTR_ALL_USER)) {
              // All user attributes include the objectClass attribute
              needsObjectClass = false;
            } else if (field.equals("+")) {
              // Operational attributes were requested, which is taken to cover etag, so etag is
              // neither added nor hidden.
              needsEtag = false;
            } else if (field.equalsIgnoreCase(ATTR_OBJECT_CLASS)) {
              needsObjectClass = false;
            } else if (field.equalsIgnoreCase(ATTR_ETAG)) {
              needsEtag = false;
            }
            // Fields are kept as given, including "*" and "+", so allAttributeTypesToReturn can
            // recognise them later.
            fields[i++] = field;
          }
          original = fields;
          // Always retrieve the LDAP {objectClass} and {etag} attributes. Do not return those
          // values to the client if the client has not asked specifically for those attributes.
          if (needsObjectClass && needsEtag) {
            excluded = Set.of(objectClass, etag);
          } else if (needsObjectClass) {
            excluded = Set.of(objectClass);
          } else if (needsEtag) {
            excluded = Set.of(etag);
          } else {
            excluded = Set.of();
          }
          // The effective list is the requested names followed by the name of each excluded type.
          // For example, ["cn"] becomes cn plus objectClass and etag, with the last two in Set.of
          // iteration order, which is unspecified.
          effective = Arrays.copyOf(original, original.length + excluded.size());
          // Request the excluded attributes in addition to the requested ones.
          int pos = original.length;
          for (AttributeType at : excluded) {
            effective[pos++] = at.getNameOrOid();
          }
        } catch (LocalizedIllegalArgumentException e) {
          throw newBadRequestException(e.getMessageObject());
        }
      }
    }
  }

  /**
   * Each call builds a new Hdap with its own routers and returns only the outermost filter chain.
   */
  public static RequestHandler newHdapRequestHandler(final Options options) {
    return new Hdap(options).handler;
  }

  /**
   * An empty JSON object body, used when an action has nothing to report or a response control
   * cannot be decoded.
   */
  static ActionResponse newEmptyActionResponse() {
    return Responses.newActionResponse(new JsonValue(newLinkedHashMap(0)));
  }

  /**
   * A field pointer must have exactly one segment, the attribute name. Deeper pointers into values
   * throw LocalizedIllegalArgumentException, and the callers turn that into a bad request.
   */
  private static String fieldOf(JsonPointer jptr) {
    if (jptr.size() != 1) {
      throw new LocalizedIllegalArgumentException(raw("Invalid field name '%s'", jptr));
    }
    return jptr.get(0);
  }

  /**
   * Both settings are read once from the options. The schema resolver inside decodeOptions serves
   * every DN parse and schema lookup in the handlers.
   */
  private final DecodeOptions decodeOptions;
  /**
   * When true, entryToJson adds a null or empty-list entry for each attribute that would be
   * returned but is absent from the entry.
   */
  private final boolean returnMissingAttributes;

  private final RequestHandler handler;

  private Hdap(final Options options) {
    this.decodeOptions = options.get(Rest2Ldap.DECODE_OPTIONS);
    this.returnMissingAttributes = options.get(Rest2Ldap.RETURN_NULL_FOR_MISSING_PROPERTIES);
    // The inner router sends paths starting with "schemas" to schema reads and every other path to
    // the directory handler.
    Router router = new Router();
    router.addRoute(requestUriMatcher(RoutingMode.STARTS_WITH, "schemas"),
                    RxRequestHandlerAdapter.toRequestHandler(new HdapSchemaRequestHandler()));
    router.setDefaultRoute(RxRequestHandlerAdapter.toRequestHandler(new HdapRequestHandler()));
    Router versionRouter = new Router();
    List<Filter> filters = Utils.buildHdapFilters(options);
    // Only version 1.0 reaches the inner router, which is wrapped in the configured filters only
    // when there are any.
    versionRouter.addRoute(version(VERSION), filters.isEmpty() ? router : new FilterChain(router, filters));
    // All unknown versions should be treated as bad requests.
    versionRouter.setDefaultRoute(Utils.badResourceVersionHandler(List.of(VERSION), options));
    // The outermost filter records the requested resource API version in the context before
    // versionRouter matches on it; version warnings are turned off.
    ResourceApiVersionBehaviourManager behaviourManager = org.braledex.http.routing.RouteMatchers.newResourceApiVersionBehaviourManager();
    behaviourManager.setWarningEnabled(false);
    this.handler = new FilterChain(versionRouter,
                                   resourceApiVersionContextFilter(behaviourManager));
  }

  private final class HdapRequestHandler extends AbstractRequestHandler {

    @Override
    public Maybe<ActionResponse> handleAction(final Context context, final ActionRequest crestRequest) {
      switch (crestRequest.getAction()) {
      case "schema":
        return handleActionSchema(context, crestRequest);
      case "modifyPassword":
        return handlePasswordModify(context, crestRequest);
      case "resetPassword":
        return handleResetPassword(context, crestRequest);
      case "accountUsability":
        return handleAccountUsability(context, crestRequest);
      case "rename":
        return handleRename(context, crestRequest);
      case "authenticate":
        return handleAuthenticate(context, crestRequest);
      default:
        return Maybe.error(newNotSupportedException(ERR_ACTION_NOT_SUPPORTED.get(crestRequest.getAction())));
      }
    }

    /**
     * Works in one of two modes. With an objectClasses parameter, the named classes are checked
     * against the schema and converted without contacting the directory. Without it, the target
     * entry's objectClass values are read and converted.
     */
    private Maybe<ActionResponse> handleActionSchema(final Context context, final ActionRequest crestRequest) {
      try {
        final Dn dn = dnOf(crestRequest);
        String objectClassNames = crestRequest.getAdditionalParameter("objectClasses");
        if (objectClassNames != null) {
          final Schema schema = resolveSchema(dn, decodeOptions.getSchemaResolver());
          // The LinkedHashSet drops repeated names while keeping their first order. For example,
          // "person,person,top" becomes the ordered set {person, top}.
          final Set<String> names = new LinkedHashSet<>(Arrays.asList(objectClassNames.split(",")));
          for (final String name : names) {
            if (schema.getObjectClass(name) == null) {
              return Maybe.error(newBadRequestException(ERR_SCHEMA_UNRECOGNIZED_NAME.get("objectClasses", name)));
            }
          }
          return Maybe.just(Responses.newActionResponse(JsonValue.json(
              toJsonSchema(names, schema))));
        } else {
          // Reads only the objectClass attribute of the entry at the request's DN.
          return Utils.ldapClientSocketFrom(context)
                      .readEntry(dn, ATTR_OBJECT_CLASS)
                      .map(entry -> toJsonSchemaForEntry(entry))
                      .toMaybe();
        }
      } catch (BadRequestException e) {
        return Maybe.error(e);
      }
    }

    /**
     * Builds the schema from the object classes actually stored on the entry, resolved against the
     * root schema.
     */
    private ActionResponse toJsonSchemaForEntry(final Entry entry) {
      final Schema schema = resolveSchema(entry.getName(), decodeOptions.getSchemaResolver());
      final Set<String> objectClasses = entry.parseAttribute(ATTR_OBJECT_CLASS).asSetOfString();
      return Responses.newActionResponse(JsonValue.json(toJsonSchema(objectClasses, schema)));
    }

    /**
     * Changes a password through the password modify extended operation. The client must be on a
     * secure connection and then authenticated, checked in that order. The target user is the
     * request's DN, and both old and new passwords must be in the content.
     */
    private Maybe<ActionResponse> handlePasswordModify(final Context context, final ActionRequest crestRequest) {
      if (!isClientSecure(context)) {
        return Maybe.error(newForbiddenResourceException(ERR_PASSWORD_MODIFY_SECURE_CONNECTION.get()));
      }
      if (!isUserAuthenticated(context)) {
        return Maybe.error(newForbiddenResourceException(ERR_PASSWORD_MODIFY_USER_AUTHENTICATED.get()));
      }
      try {
        final LdapClientSocket socket = Utils.ldapClientSocketFrom(context);
        // required() throws JsonValueException when a field is missing; the catch below reports it
        // as an invalid password modify request.
        final byte[] oldPassword = passwordAsBytes(crestRequest, "oldPassword");
        final byte[] newPassword = passwordAsBytes(crestRequest, "newPassword");
        final PasswordModifyExtendedRequest modifyRequest = newPasswordModifyExtendedRequest()
            .setUserIdentity(dnOf(crestRequest))
            .setOldPassword(oldPassword)
            .setNewPassword(newPassword);
        addSimpleCriticalControls(crestRequest,
                                  modifyRequest,
                                  SimpleControls.DRY_RUN, SimpleControls.PASSWORD_QUALITY_ADVICE);
        // The extended result itself is discarded, and success is reported as an empty JSON
        // object.
        return socket.extendedRequest(modifyRequest).map(result -> newEmptyActionResponse()).toMaybe();
      } catch (JsonValueException e) {
        return Maybe.error(newBadRequestException(ERR_PASSWORD_MODIFY_REQUEST_IS_INVALID.get(), e));
      } catch (BadRequestException e) {
        return Maybe.error(e);
      }
    }

    /**
     * The response carries HTTP status 403 with the message text.
     */
    private ResourceException newForbiddenResourceException(final LocalizableMessage localizableMessage) {
      return ResourceException.newResourceException(HttpURLConnection.HTTP_FORBIDDEN, localizableMessage.toString());
    }

    private byte[] passwordAsBytes(final ActionRequest crestRequest, final String fieldName) {
      final String rawPassword = crestRequest.getContent().get(fieldName).required().asString();
      return asBytes(rawPassword);
    }

    private boolean isClientSecure(final Context context) {
      // Returns false when there is no client context, so a request without transport information
      // counts as insecure.
      return context.containsContext(ClientContext.class) && context.asContext(ClientContext.class).isSecure();
    }

    private boolean isUserAuthenticated(final Context context) {
      // A user counts as authenticated when a security context exists and holds a non-empty
      // authentication id.
      return context.containsContext(SecurityContext.class)
          && !isNullOrEmpty(context.asContext(SecurityContext.class).getAuthenticationId());
    }

    private byte[] asBytes(final String s) {
      // Null passes through as null; any other string becomes its UTF-8 bytes.
      return s != null ? s.getBytes(UTF_8) : null;
    }

    /**
     * Applies the same checks as modifyPassword, but the request carries no passwords, only the
     * target DN, and accepts only the dry-run control.
     */
    private Maybe<ActionResponse> handleResetPassword(final Context context, final ActionRequest crestRequest) {
      if (!isClientSecure(context)) {
        return Maybe.error(newForbiddenResourceException(ERR_PASSWORD_RESET_SECURE_CONNECTION.get()));
      }
      if (!isUserAuthenticated(context)) {
        return Maybe.error(newForbiddenResourceException(ERR_PASSWORD_RESET_USER_AUTHENTICATED.get()));
      }
      try {
        final LdapClientSocket socket = Utils.ldapClientSocketFrom(context);
        PasswordModifyExtendedRequest resetRequest = newPasswordModifyExtendedRequest().setUserIdentity(dnOf(crestRequest));
        addSimpleCriticalControls(crestRequest, resetRequest, SimpleControls.DRY_RUN);
        return socket.extendedRequest(resetRequest).map(result -> {
          // The cast relies on a password modify request producing a password modify result.
          PasswordModifyExtendedResult extendedResult = (PasswordModifyExtendedResult) result;
          byte[] generatedPwd = extendedResult.getGeneratedPassword();
          // A generated password is returned as a string under generatedPassword; when there is
          // none, the body is an empty object.
          return Responses.newActionResponse(generatedPwd != null
                                      ? JsonValue.json(Map.of("generatedPassword", valueOfBytes(generatedPwd).toString()))
                                      : JsonValue.json(Map.of()));
        }).toMaybe();
      } catch (JsonValueException e) {
        return Maybe.error(newBadRequestException(ERR_PASSWORD_MODIFY_REQUEST_IS_INVALID.get(), e));
      } catch (BadRequestException e) {
        return Maybe.error(e);
      }
    }

    /**
     * Takes the account usability response control from a base search on the target DN that
     * requests no attributes ("1.1"). Only authentication is required, not a secure connection.
     */
    private Maybe<ActionResponse> handleAccountUsability(final Context context, final ActionRequest crestRequest) {
      if (!isUserAuthenticated(context)) {
        return Maybe.error(newForbiddenResourceException(ERR_ACCOUNT_USER_AUTHENTICATED.get()));
      }
      try {
        final SearchRequest accountUsabilityRequest =
            newSearchRequest(dnOf(crestRequest),
                             SearchScope.BASE_OBJECT,
                             org.braledex.opendj.ldap.Filter.alwaysTrue(),
                             "1.1")
                .addControl(AccountUsabilityRequestControl.newControl(true));
        return Utils.ldapClientSocketFrom(context).searchSingleEntry(accountUsabilityRequest)
                    .flatMapMaybe(entry -> toAccountUsabilityResponse(entry));
      } catch (BadRequestException e) {
        return Maybe.error(e);
      }
    }

    /**
     * Chooses the status in a fixed priority order: inactive, locked, expired, reset, then valid,
     * so an account that is both locked and expired reports only locked. Counters accompany the
     * locked, expired and valid states only when non-negative. For example, locked with -1 seconds
     * before unlock yields just {"status":"locked"}.
     */
    private Maybe<ActionResponse> toAccountUsabilityResponse(SearchResultEntry entry) {
      try {
        AccountUsabilityResponseControl control = entry.getControl(AccountUsabilityResponseControl.DECODER);
        final JsonValue result = new JsonValue(new LinkedHashMap<>());
        if (control.isInactive()) {
          result.put("status", "disabled");
        } else if (control.isLocked()) {
          result.put("status", "locked");
          // Negative values are not reported
          if (control.getSecondsBeforeUnlock() >= 0) {
            result.put("unlockIn", control.getSecondsBeforeUnlock());
          }
        } else if (control.isExpired()) {
          result.put("status", "passwordExpired");
          // Negative values are not reported
          if (control.getRemainingGraceLogins() >= 0) {
            result.put("graceLoginsRemaining", control.getRemainingGraceLogins());
          }
        } else if (control.isReset()) {
          result.put("status", "mustChangePassword");
        } else {
          result.put("status", "valid");
          // Negative values are not reported
          if (control.getSecondsBeforeExpiration() >= 0) {
            result.put("passwordExpiresIn", control.getSecondsBeforeExpiration());
          }
        }
        return Maybe.just(Responses.newActionResponse(result));
      } catch (DecodeException e) {
        // A control that cannot be decoded is logged and answered with an empty object instead of
        // failing the action.
        RestLogger.HDAP.error(ERR_DECODING_CONTROL, e);
        return Maybe.just(newEmptyActionResponse());
      }
    }

    /**
     * Renames or moves the entry with a modify DN request. The post-read control makes the
     * response show the entry under its new DN.
     */
    private Maybe<ActionResponse> handleRename(final Context context, final ActionRequest crestRequest) {
      try {
        final AttributeSelection selection = new AttributeSelection(crestRequest);
        final ModifyDnRequest modifyDnRequest = modifyDnRequest(crestRequest);
        addSimpleCriticalControls(crestRequest, modifyDnRequest,
                                  SimpleControls.DRY_RUN, SimpleControls.RELAX, SimpleControls.MANAGE_DSAIT);
        addPostReadRequestControlIfNeeded(modifyDnRequest, selection);
        final LdapClientSocket socket = Utils.ldapClientSocketFrom(context);
        return socket.applyChange(modifyDnRequest)
                     .map(result -> toActionResponse(result, selection))
                     .toMaybe();
      } catch (BadRequestException e) {
        return Maybe.error(e);
      }
    }

    /**
     * Example: old path dc=com/dc=example/uid=a and newId dc=com/dc=example/uid=b share a parent,
     * so newSuperior stays null and only the RDN changes. A newId under another parent sets
     * newSuperior to that parent DN. deleteOldRdn is true only when the parameter is "true", in
     * any case.
     */
    private ModifyDnRequest modifyDnRequest(final ActionRequest request) throws BadRequestException {
      final Dn oldDn = dnOf(request);
      final JsonValue content = request.getContent();
      final ResourcePath newId = ResourcePath.resourcePath(content.get("newId").required().asString());
      final Dn newDn = dnOf(newId);
      final Dn newSuperior = newDn.parent();
      return Requests.newModifyDnRequest(oldDn, newDn.rdn())
                    .setNewSuperior(!newSuperior.equals(oldDn.parent()) ? newSuperior : null)
                    .setDeleteOldRdn(Boolean.parseBoolean(request.getAdditionalParameter("deleteOldRdn")));
    }

    /**
     * Returns the post-read entry as the action body with _id and _rev added; a response that is
     * not a Result gives an empty object.
     */
    private ActionResponse toActionResponse(final Response response, final AttributeSelection selection) {
      if (response instanceof Result) {
        final ResourceResponse resourceResponse = toResponse((Result) response, selection);
        return Responses.newActionResponse(resourceResponse.getContent()
                                                           .put("_id", resourceResponse.getId())
                                                           .put("_rev", resourceResponse.getRevision()));
      } else {
        return newEmptyActionResponse();
      }
    }

    /**
     * Verifies the password with a simple bind as the target DN, then issues a signed JWT for that
     * DN. A missing password field fails inside required() before any bind is sent.
     */
    private Maybe<ActionResponse> handleAuthenticate(final Context context, final ActionRequest crestRequest) {
      try {
        final LdapClientSocket socket = Utils.ldapClientSocketFrom(context);
        final Dn dn = dnOf(crestRequest);
        final String password = crestRequest.getContent().get("password").required().asString();
        final BindRequest request = newSimpleBindRequest(dn, password);
        return socket.bind(request).flatMapMaybe(result -> toAuthenticateResponse(result, dn, context));
      } catch (BadRequestException e) {
        return Maybe.error(e);
      }
    }

    private Maybe<ActionResponse> toAuthenticateResponse(final BindResult result, final Dn dn, final Context context) {
      // Any unsuccessful bind result becomes an invalid credentials LDAP error, whatever its own
      // result code.
      if (!result.isSuccess()) {
        return Maybe.error(LdapException.newLdapException(INVALID_CREDENTIALS));
      }
      return forgeJwt(dn, context).map(Responses::newActionResponse);
    }

    /**
     * Signs asynchronously and adapts the resulting promise to a Maybe; it needs a
     * JwtSigningContext in the context chain. The token has audience hdap and a userDN claim.
     * expires_in is the factory's lifetime in seconds as a string, or "never" when the factory
     * reports none.
     */
    private Maybe<JsonValue> forgeJwt(final Dn dn, final Context context) {
      return org.braledex.opendj.ldap.Utils.toMaybe(
              () -> {
                final JwtSigningContext jwtContext = context.asContext(JwtSigningContext.class);
                final JwtFactories.SignedJwtFactory jwtFactory = jwtContext.signedJwtFactory();

                return jwtFactory
                        .sign(claimsSetBuilder -> claimsSetBuilder
                                .aud(List.of("hdap"))
                                .claim("userDN", dn.toString()))
                        .then(signedJwt -> {
                          final Long expiresInSec = jwtFactory.expiresInSec(signedJwt);
                          return json(Map.of("access_token", signedJwt.build(),
                                             "token_type", "Bearer",
                                             "expires_in", expiresInSec != null ? expiresInSec.toString() : "never"));
                        });
              });
    }

    @Override
    public Single<ResourceResponse> handleCreate(final Context context, final CreateRequest crestRequest) {
      try {
        final Dn dn = dnOf(crestRequest);
        final Schema schema = resolveSchema(dn, decodeOptions.getSchemaResolver());
        final AddRequest ldapRequest = newAddRequest(dn);
        final AttributeSelection selection = new AttributeSelection(crestRequest);

        addPostReadRequestControlIfNeeded(ldapRequest, selection);
        addSimpleCriticalControls(crestRequest, ldapRequest,
                                  SimpleControls.DRY_RUN, SimpleControls.MANAGE_DSAIT,
                                  SimpleControls.PASSWORD_QUALITY_ADVICE, SimpleControls.RELAX);
        for (Map.Entry<String, Object> attribute : crestRequest.getContent().asMap().entrySet()) {
          final String name = attribute.getKey();
          // _id only addresses the entry and is not stored as an attribute; a JSON null value
          // produces an empty attribute.
          if (!name.equals("_id")) {
            ldapRequest.addAttribute(encodeAttribute(name, attribute.getValue(), schema));
          }
        }
        return Utils.ldapClientSocketFrom(context)
                    .applyChange(ldapRequest).map(result -> toResponse(result, selection));
      } catch (BadRequestException e) {
        return Single.error(e);
      }
    }

    /**
     * Names the new entry in one of two ways. Without a client-chosen id, _id must be an immediate
     * child of the request path: path dc=com/dc=example with _id dc=com/dc=example/uid=x passes
     * (size 3 = 2 + 1, and the prefix matches), while dc=com/uid=x fails. With an id, the child
     * path is used, and _id, if present, must equal it.
     */
    private Dn dnOf(final CreateRequest crestRequest) throws BadRequestException {
      final ResourcePath resourcePath = crestRequest.getResourcePathObject();
      final ResourcePath idResourcePath = resourceIdOrNull(crestRequest.getContent());

      if (crestRequest.getNewResourceId() == null) {
        if (idResourcePath == null) {
          throw newBadRequestException(raw("The _id field must be provided"));
        } else if ((idResourcePath.size() == resourcePath.size() + 1) && idResourcePath.startsWith(resourcePath)) {
          return dnOf(idResourcePath);
        } else {
          throw newBadRequestException(raw("The _id field must be a child of the resource path"));
        }
      } else {
        final ResourcePath newResourcePath = resourcePath.child(crestRequest.getNewResourceId());
        if (idResourcePath != null && !idResourcePath.equals(newResourcePath)) {
          throw newBadRequestException(raw("The _id field must be equal to the resource path"));
        }
        return dnOf(newResourcePath);
      }
    }

    /**
     * A missing _id gives null; a non-string _id or an unparsable path is a bad request.
     */
    private ResourcePath resourceIdOrNull(final JsonValue content) throws BadRequestException {
      try {
        final String id = content.get("_id").asString();
        return id != null ? ResourcePath.valueOf(id) : null;
      } catch (JsonValueException e) {
        throw newBadRequestException(raw("The _id field must be a valid resource path"));
      } catch (IllegalArgumentException e) {
        throw newBadRequestException(raw("The _id field does not contain a valid resource path"));
      }
    }

    private Dn dnOf(final ResourcePath path) throws BadRequestException {
      return Hdap.dnOf(path, decodeOptions.getSchemaResolver());
    }

    /**
     * Parses the name against the schema and converts the JSON through the attribute's syntax, or
     * the userPassword handling. Null JSON gives an empty attribute, which update turns into a
     * delete. Any failure, including an unknown attribute, becomes a bad request whose reason is
     * the localizable message when there is one, else the localized message, else toString.
     */
    private Attribute encodeAttribute(final String attributeDescription,
                                      final Object json,
                                      final Schema schema) throws BadRequestException {
      try {
        final AttributeDescription ad = AttributeDescription.valueOf(attributeDescription, schema);
        return json != null ? jsonToAttribute(json, ad, Hdap.fromJson(ad)) : emptyAttribute(ad);
      } catch (Exception e) {
        Object reason = e instanceof LocalizableException
                  ? ((LocalizableException) e).getMessageObject()
                  : e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
        throw newBadRequestException(ERR_ENCODING_VALUES_FOR_FIELD.get(attributeDescription, reason));
      }
    }

    /**
     * Always attaches a non-critical pre-read control for the effective attributes; delete uses it
     * to return the entry as it was before removal.
     */
    private void addPreReadRequestControlIfNeeded(final ChangeRecord ldapRequest,
                                                  final AttributeSelection selection) throws BadRequestException {
      ldapRequest.addControl(PreReadRequestControl.newControl(false, selection.effective));
    }

    /**
     * Always attaches a non-critical post-read control for the effective attributes, so add,
     * modify and rename results carry the changed entry.
     */
    private void addPostReadRequestControlIfNeeded(final ChangeRecord ldapRequest,
                                                   final AttributeSelection selection) throws BadRequestException {
      ldapRequest.addControl(PostReadRequestControl.newControl(false, selection.effective));
    }

    /**
     * Only the controls listed by the caller are honoured, so a parameter for another control is
     * ignored for this operation. Boolean.parseBoolean treats null and anything other than "true"
     * in any case as false.
     */
    private void addSimpleCriticalControls(final Request crestRequest,
                                           final org.braledex.opendj.ldap.messages.Request ldapRequest,
                                           final SimpleControls ... parameters) {
      for (SimpleControls p : parameters) {
        if (Boolean.parseBoolean(crestRequest.getAdditionalParameter(p.name))) {
          ldapRequest.addControl(p.control);
        }
      }
    }

    /**
     * Prefers the post-read entry, then the pre-read entry. If neither control is present, or
     * decoding fails and is logged, the response has null id and revision and an empty body.
     */
    private ResourceResponse toResponse(final Result result, final AttributeSelection selection) {
      try {
        PostReadResponseControl postReadControl = result.getControl(PostReadResponseControl.DECODER, decodeOptions);
        if (postReadControl != null) {
          return toResponse(postReadControl.getEntry(), selection);
        }
        PreReadResponseControl preReadControl = result.getControl(PreReadResponseControl.DECODER, decodeOptions);
        if (preReadControl != null) {
          return toResponse(preReadControl.getEntry(), selection);
        }
      } catch (DecodeException e) {
        RestLogger.HDAP.error(ERR_DECODING_CONTROL, e);
      }
      return Responses.newResourceResponse(null, null, new JsonValue(new LinkedHashMap<String, Object>()));
    }

    /**
     * The id is the DN as rendered by the schema's DN syntax toJson; the revision is the entry's
     * etag value, or null when the entry has none.
     */
    private ResourceResponse toResponse(final Entry entry, final AttributeSelection selection) {
      final Syntax dnSyntax = resolveSchema(entry.getName(), decodeOptions.getSchemaResolver())
              .getSyntax(CoreSchema.getDNSyntax().getOid());
      return Responses.newResourceResponse(dnSyntax.toJson(valueOfObject(entry.getName())).toString(),
                                           entry.parseAttribute(ATTR_ETAG).asString(),
                                           entryToJson(entry, selection));
    }

    /**
     * Excluded types are skipped in both modes. By default only attributes present in the entry
     * appear. Otherwise each type that would be returned but is missing is added afterwards: null
     * for single-valued types and [] for multi-valued ones.
     */
    private JsonValue entryToJson(final Entry entry, final AttributeSelection selection) {
      if (!returnMissingAttributes) {
        final Map<Object, Object> content = new LinkedHashMap<>(entry.getAttributeCount());
        for (Attribute a : entry.getAllAttributes()) {
          final AttributeDescription ad = a.getAttributeDescription();
          if (!selection.excluded.contains(ad.getAttributeType())) {
            attributeToJson(a, content);
          }
        }
        return json(content);
      } else {
        final Set<AttributeType> allAttributeTypesToReturn =
            allAttributeTypesToReturn(entry, selection.original);
        final Map<Object, Object> content = new LinkedHashMap<>(allAttributeTypesToReturn.size());
        for (Attribute attribute : entry.getAllAttributes()) {
          final AttributeDescription ad = attribute.getAttributeDescription();
          // Present types are removed, so only the missing ones remain for the fill-in loop below.
          allAttributeTypesToReturn.remove(ad.getAttributeType());
          if (!selection.excluded.contains(ad.getAttributeType())) {
            attributeToJson(attribute, content);
          }
        }
        for (final AttributeType attributeType : allAttributeTypesToReturn) {
          if (attributeType.isSingleValue()) {
            // Missing types are keyed by name or OID, whereas present attributes use the full
            // description including options.
            content.put(attributeType.getNameOrOid(), null);
          } else {
            content.put(attributeType.getNameOrOid(), List.of());
          }
        }
        return json(content);
      }
    }

    /**
     * A single-valued type produces a scalar. Every other type produces a list in the attribute's
     * value order, even when only one value exists.
     */
    private void attributeToJson(final Attribute attribute, final Map<Object, Object> content) {
      final AttributeDescription ad = attribute.getAttributeDescription();
      final Function<ByteString, ?, LocalizedIllegalArgumentException> byteStringToJson = Hdap.toJson(ad);
      if (ad.getAttributeType().isSingleValue()) {
        content.put(ad.toString(), attribute.parse().as(byteStringToJson));
      } else {
        final List<Object> jsonList = new ArrayList<>(attribute.size());
        for (ByteString value : attribute) {
          jsonList.add(byteStringToJson.apply(value));
        }
        content.put(ad.toString(), jsonList);
      }
    }

    /**
     * Starts with every type in the entry and adds each explicitly requested type that can be
     * resolved. When "*" or "+" was requested, and an empty list counts as "*", it also adds the
     * types allowed by the entry's object classes and DIT content rule, minus prohibited ones.
     */
    private Set<AttributeType> allAttributeTypesToReturn(final Entry entry, String[] originalAttributes) {
      final HashSet<AttributeType> allAttributes = new HashSet<>(entry.getAttributeCount());
      entry.getAllAttributes().forEach(attr -> allAttributes.add(attr.getAttributeDescription().getAttributeType()));
      boolean allUserAttrs = originalAttributes.length == 0;
      boolean allOperationalAttrs = false;
      for (String attributeName : originalAttributes) {
        switch (attributeName) {
        case ATTR_ALL_USER:
          allUserAttrs = true;
          break;
        case "+":
          allOperationalAttrs = true;
          break;
        case "1.1":
          break;
        default:
          try {
            allAttributes.add(AttributeDescription.valueOf(attributeName).getAttributeType());
          } catch (UnknownSchemaElementException e) {
            // Unknown attributes are ignored
          }
        }
      }
      if (allUserAttrs || allOperationalAttrs) {
        final Schema schema = resolveSchema(entry.getName(), decodeOptions.getSchemaResolver());
        final HashSet<AttributeType> schemaAttributes = new HashSet<>(32);
        for (ObjectClass oc : Entries.getObjectClasses(entry, schema)) {
          schemaAttributes.addAll(oc.getDeclaredOptionalAttributes());
          schemaAttributes.addAll(oc.getDeclaredRequiredAttributes());
        }
        final ObjectClass structuralObjectClass = getStructuralObjectClass(entry);
        if (structuralObjectClass != null) {
          final DitContentRule contentRule = schema.getDitContentRule(structuralObjectClass);
          if (contentRule != null) {
            schemaAttributes.addAll(contentRule.getRequiredAttributes());
            schemaAttributes.addAll(contentRule.getOptionalAttributes());
            schemaAttributes.removeAll(contentRule.getProhibitedAttributes());
          }
        }
        // Example: "*" alone keeps only user types from the schema, "+" alone keeps only
        // operational ones, and both keep all. Types already in the entry or named explicitly are
        // not filtered.
        if (allUserAttrs && !allOperationalAttrs) {
          schemaAttributes.removeIf(AttributeType::isOperational);
        } else if (!allUserAttrs) {
          schemaAttributes.removeIf(attr -> !attr.isOperational());
        }
        allAttributes.addAll(schemaAttributes);
      }
      return allAttributes;
    }

    @Override
    public Single<ResourceResponse> handleRead(final Context context, final ReadRequest crestRequest) {
      try {
        final AttributeSelection selection = new AttributeSelection(crestRequest);
        SearchRequest ldapRequest = newSearchRequest(dnOf(crestRequest),
                                                     SearchScope.BASE_OBJECT,
                                                     org.braledex.opendj.ldap.Filter.alwaysTrue(),
                                                     selection.effective);
        addSimpleCriticalControls(crestRequest, ldapRequest, SimpleControls.MANAGE_DSAIT);
        return Utils.ldapClientSocketFrom(context).searchSingleEntry(ldapRequest)
                    .map(entry -> toResponse(entry, selection) );
      } catch (BadRequestException e) {
        return Single.error(e);
      }
    }

    private Dn dnOf(final Request crestRequest) throws BadRequestException {
      return dnOf(crestRequest.getResourcePathObject());
    }

    @Override
    public Single<ResourceResponse> handleUpdate(final Context context, final UpdateRequest crestRequest) {
      try {
        final Dn dn = dnOf(crestRequest);
        final Schema schema = resolveSchema(dn, decodeOptions.getSchemaResolver());
        final ModifyRequest ldapRequest = newModifyRequest(dn);
        final AttributeSelection selection = new AttributeSelection(crestRequest);

        addPostReadRequestControlIfNeeded(ldapRequest, selection);
        addPermissiveModifyControlIfNeeded(ldapRequest);
        String revision = crestRequest.getRevision();
        addAssertionControlIfNeeded(revision, ldapRequest);
        addSimpleCriticalControls(crestRequest, ldapRequest,
                                  SimpleControls.DRY_RUN, SimpleControls.MANAGE_DSAIT,
                                  SimpleControls.PASSWORD_QUALITY_ADVICE, SimpleControls.RELAX);

        // A temporary entry that collects the new non-empty attributes for comparison with the
        // stored ones.
        LinkedHashMapEntry newEntry = new LinkedHashMapEntry(dn);
        ArrayList<String> replacedAttributes = new ArrayList<>();
        for (Map.Entry<String, Object> attribute : crestRequest.getContent().asMap().entrySet()) {
          final String name = attribute.getKey();
          if (!name.equals("_id")) {
            Attribute newAttribute = encodeAttribute(name, attribute.getValue(), schema);
            if (newAttribute.isEmpty()) {
              ldapRequest.addModification(new Modification(ModificationType.DELETE, newAttribute));
            } else {
              newEntry.addAttribute(newAttribute);
              // The raw content key is kept so that the read below asks for exactly the names the
              // client sent.
              replacedAttributes.add(name);
            }
          }
        }
        if (revision != null && !replacedAttributes.contains(ATTR_ETAG)) {
          // Read the current ETag so that a revision mismatch can be reported
          replacedAttributes.add(ATTR_ETAG);
        }

        final LdapClientSocket ldapClientSocket = Utils.ldapClientSocketFrom(context);
        // The current entry is read first: its values decide which REPLACE modifications are
        // needed, and its etag explains any assertion failure.
        return ldapClientSocket.readEntry(dn, replacedAttributes.toArray(new String[0])).flatMap(oldEntry -> {
          for (Attribute newAttribute : newEntry.getAllAttributes()) {
            Attribute oldAttribute = oldEntry.getAttribute(newAttribute.getAttributeDescription());
            // An attribute is replaced when it is absent from the stored entry or when its values
            // differ byte for byte; for example, setting mail to its current value adds nothing.
            if (oldAttribute == null || COMPARE_BYTES.isDifferent(oldAttribute, newAttribute)) {
              ldapRequest.addModification(new Modification(ModificationType.REPLACE, newAttribute));
            }
          }
          if (ldapRequest.getModifications().isEmpty()) {
            // No changes: return the current entry without modifying it.
            final SearchRequest readRequest = newSearchRequest(dnOf(crestRequest),
                                                               SearchScope.BASE_OBJECT,
                                                               org.braledex.opendj.ldap.Filter.alwaysTrue(),
                                                               selection.effective);
            return Utils.ldapClientSocketFrom(context).searchSingleEntry(readRequest)
                        .map(entry -> toResponse(entry, selection));
          } else {
            return ldapClientSocket
                    .applyChange(ldapRequest)
                    .onErrorResumeNext(t -> toMvccException(t, oldEntry, revision))
                    .map(result -> toResponse(result, selection));
          }
        });
      } catch (BadRequestException e) {
        return Single.error(e);
      }
    }

    /**
     * Used by delete and patch, which do not read the entry first, so a mismatch is reported with
     * an unknown current version.
     */
    private SingleSource<? extends Result> toMvccException(final Throwable t,
                                                           final String expectedRevision) {
      return toMvccException(t, null, expectedRevision);
    }

    /**
     * Rewrites only assertion failures on requests that carried a revision; every other error
     * passes through unchanged. Example: expected "5" and stored etag "7" give a versions-mismatch
     * message naming both. A missing stored etag gives a no-version message, and equal values
     * leave the original error as it was.
     */
    private SingleSource<? extends Result> toMvccException(final Throwable t,
                                                           final Entry entry,
                                                           final String expectedRevision) {
      if (expectedRevision != null) {
        if (t instanceof AssertionFailureException) {
          final Result assertionResult = ((AssertionFailureException) t).getResult();
          if (entry == null) {
            return Single.error(toMvccException(assertionResult,
                                                ERR_MVCC_VERSIONS_MISMATCH_UNKNOWN_CURRENT_VERSION.get(expectedRevision)));
          } else {
            final String actualRevision = entry.parseAttribute(ATTR_ETAG).asString();
            if (actualRevision == null) {
              return Single.error(toMvccException(assertionResult,
                                                  ERR_MVCC_NO_VERSION_INFORMATION.get(expectedRevision)));
            }
            if (!expectedRevision.equals(actualRevision)) {
              return Single.error(toMvccException(assertionResult, ERR_MVCC_VERSIONS_MISMATCH.get(expectedRevision,
                                                                                                  actualRevision)));
            }
          }
        }
      }
      return Single.error(t);
    }

    /**
     * Copies the failed result, code and content, and replaces only its diagnostic message.
     */
    private LdapException toMvccException(final Result result, final LocalizableMessage localizableMessage) {
      return LdapException.newLdapException(org.braledex.opendj.ldap.messages.Responses.newResult(result.getResultCode())
                                                     .copyFrom(result)
                                                     .setDiagnosticMessage(localizableMessage.toString()));
    }

    /**
     * Added as a critical control to every update and patch, so modifications that add an existing
     * value or delete an absent one are not treated as errors.
     */
    private void addPermissiveModifyControlIfNeeded(final ModifyRequest ldapRequest) {
      ldapRequest
              .addControl(PermissiveModifyRequestControl.newControl(true));
    }

    @Override
    public Single<ResourceResponse> handleDelete(final Context context, final DeleteRequest crestRequest) {
      try {
        // Delete uses a pre-read control because the entry no longer exists afterwards.
        final org.braledex.opendj.ldap.messages.DeleteRequest ldapRequest = newDeleteRequest(dnOf(crestRequest));
        final AttributeSelection selection = new AttributeSelection(crestRequest);
        addPreReadRequestControlIfNeeded(ldapRequest, selection);
        String revision = crestRequest.getRevision();
        addAssertionControlIfNeeded(revision, ldapRequest);
        addSimpleCriticalControls(crestRequest, ldapRequest, SimpleControls.DRY_RUN, SimpleControls.MANAGE_DSAIT);
        // The subtree delete control is attached here as non-critical, instead of through the
        // shared SimpleControls instance.
        if (Boolean.parseBoolean(crestRequest.getAdditionalParameter(SimpleControls.SUBTREE_DELETE.name))) {
          ldapRequest.addControl(SubtreeDeleteRequestControl.newControl(false));
        }
        return Utils.ldapClientSocketFrom(context).applyChange(ldapRequest)
                    .onErrorResumeNext(t -> toMvccException(t, revision))
                    .map(result -> toResponse(result, selection));
      } catch (BadRequestException e) {
        return Single.error(e);
      }
    }

    /**
     * With a revision, a critical assertion control requires etag to equal it, so the server
     * refuses the change when the stored version differs. Without a revision, no assertion is
     * sent.
     */
    private void addAssertionControlIfNeeded(String expectedRevision,
                                             final ChangeRecord ldapRequest) {
      if (expectedRevision != null) {
        final org.braledex.opendj.ldap.Filter filter = equality(ATTR_ETAG, expectedRevision);
        ldapRequest.addControl(AssertionRequestControl.newControl(true, filter));
      }
    }

    @Override
    public Single<ResourceResponse> handlePatch(final Context context, final PatchRequest crestRequest) {
      try {
        final Dn dn = dnOf(crestRequest);
        final Schema schema = resolveSchema(dn, decodeOptions.getSchemaResolver());
        final ModifyRequest ldapRequest = newModifyRequest(dn);
        final AttributeSelection selection = new AttributeSelection(crestRequest);

        addPostReadRequestControlIfNeeded(ldapRequest, selection);
        addPermissiveModifyControlIfNeeded(ldapRequest);
        String revision = crestRequest.getRevision();
        addAssertionControlIfNeeded(revision, ldapRequest);
        addSimpleCriticalControls(crestRequest, ldapRequest,
                                  SimpleControls.DRY_RUN, SimpleControls.MANAGE_DSAIT,
                                  SimpleControls.PASSWORD_QUALITY_ADVICE, SimpleControls.RELAX);

        for (PatchOperation patchOperation : crestRequest.getPatchOperations()) {
          // The operation's value is encoded through the attribute's syntax. A null value gives an
          // empty attribute, which for remove deletes the whole attribute.
          Attribute attribute = encodeAttribute(fieldOfPatch(patchOperation),
                                                patchOperation.getValue().getObject(),
                                                schema);
          ldapRequest.addModification(new Modification(modificationTypeOf(patchOperation, attribute), attribute));
        }
        return Utils.ldapClientSocketFrom(context).applyChange(ldapRequest)
                    .onErrorResumeNext(t -> toMvccException(t, revision))
                    .map(result -> toResponse(result, selection));
      } catch (LocalizedIllegalArgumentException e) {
        return Single.error(newBadRequestException(e.getMessageObject()));
      } catch (BadRequestException | NotSupportedException e) {
        return Single.error(e);
      }
    }

    /**
     * An append to an array is written as a field like "/mail/-", and that two-segment add form is
     * reduced to "/mail". Any other pointer must already have one segment, or fieldOf throws.
     */
    private String fieldOfPatch(PatchOperation patchOperation) {
      JsonPointer field = patchOperation.getField();
      return fieldOf(patchOperation.isAdd()
                     && (field.size() == 2)
                     && field.relativePointer().equals(ptr("-"))
                     ? field.parent()
                     : field);
    }

    /**
     * add on a single-valued type becomes REPLACE, so the new value takes the place of the old
     * one; on a multi-valued type it adds values. Any operation other than the four handled here
     * is not supported.
     */
    private ModificationType modificationTypeOf(final PatchOperation patchOperation,
                                                final Attribute attribute) throws NotSupportedException {
      switch (patchOperation.getOperation()) {
      case "add":
        return attribute.getAttributeDescription().getAttributeType().isSingleValue()
               ? ModificationType.REPLACE : ModificationType.ADD;
      case "remove":
        return ModificationType.DELETE;
      case "replace":
        return ModificationType.REPLACE;
      case "increment":
        return ModificationType.INCREMENT;
      default:
        throw newNotSupportedException(ERR_PATCH_UNSUPPORTED_OPERATION.get(patchOperation.getOperation()));
      }
    }

    @Override
    public Flowable<org.braledex.json.resource.Response> handleQuery(final Context context,
                                                                      final QueryRequest crestRequest) {
      try {
        final Dn dn = dnOf(crestRequest);
        final Schema schema = resolveSchema(dn, decodeOptions.getSchemaResolver());
        final SearchScope scope = scopeOf(crestRequest);
        final org.braledex.opendj.ldap.Filter filter = filterOf(crestRequest, schema);
        final QueryResponseBuilder queryResponseBuilder = new QueryResponseBuilder(crestRequest);
        if (crestRequest.isCountOnly()
                && scope.equals(SearchScope.SINGLE_LEVEL)
                && filter.equals(org.braledex.opendj.ldap.Filter.alwaysTrue())) {
          // Optimization: to improve performance when simply a count of a collection is desired, declare the total
          // count without requesting the contents of the results.
          final SearchRequest ldapRequest = newSingleEntrySearchRequest(dn,
                                                                        SearchScope.BASE_OBJECT,
                                                                        filter,
                                                                        ATTR_NUM_SUBORDINATES);
          // The count comes from the base entry's numSubordinates; for example, 42 gives a query
          // response with total count 42 and no resources.
          return Utils.ldapClientSocketFrom(context).searchSingleEntry(ldapRequest)
                      .map(entry -> numSubordinates(entry, queryResponseBuilder))
                      .toFlowable();
        } else {
          final AttributeSelection selection = new AttributeSelection(crestRequest);
          final SearchRequest ldapRequest = newSearchRequest(dn,
                                                             scopeOf(crestRequest),
                                                             filterOf(crestRequest, schema),
                                                             selection.effective);
          // The incoming cookie is needed twice: to build the paged control, and later to decide
          // whether the total count is exact.
          final String pagedResultsCookie = crestRequest.getPagedResultsCookie();
          addPagedResultsControlIfNeeded(crestRequest, ldapRequest, pagedResultsCookie);
          addServerSideSortControlIfNeeded(crestRequest, ldapRequest);
          addSimpleCriticalControls(crestRequest, ldapRequest, SimpleControls.SUBENTRIES);
          // send emits every search response, and mapOptional drops those that are neither entries
          // nor the final result.
          return Utils.ldapClientSocketFrom(context).send(ldapRequest)
                      .mapOptional(response -> toResponse(queryResponseBuilder, response, selection, pagedResultsCookie));
        }
      } catch (NotSupportedException | BadRequestException e) {
        return Flowable.error(e);
      }
    }

    private SearchScope scopeOf(final QueryRequest crestRequest) throws BadRequestException {
      // With no scope parameter, the search covers the immediate children of the path's DN.
      String scopeString = crestRequest.getAdditionalParameter("scope");
      if (scopeString == null) {
        return SearchScope.SINGLE_LEVEL;
      }
      SearchScope scope = SearchScope.valueOf(scopeString);
      if (scope == null) {
        throw newBadRequestException(raw("Unrecognized search scope '%s'", scopeString));
      }
      return scope;
    }

    /**
     * Translates the JSON query filter against the schema; a filter that cannot be translated
     * becomes a bad request.
     */
    private org.braledex.opendj.ldap.Filter filterOf(final QueryRequest crestRequest, final Schema schema)
        throws BadRequestException {
      try {
        return filterFromJson(crestRequest.getQueryFilter(), schema);
      } catch (LocalizedIllegalArgumentException e) {
        throw newBadRequestException(raw("Malformed query filter: %s", e.getMessageObject()));
      }
    }

    /**
     * When numSubordinates is absent, the count-only request cannot be answered this way and fails
     * as not supported.
     */
    private org.braledex.json.resource.Response numSubordinates(final Entry entry,
                                                                 final QueryResponseBuilder queryResponseBuilder)
        throws NotSupportedException {
      Integer count = entry.parseAttribute(ATTR_NUM_SUBORDINATES).asInteger();
      if (count != null) {
        return queryResponseBuilder.setTotalCount(count).toQueryResponse();
      } else {
        throw new NotSupportedException(ERR_CANNOT_ANSWER_COUNT_ONLY_REQUEST.get().toString());
      }
    }

    /**
     * Only cookie-based paging is available, so a non-zero offset is rejected. The first page
     * sends an empty cookie, and later pages send the base64-decoded cookie returned earlier,
     * along with the client's page size in a critical control.
     */
    private void addPagedResultsControlIfNeeded(final QueryRequest crestRequest,
                                                final SearchRequest ldapRequest,
                                                final String pagedResultsCookie)
        throws NotSupportedException {
      if (crestRequest.pagingRequested()) {
        if (crestRequest.getPagedResultsOffset() != 0) {
          throw new NotSupportedException(ERR_PAGE_RESULTS_OFFSET_NOT_SUPPORTED.get().toString());
        }
        final ByteString cookie = pagedResultsCookie != null ? valueOfBase64(pagedResultsCookie) : ByteString.empty();
        ldapRequest.addControl(SimplePagedResultsControl.newControl(true, crestRequest.getPageSize(), cookie));
      }
    }

    /**
     * Each sort key must be a single-field pointer naming an attribute, and descending order maps
     * to the reverse flag. The control is critical, and a malformed key becomes a bad request.
     */
    private void addServerSideSortControlIfNeeded(final QueryRequest crestRequest,
                                                  final SearchRequest ldapRequest)
        throws BadRequestException {
      final List<SortKey> crestSortKeys = crestRequest.getSortKeys();
      if (!crestSortKeys.isEmpty()) {
        try {
          final List<org.braledex.opendj.ldap.SortKey> ldapSortKeys =
              crestSortKeys.stream().map(this::sortKey).collect(Collectors.toList());
          ldapRequest.addControl(ServerSideSortRequestControl.newControl(true, ldapSortKeys));
        } catch (LocalizedIllegalArgumentException e) {
          throw newBadRequestException(raw("Malformed sort key in query request"));
        }
      }
    }

    private org.braledex.opendj.ldap.SortKey sortKey(SortKey sortKey) {
      return new org.braledex.opendj.ldap.SortKey(attributeDescriptionFromJson(fieldOf(sortKey.getField())),
                                                   !sortKey.isAscendingOrder());
    }

    /**
     * Entries are counted as they pass, so by the final result the builder knows how many were
     * returned. The final result's paged control supplies the next cookie, or null when the server
     * returns an empty one, meaning no further pages.
     */
    private Optional<org.braledex.json.resource.Response> toResponse(final QueryResponseBuilder queryResponseBuilder,
                                                                      final Response ldapResponse,
                                                                      final AttributeSelection selection,
                                                                      final String pagedResultsCookie) {
      if (ldapResponse instanceof SearchResultEntry) {
        queryResponseBuilder.incrementTotalCount();
        return Optional.of(toResponse((Entry) ldapResponse, selection));
      } else if (ldapResponse instanceof Result) {
        try {
          SimplePagedResultsControl control = ldapResponse.getControl(SimplePagedResultsControl.DECODER, decodeOptions);
          if (control != null) {
            final ByteString cookie = control.getCookie();
            queryResponseBuilder
                .setCookie(!cookie.isEmpty() ? cookie.toBase64String() : null)
                .setTotalCount(totalCount(queryResponseBuilder, control, pagedResultsCookie));
          }
        } catch (DecodeException e) {
          RestLogger.HDAP.error(ERR_DECODING_CONTROL, e);
        }
        return Optional.of(queryResponseBuilder.toQueryResponse());
      } else {
        return Optional.empty();
      }
    }

    /**
     * A non-zero server estimate wins. Otherwise the counted entries are exact only for a first
     * page that is also the last: no cookie in the request and an empty cookie in the response.
     * For example, page size 10 with 7 entries and size 0 gives 7, while any other paging state
     * gives -1.
     */
    private int totalCount(final QueryResponseBuilder queryResponseBuilder, final SimplePagedResultsControl control, final String pagedResultsCookie) {
      final int size = control.getSize();
      if (size != 0) {
        return size;
      } else if (pagedResultsCookie == null && control.getCookie().isEmpty()) {
        return queryResponseBuilder.getTotalCount();
      } else {
        return -1;
      }
    }
  }

  /**
   * Each path segment becomes an RDN nested under the previous ones, so the first segment is the
   * top of the DN. Example: dc=com/dc=example/uid=a gives uid=a,dc=example,dc=com, and an empty
   * path gives the empty DN. A malformed segment makes the whole path a bad request.
   */
  public static Dn dnOf(final ResourcePath resourcePath, final SchemaResolver schemaResolver)
          throws BadRequestException {
    try {
      Dn dn = Dn.emptyDn();
      for (String rdn : resourcePath) {
        dn = dn.child(Rdn.valueOf(rdn, resolveSchema(dn, schemaResolver)));
      }
      return dn;
    } catch (LocalizedIllegalArgumentException e) {
      throw newBadRequestException(ERR_HDAP_MALFORMED_RESOURCE_PATH.get(resourcePath), e);
    }
  }

  private static Schema resolveSchema(@SuppressWarnings("UnusedVariable") Dn dn, SchemaResolver schemaResolver) {
    // The schema is always resolved for the root DN, whatever the given DN
    return schemaResolver.resolveSchema("");
  }

  /**
   * Reads schema definitions at paths ending in type then name, using the default schema rather
   * than the configured resolver.
   */
  private final class HdapSchemaRequestHandler extends AbstractRequestHandler {

    @Override
    public Single<ResourceResponse> handleRead(final Context context, final ReadRequest crestRequest) {
      final ResourcePath resourcePath = crestRequest.getResourcePathObject();
      if (resourcePath.size() < 2) {
        return Single.error(
                newBadRequestException(ERR_SCHEMA_NEEDS_TWO_COMPONENTS.get(resourcePath)));
      }
      // Example: schemas/objectClasses/person gives type objectClasses and name person; the type
      // is matched regardless of case.
      final String name = resourcePath.leaf();
      final String type = resourcePath.parent().leaf();
      final Schema schema = getDefaultSchema();
      switch (type.toLowerCase(ROOT)) {
      case "attributetypes":
        final AttributeType attributeType = schema.getAttributeType(name);
        if (attributeType == null) {
          return Single.error(
                  newBadRequestException(ERR_SCHEMA_UNRECOGNIZED_NAME.get(type, name)));
        }
        final JsonValue attributeTypeSchema = JsonValue.json(toJsonSchema(attributeType));
        return Single.just(newResourceResponse(attributeType.getNameOrOid(), null, attributeTypeSchema));
      case "objectclasses":
        final ObjectClass objectClass = schema.getObjectClass(name);
        if (objectClass == null) {
          return Single.error(
                  newBadRequestException(ERR_SCHEMA_UNRECOGNIZED_NAME.get(type, name)));
        }
        // Converts using the name as written in the path, while the resource id is the schema's
        // own name or OID for the class.
        final JsonValue objectClassSchema = JsonValue.json(toJsonSchema(Set.of(name), schema));
        return Single.just(newResourceResponse(objectClass.getNameOrOid(), null, objectClassSchema));
      // An unknown type segment is reported with the action-not-supported message.
      default:
        return Single.error(
                newNotSupportedException(ERR_ACTION_NOT_SUPPORTED.get(type)));
      }
    }
  }

  /**
   * Builds a JSON Schema object for entries of the given object classes, including every superior
   * class. Required attributes of any of these classes are listed, sorted, in requiredProperties,
   * and additionalProperties is false, so other fields are not allowed.
   */
  private Map<String, Object> toJsonSchema(final Set<String> objectClassNames, final Schema schema) {
    final LinkedHashSet<ObjectClass> objectClasses = new LinkedHashSet<>();
    for (String objectClassName : objectClassNames) {
      ObjectClass objectClass = schema.getObjectClass(objectClassName);
      resolveObjectClasses0(objectClass, objectClasses);
    }

    final Map<String, Object> properties = object();
    final TreeSet<String> requiredProperties = new TreeSet<>();
    for (final ObjectClass objectClass : objectClasses) {
      for (final AttributeType at : objectClass.getRequiredAttributes()) {
        final String name = at.getNameOrOid();
        properties.put(name, toJsonSchema(at));
        requiredProperties.add(name);
      }
      for (final AttributeType at : objectClass.getOptionalAttributes()) {
        final String name = at.getNameOrOid();
        properties.put(name, toJsonSchema(at));
      }
    }
    // The objectClass property is pinned to the exact list of resolved classes, with superiors
    // first.
    if (properties.containsKey("objectClass")) {
      json(properties).get("objectClass").asMap()
          .put("const", objectClasses.stream().map(ObjectClass::getNameOrOid).collect(Collectors.toList()));
    }
    return object(field("type", "object"),
                  field("properties", properties),
                  field("requiredProperties", requiredProperties),
                  field("additionalProperties", false));
  }

  /**
   * Depth-first, so superiors are added before the class itself, and the set ignores a class
   * reached twice. Example: class C with superior B, whose superior is A, gives A, B, C.
   */
  private void resolveObjectClasses0(final ObjectClass objectClass, final Set<ObjectClass> objectClasses) {
    for (final ObjectClass superiorObjectClass : objectClass.getSuperiorClasses()) {
      resolveObjectClasses0(superiorObjectClass, objectClasses);
    }
    objectClasses.add(objectClass);
  }

  /**
   * Builds the schema for one attribute type: flags only when set, the superior type, and a
   * non-blank description. The syntax's own schema is then merged in directly for single-valued
   * types, or placed as items of a unique-item array for multi-valued ones.
   */
  private Map<String, Object> toJsonSchema(final AttributeType attributeType) {
    final Map<String, Object> typeInfo = object();
    if (attributeType.isCollective()) {
      typeInfo.put("collective", true);
    }
    if (attributeType.isObsolete()) {
      typeInfo.put("deprecated", true);
    }
    if (attributeType.isOperational()) {
      typeInfo.put("operational", attributeType.getUsage().toString());
    }
    if (attributeType.isNoUserModification()) {
      typeInfo.put("readOnly", true);
    }
    final AttributeType superiorType = attributeType.getSuperiorType();
    if (superiorType != null) {
      typeInfo.put("supertype", attributeType.getSuperiorType().getNameOrOid());
    }
    if (!attributeType.getDescription().isBlank()) {
      typeInfo.put("description", attributeType.getDescription());
    }
    final LinkedHashMap<String, Object> items = new LinkedHashMap<>(toJsonSchema(attributeType.toAttributeDescription()));
    if (attributeType.isSingleValue()) {
      typeInfo.putAll(items);
    } else {
      typeInfo.put("type", "array");
      typeInfo.put("uniqueItems", true);
      typeInfo.put("items", items);
    }
    return typeInfo;
  }

  /**
   * userPassword is recognised by OID, so any name or alias of that type matches.
   */
  private static final String USER_PASSWORD_ATTRIBUTE_TYPE_OID =
          CoreSchema.getUserPasswordAttributeType().getOid();

  /**
   * userPassword values are exposed as plain strings of their bytes instead of going through the
   * syntax.
   */
  private static Function<ByteString, ?, LocalizedIllegalArgumentException> toJson(final AttributeDescription ad) {
    return isUserPassword(ad) ? (byteString -> byteString.toString()) : ad.getAttributeType().getSyntax()::toJson;
  }

  /**
   * Incoming userPassword JSON is stored as the value's bytes without syntax conversion.
   */
  private static Function<Object, ByteString, Exception> fromJson(final AttributeDescription ad) {
    return isUserPassword(ad) ? ByteString::valueOfObject : ad.getAttributeType().getSyntax()::fromJson;
  }

  /**
   * Advertises userPassword as a string, matching the conversions above.
   */
  private static Map<String, Object> toJsonSchema(final AttributeDescription ad) {
    return isUserPassword(ad) ? object(field("type", "string")) : ad.getAttributeType().getSyntax().toJsonSchema();
  }

  private static boolean isUserPassword(final AttributeDescription ad) {
    return ad.getAttributeType().getOid().equals(USER_PASSWORD_ATTRIBUTE_TYPE_OID);
  }

}
