/*
 * Loads a bundled typeface from the app assets on the first request for style 1 and caches it in a
 * static field; any other style returns null.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.graphics.Typeface;

class FontHelper {

    private static Typeface sMuseo700;

    public static Typeface getTypeFace(Context mContext , int style) {
        if (style == 1) {
            if (sMuseo700 == null) {
                sMuseo700 = Typeface.createFromAsset
                        (mContext.getAssets(), "MuseoForDell_700.otf");
                return sMuseo700;
            }
            return sMuseo700;
        }

        return null;
    }
}
