/* Stand-in for the document engine (the engine is not in this project): what the launching intent says to open (its data path). */
package com.privenex.office;

import android.app.Activity;

public class DocumentOpenInfo {
    final String mPath;

    DocumentOpenInfo(String path) {
        mPath = path;
    }

    public static class Builder {
        public Builder(Activity activity) {
        }

        public DocumentOpenInfo getIntentInformation(Activity activity) {
            android.net.Uri data = activity.getIntent().getData();
            return new DocumentOpenInfo(data == null ? null : data.getPath());
        }
    }
}
