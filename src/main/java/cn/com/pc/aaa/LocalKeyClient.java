/*
 * Turns a token string into a verified DecodedJWT. verify decodes the header without checking it,
 * looks up the RSA key for its kid in publicKeys, and on a miss calls fetchPublicKeys once and
 * looks again. fetchPublicKeys swaps in the whole map that the gateway lists, so a kid the gateway
 * stops listing is dropped. gatewayServer and httpClient must be set through the setters before
 * the first fetch.
 */
package cn.com.pc.aaa;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Verifies local tokens (RS256 JWTs) with the gateway's public keys. The keys are fetched from
 * the gateway, kept by their "kid", and fetched again when a token names a kid not held yet.
 */
public class LocalKeyClient {
    String gatewayServer;

    OkHttpClient httpClient;

    /**
     * Replaced whole and never changed after assignment, so verify can read it without a lock and
     * sees either the old or the new complete map; volatile makes the new map visible to other
     * threads.
     */
    private volatile Map<String, RSAPublicKey> publicKeys = new HashMap<>();

    public void setGatewayServer(String gatewayServer) {
        this.gatewayServer = gatewayServer;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * A bad signature, an expired token or an unknown key id throws AaaException.
     */
    public DecodedJWT verify(String token) throws AaaException {
        try {
            // Parses without checking the signature; a malformed token throws a
            // JWTVerificationException subclass, which the catch below wraps.
            DecodedJWT jwt = JWT.decode(token);
            RSAPublicKey publicKey = publicKeys.get(jwt.getKeyId());
            if (publicKey == null) {
                // An AaaException from a failed fetch passes straight out, since the catch handles
                // only JWTVerificationException.
                fetchPublicKeys();
                publicKey = publicKeys.get(jwt.getKeyId());
            }
            if (publicKey == null) {
                throw new AaaException("Unknown key id of local token: " + jwt.getKeyId());
            }
            // Only the public key is needed to verify; the library also rejects an expired token
            // here.
            return JWT.require(Algorithm.RSA256(publicKey, null)).build().verify(jwt);
        } catch (JWTVerificationException ex) {
            throw new AaaException("Error occur when verify local token.", ex);
        }
    }

    /**
     * synchronized, so concurrent misses fetch one after another rather than at once.
     */
    synchronized void fetchPublicKeys() throws AaaException {
        Request request = new Request.Builder()
                .url(gatewayServer + "/gateway/public-keys")
                .header("User-Agent", "pc-aaa-client v1.0")
                .get()
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // Turns a non-2xx answer into an IOException so the one catch below wraps it.
                throw new IOException("Unexpected code " + response);
            }

            // {"<kid>": "<base64 of the X.509-encoded RSA public key>", ...}
            JsonNode body = new ObjectMapper().readTree(response.body().string());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            Map<String, RSAPublicKey> keys = new HashMap<>();
            for (Iterator<String> iterator = body.fieldNames(); iterator.hasNext();) {
                String kid = iterator.next();
                byte[] encoded = Base64.getDecoder().decode(body.get(kid).asText());
                keys.put(kid, (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(encoded)));
            }
            // Assigned only after every entry has parsed, so a failure partway keeps the old keys.
            // An empty body gives an empty map, and every later verify then fetches again.
            publicKeys = keys;
        } catch (IOException | GeneralSecurityException ex) {
            throw new AaaException("Error occur when request public keys from gateway.", ex);
        }
    }
}
