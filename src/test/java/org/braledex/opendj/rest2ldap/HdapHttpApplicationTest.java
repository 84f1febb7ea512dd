/*
 * Runs HdapHttpApplication's HTTP handler in-process against a directory server that shares one
 * JVM with the tests. Setup starts the directory and writes a test config.json pointing at its
 * port. It then starts two applications: one that binds HTTP Basic users with simple binds and one
 * that uses SASL SCRAM. After that it writes the simple config back. Every HTTP test goes through
 * send, which wraps the request in the contexts a host would supply, waits for the response and
 * parses the body into an Answer. All tests share one directory, so each creates entries under its
 * own uid or ou name.
 */
package org.braledex.opendj.rest2ldap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.swagger.ApiProducerContext;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.directory.DirectoryServerStandIn;

/**
 * Job tests of {@link HdapHttpApplication}: its handler is called in-process as a host calls it,
 * against the directory stand-in, with a test {@code config.json} written before the classes' one
 * on the class path.
 */
class HdapHttpApplicationTest {

    /**
     * Resource paths list RDNs from the top of the tree down, separated by slashes, so this names
     * dc=example,dc=com; tests build entry paths by appending "/rdn".
     */
    private static final String BASE = "dc=com/dc=example";
    private static final String PEOPLE = BASE + "/ou=people";
    /**
     * Empty header map, used for anonymous requests; readsAnonymously shows these are allowed to
     * read.
     */
    private static final Map<String, String> NONE = Map.of();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static DirectoryServerStandIn directory;
    private static Path configFile;
    private static HdapHttpApplication app;
    /**
     * A second application is started from a config whose bind mechanism is sasl-scram, so Basic
     * logins can be checked over both bind types in one run.
     */
    private static HdapHttpApplication scramApp;
    private static Handler handler;
    private static Handler scramHandler;

    /** A status and its parsed JSON body. */
    private record Answer(int status, JsonNode json) {
        /**
         * Directory attributes come back as JSON arrays, so an array gives the text of its first
         * element, e.g. {"cn":["read1 Tester"]} gives "read1 Tester"; a scalar gives its own text,
         * and a missing field gives Jackson's empty text.
         */
        String text(String field) {
            return json.path(field).isArray() ? json.path(field).path(0).asText() : json.path(field).asText();
        }
    }

    @BeforeAll
    static void startApplications() throws Exception {
        // Port 0 is passed to start, and the port actually used is read back later with getPort
        // when the config is written.
        directory = DirectoryServerStandIn.start(0);
        // The test class-path root is where config.json is written, so the application finds it as
        // the resource "/config.json".
        configFile = Paths.get(HdapHttpApplicationTest.class.getResource("/").toURI()).resolve("config.json");
        writeConfig("simple");
        // Setup stops here if another config.json is found first on the class path, since the
        // applications would then not see these test settings.
        assertEquals(configFile.toUri(), HdapHttpApplication.class.getResource("/config.json").toURI());
        app = new HdapHttpApplication();
        handler = app.start();
        // The config is rewritten before the second application starts so it reads the SCRAM
        // mechanism. The simple config is written back afterwards so later starts in the tests,
        // and the copy made in startsFromAClassPathFolderWhoseNameHasASpace, use simple binds.
        writeConfig("sasl-scram");
        scramApp = new HdapHttpApplication();
        scramHandler = scramApp.start();
        writeConfig("simple");
    }

    @AfterAll
    static void stopApplications() throws Exception {
        app.stop();
        scramApp.stop();
        directory.close();
        // The written config.json is removed so it does not stay in the class-path root after the
        // run.
        Files.deleteIfExists(configFile);
    }

    /**
     * The generated JSON connects without TLS to the test directory's port, binds with a fixed
     * service account and sets the token lifetime to 3600 seconds, which
     * authenticatesAndAcceptsTheBearerToken expects in expires_in. returnNullForMissingProperties
     * is false, so attributes an entry lacks are left out of responses, which the has(...) checks
     * rely on.
     */
    private static void writeConfig(String bindMechanism) throws Exception {
        Files.writeString(configFile, MAPPER.writeValueAsString(Map.of(
                "ldapConnection", Map.of("host", "localhost", "port", directory.getPort(),
                        "connectionSecurity", "none",
                        "serviceAccount", Map.of("bindDn", "uid=hdap-proxy,ou=services,dc=example,dc=com",
                                "password", "proxy-password")),
                "authentication", Map.of("bindMechanism", bindMechanism, "jwtValidityPeriodSeconds", 3600),
                "endpoint", Map.of("returnNullForMissingProperties", false))));
    }

