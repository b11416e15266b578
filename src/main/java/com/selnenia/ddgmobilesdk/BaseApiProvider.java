package com.selnenia.ddgmobilesdk;

import android.content.SharedPreferences;

import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of a DG server (on-premises or SaaS): sign-in, policy, keys and audit. The key access,
 * reset and sharing calls are the same on both servers and are made here through the subclass's
 * apiCall, as JSON POSTs under the target URL (SaaS: under its "/jwt" device paths), answered
 * with 200 and a JSON body:
 * - /key/check_access {"key_ids":[..]}: {"denied":{"keyId":"reason",..}}, empty when all are allowed
 * - /key/reset_permission {"key_ids":[..]}: {"cot_enabled":bool,"key_ids":[the keys cleared]}
 * - /acl/query {"key_ids":[..]}: {"acls":[{"key_id","acl":[{"id","type","name","access","owner"}]}],"errors":[..]}
 * - /acl/groups {}: [{"id","name"},..]
 * - /acl/update {"key_ids":[..],"acl":[{"username" or "id","type":"user"/"group","access","action":"add"/"delete"}]}:
 *   {"acls":[{"key_id","acl":[{"id","username","type","access","action"}]}],"errors":[{"code","message","key_id",..}]}
 */
abstract class BaseApiProvider {

    enum METHOD {
        GET, POST
    }

    private SharedPreferences mSharedPrefs;

    /**
     * The provider's own encrypted store, one per provider kind.
     */
    protected SharedPreferences getSharedPrefs() {
        if (mSharedPrefs == null) {
            mSharedPrefs = new SdkSharedPreferences("sdkpref_" + getTag());
        }
        return mSharedPrefs;
    }

    protected String getApiEndpoint(String path) {
        return getTargetUrl() + path;
    }

    public abstract boolean recreateApiSession();

    public abstract void logout();

    protected abstract boolean isValidToken();

    protected abstract String getTag();

    protected abstract String getTargetUrl();

    protected abstract BaseResponse apiCall(METHOD method, String url, String jsonBody);

    public abstract Response authenticateUsingCredentials(String serverAddr, String username, String password);

    public abstract Response authenticateUsingToken();

    protected abstract void blacklistUser(Response response);

    public abstract Response retrievePolicy();

    public abstract Response createBatchKeys(int batchSize, boolean forCache);

    public abstract Response retrieveKey(String keyId);

    public abstract Response retrieveKeyFromServer(String keyId);

    public abstract Response escrowOfflineKeys(Map<String, String> keyDetails);

    public abstract Response requestKeysAccess(String[] encryptionKeys, String[] signingKeys, String[] fileNames);

    public abstract boolean uploadAuditLog();

    protected abstract void getErrorStringFromApiResponse(Response response, String body);

    public abstract String getServerEntUid();

    public abstract String getDeviceUid();

    public abstract boolean isExternalUser();

    public abstract String getCustomSupportDialogText();

    public abstract boolean isSaas();

    /**
     * Keeps a key made on the device where the provider needs it besides the key cache. Only
     * SaaS masks keys.
     */
    public void createOpaqueKeyLocally(String keyId, byte[] keyData) {
    }

    /**
     * Whether the server shares documents by chain of trust, as it said in its last answer to
     * resetKeyPermission.
     */
    public boolean isCOTEnabledServer() {
        return getSharedPrefs().getBoolean("cot_enabled", false);
    }

    /**
     * Asks whether the user may open documents of these keys. On refusal the data holds the
     * refused key ids, each with the server's reason.
     */
    public Response checkAccess(List<String> keyIdList) {
        Response response = post("/key/check_access", new JSONObject(), "key_ids", keyIdList);
        if (!response.isSuccess()) {
            return response;
        }
        try {
            JSONObject denied = new JSONObject((String) response.getResponseData()).optJSONObject("denied");
            if (denied != null && denied.length() > 0) {
                HashMap<String, String> deniedKeys = new HashMap<>();
                Iterator<String> keys = denied.keys();
                while (keys.hasNext()) {
                    String keyId = keys.next();
                    deniedKeys.put(keyId, denied.optString(keyId));
                }
                Response refused = new Response(50022);
                refused.setResponseData(deniedKeys);
                return refused;
            }
            return new Response(true, null);
        } catch (Exception e) {
            Response failed = new Response();
            failed.setFailureWithMessage(50004, e.getMessage());
            return failed;
        }
    }

