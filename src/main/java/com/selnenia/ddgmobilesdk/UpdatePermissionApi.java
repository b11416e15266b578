/*
 * Sends a permission change for a set of key ids to the session's API provider and turns the JSON
 * reply into result lists. updatePermissions first checks that key ids were given and that the
 * network is up, and only then calls the provider. handleResponse either logs a failure or passes
 * the body to parseResponse, which fills the user, group and permission lists and the error list.
 * Callers read isSuccess, getErrors and the list getters after updatePermissions returns; the
 * lists are only appended to, so one instance gathers the results of every call made on it.
 */
package com.selnenia.ddgmobilesdk;

import android.text.TextUtils;

import com.selnenia.ddgmobilesdk.data.DataRepository;
import com.selnenia.ddgmobilesdk.data.entity.GroupEntity;
import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.PermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePermissionApi {
	private final static String TAG = UpdatePermissionApi.class.getName();
	/**
	 * Set only when a successful reply carries an "acls" array; a reply with only "errors" leaves
	 * it false.
	 */
	private boolean isSuccess = false;
	private HashMap<String, String> deletedUserkeyMap = new HashMap<String, String>();
	private HashMap<String, String> deletedGroupkeyMap = new HashMap<String, String>();
	private List<PermissionEntity> permissionEntityList = new ArrayList<PermissionEntity>();
	private List<UserEntity> userEntityList = new ArrayList<UserEntity>();
	private List<GroupEntity> groupEntityList = new ArrayList<GroupEntity>();
	/**
	 * Stays null until a local check fails or the reply has an "errors" array; each of those
	 * replaces the whole list.
	 */
	private List<ErrorEntity> errorEntityList;

	public List<PermissionEntity> getPermissionEntityList() {
		return permissionEntityList;
	}

	public List<UserEntity> getUserEntityList() {
		return userEntityList;
	}

	/**
	 * Indicates, if the update Permission operation was successful
	 * 
	 * @return true, if operation was successful
	 */
	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * Returns the list of Error Entity List
	 * 
	 * @return the list of Error Entity list
	 * 
	 */
	public List<ErrorEntity> getErrors() {
		return errorEntityList;
	}

	/**
	 * Updates the permissions to the users and groups
	 * 
	 * @param userKeyList
	 *            list of user keys
	 * @param groupKeyList
	 *            list of group keys
	 * @param permissionEntity
	 *            list of GroupPermissionEntity objects
	 * @param keyIds
	 *            list of ids
	 * 
	 */

	public void updatePermissions(List<String> userKeyList, List<String> groupKeyList, List<GroupPermissionEntity> permissionEntity, List<String> keyIds) {
		// A null result means both checks passed; otherwise the returned Response carries the
		// error code recorded below.
		Response errorResponse = validateKeys(keyIds);
		if (errorResponse == null) {
			errorResponse = SdkSession.getSdkSession().getApiProvider().updatePermissions(userKeyList, groupKeyList, permissionEntity, keyIds);
			handleResponse(errorResponse);
		} else {
			// A local failure is reported as one ErrorEntity with an empty key id and the other
			// fields blank or zero, so callers read it the same way as a server error.
			errorEntityList = new ArrayList<ErrorEntity>(1);
			errorEntityList.add(new ErrorEntity("", errorResponse.getErrorCode(), errorResponse.getErrorMessage(), 0, "", "", "", ""));
		}
	}

	private Response validateKeys(List<String> keyArray) {
		// A null or empty key list gives error code 50051 without checking the network.
		if (keyArray == null || keyArray.size() <= 0) {
			return new Response(50051);
		}

		return validateNetwork();
	}

	private Response validateNetwork() {
		if (SdkUtils.isNetworkAvailable()) {
			return null;
		}
		return new Response(50002);
	}

	private void handleResponse(Response errorResponse) {
		// A failed reply with code 50022 is replaced by a fresh Response with code 50021, which
		// then takes the logging branch below.
		if (!errorResponse.isSuccess() && errorResponse.getErrorCode() == 50022) {
			errorResponse = new Response(50021);
		}
		if (errorResponse != null) {
			if (errorResponse.isSuccess()) {
				String body = (String) errorResponse.getResponseData();
				parseResponse(body);
			} else {
				int errorCode = errorResponse.getErrorCode();
				String message = errorResponse.getErrorMessage();
				String body = (String) errorResponse.getResponseData();
				AppLogger.errorLog(TAG, "Fetch query permission error code :" + errorCode);
				AppLogger.errorLog(TAG, "Fetch query permission error message :" + message);
				AppLogger.errorLog(TAG, "Fetch query permission error body :" + body);
			}
		}
	}

	private void parseResponse(String body) {
		try {
			// Any parse error is caught below and only logged, so whatever was parsed before it
			// stays in the lists.
			JSONObject jsObj = new JSONObject(body);
			JSONArray jArray = jsObj.optJSONArray("acls");
			JSONArray jErrorArray = jsObj.optJSONArray("errors");
			if (jArray != null) {
				// Set as soon as the array exists, before its entries are parsed.
				isSuccess = true;
				parseACLS(jArray);
			}

			if (jErrorArray != null) {
				parseError(jErrorArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.errorLog(TAG, e.getMessage());
		}
	}

	private void parseACLS(JSONArray jArray) throws JSONException {
		int length = (jArray != null) ? jArray.length() : 0;
		for (int i = 0; i < length; i++) {
			JSONObject jsonObject = jArray.getJSONObject(i);
			parsePermissionObj(jsonObject);
		}
	}

	private void parsePermissionObj(JSONObject jsonObject) {
		if (jsonObject != null) {
			// Example: key_id "k1" with the acl entry {id "u1", access "READ", action "ADD",
			// username "n"}, where u1 is not a group, gives UserEntity(u1, n) and
			// PermissionEntity(k1, u1, null, READ, false).
			String keyId = jsonObject.optString("key_id");
			JSONArray jArray = jsonObject.optJSONArray("acl");
			if (jArray != null && jArray.length() > 0) {
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject object = jArray.optJSONObject(i);
					String id = object.optString("id");
					String access = object.optString("access");
					String actionStr = object.optString("action");
					String userName = null;
					try {
						// A missing username throws here and leaves the name null; the entry is
						// still processed.
						userName = object.getString("username");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Object type = object.optString("type");
					// Entries with no action are skipped, and actions other than add or delete, in
					// any letter case, are ignored.
					if (!TextUtils.isEmpty(actionStr)) {
						// Whether the id is a group is decided by the local repository, not by the
						// reply's type field.
						boolean isGroup = DataRepository.getInstance().isGroup(id);
						if (!isGroup) {
							if (actionStr.equalsIgnoreCase("add")) {
								userEntityList.add(new UserEntity(id, userName));
								permissionEntityList.add(new PermissionEntity(keyId, id, null, access, false));
							} else if (actionStr.equalsIgnoreCase("delete")) {
								// Keyed by key id, so a second delete for the same key replaces
								// the earlier id.
								deletedUserkeyMap.put(keyId, id);
							}
						} else {
							if (actionStr.equalsIgnoreCase("add")) {
								groupEntityList.add(new GroupEntity(id, userName));
								// Group grants are always stored with access FULL, whatever the
								// reply's access says.
								permissionEntityList.add(new PermissionEntity(keyId, null, id, "FULL", false));
							} else if (actionStr.equalsIgnoreCase("delete")) {
								deletedGroupkeyMap.put(keyId, id);
							}
						}
					}
				}
			}
		}

	}

	private void parseError(JSONArray jErrorArray) {
		int length = (jErrorArray != null) ? jErrorArray.length() : 0;
		errorEntityList = new ArrayList<ErrorEntity>(length);
		for (int index = 0; index < length; index++) {
			JSONObject jsonObject = jErrorArray.optJSONObject(index);
			// Missing fields fall back to 0 or an empty string through the opt getters.
			int errorCode = jsonObject.optInt("code");
			String message = jsonObject.optString("message");
			String keyId = jsonObject.optString("key_id");
			String hash = jsonObject.optString("hash");
			int keyType = jsonObject.optInt("key_type");
			int keyRestriction = jsonObject.optInt("key_restriction");
			String userIdOrgId = jsonObject.optString("id");
			String userOrgName = jsonObject.optString("name");
			String actionType = jsonObject.optString("type");
			String action = jsonObject.optString("action");
			errorEntityList.add(new ErrorEntity(keyId, errorCode, message, keyRestriction, userIdOrgId, userOrgName, actionType, action));
		}
	}
}
