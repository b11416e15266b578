/* Stand-in for the document engine (the engine is not in this project): the opened document's information. */
package com.privenex.office;

import android.app.Activity;

public class PhDocViewExtInfo {
    private final String mOpenPath;

    public PhDocViewExtInfo(Activity activity, DocumentOpenInfo info) {
        mOpenPath = info.mPath;
    }

    public String getOpenPath() {
        return mOpenPath;
    }
}
