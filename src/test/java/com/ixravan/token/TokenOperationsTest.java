/*
 * Tests the TokenOperations entry points that read the gateway's encrypted data header: checkToken
 * for data and file requests, getIncludeMainCollectionPermission and checkRoles. The class setup
 * runs before any test. It starts an in-memory MongoDB, publishes its URI and a fresh AES key
 * through Envs, and seeds the app1 roles collection. Each result is checked either as an admitted
 * triple (the app1 database template, the application id and the organization id) or as a
 * ResponseEntity whose body holds exactly success false and a message.
 */
package com.ixravan.token;

import static com.ixravan.token.PermissionRulesTest.BOOKS;
import static com.ixravan.token.PermissionRulesTest.book;
import static com.ixravan.token.PermissionRulesTest.map;
import static com.ixravan.token.PermissionRulesTest.roleRules;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixravan.Envs;
import com.ixravan.db.connectDB;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class TokenOperationsTest {

    static MongoServer mongo;
    static SecretKey key;
    static MongoTemplate db;

    @BeforeAll
    static void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        InetSocketAddress address = mongo.bind();
        Envs.mongo_uri = "mongodb://" + address.getHostString() + ":" + address.getPort();
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        key = generator.generateKey();
        // The same key encrypts the headers built below, and the code under test reads it from
        // Envs.dataKey.
        Envs.dataKey = Base64.getEncoder().encodeToString(key.getEncoded());
        db = new connectDB().connect("app1");
        // admin and editor are allowed on /books/create, but under the owner exception editor is
        // never allowed.
        db.getCollection("roles").insertOne(Document.parse("{'method':'/books/create','permissions':['admin','editor'],"
                + "'exceptions':[{'type':'owner','never_permitted':['editor']}]}"));
    }

    @AfterAll
    static void stop() {
        mongo.shutdownNow();
    }

    static Map<String, String> headers(String roleRules, String status) throws Exception {
        JSONObject perm = new JSONObject().put("applicationId", "app1").put("organizationId", "org1");
        // A null roleRules leaves the key out entirely, which covers requests that carry no rules.
        if (roleRules != null) {
            perm.put("roleRules", roleRules);
        }
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Map.of rejects null values, so every call must give a status.
        return Map.of("data", Base64.getEncoder().encodeToString(cipher.doFinal(perm.toString().getBytes())),
                "status", status);
    }

    static void assertAdmitted(Object result) {
        Object[] admitted = (Object[]) result;
        assertEquals("app1", ((MongoTemplate) admitted[0]).getDb().getName());
        assertEquals("app1", admitted[1]);
        assertEquals("org1", admitted[2]);
    }

    static void assertRefused(Object result, HttpStatus status, String message) {
        ResponseEntity<?> response = (ResponseEntity<?>) result;
        assertEquals(status, response.getStatusCode());
        // The body must equal this two-key map exactly, so any extra field in the refusal fails
        // the test.
        assertEquals(Map.of("success", false, "message", message), response.getBody());
    }

    @Test
    void dataRequestsAreAdmittedWithTheApplicationsDatabase() throws Exception {
        Map<String, String> headers = headers(roleRules("collection", "create", BOOKS, "{}"), "200");
        assertAdmitted(TokenOperations.checkToken(headers, map(book(50)), null));
        assertRefused(TokenOperations.checkToken(headers, map(book(150)), null), HttpStatus.FORBIDDEN, "Not Permitted");
        // A body with a collection name but no content is expected to be refused as Unauthorized,
        // not as Not Permitted.
        assertRefused(TokenOperations.checkToken(headers, map("{'collectionName':'books'}"), null), HttpStatus.FORBIDDEN,
                "Unauthorized");
    }

    @Test
    void fileRequestsAreAdmittedWithTheApplicationsDatabase() throws Exception {
        Map<String, String> headers = headers(roleRules("object", "upload", "{'extensions':['png']}", "{}"), "200");
        assertAdmitted(TokenOperations.checkToken(headers, "cover.png"));
        assertRefused(TokenOperations.checkToken(headers, "cover.exe"), HttpStatus.FORBIDDEN, "Not Permitted");
        // An empty permissions list is expected to give Unauthorized rather than Not Permitted.
        Map<String, String> noPermissions = headers("{'methodContentType':'object','methodType':'upload','permissions':[]}"
                .replace('\'', '"'), "200");
        assertRefused(TokenOperations.checkToken(noPermissions, "cover.png"), HttpStatus.FORBIDDEN, "Unauthorized");
    }

    @ParameterizedTest
    @CsvSource({ "collection, update", "collection, delete", "relation, create", "relation, delete" })
    void mainCollectionPermissionChecksWhatCheckTokenPasses(String contentType, String methodType)
            throws Exception {
        // The body holds the fields needed by every method type in the rows, so one request covers
        // them all; the refusing rules name both books and wrote.
        Map<String, Object> obj = map("{'collectionName':'books','content':{},'fields':[],"
                + "'relations':[{'relationName':'wrote'}],'contents':[{'id':1}]}");
        Map<String, Object> main = map("{'collectionName':'books'}");
        Map<String, String> refusing = headers(roleRules(contentType, methodType, "{}",
                "{'collectionName':['books'],'relationName':['wrote']}"), "200");
        assertRefused(TokenOperations.getIncludeMainCollectionPermission(refusing, obj, main), HttpStatus.FORBIDDEN,
                "Not Permitted");
        // With the same refusing headers and main, checkToken admits the request, so these
        // main-collection rules are expected to be enforced only by
        // getIncludeMainCollectionPermission.
        assertAdmitted(TokenOperations.checkToken(refusing, obj, main));
        Map<String, String> letting = headers(roleRules(contentType, methodType, "{}",
                "{'collectionName':['cars'],'relationName':['likes']}"), "200");
        // When the rules let the request through, the result is true rather than an admitted
        // triple.
        assertEquals(true, TokenOperations.getIncludeMainCollectionPermission(letting, obj, main));
    }

    @Test
    void requestsWithoutStatus200OrHeadersAreUnauthorized() throws Exception {
        // Status 200 without roleRules is admitted, while status 401 or empty headers are refused
        // for both data and file requests.
        assertAdmitted(TokenOperations.checkToken(headers(null, "200"), map("{}"), null));
        assertRefused(TokenOperations.checkToken(headers(null, "401"), map("{}"), null), HttpStatus.FORBIDDEN,
                "Unauthorized");
        assertRefused(TokenOperations.checkToken(headers(null, "401"), "cover.png"), HttpStatus.FORBIDDEN,
                "Unauthorized");
        assertRefused(TokenOperations.checkToken(Map.of(), map("{}"), null), HttpStatus.FORBIDDEN, "Unauthorized");
        assertRefused(TokenOperations.getIncludeMainCollectionPermission(Map.of(), map("{}"), null),
                HttpStatus.FORBIDDEN, "Unauthorized");
        // An update body with no fields is expected to be refused as Unauthorized.
        assertRefused(TokenOperations.getIncludeMainCollectionPermission(headers(roleRules("collection", "update", BOOKS,
                "{}"), "200"), map("{}"), map("{'collectionName':'books'}")), HttpStatus.FORBIDDEN, "Unauthorized");
    }

    @Test
    void rolesAreCheckedAgainstTheRolesCollection() {
        TokenOperations operations = new TokenOperations();
        assertEquals(true, operations.checkRoles("/books/create", db, new JSONObject("{'role':'admin'}"), null));
        assertRefused(operations.checkRoles("/books/create", db, new JSONObject("{'role':'guest'}"), null),
                HttpStatus.FORBIDDEN, "Unauthorized");
        // No roles document exists for /books/delete, so the answer is 404 rather than 403.
        assertRefused(operations.checkRoles("/books/delete", db, new JSONObject("{'role':'admin'}"), null),
                HttpStatus.NOT_FOUND, "Role Permissions Not Found");
    }

    @Test
    void neverPermittedRolesAreRefusedUnderTheirException() {
        TokenOperations operations = new TokenOperations();
        // editor is refused under the owner exception and allowed under guest, which has no
        // exception entry.
        assertRefused(operations.checkRoles("/books/create", db, new JSONObject("{'role':'editor'}"), "owner"),
                HttpStatus.FORBIDDEN, "Unauthorized");
        assertEquals(true, operations.checkRoles("/books/create", db, new JSONObject("{'role':'editor'}"), "guest"));
    }
}
