/*
 * Fetches the group list through the session's API provider and turns the JSON reply into
 * GroupEntity objects. Callers run fetchGroups first, then read isSuccess and getGroupList. The
 * list is only appended to, so repeated calls on one instance accumulate entries.
 */
package com.selnenia.ddgmobilesdk;

import com.selnenia.ddgmobilesdk.data.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchGroupsApi {

    private static final String TAG = FetchGroupsApi.class.getName();
    private String errMessage;
    private List<GroupEntity> groupEntityList = new ArrayList<>();
    private boolean isSuccess = false;

    public List<GroupEntity> getGroupList() {

        return groupEntityList;
    }

    public boolean isSuccess() {

        return isSuccess;
    }

    public void fetchGroups() {
        Response res = null;
        // Without a network the request is skipped and a local Response with code 50002 takes its
        // place, so it follows the same error path.
        if (SdkUtils.isNetworkAvailable()) {
            res = SdkSession.getSdkSession().getApiProvider().getAllGroups();
        } else {
            res = new Response(50002);
        }
        if (res != null) {
            if (res.isSuccess()) {
                // Set before parsing; parseGroups sets it back to false if the body is not a valid
                // array.
                isSuccess = true;
                String apiResponse = (String) res.getResponseData();
                parseGroups(apiResponse);
            } else {
                isSuccess = false;
                int code = res.getErrorCode();
                this.errMessage = res.getErrorMessage();
                String httpErrMessage = (String) res.getResponseData();
                AppLogger.errorLog(TAG, "Fetch query permission error code :" + code);
                AppLogger.errorLog(TAG, "Fetch query permission error message :" + errMessage);
                AppLogger.errorLog(TAG, "Fetch query permission error body :" + httpErrMessage);
            }
        }
    }

    private void parseGroups(String groupString) {
        try {

            // Expects a JSON array of objects with "id" and "name"; a missing field becomes an
            // empty string through optString. If an element is not an object, the exception stops
            // the loop and entries already added stay in the list.
            JSONArray groupArray = new JSONArray(groupString);
            int arraySize = groupArray.length();
            if (arraySize == 0) {
                return;
            }
            for (int i = 0; i < arraySize; i++) {
                JSONObject jsonObject = groupArray.getJSONObject(i);
                String _id = jsonObject.optString("id");
                String name = jsonObject.optString("name");

                groupEntityList.add(new GroupEntity(_id, name));
            }


        } catch (Exception e) {
            isSuccess = false;
            AppLogger.errorLog(TAG, e.getMessage());
        }
    }
}
