/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. The drive's requests.
 */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

public class DriveRequestBuilder {
    private final OneDriveClient mClient;

    DriveRequestBuilder(OneDriveClient client) {
        mClient = client;
    }

    public ItemRequestBuilder getRoot() {
        return new ItemRequestBuilder(mClient, OneDriveClient.ROOT_ID, null);
    }

    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(mClient, id, null);
    }

    public DriveRequest buildRequest() {
        return new DriveRequest();
    }

    public class DriveRequest {
        public Drive get() {
            boolean business = "business".equals(mClient.mStore.account);
            JsonObject user = new JsonObject();
            user.addProperty("displayName", business ? "Business Stand-in" : "Personal Stand-in");
            JsonObject owner = new JsonObject();
            owner.add("user", user);
            JsonObject raw = new JsonObject();
            raw.addProperty("id", mClient.mStore.rootId);
            raw.addProperty("driveType", business ? "business" : "personal");
            raw.add("owner", owner);
            return new Drive(raw);
        }
    }
}
