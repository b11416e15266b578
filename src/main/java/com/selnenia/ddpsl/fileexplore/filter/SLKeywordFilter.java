/*
 * Case-insensitive substring match on the file name: key "Rep" passes "annual_report.pdf". A null
 * or empty key passes every non-null file.
 */
package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.SLFile;

public class SLKeywordFilter extends SLFilter {
    private String mKey;

    public SLKeywordFilter() {
        mKey = null;
    }

    public SLKeywordFilter(String key) {
        mKey = key;
    }

    /**
     * Changes the key in place, so later isProperFile calls use the new keyword.
     */
    public void updateKeyword(String newKey) {
        mKey = newKey;
    }

    public String getKey() {
        return mKey;
    }

    @Override
    public boolean isProperFile(SLFile slFile) {
        if (slFile == null) {
            return false;
        }

        if (mKey == null || mKey.length() < 1) {
            return true;
        }

        return slFile.getFilename().toLowerCase().contains(mKey.toLowerCase());
    }
}
