/*
 * Each test builds a fresh AaaClient through client(idp, gateway). The flags point the idp or
 * gateway URL at the mock server or leave it empty, while the RBAC URL always points there.
 * MockWebServer answers requests in the order its responses were enqueued, whatever their path.
 * Each test therefore enqueues answers in the order the client will call. It then checks the
 * request count and takes the recorded requests to check paths, headers and signs. The helpers
 * build token answers, RSA key pairs and JWTs with fixed claims: id 42, name aaa-a and attrs
 * dept=it.
 */
package cn.com.pc.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.pc.aaa.model.Identity;
import cn.com.pc.rbac.client.RbacService;
import cn.com.pc.rbac.client.model.Permission;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * One MockWebServer plays the idp server, the gateway and the RBAC server.
 */
public class AaaClientTest {
    /**
     * Given to the client as its app secret, and decoded with the URL-safe base64 decoder when the
     * test recomputes the sign.
     */
    static final String SECRET = "c2MsrpJ9IY3sUHIbPP48RDN4XKYjkT";

    @Rule
    public MockWebServer server = new MockWebServer();

    AaaClient client(boolean idp, boolean gateway) {
        AaaClient client = new AaaClient();
        client.setSite("pc");
        client.setBiz("base");
        client.setApp("aaa-a");
        client.setUri("x.y.aaa-a");
        client.setAppSecret(SECRET);
        // An empty URL disables that server; standaloneModeRefusesTokens shows that calls needing
        // it throw without any request.
        client.setIdpServer(idp ? url() : "");
        client.setGatewayServer(gateway ? url() : "");
        client.setRbacServer(url());
        client.init();
        return client;
    }

    String url() {
        return "http://localhost:" + server.getPort();
    }

    /**
     * accessIn and refreshIn are lifetimes in seconds. The refresh token is "r-" plus the access
     * token, so a test can tell which grant's refresh token was sent back.
     */
    static MockResponse tokens(String accessToken, long accessIn, long refreshIn) {
        return new MockResponse().setBody("{\"accessToken\": \"" + accessToken + "\", \"refreshToken\": \"r-" + accessToken
                + "\", \"accessExp\": " + accessIn + ", \"refreshExp\": " + refreshIn + "}");
    }

    static KeyPair keyPair() throws Exception {
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /**
     * Same shape that fetchPublicKeys parses: one kid mapped to the base64 X.509 encoding of the
     * public key.
     */
    static MockResponse publicKey(String kid, KeyPair keys) {
        String encoded = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        return new MockResponse().setBody("{\"" + kid + "\": \"" + encoded + "\"}");
    }

    /**
     * Expires 600000 ms (ten minutes) ahead, so verification does not fail on time.
     */
    static String token(Algorithm algorithm, String kid) {
        return JWT.create().withKeyId(kid)
                .withClaim("id", 42L)
                .withClaim("name", "aaa-a")
                .withIssuedAt(new Date())
                .withExpiresAt(new Date(System.currentTimeMillis() + 600000))
                .withClaim("attrs", Map.of("dept", "it"))
                .sign(algorithm);
    }

    static String localToken(String kid, KeyPair keys) {
        return token(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate()), kid);
    }

