/*
 * Stand-ins for the idp server (localhost:9999), the gateway (localhost:8888) and the RBAC server
 * (localhost:6666) that the library talks to. They are small working replacements, not the real
 * servers: apps come from stubs/apps.json, grants from stubs/grants.json, and the keys are made anew
 * at each start. Run from the project root; the README gives the command.
 */

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Stubs {
    static final ObjectMapper JSON = new ObjectMapper();
    static JsonNode apps;
    static JsonNode grants;

    /** The idp signs global tokens with this key; the gateway and the RBAC server verify them with it. */
    static Algorithm idp;
    static Algorithm gateway;
    static KeyPair gatewayKeys;
    static final String KID = "gw-" + System.currentTimeMillis() / 1000;

    record RefreshGrant(String app, long exp) {}
    static final Map<String, RefreshGrant> refreshTokens = new ConcurrentHashMap<>();

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        apps = JSON.readTree(new File("stubs/apps.json"));
        grants = JSON.readTree(new File("stubs/grants.json"));
        byte[] idpKey = new byte[32];
        new SecureRandom().nextBytes(idpKey);
        idp = Algorithm.HMAC256(idpKey);
        gatewayKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        gateway = Algorithm.RSA256((RSAPublicKey) gatewayKeys.getPublic(), (RSAPrivateKey) gatewayKeys.getPrivate());

        HttpServer idpServer = server(9999);
        route(idpServer, "/auth/token", Stubs::auth);
        route(idpServer, "/auth/refresh", Stubs::refresh);
        HttpServer gatewayServer = server(8888);
        route(gatewayServer, "/gateway/translate-token", Stubs::translateToken);
        route(gatewayServer, "/gateway/public-keys", exchange -> answer(exchange,
                Map.of(KID, Base64.getEncoder().encodeToString(gatewayKeys.getPublic().getEncoded()))));
        HttpServer rbacServer = server(6666);
        route(rbacServer, "/api/roles", exchange -> granted(exchange, "roles"));
        route(rbacServer, "/api/permissions", exchange -> granted(exchange, "permissions"));
        System.out.println("idp on localhost:9999, gateway on localhost:8888, RBAC server on localhost:6666");
    }

    static HttpServer server(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.start();
        return server;
    }

    /** Any failure of a request (bad sign, token, body or app) answers 401. */
    static void route(HttpServer server, String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception ex) {
                exchange.sendResponseHeaders(401, -1);
            } finally {
                exchange.close();
            }
        });
    }

    static void answer(HttpExchange exchange, Object body) throws Exception {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // idp server

    static void auth(HttpExchange exchange) throws Exception {
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        String uri = body.get("app").asText();
        checkSign(exchange, uri, "app=" + uri + "&host=" + exchange.getRequestHeaders().getFirst("Host")
                + "&method=POST&timestamp=" + body.get("timestamp").asLong() + "&uri=/auth/token");
        answer(exchange, tokens(uri));
    }

    static void refresh(HttpExchange exchange) throws Exception {
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        String uri = body.get("app").asText();
        String refreshToken = body.get("refreshToken").asText();
        checkSign(exchange, uri, "app=" + uri + "&host=" + exchange.getRequestHeaders().getFirst("Host")
                + "&method=POST&refreshToken=" + refreshToken + "&timestamp=" + body.get("timestamp").asLong()
                + "&uri=/auth/refresh");
        RefreshGrant grant = refreshTokens.get(refreshToken);
        if (grant == null || !grant.app().equals(uri) || grant.exp() < System.currentTimeMillis() / 1000) {
            throw new IllegalArgumentException("refresh token not given to " + uri + " or expired");
        }
        refreshTokens.remove(refreshToken);
        answer(exchange, tokens(uri));
    }

    /** The sign is base64url HMAC-SHA256 over the request's data, keyed with the app's secret. */
    static void checkSign(HttpExchange exchange, String uri, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(apps.get(uri).get("secret").asText()), "HmacSHA256"));
        String expected = Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (sign == null || !MessageDigest.isEqual(expected.getBytes(), sign.getBytes())) {
            throw new SecurityException("bad sign");
        }
    }

    /** The access token lives 10 minutes, the refresh token an hour. */
    static Map<String, Object> tokens(String uri) {
        JsonNode app = apps.get(uri);
        long now = System.currentTimeMillis() / 1000;
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, new RefreshGrant(uri, now + 3600));
        String accessToken = JWT.create().withPayload(Map.of("id", app.get("id").asLong(),
                "name", app.get("name").asText(), "iat", now, "exp", now + 600,
                "attrs", JSON.convertValue(app.get("attrs"), Map.class))).sign(idp);
        return Map.of("accessToken", accessToken, "refreshToken", refreshToken,
                "accessExp", 600, "refreshExp", 3600);
    }

    // gateway

    static void translateToken(HttpExchange exchange) throws Exception {
        String payload = JWT.require(idp).build().verify(exchange.getRequestHeaders().getFirst("x-token")).getPayload();
        Map<String, Object> claims = JSON.readValue(Base64.getUrlDecoder().decode(payload), Map.class);
        exchange.getResponseHeaders().set("x-local-token", JWT.create().withKeyId(KID).withPayload(claims).sign(gateway));
        exchange.sendResponseHeaders(200, -1);
    }

    // RBAC server

    /** What grants.json grants operator x-oid under "site/biz/app"; nothing gives []. */
    static void granted(HttpExchange exchange, String kind) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        JWT.require(idp).build().verify(headers.getFirst("x-token"));
        JsonNode granted = grants.path(headers.getFirst("x-site") + "/" + headers.getFirst("x-biz") + "/"
                + headers.getFirst("x-app")).path(headers.getFirst("x-oid")).path(kind);
        answer(exchange, granted.isMissingNode() ? List.of() : granted);
    }
}
