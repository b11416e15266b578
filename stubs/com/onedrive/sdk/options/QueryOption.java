/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. A request's query option.
 */
package com.onedrive.sdk.options;

public class QueryOption {
    private final String mName;
    private final String mValue;

    public QueryOption(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