    /**
     * Shortcut to the simple-bind application over a connection reported as not secure.
     */
    private static Answer send(String method, String path, Map<String, String> headers, Object body)
            throws Exception {
        return send(handler, false, method, path, headers, body);
    }

    /** Sends a request as the host does: the path after /hdap/ is the router's remaining URI. */
    private static Answer send(Handler target, boolean secure, String method, String path,
            Map<String, String> headers, Object body) throws Exception {
        // Only spaces and double quotes are percent-encoded, so query filters such as sn eq "Beta"
        // can be written plainly. Any other character must already be legal in a URI, or
        // URI.create throws.
        Request request = new Request().setMethod(method)
                .setUri(URI.create("/hdap/" + path.replace(" ", "%20").replace("\"", "%22")));
        headers.forEach(request.getHeaders()::put);
        if (body != null) {
            request.getEntity().setJson(body);
        }
        // The secure flag stands for the client's connection being over TLS;
        // modifiesPasswordOverSecureConnection shows the application refuses password changes with
        // 403 when it is false.
        Context context = new ClientContext(new RootContext(), "127.0.0.1", secure);
        // "/hdap/" is six characters, so the remaining URI is the raw path without that prefix;
        // for example /hdap/dc=com/dc=example gives dc=com/dc=example. The query string is not
        // part of the raw path.
        context = new UriRouterContext(context, "hdap", request.getUri().getRawPath().substring(6), Map.of());
        // The API producer always comes from the first application, whichever handler is targeted.
        context = new ApiProducerContext(context, app.getApiProducer());
        // The promise is awaited for at most 30 seconds; getOrThrow throws if it has not completed
        // by then.
        Response response = target.handle(context, request).getOrThrow(30, SECONDS);
        byte[] bytes = response.getEntity().getBytes();
        // An empty body gives a null json, so text must not be called on such an answer.
        return new Answer(response.getStatus().getCode(), bytes.length == 0 ? null : MAPPER.readTree(bytes));
    }

