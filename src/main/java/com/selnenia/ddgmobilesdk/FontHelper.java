package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.graphics.Typeface;

class FontHelper {

    private static Typeface sMuseo700;

    public static Typeface getTypeFace(Context mContext , int style) {
        if (style == 1) {
            if (sMuseo700 == null) {
                final Typeface creation = Typeface.createFromAsset
                        (mContext.getAssets(), "MuseoForDell_700.otf");
                sMuseo700 = creation;
                return sMuseo700;
            }
            return sMuseo700;
        }

        return null;
    }
}
