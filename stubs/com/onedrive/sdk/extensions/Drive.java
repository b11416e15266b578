/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. The account's drive.
 */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

public class Drive {
    private final JsonObject mRaw;

    Drive(JsonObject raw) {
        mRaw = raw;
    }

    public JsonObject getRawObject() {
        return mRaw;
    }
}
