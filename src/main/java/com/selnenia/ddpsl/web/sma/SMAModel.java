package com.selnenia.ddpsl.web.sma;

import java.util.Vector;

/**
 * The state of the SMA logon that one step hands to the next: the logon id, the realms the
 * appliance offers and the team id it grants.
 */
public class SMAModel {

    private static SMAModel sInstance;

    private String mLogonId;
    private String mTeamId;
    private Realm[] mRealms = new Realm[0];

    public static synchronized SMAModel getInstance() {
        if (sInstance == null) {
            sInstance = new SMAModel();
        }
        return sInstance;
    }

    public String getLogonId() {
        return mLogonId;
    }

    public void setLogonId(String logonId) {
        mLogonId = logonId;
    }

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        mTeamId = teamId;
    }

    public void setRealm(Realm[] realms) {
        mRealms = realms;
    }

    /**
     * @return the name of the realm marked default, or null when none is.
     */
    public String getDefaultRealmName() {
        for (Realm realm : mRealms) {
            if (realm.mDefault) {
                return realm.mRealmName;
            }
        }
        return null;
    }

    public static class Realm {
        private String mRealmName;
        private boolean mDefault;
        private boolean mVisible;

        public void setRealmName(String realmName) {
            mRealmName = realmName;
        }

        public void setDefault(boolean isDefault) {
            mDefault = isDefault;
        }

        public void setVisible(boolean visible) {
            mVisible = visible;
        }
    }

    /**
     * The reply strings of an authenticate call (user name, then password), sent as a SOAP array.
     */
    public static class AuthParams extends Vector<String> {
    }
}
