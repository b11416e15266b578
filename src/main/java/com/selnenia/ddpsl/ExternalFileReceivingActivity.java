/*
 * Receives files that other apps share or view and passes their URIs on through an intent extra,
 * choosing the target by whether a user is logged in.
 */
package com.selnenia.ddpsl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.utility.Utils;

import java.util.ArrayList;

/**
 * This Activity receives files shared from other apps and forwards their URIs within the app
 */

public class ExternalFileReceivingActivity extends Activity {

    public static final String EXTERNAL_RECEIVED_FILES_KEY = "externalReceivedFiles";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent incomingIntent = getIntent();
        ArrayList<Uri> fileURIList = Utils.getUriList(getIntent());
        String userID = SdkSession.getLoggedInUser();
        // Without a logged-in user, the URIs go to the launch action instead and a toast says the
        // file cannot be saved yet; this branch does not call finish().
        if (TextUtils.isEmpty(userID)) {

            Intent launchIntent = new Intent();
            launchIntent.setAction("com.selnenia.ddpsl.action.Launch");
            launchIntent.putParcelableArrayListExtra(EXTERNAL_RECEIVED_FILES_KEY, fileURIList);
            // A negative request code means no result is delivered back to this activity.
            startActivityForResult(launchIntent, -1);

            Toast.makeText(this, R.string.cannot_save_file_until_client_is_activated, Toast.LENGTH_SHORT).show();
        } else if (incomingIntent != null) {
            String action = incomingIntent.getAction();
            String type = incomingIntent.getType();

            // Only send, send-multiple and view actions that carry a MIME type are forwarded;
            // other intents leave the activity open without forwarding.
            if (type != null && (Intent.ACTION_SEND.equals(action) ||
                    Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_VIEW.equals(action))) {

                Intent intent = new Intent("com.selnenia.ddpsl.action.EXTERNAL_RECEIVED_FILES");
                intent.putParcelableArrayListExtra(EXTERNAL_RECEIVED_FILES_KEY, fileURIList);
                startActivity(intent);
                finish();
            }
        }
    }
}
