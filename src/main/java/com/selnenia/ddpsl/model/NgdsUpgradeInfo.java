/*
 * Keeps two mirrored string maps, one keyed by deleted path and one keyed by the matching ngds
 * path, and stores each as a JSON object string in its own private SharedPreferences file. Each
 * map is loaded lazily from its preferences on first access and cached in a static field. Every
 * add or remove updates both maps and writes each whole map back with a blocking commit. Lookups
 * read only the cached maps and never touch storage after the first load.
 */
package com.selnenia.ddpsl.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selnenia.ddpsl.SecureLifecycleApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class NgdsUpgradeInfo {

    private static final String TAG = NgdsUpgradeInfo.class.getSimpleName();

    //First position hold deleted path and second position holds corresponding ngds path
    private static Map<String, String> sDeleteMap = null;

    //First position hold ngds path and second position holds corresponding deleted path
    private static Map<String, String> sNgdsMap = null;

    private static final String DELETE_SHAREDPREF = "delete_sharedPreferences";
    private static final String DELETE_SHAREDPREF_KEY = "key_delete";

    private static final String NGDS_SHAREDPREF = "ngds_sharedPreferences";
    private static final String NGDS_SHAREDPREF_KEY = "ngds_key";

    /**
     * Loads on first use. If initMap fails it returns null, so the field stays null and the load
     * is tried again on the next call.
     */
    private static Map<String,String> getDeletePathMap() {
        if (sDeleteMap == null) {
            sDeleteMap = initMap(DELETE_SHAREDPREF, DELETE_SHAREDPREF_KEY);
        }

        return sDeleteMap;
    }

    private static Map<String,String> getNgdsPathMap() {
        if (sNgdsMap == null) {
            sNgdsMap = initMap(NGDS_SHAREDPREF, NGDS_SHAREDPREF_KEY);
        }

        return sNgdsMap;
    }

    /**
     * Writes the pair both ways, so each path can be looked up from the other.
     */
    public static void addPathNgdsUpgrade(String deletePath, String ngdsPath) {
        addDeletePath(deletePath,ngdsPath);
        addNgdsPath(ngdsPath, deletePath);
    }

    private static void addDeletePath(String deletePath,String ngdsPath) {
        getDeletePathMap().put(deletePath, ngdsPath);
        // getDeletePathMap() on the line above has just filled sDeleteMap, which is why the field
        // can be passed here directly.
        saveMap(DELETE_SHAREDPREF,DELETE_SHAREDPREF_KEY, sDeleteMap);
    }

    private static void addNgdsPath(String ngdsPath, String deletedPath) {
        getNgdsPathMap().put(ngdsPath, deletedPath);
        saveMap(NGDS_SHAREDPREF,NGDS_SHAREDPREF_KEY, sNgdsMap);
    }

    /**
     * Finds the partner ngds path before removing anything, because the lookup needs the
     * delete-map entry that is about to be removed. If deletePath is unknown, ngdsPath is null,
     * the ngds map loses nothing, and both maps are still saved.
     */
    public static void removePathNgdsUpgrade(String deletePath) {
        String ngdsPath = getDeletePath(deletePath);
        removeDeletePath(deletePath);
        removeNgdsPath(ngdsPath);
    }

    private static void removeDeletePath(String deletePath) {
        getDeletePathMap().remove(deletePath);
        saveMap(DELETE_SHAREDPREF,DELETE_SHAREDPREF_KEY, sDeleteMap);
    }

    private static void removeNgdsPath(String ngdsPath) {
        getNgdsPathMap().remove(ngdsPath);
        saveMap(NGDS_SHAREDPREF, NGDS_SHAREDPREF_KEY, sNgdsMap);
    }

    /**
     * Despite the parameter name, this returns the ngds path stored for the given deleted path, or
     * null if there is none.
     */
    public static String getDeletePath(String deletePath) {
        return getDeletePathMap().get(deletePath);
    }

    /**
     * Returns the deleted path stored for the given ngds path, or null.
     */
    public static String getNgdsPath(String ngdsPath) {
        return getNgdsPathMap().get(ngdsPath);
    }

    /**
     * Replaces the whole stored value with the current map. For example, {"/a":"/n/a"} is stored
     * as the string {"/a":"/n/a"} under sharedPrefKey.
     */
    private static void saveMap(String sharedPrefName, String sharedPrefKey, Map inputMap) {
        SharedPreferences pSharedPref = SecureLifecycleApp
                .getAppContext()
                .getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);

        if (pSharedPref != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.putString(sharedPrefKey, jsonString);
            editor.commit();
        }
    }

    private static Map<String, String> initMap(String sharedPrefName, String sharedPrefKey) {
        Map<String, String> outputMap = new HashMap<String, String>();
        SharedPreferences pSharedPref = SecureLifecycleApp
                .getAppContext()
                .getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        try{
            if (pSharedPref != null) {
                // A missing key defaults to "{}", so a first run yields an empty map rather than
                // null.
                String jsonString = pSharedPref.getString(sharedPrefKey, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    // Values must be JSON strings. Any other type throws ClassCastException, which
                    // the catch below turns into a null return.
                    String value = (String) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
            return null;
        }
        return outputMap;
    }
}