    /**
     * Sends the keys whose permissions were reset locally. The data of a success is the set of
     * keys the server has cleared; its answer also says whether it is a COT server.
     */
    public Response resetKeyPermission(Set<String> keyIds) {
        Response response = post("/key/reset_permission", new JSONObject(), "key_ids", keyIds);
        if (!response.isSuccess()) {
            return response;
        }
        Set<String> cleared = new HashSet<>();
        try {
            JSONObject answer = new JSONObject((String) response.getResponseData());
            getSharedPrefs().edit().putBoolean("cot_enabled", answer.optBoolean("cot_enabled")).apply();
            JSONArray keys = answer.optJSONArray("key_ids");
            for (int i = 0; keys != null && i < keys.length(); i++) {
                cleared.add(keys.getString(i));
            }
        } catch (Exception e) {
            Response failed = new Response();
            failed.setFailureWithMessage(50004, e.getMessage());
            return failed;
        }
        return new Response(true, cleared);
    }

    /**
     * The users and groups allowed on each key; the data is the server's JSON ("acls", "errors").
     */
    public Response checkPermission(List<String> keyIdList) {
        return post("/acl/query", new JSONObject(), "key_ids", keyIdList);
    }

    /**
     * All groups of the tenant; the data is the server's JSON array of {id, name}.
     */
    public Response getAllGroups() {
        return post("/acl/groups", new JSONObject(), null, null);
    }

    /**
     * Adds users (by e-mail), removes users (by id) and sets or removes group permissions on the
     * given keys. The data is the server's JSON ("acls" with the applied actions, "errors").
     */
    public Response updatePermissions(List<String> usersToAdd, List<String> usersToDelete,
                                      List<GroupPermissionEntity> groupPermissions, List<String> keyIds) {
        JSONArray acl = new JSONArray();
        try {
            if (usersToAdd != null) {
                for (String user : usersToAdd) {
                    acl.put(new JSONObject().put("username", user).put("type", "user").put("action", "add"));
                }
            }
            if (usersToDelete != null) {
                for (String user : usersToDelete) {
                    acl.put(new JSONObject().put("id", user).put("type", "user").put("action", "delete"));
                }
            }
            if (groupPermissions != null) {
                for (GroupPermissionEntity group : groupPermissions) {
                    String access = group.getAccessLevel();
                    acl.put(new JSONObject().put("id", group.getGroupId()).put("type", "group")
                            .put("access", access == null ? JSONObject.NULL : access)
                            .put("action", access == null ? "delete" : "add"));
                }
            }
            return post("/acl/update", new JSONObject().put("acl", acl), "key_ids", keyIds);
        } catch (Exception e) {
            return new Response(50005);
        }
    }

    /**
     * POSTs the body (with the ids under idsName) and returns the answer's body as the data of a
     * success, or the server's error.
     */
    private Response post(String path, JSONObject body, String idsName, java.util.Collection<String> ids) {
        if (!isValidToken()) {
            return new Response(50011);
        }
        try {
            if (idsName != null) {
                body.put(idsName, new JSONArray(ids == null ? new HashSet<String>() : ids));
            }
        } catch (Exception e) {
            return new Response(50005);
        }
        BaseResponse httpResponse = apiCall(METHOD.POST, getApiEndpoint((isSaas() ? "/jwt" : "") + path), body.toString());
        Response response = new Response();
        if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return new Response(true, httpResponse.getMessage());
        } else if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            blacklistUser(response);
        } else if (httpResponse.getResponseCode() == 50005) {
            response.setFailureWithMessage(50005, httpResponse.getMessage());
        } else {
            response.setErrorCode(50004);
            getErrorStringFromApiResponse(response, httpResponse.getErrorMessage() != null
                    ? httpResponse.getErrorMessage() : httpResponse.getMessage());
            response.setResponseData(httpResponse.getMessage());
        }
        return response;
    }
}
