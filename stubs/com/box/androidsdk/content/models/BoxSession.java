/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. A session: authenticate() is the sign-in stand-in; it approves the account standin.box.user (default user@standin.local) at once and reports to the listener set at that time, on the main thread.
 */
package com.box.androidsdk.content.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.selnenia.standin.store.ItemStore;

import java.util.UUID;

public class BoxSession {
    private BoxAuthentication.AuthListener mListener;
    private BoxAuthentication.BoxAuthenticationInfo mInfo;

    public BoxSession(Context context) {
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        mListener = listener;
    }

    public void authenticate() {
        final BoxAuthentication.AuthListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            String login = System.getProperty("standin.box.user", "user@standin.local");
            BoxAuthentication.BoxAuthenticationInfo info = new BoxAuthentication.BoxAuthenticationInfo(
                    UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                    new BoxUser(login, login.split("@")[0]));
            synchronized (this) {
                mInfo = info;
            }
            if (listener != null) {
                listener.onAuthCreated(info);
            }
        });
    }

    public synchronized BoxUser getUser() {
        return mInfo == null ? null : mInfo.getUser();
    }

    public void logout() {
        BoxAuthentication.BoxAuthenticationInfo info;
        synchronized (this) {
            info = mInfo;
            mInfo = null;
        }
        if (mListener != null) {
            mListener.onLoggedOut(info, null);
        }
    }

    /** The signed-in user's store (root folder "0"); a signed-out session has none. */
    public ItemStore store() {
        BoxUser user = getUser();
        return user == null ? null : ItemStore.open("box", user.getLogin(), "0");
    }
}
