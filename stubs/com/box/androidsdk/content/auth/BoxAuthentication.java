/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. Sign-in results. Box's sign-in service is a stand-in: BoxSession.authenticate() approves at once.
 */
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.models.BoxUser;

public class BoxAuthentication {

    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    public static class BoxAuthenticationInfo {
        private final String mAccessToken;
        private final String mRefreshToken;
        private final BoxUser mUser;

        public BoxAuthenticationInfo(String accessToken, String refreshToken, BoxUser user) {
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
            mUser = user;
        }

        public String accessToken() {
            return mAccessToken;
        }

        public String refreshToken() {
            return mRefreshToken;
        }

        public BoxUser getUser() {
            return mUser;
        }
    }
}
