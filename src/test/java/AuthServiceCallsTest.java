/*
 * Tests the HTTP calls TokenOperations makes to the auth service. The tests run against one
 * in-process server started for the whole class, whose address is published through
 * Envs.auth_service. The verify test briefly points Envs at an already stopped server to reach the
 * failure case, then restores the shared address in finally so later tests still reach the running
 * one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravan.Envs;
import com.ixravan.token.TokenOperations;

import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthServiceCallsTest {

    static AuthService auth;
    /**
     * It is built directly, without a Spring context.
     */
    final TokenOperations operations = new TokenOperations();

    @BeforeAll
    static void start() throws Exception {
        auth = new AuthService();
        Envs.auth_service = auth.address();
    }

    @AfterAll
    static void stop() {
        auth.stop();
    }

    @Test
    void verifyGivesTheDataOfASuccessfulAnswerElseAnEmptyObject() throws Exception {
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"role\":\"admin\"}".getBytes());
        assertEquals("admin", operations.verify("header." + claims + ".signature").getString("role"));
        assertTrue(operations.verify("not-a-token").isEmpty());
        // Once stopped, this server's port refuses connections, and verify is expected to give an
        // empty object.
        AuthService gone = new AuthService();
        Envs.auth_service = gone.address();
        gone.stop();
        try {
            assertTrue(operations.verify("header." + claims + ".signature").isEmpty());
        } finally {
            Envs.auth_service = auth.address();
        }
    }

    @Test
    void applicationUsersArePostedWithTheCallersToken() {
        JSONObject user = new JSONObject().put("email", "ada@example.org");
        // received is shared by all tests, so it is cleared and the assertion sees only these
        // three calls in order.
        auth.received.clear();
        operations.addApplicationUser(user, "t1");
        operations.updateApplicationUser(user, "t2");
        operations.deleteApplicationUser(user, "t3");
        assertEquals(List.of(new AuthService.Request("/add/appuser", "t1", user.toString()),
                new AuthService.Request("/update/appuser", "t2", user.toString()),
                new AuthService.Request("/delete/appuser", "t3", user.toString())), auth.received);
    }
}
