/*
 * Hosts an OfficeView that opens or creates the document whose path arrives in the launching
 * intent, and forwards activity results and back presses to that view. When the view reports it is
 * finished, the document is closed before the activity finishes. While policy disables copy and
 * paste, the clipboard is overwritten on every pause.
 */
package com.selnenia.ddgmobilesdk.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.privenex.polarisoffice6.api.OfficeView;

public class PolarisViewActivity extends Activity implements OfficeView.OnOfficeFinishedListener {

    private OfficeView mView;
    /**
     * Static, so it is shared by every instance and overwritten by each onCreate.
     */
    private static String mFilePath = null;
    private ClipboardManager mClipboardManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_polaris_view);

        /** get OfficeView */
        mView = (OfficeView) findViewById(R.id.officeview);

        /** set OnFinishOfficeListener */
        mView.setOnFinishOfficeListener(this);

        /** Get the Polaris_new_file check */
        boolean new_file = getIntent().getBooleanExtra("polaris_new_file", false);

        /** Get the Input FilePath */
        mFilePath = getIntent().getStringExtra("polaris_view_file_path");

        // The boolean extra chooses between creating a new document at the path and opening an
        // existing one; it defaults to opening.
        if (new_file) {
            /** New Document */
            mView.NewDocument(this, mFilePath, 4097);
        } else {
            /** Open Document */
            mView.OpenDocument(this, mFilePath, 4097);
        }
    }

    @Override
    protected void onPause() {
        if (!DdgMobilePolicy.getCopyPasteEnabled()) {
            if (null == mClipboardManager)
                mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Replacing the primary clip with empty text keeps anything copied inside the viewer
            // from being pasted elsewhere once this activity pauses.
            ClipData clip = ClipData.newPlainText("", "");
            mClipboardManager.setPrimaryClip(clip);
        }
        super.onPause();
    }

    @Override
    public void onOfficeFinished() {
        mView.CloseDocument();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mView.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        boolean bSlideCheck = mView.onBackPressed();
        // The activity's own back handling runs only when the view returns true; otherwise the
        // view consumes the press.
        if(bSlideCheck)
            super.onBackPressed();
    }

}
