/*
 * Static accessors for browser search preferences kept in the SharedPreferences from
 * SLSettingsMgr. They also map the stored engine to suggestion and search URL prefixes. The engine
 * is stored as a position in search_engine_array and defaults to 0. Suggestions default to
 * enabled.
 */
package com.selnenia.ddpsl.web.activities;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.SLSettingsMgr;

public class SuggestionSettings {

    public static final String PREF_SEARCH_ENGINE_KEY = "pref_search_engine_key";
    public static final String PREF_SUGGESTION_KEY = "pref_suggestion_key";

    /**
     * Each prefix ends with its query parameter, because callers append the encoded query text
     * directly.
     */
    private static final String GOOGLE_SUGGESTION_URL = "https://google.com/complete/search?client=android&q=";
    private static final String BING_SUGGESTION_URL = "https://api.bing.com/osjson.aspx?query=";

    private static final String GOOGLE_SEARCH_URL = "https://www.google.com/search?q=";
    private static final String BING_SEARCH_URL = "https://www.bing.com/search?q=";

    public static void setSelectedSearchEngine(int selectedSearchEngine) {
        SharedPreferences.Editor sharedPreferences =
                SLSettingsMgr.getInstance().getSharedPreferences().edit();
        // apply writes to disk asynchronously, but reads through the same SharedPreferences see
        // the new value immediately.
        sharedPreferences.putInt(PREF_SEARCH_ENGINE_KEY, selectedSearchEngine).apply();
    }

    public static int getSelectedSearchEngine() {
        return SLSettingsMgr.getInstance().getSharedPreferences().getInt(PREF_SEARCH_ENGINE_KEY, 0);
    }

    public static void setSuggestionState(boolean state) {
        SharedPreferences.Editor sharedPreferences =
                SLSettingsMgr.getInstance().getSharedPreferences().edit();
        sharedPreferences.putBoolean(PREF_SUGGESTION_KEY, state).apply();
    }

    public static boolean isSuggestionEnable() {
        return SLSettingsMgr.getInstance().getSharedPreferences().getBoolean(PREF_SUGGESTION_KEY, true);
    }

    /**
     * Only an engine whose name equals R.string.google, ignoring case, gets the Google URL. Every
     * other array entry falls back to the Bing URL, and getSearchUrl applies the same rule.
     */
    public static String getSuggestionUrl(Context context) {
        String searchEngine = getSearchEngine(context);
        if (searchEngine.equalsIgnoreCase(context.getString(R.string.google))) {
            return GOOGLE_SUGGESTION_URL;
        }
        return BING_SUGGESTION_URL;
    }

    public static String getSearchUrl(Context context) {
        String searchEngine = getSearchEngine(context);
        if (searchEngine.equalsIgnoreCase(context.getString(R.string.google))) {
            return GOOGLE_SEARCH_URL;
        }
        return BING_SEARCH_URL;
    }

    public static String getSearchEngine(Context context) {
        // The stored index is used without a range check, so a saved value outside the array
        // length throws ArrayIndexOutOfBoundsException here.
        return context.getResources().getStringArray(R.array.search_engine_array)[getSelectedSearchEngine()];
    }
}
