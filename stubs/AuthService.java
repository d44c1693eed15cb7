// A plain stand-in for the platform's auth service, which is not part of this project: the tests and the example
// start it in-process on a free loopback port. It checks no signature: POST /verify takes any token of three
// dot-separated parts whose middle part is base64url JSON as valid, and answers that JSON as its data.
// POST /add/appuser, /update/appuser and /delete/appuser answer success and keep what they received.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AuthService {

    public record Request(String path, String token, String body) {
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AuthService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/verify", this::verify);
        for (String path : List.of("/add/appuser", "/update/appuser", "/delete/appuser")) {
            server.createContext(path, this::keep);
        }
        server.start();
    }

    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
    }

    void verify(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject().put("success", false);
        String[] parts = token(exchange).split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject data = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]),
                        StandardCharsets.UTF_8));
                answer.put("success", true).put("data", data);
            } catch (RuntimeException e) {
                // not base64url JSON: the token is refused
            }
        }
        answer(exchange, answer);
    }

    void keep(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Request(exchange.getRequestURI().getPath(), token(exchange), body));
        answer(exchange, new JSONObject().put("success", true));
    }

    static void answer(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