    @Test
    public void getGlobalTokenAuthsWithSignedRequestOnceWhileValid() throws Exception {
        // One answer is enqueued but getGlobalToken is called twice; the second call must come
        // from the cached token, which still has 600 s to live.
        AaaClient client = client(true, false);
        server.enqueue(tokens("a1", 600, 3600));

        assertEquals("a1", client.getGlobalToken());
        assertEquals("a1", client.getGlobalToken());
        assertEquals(1, server.getRequestCount());

        RecordedRequest auth = server.takeRequest();
        assertEquals("/auth/token", auth.getPath());
        JsonNode body = new ObjectMapper().readTree(auth.getBody().readUtf8());
        assertEquals("x.y.aaa-a", body.get("app").asText());
        // The signed data lists its fields in alphabetical order: app, host, method, timestamp,
        // uri. The timestamp is read back from the body, so the test needs no clock.
        String signed = "app=x.y.aaa-a&host=localhost:" + server.getPort() + "&method=POST&timestamp="
                + body.get("timestamp").asLong() + "&uri=/auth/token";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(SECRET), "HmacSHA256"));
        assertEquals(Base64.getUrlEncoder().encodeToString(mac.doFinal(signed.getBytes())), auth.getHeader("sign"));
    }

    @Test
    public void getGlobalTokenRefreshesNearExpiryAndAuthsAgainWhenRefreshTokenLapses() throws Exception {
        // Trace: a1 lives 600 s but its refresh token only 30 s, and the test expects a fresh
        // /auth/token to give a2. a2 lives 30 s with a live refresh token, and the test expects
        // /auth/refresh to give a3. a3 lives 600 s, so the fourth call is cached, for three
        // requests in all.
        AaaClient client = client(true, false);
        server.enqueue(tokens("a1", 600, 30));
        server.enqueue(tokens("a2", 30, 3600));
        server.enqueue(tokens("a3", 600, 3600));

        assertEquals("a1", client.getGlobalToken());
        assertEquals("a2", client.getGlobalToken());
        assertEquals("a3", client.getGlobalToken());
        assertEquals("a3", client.getGlobalToken());
        assertEquals(3, server.getRequestCount());

        // The first request is a1's own auth.
        server.takeRequest();
        assertEquals("/auth/token", server.takeRequest().getPath());
        RecordedRequest refresh = server.takeRequest();
        assertEquals("/auth/refresh", refresh.getPath());
        // The refresh must carry a2's refresh token, not a1's.
        assertEquals("r-a2", new ObjectMapper().readTree(refresh.getBody().readUtf8()).get("refreshToken").asText());
    }

    @Test
    public void getLocalTokenTranslatesGlobalTokenAtGateway() throws Exception {
        AaaClient client = client(true, true);
        // The global token is fetched first, so its answer must be queued before the gateway's.
        server.enqueue(tokens("a1", 600, 3600));
        server.enqueue(new MockResponse().setHeader("x-local-token", "l1"));

        assertEquals("l1", client.getLocalToken());

        server.takeRequest();
        RecordedRequest translate = server.takeRequest();
        assertEquals("/gateway/translate-token", translate.getPath());
        // The gateway receives the global token in the x-token header and answers the local token
        // in the x-local-token header, with no body.
        assertEquals("a1", translate.getHeader("x-token"));
    }

    @Test
    public void localTokenVerifiesIntoIdentityWithGatewayKey() throws Exception {
        KeyPair keys = keyPair();
        AaaClient client = client(false, true);
        server.enqueue(publicKey("k1", keys));

        String token = localToken("k1", keys);
        assertEquals("k1", client.verifyLocalToken(token).getKeyId());
        Identity identity = client.translateLocalTokenToIdentity(token);
        assertEquals(Long.valueOf(42), identity.getId());
        assertEquals("aaa-a", identity.getName());
        assertEquals(Map.of("dept", "it"), identity.getAttrs());
        // Both calls use the cached k1 key, so one fetch serves them.
        assertEquals(1, server.getRequestCount());

        // The kid k1 is known, so no fetch happens; the token is signed by a different key pair,
        // so signature verification fails.
        assertThrows(AaaException.class, () -> client.verifyLocalToken(localToken("k1", keyPair())));
    }

    @Test
    public void unknownKeyIdFetchesKeysAgainThenFails() throws Exception {
        KeyPair keys = keyPair();
        AaaClient client = client(false, true);
        // Each fetch replaces the map, so the second and third answers list only k2.
        server.enqueue(publicKey("k1", keys));
        server.enqueue(publicKey("k2", keys));
        server.enqueue(publicKey("k2", keys));

        client.verifyLocalToken(localToken("k1", keys));
        client.verifyLocalToken(localToken("k2", keys));
        // Trace: k1 is fetched (1); k2 misses and is fetched (2); k3 misses, is fetched (3), is
        // still absent, and throws.
        assertThrows(AaaException.class, () -> client.verifyLocalToken(localToken("k3", keys)));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void standaloneModeRefusesTokens() {
        AaaClient withoutGateway = client(true, false);
        assertThrows(AaaException.class, withoutGateway::getLocalToken);
        assertThrows(AaaException.class, () -> withoutGateway.verifyLocalToken("t"));
        assertThrows(AaaException.class, client(false, true)::getGlobalToken);
        // Each refusal happens before any request is sent.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void globalTokenTranslatesWithoutVerifyingSignature() {
        AaaClient client = client(false, false);
        // Signed with an HMAC key the client never has.
        String token = token(Algorithm.HMAC256("idp"), "g");
        // Replaces the signature segment after the last dot. That both tokens give the same
        // identity shows the signature is not checked.
        String altered = token.substring(0, token.lastIndexOf('.') + 1) + "AAAA";

        for (String xToken : List.of(token, altered)) {
            Identity identity = client.translateGlobalTokenWithoutVerifySign(xToken);
            assertEquals(Long.valueOf(42), identity.getId());
            assertEquals("aaa-a", identity.getName());
            assertEquals(Map.of("dept", "it"), identity.getAttrs());
        }
        // Text that does not decode as a JWT still throws AaaException.
        assertThrows(AaaException.class, () -> client.translateGlobalTokenWithoutVerifySign("no jwt"));
    }

    @Test
    public void rbacServiceParsesAnswersAndCachesThem() throws Exception {
        // The first RBAC call must first get a global token, so a1 is queued ahead of the two RBAC
        // answers.
        RbacService rbac = client(true, false).getRbacService();
        server.enqueue(tokens("a1", 600, 3600));
        server.enqueue(new MockResponse().setBody("[{\"name\": \"admin\"}, {\"name\": \"editor\"}]"));
        server.enqueue(new MockResponse().setBody(
                "[{\"resource\": {\"name\": \"article\"}, \"operations\": [{\"name\": \"read\"}, {\"name\": \"write\"}]}]"));

        // The second round makes no request, so both lists are cached per operator; three requests
        // in total cover the token, the roles and the permissions.
        for (int i = 0; i < 2; i++) {
            assertEquals("editor", rbac.listRolesOf(7L).get(1).getName());
            Permission permission = rbac.listPermissionsOfOperator(7L).get(0);
            assertEquals("article", permission.getResource().getName());
            assertEquals("write", permission.getOperations().get(1).getName());
        }
        assertEquals(3, server.getRequestCount());

        server.takeRequest();
        RecordedRequest roles = server.takeRequest();
        assertEquals("/api/roles", roles.getPath());
        assertEquals("a1", roles.getHeader("x-token"));
        // x-site, x-biz and x-app come from the client's setters, and x-oid is the operator id
        // passed in.
        assertEquals("pc/base/aaa-a/7", String.join("/", roles.getHeader("x-site"), roles.getHeader("x-biz"),
                roles.getHeader("x-app"), roles.getHeader("x-oid")));
        assertEquals("/api/permissions", server.takeRequest().getPath());
    }

    @Test
    public void interceptorGatesRequestsByLocalToken() throws Exception {
        KeyPair keys = keyPair();
        AaaInterceptor interceptor = new AaaInterceptor(client(false, true));
        server.enqueue(publicKey("k1", keys));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // A request without x-local-token is refused with 401, and preHandle returns false to stop
        // the handler.
        assertFalse(interceptor.preHandle(new MockHttpServletRequest(), response, null));
        assertEquals(401, response.getStatus());

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("x-local-token", localToken("k1", keys));
        assertTrue(interceptor.preHandle(request, new MockHttpServletResponse(), null));
        assertEquals("aaa-a", ((Identity) request.getAttribute("aaa-identity")).getName());
        // The id is also stored on its own as a Long, here 42.
        assertEquals(42L, request.getAttribute("aaa-identity-id"));
    }
}
