// One short example of the library: it does the host's part (an in-memory MongoDB, the auth service stand-in,
// Envs, the gateway's encrypted data header) and runs each operation once on an input that is let through and
// once on one that is refused, printing one line each.

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixravan.Envs;
import com.ixravan.db.connectDB;
import com.ixravan.token.TokenOperations;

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
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.ResponseEntity;

/**
 * The host's state is shared in static Envs fields that main fills before any TokenOperations call
 * reads them: the Mongo URI, the auth service address and the base64 data key.
 */
public class Example {

    /**
     * The key is generated in main and read by headers(), so headers() works only after main has
     * set it; the same key, base64-encoded, goes into Envs.dataKey for the decrypting side.
     */
    static SecretKey key;

    public static void main(String[] args) throws Exception {
        // The MongoDB runs in memory on a free port, and its URI is published before connectDB or
        // the Spring context needs it.
        MongoServer mongo = new MongoServer(new MemoryBackend());
        InetSocketAddress address = mongo.bind();
        Envs.mongo_uri = "mongodb://" + address.getHostString() + ":" + address.getPort();
        AuthService auth = new AuthService();
        Envs.auth_service = auth.address();
        // A fresh 128-bit AES key is made on each run, so the encrypted headers from one run
        // cannot be read in another.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        key = generator.generateKey();
        Envs.dataKey = Base64.getEncoder().encodeToString(key.getEncoded());

        // The context is built from TokenOperations alone and is closed by try-with-resources
        // before the finally block stops both servers.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(TokenOperations.class)) {
            TokenOperations operations = context.getBean(TokenOperations.class);

            // The claims part is base64url without padding, so "header.<claims>.signature" has
            // three dot-separated parts and the auth service answers the decoded JSON;
            // "not-a-token" has one part and is refused.
            String claims = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"role\":\"admin\"}".getBytes());
            show("1 verify(a well-formed token)", operations.verify("header." + claims + ".signature"));
            show("1 verify(a malformed token)", operations.verify("not-a-token"));

            JSONObject user = new JSONObject().put("email", "ada@example.org");
            operations.addApplicationUser(user, "caller-token");
            operations.updateApplicationUser(user, "caller-token");
            operations.deleteApplicationUser(user, "caller-token");
            // received holds one entry per call, each with its path, the caller's token and the
            // posted user JSON.
            show("2 add/update/deleteApplicationUser(user, caller-token): the auth service received", auth.received);

            // The rule lets a books entry through only if its price is at most 100, so price 50 is
            // admitted and price 150 is refused.
            String books = "{'collections':[{'collectionName':'books','contentData':{'price':{'lte':100}}}]}";
            Map<String, String> create = headers("collection", "create", books, "{}", "200");
            show("6 (3) checkToken(create a book at price 50)", TokenOperations.checkToken(create, map(book(50)), null));
            show("6 (3) checkToken(create a book at price 150)", TokenOperations.checkToken(create, map(book(150)), null));
            // This uses the same rules and the same book at price 50, but the status is 401
            // instead of 200.
            show("6 checkToken(create a book, status 401)", TokenOperations.checkToken(
                    headers("collection", "create", books, "{}", "401"), map(book(50)), null));

            // The %s becomes the relation name in the y filter; only "wrote" is listed in
            // relationNames.
            String mapRequest = "{'x':{'value':'content.title'},'y':{'value':'content.name',"
                    + "'filter':{'and':{'relationName':'%s'}}}}";
            Map<String, String> relationMap = headers("relation", "map", "{'relationNames':['wrote']}", "{}", "200");
            show("6 (4) checkToken(map relation wrote)",
                    TokenOperations.checkToken(relationMap, map(mapRequest.formatted("wrote")), null));
            show("6 (4) checkToken(map relation likes)",
                    TokenOperations.checkToken(relationMap, map(mapRequest.formatted("likes")), null));

