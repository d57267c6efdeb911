/*
 * Holds an application's credentials and server addresses, obtains an access and refresh token
 * pair from the identity server, keeps that pair fresh, and turns JWTs into Identity objects. The
 * setters configure the client, then init() builds the optional gateway key client and RBAC client
 * from the same HTTP client. getGlobalToken and getLocalToken both pass through refreshAsNeeded,
 * which picks auth() or refresh() and, with a gateway, then calls translateToLocalToken(). Reached
 * through those getters, token state is read and written under the instance lock. An empty gateway
 * or RBAC address switches that part off.
 */
package cn.com.pc.aaa;

import cn.com.pc.aaa.model.From;
import cn.com.pc.aaa.model.Identity;
import cn.com.pc.rbac.client.RbacService;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AaaClient {
    /**
     * site, biz and app are read only by getFrom(), whose result RbacClient sends as request
     * headers.
     */
    String site;
    String biz;

    String app;

    /**
     * Sent as the app value in the auth and refresh bodies, and signed as app=<uri> in both
     * signatures.
     */
    String uri;

    /**
     * Base64url text, decoded to the raw HMAC-SHA256 key on every signing call.
     */
    String appSecret;

    String idpServer;

    /**
     * The empty string selects standalone mode: no LocalKeyClient is built, and the public
     * local-token methods throw.
     */
    String gatewayServer;

    /**
     * The empty string leaves rbacClient null, so getRbacService then returns null.
     */
    String rbacServer;

    LocalKeyClient localKeyClient;

    RbacClient rbacClient;

    /**
     * Shared with the LocalKeyClient and RbacClient built in init, so all their calls go through
     * this one client.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * 凭证
     */
    private String globalToken;
    /**
     * Absolute expiry in epoch milliseconds; it starts at 0, so it counts as expired until the
     * first auth.
     */
    private long expOfGlobalToken;

    /**
     * 刷新凭证
     */
    private String refreshToken;
    /**
     * Epoch milliseconds like expOfGlobalToken; its default of 0 makes the first refreshAsNeeded
     * call take the full auth() path.
     */
    private long expOfRefreshToken;

    /**
     * 本地Auth凭证
     */
    private String localToken;

    public void setSite(String site) {
        this.site = site;
    }

    public void setBiz(String biz) {
        this.biz = biz;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setIdpServer(String idpServer) {
        this.idpServer = idpServer;
    }

    public void setGatewayServer(String gatewayServer) {
        this.gatewayServer = gatewayServer;
    }

    public void setRbacServer(String rbacServer) {
        this.rbacServer = rbacServer;
    }

    /**
     * Must run after the setters: it reads gatewayServer and rbacServer, and RbacClient copies
     * getFrom() in its constructor, so site, biz or app set later are not seen by it. A null
     * address is not equal to the empty string and so still builds the sub-client.
     */
    public void init() {
        if (!"".equals(gatewayServer)) {
            LocalKeyClient localKeyClient = new LocalKeyClient();
            localKeyClient.setGatewayServer(gatewayServer);
            localKeyClient.setHttpClient(httpClient);
            this.localKeyClient = localKeyClient;
        }

        if (!"".equals(rbacServer)) {
            this.rbacClient = new RbacClient(httpClient, rbacServer, this);
        }
    }

    /**
     * Synchronized so concurrent callers run at most one auth or refresh at a time and then read
     * the token that call just stored.
     */
    public synchronized String getGlobalToken() throws AaaException {
        refreshAsNeeded();
        return globalToken;
    }

    /**
     * Builds a new From on each call from the current site, biz and app.
     */
    public From getFrom() {
        return new From(site, biz, app);
    }

    public RbacService getRbacService() {
        return rbacClient;
    }

    /**
     * Goes through refreshAsNeeded because localToken is re-fetched only there, right after a new
     * global token is obtained; between those times the stored localToken is returned.
     */
    public synchronized String getLocalToken() throws AaaException {
        if ("".equals(gatewayServer)) {
            throw new AaaException("standalone mode without gateway server can not get local token.");
        }
        refreshAsNeeded();
        return localToken;
    }

    /**
     * Takes no lock and makes no refresh: it only passes the given token to LocalKeyClient and
     * never touches this client's own token state.
     */
    public DecodedJWT verifyLocalToken(String token) throws AaaException {
        if ("".equals(gatewayServer)) {
            throw new AaaException("standalone mode without gateway server can not verify local token.");
        }
        return localKeyClient.verify(token);
    }

    /**
     * Decodes the global token without checking its signature, so its payload is not to be
     * trusted further than its source.
     */
    public Identity translateGlobalTokenWithoutVerifySign(String xToken) {
        // Any decode or parse failure, including a missing claim, is wrapped into AaaException.
        try {
            return toIdentity(JWT.decode(xToken));
        }catch (Exception ex) {
            throw new AaaException("Error occur when translate global token to identity object.", ex);
        }
    }

    public Identity translateLocalTokenToIdentity(String token) throws AaaException {
        if ("".equals(gatewayServer)) {
            throw new AaaException("standalone mode without gateway server can not translate local token to local.");
        }

        try {
            // Verification runs before parsing, and a failure in either step comes out as one
            // AaaException.
            return toIdentity(localKeyClient.verify(token));
        }catch (Exception ex) {
            throw new AaaException("Error occur when translate local token to identity object.", ex);
        }
    }

    /**
     * Reads claims from the raw payload JSON. id, name, exp, iat and attrs must all be present, or
     * get() returns null and the call throws NullPointerException.
     */
    private Identity toIdentity(DecodedJWT jwt) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // JWT payloads are base64url encoded
        JsonNode result = objectMapper.readTree(Base64.getUrlDecoder().decode(jwt.getPayload()));
        Identity identity = new Identity();
        identity.setId(result.get("id").asLong());
        identity.setName(result.get("name").asText());
        identity.setExp(result.get("exp").asLong());
        identity.setIat(result.get("iat").asLong());

        JsonNode attrs = result.get("attrs");
        Map<String, Object> amap = new HashMap<>();
        // The map is attached before the loop, so an identity whose attrs has no fields still
        // carries an empty map.
        identity.setAttrs(amap);
        if(attrs.size() > 0) {
            // Each value is stored as text: attrs {"dept":"x","level":3} gives dept=x and
            // level="3", and a nested object or array becomes an empty string.
            for(Iterator<String> iterator = attrs.fieldNames(); iterator.hasNext();) {
                String name = iterator.next();
                identity.putAttribute(name, attrs.get(name).asText());
            }
        }

        return identity;
    }

    /**
     * Writes all four values under the lock, so a reader never sees a new access token paired with
     * an old expiry.
     */
    synchronized void updateToken(String tokenA, long expA, String tokenR, long expR) {
        this.globalToken = tokenA;
        this.expOfGlobalToken = expA;
        this.refreshToken = tokenR;
        this.expOfRefreshToken = expR;
    }

    synchronized String getRefreshToken() {
        return refreshToken;
    }

    synchronized long getExpOfRefreshToken() {
        return expOfRefreshToken;
    }

    synchronized long getExpOfGlobalToken() {
        return expOfGlobalToken;
    }

    /**
     * Sends whatever globalToken holds, so it must follow auth() or refresh(). The result comes
     * from the x-local-token response header, and a successful response without that header leaves
     * localToken null.
     */
    void translateToLocalToken() throws AaaException {
        Request request = new Request.Builder()
                .url(gatewayServer + "/gateway/translate-token")
                .header("User-Agent", "pc-aaa-client v1.0")
                .header("Content-Type", "application/json")
                .header("x-token", globalToken)
                .get()
                .build();

        try(Response response = httpClient.newCall(request).execute()) {
            if(!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response.code());
            }
            localToken = response.header("x-local-token");
        }catch (IOException ex) {
            throw new AaaException("Error occur when request gateway translate globalToken to localToken", ex);
        }
    }

    void auth() throws AaaException {
        // One timestamp in seconds goes into both the signature and the body; reading the clock
        // twice could give values a second apart.
        long timestamp = System.currentTimeMillis()/1000;
        String sign = signAuth(timestamp);
        Request request = new Request.Builder()
                .url(idpServer + "/auth/token")
                .header("User-Agent", "pc-aaa-client v1.0")
                .header("Content-Type", "application/json")
                .header("sign", sign)
                .post(RequestBody.create("{\"app\": \"" + uri + "\", \"timestamp\":" + timestamp + "}", MediaType.parse("application/json")))
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new AaaException("Error occur when auth the app tokens from idp server, response " + response);
            }

            // Get response body
            ObjectMapper objectMapper = new ObjectMapper();
            // A missing field makes get() return null and throw NullPointerException, which the
            // IOException catch below does not cover.
            JsonNode json = objectMapper.readTree(response.body().string());
            String at = json.get("accessToken").asText();
            String rt = json.get("refreshToken").asText();
            long aExp = json.get("accessExp").asLong();
            long rExp = json.get("refreshExp").asLong();

            // The server sends lifetimes in seconds. They are converted to milliseconds and added to
            // System.currentTimeMillis(), so 120 becomes now + 120000.
            long now = System.currentTimeMillis();
            updateToken(at, now + aExp*1000, rt, now + rExp*1000);
        } catch(IOException ex) {
            throw new AaaException("Error occur when auth the app tokens from idp server.", ex);
        }
    }

    /**
     * Works like auth() but signs and sends the stored refreshToken to /auth/refresh, and it
     * catches every exception, so a parse error or a missing field also becomes AaaException.
     */
    void refresh() throws AaaException {
        long timestamp = System.currentTimeMillis()/1000;
        String sign = signRefresh(timestamp);
        Request request = new Request.Builder()
                .url(idpServer + "/auth/refresh")
                .header("User-Agent", "pc-aaa-client v1.0")
                .header("Content-Type", "application/json")
                .header("sign", sign)
                .post(RequestBody.create("{\"app\": \"" + uri + "\", \"refreshToken\": \"" + refreshToken + "\", \"timestamp\": " + timestamp + "}", MediaType.parse("application/json")))
                .build();


        try (Response response = httpClient.newCall(request).execute()) {
            if(!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            // Get response body
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode json = objectMapper.readTree(response.body().string());
            String at = json.get("accessToken").asText();
            String rt = json.get("refreshToken").asText();
            long aExp = json.get("accessExp").asLong();
            long rExp = json.get("refreshExp").asLong();

            long now = System.currentTimeMillis();
            // Both tokens and both expiries are replaced, so the next refresh signs and sends the
            // newly returned refresh token.
            updateToken(at, now + aExp*1000, rt, now + rExp*1000);

        } catch(Exception ex) {
            throw new AaaException("Error occur when refresh the app tokens from idp server.", ex);
        }
    }

    String signAuth(long timestamp) throws AaaException {
        StringBuilder builder = new StringBuilder();
        byte[] key = Base64.getUrlDecoder().decode(appSecret);

        // Data Source
        builder.append("app=").append(uri)
                .append("&host=").append(idpServer.substring(idpServer.indexOf("://") + 3))
                .append("&method=").append("POST")
                .append("&timestamp=").append(timestamp)
                .append("&uri=").append("/auth/token");

        // Sign
        SecretKey secretKey = new SecretKeySpec(key, "HmacSHA256");
        try {
            Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);

            return Base64.getUrlEncoder().encodeToString(mac.doFinal(builder.toString().getBytes()));
        }catch (Exception ex) {
            throw new AaaException("Error occur when sign auth request.", ex);
        }
    }

    /**
     * Uses the same scheme as signAuth, with refreshToken=<current field> placed between method
     * and timestamp to keep the alphabetical order, and the path /auth/refresh. It reads the
     * field, so it must run before updateToken replaces it.
     */
    String signRefresh(long timestamp) throws AaaException {
        StringBuilder builder = new StringBuilder();
        byte[] key = Base64.getUrlDecoder().decode(appSecret);

        builder.append("app=").append(uri)
                .append("&host=").append(idpServer.substring(idpServer.indexOf("://") + 3))
                .append("&method=").append("POST")
                .append("&refreshToken=").append(refreshToken)
                .append("&timestamp=").append(timestamp)
                .append("&uri=").append("/auth/refresh");

        SecretKey secretKey = new SecretKeySpec(key, "HmacSHA256");
        try {
            Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);

            return Base64.getUrlEncoder().encodeToString(mac.doFinal(builder.toString().getBytes()));
        }catch (Exception ex) {
            throw new AaaException("Error occur when sign refresh request.", ex);
        }
    }

    /**
     * Not synchronized itself; the public getters call it while holding the lock. The refresh
     * token is checked first with a one-minute margin. Examples: refresh expiry now+30 s, or never
     * set, gives auth(); refresh expiry now+1 h with access expiry now+45 s gives refresh(); both
     * more than a minute away gives no call. After either call, the local token is re-fetched when
     * a gateway is set.
     */
    void refreshAsNeeded() throws AaaException {
        if("".equals(idpServer)) {
            throw new AaaException("without idp server can not get global token and local token for self.");
        }

        long now = System.currentTimeMillis();
        if (getExpOfRefreshToken() - now < 1000 * 60 * 1) {
            auth();

            if(!"".equals(gatewayServer)) {
                translateToLocalToken();
            }
        }else if (getExpOfGlobalToken() - now < 1000 * 60 * 1) {
            refresh();

            if(!"".equals(gatewayServer)) {
                translateToLocalToken();
            }
        }
    }

    /**
     * Demo that sets fields directly, without init(), authenticates and prints the pair, then
     * waits ten seconds and forces refresh() so the second pair can be compared with the first.
     */
    public static void main(String[] args) throws Exception {
        AaaClient client = new AaaClient();

        client.app = "aaa-a";
        client.appSecret = "REPLACE_WITH_APP_SECRET";
        client.idpServer = "http://localhost:9999";
        client.uri = "x.y.aaa-a";

        client.auth();
        // refreshAsNeeded makes no further call here while both new expiries are more than a
        // minute away.
        String token = client.getGlobalToken();
        String rToken = client.getRefreshToken();
        System.out.println("token: " + token);
        System.out.println("rToken: " + rToken);

        // Wait 10 seconds before refreshing
        Thread.sleep(10000);
        client.refresh();

        token = client.getGlobalToken();
        rToken = client.getRefreshToken();
        System.out.println("token: " + token);
        System.out.println("rToken: " + rToken);
    }
}
