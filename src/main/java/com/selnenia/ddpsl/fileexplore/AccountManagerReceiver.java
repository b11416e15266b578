/*
 * Unlinks the saved Google Drive sign-in when its Google account is removed from the device. On
 * the login-accounts-changed broadcast it reads the stored email, compares it with the names of
 * all accounts of type com.google, and asks for an unlink when none matches. Nothing happens when
 * no email is stored or the intent carries another action.
 */
package com.selnenia.ddpsl.fileexplore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;

/***
 * This receiver is needed to listen for Account events.
 * Once listened, onReceive will be called which will have Intent object.
 */
public class AccountManagerReceiver extends BroadcastReceiver {

    public static final String ACTION_GOOGLE_LOGIN_ACCOUNT_CHANGED = "android.accounts.LOGIN_ACCOUNTS_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_GOOGLE_LOGIN_ACCOUNT_CHANGED.equals(action)){
                Account[] accts = AccountManager.get(context).getAccountsByType("com.google");
                String sGoogleDriveUserEmail = GoogleDriveService.getToken(context);
                if(sGoogleDriveUserEmail!=null) {
                    boolean isEmailNotExists = true;
                    for (Account acct : accts) {
                        if (acct.name.equalsIgnoreCase(sGoogleDriveUserEmail)) {
                            isEmailNotExists = false;
                            break;
                        }
                    }

                    // Also true when the device has no Google accounts left, since the loop then
                    // never runs.
                    if (isEmailNotExists) {  // Account no longer exists in account manager
                        GoogleDriveService.onGoogleDriveUnlinkRequest(context);
                    }
                }
            }
        }
    }
}