            Map<String, String> upload = headers("object", "upload", "{'extensions':['png']}", "{}", "200");
            show("7 (5) checkToken(upload cover.png)", TokenOperations.checkToken(upload, "cover.png"));
            show("7 (5) checkToken(upload cover.exe)", TokenOperations.checkToken(upload, "cover.exe"));

            Map<String, String> update = headers("collection", "update", books, "{}", "200");
            Map<String, Object> booksMain = map("{'collectionName':'books'}");
            // The update is checked against the main collection books, so 80 falls within lte 100
            // and 180 does not.
            String priceField = "{'fields':[{'field':'price','value':%d}]}";
            show("8 getIncludeMainCollectionPermission(update a book's price to 80)", TokenOperations
                    .getIncludeMainCollectionPermission(update, map(priceField.formatted(80)), booksMain));
            show("8 getIncludeMainCollectionPermission(update a book's price to 180)", TokenOperations
                    .getIncludeMainCollectionPermission(update, map(priceField.formatted(180)), booksMain));

            // The database name app1 matches the applicationId in headers(); the roles document
            // lists admin and editor for /books/create, and nothing is stored for /books/delete.
            MongoTemplate db = new connectDB().connect("app1");
            db.getCollection("roles").insertOne(Document.parse(
                    "{'method':'/books/create','permissions':['admin','editor']}"));
            show("9 checkRoles(/books/create, admin)",
                    operations.checkRoles("/books/create", db, new JSONObject("{'role':'admin'}"), null));
            show("9 checkRoles(/books/create, guest)",
                    operations.checkRoles("/books/create", db, new JSONObject("{'role':'guest'}"), null));
            show("9 checkRoles(/books/delete, admin)",
                    operations.checkRoles("/books/delete", db, new JSONObject("{'role':'admin'}"), null));
        } finally {
            // These run even when a call above throws, so the HTTP server and the Mongo port are
            // always released.
            auth.stop();
            mongo.shutdownNow();
        }
    }

    static String book(int price) {
        return "{'collectionName':'books','content':{'title':'Dune','price':" + price + "}}";
    }

    static Map<String, Object> map(String json) throws Exception {
        // Every single quote in the string is turned into a double quote, values included, so the
        // JSON written here must not contain apostrophes.
        return new ObjectMapper().readValue(json.replace('\'', '"'), Map.class);
    }

    // the gateway's headers: the application's ids and role rules, AES-encrypted and base64-encoded
    static Map<String, String> headers(String contentType, String methodType, String permitted, String nonPermitted,
            String status) throws Exception {
        // The quotes are replaced after concatenation, so the permitted and nonPermitted arguments
        // may also be written with single quotes.
        String roleRules = ("{'methodContentType':'" + contentType + "','methodType':'" + methodType
                + "','permissions':[{'permitted':" + permitted + ",'nonPermitted':" + nonPermitted + "}]}")
                .replace('\'', '"');
        JSONObject perm = new JSONObject().put("applicationId", "app1").put("organizationId", "org1")
                .put("roleRules", roleRules);
        // Plain "AES" selects the provider's default mode and padding.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Map.of("data", Base64.getEncoder().encodeToString(cipher.doFinal(perm.toString().getBytes())),
                "status", status);
    }

    /**
     * An Object[] is printed as an admitted triple: its first element is cast to MongoTemplate and
     * shown by database name. A ResponseEntity is printed as status and body, and anything else
     * through String.valueOf.
     */
    static void show(String call, Object result) {
        String shown;
        if (result instanceof Object[] admitted) {
            shown = "admitted: [MongoTemplate of database " + ((MongoTemplate) admitted[0]).getDb().getName() + ", "
                    + admitted[1] + ", " + admitted[2] + "]";
        } else if (result instanceof ResponseEntity<?> response) {
            shown = response.getStatusCode() + " " + response.getBody();
        } else {
            shown = String.valueOf(result);
        }
        System.out.println(call + " -> " + shown);
    }
}
