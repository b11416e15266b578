/*
 * Keeps an alternate email, username, password and four use-for flags in one SLSharedPreferences
 * file. Values are read through the instance built at construction and written one key at a time
 * through an editor with apply. Getters return an empty string or false when a key was never
 * saved. The file name is also exposed statically, so code without an instance can reach the file,
 * such as the upgrade in SLSecurityMgrInternal that clears it.
 */
package com.selnenia.ddpsl.settings;

import android.content.Context;

public class SLAlternateAdSettings {
    private static final String ALTERNATE_AD_SETTINGS = "alternate_ad_settings";
    private final SLSharedPreferences mPref;

    private static final String KEY_ALTERNATE_AD_EMAIL = "alternate_email";
    private static final String KEY_ALTERNATE_AD_USERNAME = "alternate_username";
    private static final String KEY_ALTERNATE_AD_PASSWORD = "alternate_password";
    private static final String KEY_ALTERNATE_AD_USE_FOR_ALL = "alter_ad_use_for_all";
    private static final String KEY_ALTERNATE_AD_USE_FOR_DDP = "alter_ad_use_for_ddp";
    private static final String KEY_ALTERNATE_AD_USE_FOR_BOX = "alter_ad_use_for_box";
    private static final String KEY_ALTERNATE_AD_USE_FOR_SONICWALL = "alter_ad_use_for_sonicwall";

    private final Context mContext;

    /**
     * The preferences object is created once here, so every getter and saver on this instance
     * shares it.
     */
    public SLAlternateAdSettings(Context context) {
        mContext = context;
        mPref = getPreferences();
    }

    /**
     * Builds a new wrapper on each call rather than returning mPref, and it needs mContext to be
     * set before it is called, as the constructor does.
     */
    public SLSharedPreferences getPreferences() {
        return new SLSharedPreferences(mContext, ALTERNATE_AD_SETTINGS, Context.MODE_PRIVATE);
    }

    public String getEmail() { return mPref.getString(KEY_ALTERNATE_AD_EMAIL, ""); }

    public void saveEmail(String email) { mPref.edit().putString(KEY_ALTERNATE_AD_EMAIL, email).apply(); }

    public String getUsername() { return mPref.getString(KEY_ALTERNATE_AD_USERNAME, ""); }

    public void saveUsername(String username) { mPref.edit().putString(KEY_ALTERNATE_AD_USERNAME, username).apply(); }

    public String getPassword() { return mPref.getString(KEY_ALTERNATE_AD_PASSWORD, ""); }

    public void savePassword(String password) { mPref.edit().putString(KEY_ALTERNATE_AD_PASSWORD, password).apply(); }

    /**
     * The four use-for flags all default to false until they are saved.
     */
    public boolean isUseForAll() { return mPref.getBoolean(KEY_ALTERNATE_AD_USE_FOR_ALL, false); }

    public void saveUseForAll(boolean useForAll) { mPref.edit().putBoolean(KEY_ALTERNATE_AD_USE_FOR_ALL, useForAll).apply(); }

    public boolean isUseForDdp() { return mPref.getBoolean(KEY_ALTERNATE_AD_USE_FOR_DDP, false); }

    public void saveUseForDdp(boolean useForDdp) { mPref.edit().putBoolean(KEY_ALTERNATE_AD_USE_FOR_DDP, useForDdp).apply(); }

    public boolean isUseForBox() { return mPref.getBoolean(KEY_ALTERNATE_AD_USE_FOR_BOX, false); }

    public void saveUseForBox(boolean useForBox) { mPref.edit().putBoolean(KEY_ALTERNATE_AD_USE_FOR_BOX, useForBox).apply(); }

    public boolean isUseForSonicWall() { return mPref.getBoolean(KEY_ALTERNATE_AD_USE_FOR_SONICWALL, false); }

    public void saveUseForSonicWall(boolean useForSonicWall) { mPref.edit().putBoolean(KEY_ALTERNATE_AD_USE_FOR_SONICWALL, useForSonicWall).apply(); }

    /**
     * Static so the file can be named without building the class; SLSecurityMgrInternal clears
     * this file by name during its preferences upgrade.
     */
    public static String getPrefName() {
        return ALTERNATE_AD_SETTINGS;
    }
}
