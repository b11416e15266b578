/*
 * Runs the save-as folder pick for the currently opened secure file. It reads the opened-file info
 * and launches the folder-picker action with the action ordinal and the file path. On the result,
 * it rewrites the chosen file name and records the save action and protection flag on that shared
 * info. It then returns the result to its caller.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privenex.sdk.IUserCustomActivity;

public class SavePathActivity extends Activity
{
    IUserCustomActivity.CUSTOM_TYPE mAction;
    SecureFileImpl.OpenedFileInfo mInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mInfo = PolarisManager.getInstance().getSecureFileInstance().getOpenedFileInfo();

        int actionValue = IUserCustomActivity.CUSTOM_TYPE.SAVEAS.ordinal();
        // Defaults to SAVEAS when the extra is absent; the value is used as an index into
        // values(), so it must be a valid ordinal.
        actionValue = getIntent().getIntExtra("key_polaris_action", actionValue);
        mAction = IUserCustomActivity.CUSTOM_TYPE.values()[actionValue];

        Intent selectComponentIntent = new Intent("com.selnenia.ddgmobilesdk.polaris.action.PICK_FOLDER");
        selectComponentIntent.putExtra("key_polaris_action", mAction.ordinal());
        selectComponentIntent.putExtra("key_file_path", mInfo.baseFile.filePath);

        startActivityForResult(selectComponentIntent, 0x3333);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode != 0x3333) return;

        if(resultCode == RESULT_OK) {
            // pass the actual file name back to the caller
            data.putExtra("key_new_file" ,SdkUtils.getActualFileNameOfXenFile(data.getStringExtra("key_new_file")));
            mInfo.recentSaveOperation = mAction;
            if (data.hasExtra("key_is_protected")) {
                // The protection flag changes only when the picker supplied it; otherwise the
                // previous setting stays.
                mInfo.config.isSaveLocationProtected = data.getBooleanExtra("key_is_protected", mInfo.config.isSaveLocationProtected);
            }
            setResult(RESULT_OK, data);
        } else {
            // Any non-OK result is reported as canceled and leaves mInfo untouched.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
