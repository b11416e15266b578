/*
 * Queries the access-control lists for a set of key ids and flattens the reply into users, groups
 * and per-key permissions. fetchQueryPermission either sends a real request or builds a local
 * error Response, then parsePermission walks the "acls" array and fills three lists that become
 * one QueryResponseEntity. isSuccess turns true only when the reply body holds an "acls" array;
 * otherwise the last entry of "errors" is kept in errCode and errMessage. The lists are only
 * appended to, so reusing an instance mixes results from several calls.
 */
package com.selnenia.ddgmobilesdk;

import android.text.TextUtils;

import com.selnenia.ddgmobilesdk.data.entity.GroupEntity;
import com.selnenia.ddgmobilesdk.data.entity.PermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.QueryResponseEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchQueryPermissionApi {

    private static final String TAG = FetchQueryPermissionApi.class.getName();
    private QueryResponseEntity queryResponseEntity;
    private boolean isSuccess = false;
    private int errCode;
    private String errMessage;
    private List<UserEntity> userEntity = new ArrayList<>();
    private List<GroupEntity> groupEntities = new ArrayList<>();
    private List<PermissionEntity> permissionEntityList = new ArrayList<>();

    public QueryResponseEntity getQueryResponseEntity() {

        return queryResponseEntity;
    }

    public boolean isSuccess() {

        return isSuccess;
    }

    public void fetchQueryPermission(List<String> keyIdList) {

        Response res = null;
        // A null or empty id list never reaches the network and yields code 50051; being offline
        // yields 50002.
        if (keyIdList != null && keyIdList.size() > 0) {
            if (SdkUtils.isNetworkAvailable()) {
                res = SdkSession.getSdkSession().getApiProvider().checkPermission(keyIdList);
            } else {
                res = new Response(50002);
            }
        } else {
            res = new Response(50051);
        }

        if (!res.isSuccess()) {
            // Only code 50022 is rewritten, to 50021; every other failure keeps its original
            // Response.
            if (res.getErrorCode() == 50022)
                res = new Response(50021);

        }

        if (res != null) {
            if (res.isSuccess()) {
                String apiResponse = (String) res.getResponseData();
                parsePermission(apiResponse);
                // Built even when the reply held only "errors"; in that case all three lists are
                // empty and isSuccess stays false.
                queryResponseEntity = new QueryResponseEntity(userEntity, groupEntities, permissionEntityList);
            } else {

                int code = res.getErrorCode();
                String errorMessage = res.getErrorMessage();
                String httpErrMessage = (String) res.getResponseData();
                AppLogger.errorLog(TAG, "Fetch query permission error code :" + code);
                AppLogger.errorLog(TAG, "Fetch query permission error message :" + errorMessage);
                AppLogger.errorLog(TAG, "Fetch query permission error body :" + httpErrMessage);
            }
        }
    }

    /**
     * Parse failures are only logged; if one happens inside parseACLS, isSuccess is already true
     * and the lists keep the entries added so far.
     */
    private void parsePermission(String apiResponse) {
        try {
            JSONObject jsonObject = new JSONObject(apiResponse);
            JSONArray queryArray = jsonObject.optJSONArray("acls");
            JSONArray errorArray = jsonObject.optJSONArray("errors");

            if (queryArray != null) {
                isSuccess = true;
                parseACLS(queryArray);
            } else {
                isSuccess = false;
                parseError(errorArray);
            }

        } catch (Exception e) {
            AppLogger.errorLog(TAG, e.getMessage());
        }

    }

    private void parseACLS(JSONArray queryArray) throws JSONException {
        int arraySize = queryArray != null ? queryArray.length() : 0;

        for (int i = 0; i < arraySize; i++) {
            // getJSONObject throws for an element that is not an object, which aborts the rest of
            // the parse.
            JSONObject obj = queryArray.getJSONObject(i);
            parsePermissionObj(obj);
        }
    }

    /**
     * Turns each ACL entry of one key into an identity plus a PermissionEntity; the id goes in the
     * user slot or the group slot depending on "type", and entries of any other type are dropped.
     * Example: {"type":"Group","id":"g1","access":"read"} under key "k1" adds GroupEntity("g1",
     * "") and PermissionEntity("k1", null, "g1", "READ", false). A user or group with access to
     * several keys is added once per key, since duplicates are kept.
     */
    private void parsePermissionObj(JSONObject obj) {
        if (obj != null) {
            String keyId = obj.optString("key_id");
            JSONArray aclArray = obj.optJSONArray("acl");
            if (aclArray != null && aclArray.length() > 0) {
                for (int i = 0; i < aclArray.length(); i++) {
                    JSONObject aclObj = aclArray.optJSONObject(i);
                    String userId = aclObj.optString("id");
                    String type = aclObj.optString("type");
                    String name = aclObj.optString("name");
                    String accessPermission = aclObj.optString("access");
                    boolean isOwner = aclObj.optBoolean("owner");
                    // An access value spelled null in any case, which optString also returns for a
                    // JSON null, counts as FULL access; a missing field stays an empty string.
                    if (accessPermission == null || !TextUtils.isEmpty(accessPermission) && accessPermission.equalsIgnoreCase("null")) {
                        accessPermission = "FULL";
                    }

                    // Uppercasing lets callers compare access names regardless of the server's
                    // casing.
                    if (!TextUtils.isEmpty(accessPermission))
                        accessPermission = accessPermission.toUpperCase();

                    if (type != null) {
                        if (type.equalsIgnoreCase("user")) {
                            userEntity.add(new UserEntity(userId, name));
                            permissionEntityList.add(new PermissionEntity(keyId, userId, null, accessPermission, isOwner));
                        } else if (type.equalsIgnoreCase("group")) {
                            groupEntities.add(new GroupEntity(userId, name));
                            permissionEntityList.add(new PermissionEntity(keyId, null, userId, accessPermission, isOwner));
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks every error entry, but only the last entry's code and message remain in the fields
     * afterwards.
     */
    private void parseError(JSONArray errorArray) {
        int arraySize = errorArray != null ? errorArray.length() : 0;
        for (int i = 0; i < arraySize; i++) {
            JSONObject errObj = errorArray.optJSONObject(i);
            int errCode = errObj.optInt("code");
            String errMsg = errObj.optString("message");
            String keyId = errObj.optString("key_id");
            String hash = errObj.optString("hash");
            int type = errObj.optInt("key_type");
            int restriction = errObj.optInt("key_restriction");

            this.errCode = errCode;
            this.errMessage = errMsg;

        }

    }
}
