/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. A user.
 */
package com.box.androidsdk.content.models;

public class BoxUser {
    private final String mLogin;
    private final String mName;

    public BoxUser(String login, String name) {
        mLogin = login;
        mName = name;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getName() {
        return mName;
    }
}
