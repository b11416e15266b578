package com.selnenia.ddpsl.fileexplore.dropboxsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Dropbox sign-in in the browser (OAuth2 token flow): opens Dropbox's authorize page and takes
 * the token and uid from the db-&lt;appKey&gt;://1/connect redirect, which the manifest routes
 * here. The outcome stays in {@link #result} until DropboxService reads and clears it.
 */
public class AuthActivity extends Activity {

    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String EXTRA_UID = "UID";
    private static final String EXTRA_APP_KEY = "APP_KEY";
    private static final String EXTRA_AUTHED_UIDS = "ALREADY_AUTHED_UIDS";
    private static final String STATE_NONCE = "nonce";
    private static final String STATE_OPENED = "opened";

    /** The last sign-in's redirect (token and uid), or null when none came back. */
    public static Intent result;

    private String mNonce;
    private boolean mOpened;

    public static void startOAuth2Authentication(Context context, String appKey, String[] alreadyAuthedUids) {
        result = null;
        Intent intent = new Intent(context, AuthActivity.class)
                .putExtra(EXTRA_APP_KEY, appKey)
                .putExtra(EXTRA_AUTHED_UIDS, alreadyAuthedUids);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static String getOAuth2Token() {
        return result == null ? null : result.getStringExtra(EXTRA_ACCESS_TOKEN);
    }

    /** @return the signed-in account's uid; throws IllegalStateException when sign-in did not finish. */
    public static String finishAuthentication() {
        String uid = result == null ? null : result.getStringExtra(EXTRA_UID);
        if (uid == null || uid.isEmpty()) {
            throw new IllegalStateException("Dropbox sign-in did not finish");
        }
        return uid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mNonce = savedInstanceState.getString(STATE_NONCE);
            mOpened = savedInstanceState.getBoolean(STATE_OPENED);
        } else {
            mNonce = new BigInteger(130, new SecureRandom()).toString(32);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_NONCE, mNonce);
        outState.putBoolean(STATE_OPENED, mOpened);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOpened) {
            // Back from the browser without a redirect: sign-in was cancelled.
            finish();
            return;
        }
        mOpened = true;
        String appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
        Uri.Builder uri = Uri.parse("https://www.dropbox.com/oauth2/authorize").buildUpon()
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("client_id", appKey)
                .appendQueryParameter("redirect_uri", "db-" + appKey + "://1/connect")
                .appendQueryParameter("state", mNonce);
        String[] authedUids = getIntent().getStringArrayExtra(EXTRA_AUTHED_UIDS);
        if (authedUids != null) {
            uri.appendQueryParameter("disallowed_uids", android.text.TextUtils.join(",", authedUids));
        }
        startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        if (data != null && data.getEncodedFragment() != null) {
            Uri fragment = Uri.parse("db://connect?" + data.getEncodedFragment());
            String token = fragment.getQueryParameter("access_token");
            if (token != null && mNonce.equals(fragment.getQueryParameter("state"))) {
                result = new Intent()
                        .putExtra(EXTRA_ACCESS_TOKEN, token)
                        .putExtra(EXTRA_UID, fragment.getQueryParameter("uid"));
            }
        }
        finish();
    }
}
