/*
 * Implements RbacService by fetching an operator's roles and permissions from the RBAC server over
 * HTTP and caching the parsed lists. Each request carries the owning AaaClient's current global
 * token, which may first set off an auth or refresh. It also carries the site, biz and app copied
 * at construction, plus the operator id. Both lookups share one cache and are told apart by key
 * prefix, so a cached value's type follows from its key.
 */
package cn.com.pc.aaa;

import cn.com.pc.aaa.model.From;
import cn.com.pc.rbac.client.RbacService;
import cn.com.pc.rbac.client.model.Operation;
import cn.com.pc.rbac.client.model.Permission;
import cn.com.pc.rbac.client.model.Resource;
import cn.com.pc.rbac.client.model.Role;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RbacClient implements RbacService {
    /**
     * At most 10000 entries, each dropped 5 minutes after it was written, so a role or permission
     * change on the server can take up to 5 minutes to show.
     */
    Cache<String, Object> cache = Caffeine.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    OkHttpClient httpClient;
    String rbacServer;

    From from;

    AaaClient aaaClient;

    /**
     * Copies getFrom() once, so site, biz and app must be set on aaaClient before this constructor
     * runs.
     */
    public RbacClient(OkHttpClient httpClient, String rbacServer, AaaClient aaaClient) {
        this.httpClient = httpClient;
        this.rbacServer = rbacServer;
        this.aaaClient = aaaClient;
        from = aaaClient.getFrom();
    }

    @Override
    public List<Role> listRolesOf(Long operatorId) {
        // The key is the prefix plus the id: operator 3231 gives roles:3231, kept apart from that
        // operator's permissions entry.
        String cacheKey = "roles:" + operatorId;
        // Caffeine returns null and stores nothing when the mapping function yields null, so this
        // is a plain lookup; two concurrent misses both call the server, and the later put wins.
        Object cacheObject = cache.get(cacheKey, key -> null);
        if(cacheObject != null) {
            // The cast holds because only this method puts roles: keys, always with a List<Role>.
            return (List<Role>) cacheObject;
        }

        Request request = new Request.Builder()
                .url(rbacServer + "/api/roles")
                .header("User-Agent", "pc-aaa-client v1.0")
                .header("Content-Type", "application/json")
                .header("x-token", aaaClient.getGlobalToken())
                .header("x-site", from.getSite())
                .header("x-biz", from.getBiz())
                .header("x-app", from.getApp())
                .header("x-oid", operatorId.toString())
                .get()
                .build();

        try(Response response = httpClient.newCall(request).execute()) {

            if(!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            List<Role> result = new ArrayList<>();
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode body = objectMapper.readTree(response.body().string());

            // A body that is not a JSON array gives an empty list, which is cached like any other
            // result, so the server is not asked again for 5 minutes.
            if(body.isArray()) {
                for(JsonNode node : body) {
                    String name = node.get("name").asText();
                    result.add(Role.builder().name(name).build());
                }
            }

            cache.put(cacheKey, result);
            return result;

        }catch (IOException ex) {
            // Non-2xx statuses, network errors and malformed JSON all arrive here as IOException
            // and leave as AaaException.
            throw new AaaException("Error occur when request public keys from gateway.", ex);
        }
    }

    @Override
    public List<Permission> listPermissionsOfOperator(Long operatorId) {
        // Same lookup, request and caching flow as listRolesOf, under the permissions: prefix.
        String cacheKey = "permissions:" + operatorId;
        Object cacheObject = cache.get(cacheKey, key -> null);
        if(cacheObject != null) {
            return (List<Permission>) cacheObject;
        }

        Request request = new Request.Builder()
                .url(rbacServer + "/api/permissions")
                .header("User-Agent", "pc-aaa-client v1.0")
                .header("Content-Type", "application/json")
                .header("x-token", aaaClient.getGlobalToken())
                .header("x-site", from.getSite())
                .header("x-biz", from.getBiz())
                .header("x-app", from.getApp())
                .header("x-oid", operatorId.toString())
                .get()
                .build();

        try(Response response = httpClient.newCall(request).execute()) {

            if(!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            List<Permission> result = new ArrayList<>();
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode body = objectMapper.readTree(response.body().string());

            if(body.isArray()) {
                for(JsonNode node : body) {
                    // Expected element shape:
                    // {"resource":{"name":...},"operations":[{"name":...}]}; only the names are
                    // kept, and the cast needs operations to be a JSON array.
                    JsonNode resourceNode = node.get("resource");
                    ArrayNode operationsNode = (ArrayNode) node.get("operations");
                    List<Operation> operationList = new ArrayList<>();
                    for(JsonNode operationNode : operationsNode) {
                        operationList.add(Operation.builder().name(operationNode.get("name").asText()).build());
                    }

                    // Permissions and their operations keep the order of the response arrays.
                    result.add(Permission.builder()
                            .resource(Resource.builder().name(resourceNode.get("name").asText()).build())
                            .operations(operationList)
                            .build());
                }
            }

            cache.put(cacheKey, result);
            return result;

        }catch (IOException ex) {
            throw new AaaException("Error occur when request public keys from gateway.", ex);
        }
    }

    /**
     * Demo that asks the RBAC server on localhost:6666 for operator 3231 and prints each role and
     * permission, building RbacClient directly rather than through init().
     */
    public static void main(String[] args) {
        String rbacServer = "http://localhost:6666";
        OkHttpClient httpClient = new OkHttpClient();

        AaaClient aaaClient = new AaaClient();
        aaaClient.setSite("pc");
        aaaClient.setBiz("content");
        aaaClient.setApp("content-platform");
        aaaClient.setUri("p.ctt.pcp");

        // Built after the setters, because the constructor copies site, biz and app.
        RbacClient rbacClient = new RbacClient(httpClient, rbacServer, aaaClient);
        List<Role> roleList = rbacClient.listRolesOf(3231L);
        for(Role role: roleList) {
            System.out.println(role);
        }

        List<Permission> permissionList = rbacClient.listPermissionsOfOperator(3231L);
        for(Permission permission: permissionList) {
            System.out.println(permission);
        }
    }
}