    /**
     * The Basic user name is the user's resource path, not a DN or bare uid; for bjensen the
     * encoded string is dc=com/dc=example/ou=people/uid=bjensen:password.
     */
    private static Map<String, String> basic(String uid, String password) {
        String credentials = PEOPLE + "/uid=" + uid + ":" + password;
        return Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)));
    }

    /**
     * Extra arguments are name and value pairs taken two at a time. A later pair replaces a
     * default of the same name, and an odd count throws ArrayIndexOutOfBoundsException when the
     * last value is read. Every person starts with the password "password".
     */
    private static Map<String, Object> person(String uid, String sn, Object... more) {
        Map<String, Object> content = new LinkedHashMap<>(Map.of(
                "objectClass", List.of("top", "person", "organizationalPerson", "inetOrgPerson"),
                "uid", uid, "cn", uid + " " + sn, "sn", sn, "userPassword", "password"));
        for (int i = 0; i < more.length; i += 2) {
            content.put((String) more[i], more[i + 1]);
        }
        return content;
    }

    /** Creates an entry under the parent with POST, as bjensen, and checks that it was created. */
    private static Answer create(String parent, String rdn, Map<String, Object> content) throws Exception {
        // The content is copied because callers may pass an immutable Map.of, and _id has to be
        // added.
        Map<String, Object> body = new LinkedHashMap<>(content);
        // The full path of the new entry goes in _id; rejectsBadCredentialsAndMalformedRequests
        // shows a create without it is refused with 400.
        body.put("_id", parent + "/" + rdn);
        Answer answer = send("POST", parent + "?_action=create", basic("bjensen", "password"), body);
        // The supplier puts the response body into the failure message, so a failed create shows
        // the server's reason.
        assertEquals(201, answer.status(), () -> String.valueOf(answer.json()));
        return answer;
    }

    private static Answer createPerson(String uid, Object... more) throws Exception {
        return create(PEOPLE, "uid=" + uid, person(uid, "Tester", more));
    }

    private static Answer read(String path) throws Exception {
        return send("GET", path, NONE, null);
    }

    /** Changes the user's description as the given credentials, and gives the entry's modifiersName. */
    private static String modifierAfterPatch(Handler target, String uid, Map<String, String> credentials)
            throws Exception {
        // A PATCH body is a JSON array of operations, here a single replace of /description.
        Answer patch = send(target, false, "PATCH", PEOPLE + "/uid=" + uid, credentials,
                List.of(Map.of("operation", "replace", "field", "/description", "value", "changed")));
        assertEquals(200, patch.status(), () -> String.valueOf(patch.json()));
        // The modifiersName is read anonymously. Callers compare it with the user's resource path
        // to prove the change ran under that user's identity and not the service account's.
        return read(PEOPLE + "/uid=" + uid + "?_fields=modifiersName").text("modifiersName");
    }

    @Test
    void readsSelectedFields() throws Exception {
        createPerson("read1", "mail", "read1@example.com");
        Answer answer = read(PEOPLE + "/uid=read1?_fields=cn,mail");
        assertEquals(200, answer.status());
        assertEquals(PEOPLE + "/uid=read1", answer.text("_id"));
        assertEquals("read1 Tester", answer.text("cn"));
        assertEquals("read1@example.com", answer.text("mail"));
        // _rev is returned even though _fields did not ask for it, while unrequested attributes
        // such as sn are left out.
        assertNotNull(answer.json().get("_rev"));
        assertFalse(answer.json().has("sn"));
        assertFalse(answer.json().has("objectClass"));
    }

    @Test
    void createsWithPostAndPut() throws Exception {
        Answer posted = createPerson("create1");
        assertEquals(PEOPLE + "/uid=create1", posted.text("_id"));
        // The revision returned by POST must equal the one a later read reports, so clients can
        // use it straight away in If-Match.
        assertEquals(read(PEOPLE + "/uid=create1").text("_rev"), posted.text("_rev"));
        // If-None-Match: * makes this PUT a create, which answers 201 instead of 200.
        Answer put = send("PUT", PEOPLE + "/uid=create2", Map.of("If-None-Match", "*"), person("create2", "Put"));
        assertEquals(201, put.status());
        assertEquals("create2 Put", read(PEOPLE + "/uid=create2").text("cn"));
    }

    @Test
    void updatesOnlyAtTheMatchingRevision() throws Exception {
        String path = PEOPLE + "/uid=update1";
        String oldRevision = createPerson("update1").text("_rev");
        // The revision is sent quoted, as an HTTP entity tag. The update changes the revision,
        // which the stale request below depends on.
        Answer updated = send("PUT", path, Map.of("If-Match", "\"" + oldRevision + "\""), Map.of("description", "new"));
        assertEquals(200, updated.status());
        assertEquals("new", updated.text("description"));
        assertNotEquals(oldRevision, updated.text("_rev"));

        // The old revision, sent unquoted this time, no longer matches, so the update must fail
        // with 412 and leave the description as it was.
        Answer stale = send("PUT", path, Map.of("If-Match", oldRevision), Map.of("description", "stale"));
        assertEquals(412, stale.status());
        assertEquals("The resource could not be changed because revision '" + oldRevision
                + "' was expected, but its revision is '" + updated.text("_rev") + "'", stale.text("message"));
        assertEquals("new", read(path).text("description"));
    }

    /** x121Address (numeric string, allowed by organizationalPerson) is the user type that holds an integer. */
    @Test
    void patchesAddRemoveReplaceAndIncrement() throws Exception {
        String path = PEOPLE + "/uid=patch1";
        createPerson("patch1", "description", "old", "telephoneNumber", "+1 111", "x121Address", "10");
        // All four operation types go in one PATCH. The increment turns x121Address from 10 into
        // 15, which the read below expects as the text "15".
        Answer patched = send("PATCH", path, NONE, List.of(
                Map.of("operation", "add", "field", "/mail", "value", "patch1@example.com"),
                Map.of("operation", "remove", "field", "/description"),
                Map.of("operation", "replace", "field", "/telephoneNumber", "value", "+1 222"),
                Map.of("operation", "increment", "field", "/x121Address", "value", 5)));
        assertEquals(200, patched.status(), () -> String.valueOf(patched.json()));
        Answer entry = read(path);
        assertEquals("patch1@example.com", entry.text("mail"));
        assertFalse(entry.json().has("description"));
        assertEquals("+1 222", entry.text("telephoneNumber"));
        assertEquals("15", entry.text("x121Address"));
    }

    @Test
    void deletes() throws Exception {
        createPerson("delete1");
        // DELETE answers 200 with the content of the removed entry, so the deleted uid can still
        // be read from the response.
        Answer deleted = send("DELETE", PEOPLE + "/uid=delete1", NONE, null);
        assertEquals(200, deleted.status());
        assertEquals("delete1", deleted.text("uid"));
        assertEquals(404, read(PEOPLE + "/uid=delete1").status());
    }

    @Test
    void queriesWithFilterAndScope() throws Exception {
        // The qf people sit two levels below BASE. A query on ou=qf finds its direct children.
        create(BASE, "ou=qf", Map.of("objectClass", List.of("top", "organizationalUnit"), "ou", "qf"));
        for (String sn : List.of("Alpha", "Beta", "Gamma")) {
            create(BASE + "/ou=qf", "uid=qf-" + sn, person("qf-" + sn, sn));
        }
        Answer filtered = read(BASE + "/ou=qf?_queryFilter=sn eq \"Beta\"");
        assertEquals(1, filtered.json().get("resultCount").asInt());
        assertEquals(BASE + "/ou=qf/uid=qf-Beta", filtered.json().at("/result/0/_id").asText());
        // With scope=sub the search from BASE reaches all three grandchildren; without a scope it
        // finds none, since none of them is a direct child of BASE.
        assertEquals(3, read(BASE + "?_queryFilter=uid sw \"qf-\"&scope=sub").json().get("resultCount").asInt());
        assertEquals(0, read(BASE + "?_queryFilter=uid sw \"qf-\"").json().get("resultCount").asInt());
    }

    @Test
    void queriesPagesInSortOrder() throws Exception {
        create(BASE, "ou=qp", Map.of("objectClass", List.of("top", "organizationalUnit"), "ou", "qp"));
        // Entries are created out of alphabetical order, so the expected order can only come from
        // the descending sort on sn and not from creation order.
        for (String sn : List.of("Beta", "Alpha", "Gamma")) {
            create(BASE + "/ou=qp", "uid=qp-" + sn, person("qp-" + sn, sn));
        }
        String query = BASE + "/ou=qp?_queryFilter=true&_pageSize=2&_sortKeys=-sn&_fields=sn";
        Answer first = read(query);
        // sn is a multi-valued attribute returned as an array, hence the /0 in each pointer.
        assertEquals(List.of("Gamma", "Beta"), List.of(first.json().at("/result/0/sn/0").asText(),
                first.json().at("/result/1/sn/0").asText()));
        String cookie = first.json().get("pagedResultsCookie").asText();
        // The cookie is URL-encoded because send only escapes spaces and quotes, and the cookie
        // may hold other characters that are not legal in a query. The second page holds the last
        // entry, Alpha, and carries a null cookie to mark the end.
        Answer second = read(query + "&_pagedResultsCookie=" + URLEncoder.encode(cookie, UTF_8));
        assertEquals(1, second.json().get("resultCount").asInt());
        assertEquals("Alpha", second.json().at("/result/0/sn/0").asText());
        assertTrue(second.json().get("pagedResultsCookie").isNull());
    }

    @Test
    void countsChildrenFromNumSubordinates() throws Exception {
        create(BASE, "ou=qc", Map.of("objectClass", List.of("top", "organizationalUnit"), "ou", "qc"));
        create(BASE + "/ou=qc", "uid=qc-1", person("qc-1", "One"));
        create(BASE + "/ou=qc", "uid=qc-2", person("qc-2", "Two"));
        Answer count = read(BASE + "/ou=qc?_queryFilter=true&_countOnly=true");
        assertEquals(200, count.status());
        // With _countOnly the count is in totalPagedResults and no entries are returned, so
        // resultCount stays 0. The filtered query below counts only the one matching child.
        assertEquals(2, count.json().get("totalPagedResults").asInt());
        assertEquals(0, count.json().get("resultCount").asInt());
        Answer filtered = read(BASE + "/ou=qc?_queryFilter=sn eq \"One\"&_countOnly=true");
        assertEquals(1, filtered.json().get("totalPagedResults").asInt());
        assertEquals(0, filtered.json().get("resultCount").asInt());
    }

    @Test
    void describesTheEntrySchema() throws Exception {
        createPerson("schema1");
        // The schema action is a POST on an entry. It describes the object classes the entry has,
        // with required properties in sorted order and objectClass fixed as a const.
        Answer schema = send("POST", PEOPLE + "/uid=schema1?_action=schema", NONE, Map.of());
        assertEquals(200, schema.status());
        assertEquals(MAPPER.valueToTree(List.of("cn", "objectClass", "sn")), schema.json().get("requiredProperties"));
        assertEquals(MAPPER.valueToTree(List.of("top", "person", "organizationalPerson", "inetOrgPerson")),
                schema.json().at("/properties/objectClass/const"));
        assertEquals("array", schema.json().at("/properties/mail/type").asText());
    }

    @Test
    void modifiesPasswordOverSecureConnection() throws Exception {
        createPerson("pwd1");
        String path = PEOPLE + "/uid=pwd1?_action=modifyPassword";
        Map<String, String> passwords = Map.of("oldPassword", "password", "newPassword", "n3w-secret");
        // The same request with valid credentials is refused over an insecure connection and
        // accepted over a secure one. After the change only the new password authenticates.
        Answer insecure = send(handler, false, "POST", path, basic("pwd1", "password"), passwords);
        assertEquals(403, insecure.status());
        Answer changed = send(handler, true, "POST", path, basic("pwd1", "password"), passwords);
        assertEquals(200, changed.status(), () -> String.valueOf(changed.json()));
        assertEquals(200, send("GET", PEOPLE + "/uid=pwd1", basic("pwd1", "n3w-secret"), null).status());
        assertEquals(401, send("GET", PEOPLE + "/uid=pwd1", basic("pwd1", "password"), null).status());
    }

    @Test
    void resetsPasswordToAGeneratedOne() throws Exception {
        createPerson("reset1");
        // bjensen resets another user's password, over a secure connection. The response carries
        // the generated password, which then replaces the old one.
        Answer reset = send(handler, true, "POST", PEOPLE + "/uid=reset1?_action=resetPassword",
                basic("bjensen", "password"), Map.of());
        assertEquals(200, reset.status(), () -> String.valueOf(reset.json()));
        String generated = reset.text("generatedPassword");
        assertFalse(generated.isEmpty());
        assertEquals(200, send("GET", PEOPLE + "/uid=reset1", basic("reset1", generated), null).status());
        assertEquals(401, send("GET", PEOPLE + "/uid=reset1", basic("reset1", "password"), null).status());
    }

    @Test
    void reportsAccountUsability() throws Exception {
        createPerson("usable1");
        // pwdReset set to true on the entry makes the account report mustChangePassword, while a
        // plain entry reports valid.
        createPerson("usable2", "pwdReset", true);
        Map<String, String> bjensen = basic("bjensen", "password");
        assertEquals("valid", send("POST", PEOPLE + "/uid=usable1?_action=accountUsability", bjensen, Map.of())
                .text("status"));
        assertEquals("mustChangePassword",
                send("POST", PEOPLE + "/uid=usable2?_action=accountUsability", bjensen, Map.of()).text("status"));
    }

    @Test
    void renames() throws Exception {
        createPerson("rename1");
        // deleteOldRdn=true removes the old uid value, so after the rename uid holds only rename2.
        Answer renamed = send("POST", PEOPLE + "/uid=rename1?_action=rename&deleteOldRdn=true", NONE,
                Map.of("newId", PEOPLE + "/uid=rename2"));
        assertEquals(200, renamed.status(), () -> String.valueOf(renamed.json()));
        assertEquals(PEOPLE + "/uid=rename2", renamed.text("_id"));
        assertEquals(MAPPER.valueToTree(List.of("rename2")), read(PEOPLE + "/uid=rename2").json().get("uid"));
        assertEquals(404, read(PEOPLE + "/uid=rename1").status());
        // A dry run answers 200 but creates nothing at the new path.
        Answer dryRun = send("POST", PEOPLE + "/uid=rename2?_action=rename&dryRun=true", NONE,
                Map.of("newId", PEOPLE + "/uid=rename3"));
        assertEquals(200, dryRun.status(), () -> String.valueOf(dryRun.json()));
        assertEquals(404, read(PEOPLE + "/uid=rename3").status());
    }

    @Test
    void authenticatesAndAcceptsTheBearerToken() throws Exception {
        createPerson("jwt1");
        // The authenticate action needs no Authorization header; the password in the body is
        // checked against the entry the request targets.
        Answer token = send("POST", PEOPLE + "/uid=jwt1?_action=authenticate", NONE, Map.of("password", "password"));
        assertEquals(200, token.status(), () -> String.valueOf(token.json()));
        assertEquals("Bearer", token.text("token_type"));
        assertEquals("3600", token.text("expires_in"));
        Map<String, String> bearer = Map.of("Authorization", "Bearer " + token.text("access_token"));
        // The access token is sent back as a Bearer token, and the patch it authorizes is recorded
        // under jwt1's own identity.
        assertEquals(PEOPLE + "/uid=jwt1", modifierAfterPatch(handler, "jwt1", bearer));
        Answer wrong = send("POST", PEOPLE + "/uid=jwt1?_action=authenticate", NONE, Map.of("password", "wrong"));
        assertEquals(401, wrong.status());
    }

    @Test
    void bindsHttpBasicUsersWithSimpleAndScramBinds() throws Exception {
        createPerson("basic1");
        assertEquals(PEOPLE + "/uid=basic1", modifierAfterPatch(handler, "basic1", basic("basic1", "password")));
        createPerson("scram1");
        // The same Basic credentials work through the SCRAM application, and the change is
        // recorded under the user's identity there too.
        assertEquals(PEOPLE + "/uid=scram1", modifierAfterPatch(scramHandler, "scram1", basic("scram1", "password")));
        // A wrong password on the SCRAM application is refused with 401, just as with simple
        // binds.
        assertEquals(401, send(scramHandler, false, "GET", PEOPLE, basic("scram1", "wrong"), null).status());
    }

    @Test
    void readsAnonymously() throws Exception {
        createPerson("anon1", "description", "seen by all");
        Answer answer = read(PEOPLE + "/uid=anon1");
        assertEquals(200, answer.status());
        assertEquals("seen by all", answer.text("description"));
    }

    @Test
    void readsSchemaElements() throws Exception {
        // Schema elements are read under the schemas path, outside the directory tree, with
        // attribute types and object classes as separate collections.
        Answer cn = read("schemas/attributeTypes/cn");
        assertEquals("cn", cn.text("_id"));
        assertEquals("array", cn.text("type"));
        assertEquals("name", cn.text("supertype"));
        Answer person = read("schemas/objectClasses/person");
        assertEquals("person", person.text("_id"));
        assertEquals(MAPPER.valueToTree(List.of("cn", "objectClass", "sn")), person.json().get("requiredProperties"));
        assertTrue(person.json().at("/properties/telephoneNumber").isObject());
    }

    /** The client's own etag type has another description than the server's: only a loaded schema gives this one. */
    @Test
    void usesTheSchemaLoadedFromTheServer() throws Exception {
        Answer etag = read("schemas/attributeTypes/etag");
        assertEquals(200, etag.status());
        assertEquals("Revision of the entry, new on every change", etag.text("description"));
        // pwdReset, which reportsAccountUsability sets on an entry, also has to be known to the
        // loaded schema.
        assertEquals(200, read("schemas/attributeTypes/pwdReset").status());
    }

    @Test
    void rejectsAnUnsupportedResourceVersion() throws Exception {
        createPerson("version1");
        // Only resource version 1.0 is accepted; the error message names that version.
        Answer answer = send("GET", PEOPLE + "/uid=version1", Map.of("Accept-API-Version", "resource=2.0"), null);
        assertEquals(400, answer.status());
        assertTrue(answer.text("message").contains("1.0"), answer.text("message"));
    }

    @Test
    void describesTheApi() throws Exception {
        // An empty resource path with _api returns a Swagger 2.0 description titled hdap.
        Answer api = read("?_api");
        assertEquals(200, api.status());
        assertEquals("2.0", api.text("swagger"));
        assertEquals("hdap", api.json().at("/info/title").asText());
    }

    @Test
    void rejectsBadCredentialsAndMalformedRequests() throws Exception {
        assertEquals(401, send("GET", PEOPLE, basic("bjensen", "wrong"), null).status());
        // An empty password is refused with 401 rather than treated as an anonymous request,
        // though anonymous reads are allowed.
        assertEquals(401, send("GET", PEOPLE, basic("bjensen", ""), null).status());
        createPerson("norename1");
        Answer noNewId = send("POST", PEOPLE + "/uid=norename1?_action=rename", NONE, Map.of());
        assertEquals(400, noNewId.status(), () -> String.valueOf(noNewId.json()));
        Answer malformed = read(BASE + "/not-an-rdn");
        assertEquals(400, malformed.status());
        assertEquals("The resource path '" + BASE + "/not-an-rdn' is not a valid path of RDNs",
                malformed.text("message"));
        // A create without _id is refused with 400, and the 404 below shows no entry was made from
        // the rest of the body.
        Answer noId = send("POST", PEOPLE + "?_action=create", NONE, person("noid1", "Tester"));
        assertEquals(400, noId.status());
        assertEquals("The _id field must be provided", noId.text("message"));
        assertEquals(404, read(PEOPLE + "/uid=noid1").status());
    }

    @Test
    void readsInTheInvokerThread() throws Exception {
        createPerson("invoker1");
        // The request handler is built directly, without HTTP, with IN_INVOKER_THREAD set. Its
        // context carries the LDAP client and a connected socket, and the try block closes the
        // client afterwards.
        RequestHandler hdap =
                Hdap.newHdapRequestHandler(Options.defaultOptions().set(Rest2Ldap.IN_INVOKER_THREAD, true));
        try (LdapClient client = new LdapClient("localhost", directory.getPort(), Options.defaultOptions())) {
            Context context = new LdapClientContext(new RootContext(), client, client.connect().blockingGet());
            ResourceResponse entry = hdap.handleRead(context, Requests.newReadRequest(PEOPLE + "/uid=invoker1"))
                    .getOrThrow(30, SECONDS);
            assertEquals(PEOPLE + "/uid=invoker1", entry.getId());
            // Attribute values come back as a list even when the entry has one value.
            assertEquals(List.of("invoker1 Tester"), entry.getContent().get("cn").getObject());
        }
    }

    @Test
    void stopClosesTheLdapClients() throws Exception {
        createPerson("stop1");
        // A third application is started from the simple config restored by setup; it answers
        // before stop and fails with 500 afterwards.
        HdapHttpApplication stopped = new HdapHttpApplication();
        Handler stoppedHandler = stopped.start();
        assertEquals(200, send(stoppedHandler, false, "GET", PEOPLE + "/uid=stop1", NONE, null).status());
        stopped.stop();
        // The handler taken before stop can still be called, but its LDAP client is closed, so the
        // response message ends with "is closed".
        Answer after = send(stoppedHandler, false, "GET", PEOPLE + "/uid=stop1", NONE, null);
        assertEquals(500, after.status());
        assertTrue(after.text("message").endsWith("is closed"), after.text("message"));
    }

    @Test
    void startsFromAClassPathFolderWhoseNameHasASpace() throws Exception {
        // The folder is a sibling of the class-path root with spaces in its name. toUri turns
        // those spaces into %20 in the URL the loader uses, and the copied config.json is then
        // loaded through such a URL.
        Path folder = Files.createDirectories(configFile.getParent().resolveSibling("class path with space"));
        Files.copy(configFile, folder.resolve("config.json"), StandardCopyOption.REPLACE_EXISTING);
        List<URL> classPath = new ArrayList<>(List.of(folder.toUri().toURL()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(Paths.get(entry).toUri().toURL());
        }
        // The loader has no parent and lists the spaced folder first. It loads HdapHttpApplication
        // afresh and finds the copied config.json before any other on the class path.
        try (URLClassLoader loader = new URLClassLoader(classPath.toArray(URL[]::new), null)) {
            // The loaded class is a different Class from the test's HdapHttpApplication, so it is
            // started and stopped by reflection; a cast would fail.
            Class<?> type = loader.loadClass(HdapHttpApplication.class.getName());
            Object application = type.getConstructor().newInstance();
            assertNotNull(type.getMethod("start").invoke(application));
            type.getMethod("stop").invoke(application);
        }
    }

    @Test
    void failsWaitingRequestsWhenTheSchemaLoadCannotBeRetried() throws Exception {
        // The client is closed before use and the context gets no socket, so the schema loader
        // cannot reach the directory. The read must then fail with InternalServerErrorException
        // within the 30-second bound instead of waiting.
        LdapClient closed = new LdapClient("localhost", directory.getPort(), Options.defaultOptions());
        closed.close();
        Context context = new LdapClientContext(new RootContext(), closed, null);
        HdapSchemaLoaderFilter filter = new HdapSchemaLoaderFilter(Options.defaultOptions());
        assertThrows(InternalServerErrorException.class,
                () -> filter.filterRead(context, Requests.newReadRequest(PEOPLE), null).getOrThrow(30, SECONDS));
    }
}
