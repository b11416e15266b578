/* Stand-in for the document engine (the engine is not in this project): its logger, on android.util.Log. */
package com.privenex.base;

import android.util.Log;

public class CMLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
