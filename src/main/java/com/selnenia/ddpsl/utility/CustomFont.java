/*
 * Resolves a font name to a Typeface loaded from the app's assets and caches each result in a
 * static map under the requested name. A missing asset is retried with each extension in turn.
 * After that the lookup falls back to the default font name from resources, and it returns null if
 * that fails too.
 */
package com.selnenia.ddpsl.utility;

import android.content.Context;
import android.graphics.Typeface;

import com.selnenia.ddpsl.R;

import java.util.HashMap;
import java.util.Map;

public class CustomFont {
    
    public static final int DEFAULT_FONT_NAME_ID = R.string.font_default;

    private static final String[] mFontExtensions = {".otf", ".ttf"};
    private static int fontIndex = 0;
    public static Map<CharSequence, Typeface> fontMap;

    public static Typeface getFont(Context ctx, CharSequence fontFileName) {

        if (fontFileName == null) {
            fontFileName = ctx.getString(DEFAULT_FONT_NAME_ID);
        }
        if (fontMap == null) {
            fontMap = new HashMap<CharSequence, Typeface>();
        }
        Typeface font = fontMap.get(fontFileName);
        if (font == null) {

            try {
                final String fileName = fontFileName + mFontExtensions[fontIndex];
                font = Typeface.createFromAsset(ctx.getAssets(), fileName);
                fontIndex = 0;
                fontMap.put(fontFileName, font);
            } catch (RuntimeException e) {
                // With two extensions, "x" tries x.otf first and then x.ttf through this recursive
                // call, which reads the advanced index; a success resets the index to 0.
                if (fontIndex < (mFontExtensions.length - 1)) {
                    fontIndex++;
                    font = getFont(ctx, fontFileName);
                } else {
                    // All extensions tried; start again from the first one for the next lookup
                    fontIndex = 0;
                    // This check stops the default name from recursing on itself. A font found
                    // this way is cached only under the default name, so the missing name is
                    // retried on each call.
                    if (!ctx.getString(DEFAULT_FONT_NAME_ID).equals(fontFileName)) {
                        font = getFont(ctx, ctx.getString(DEFAULT_FONT_NAME_ID));
                    }
                }
            }
        }

        return font;

    }

}
