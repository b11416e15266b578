// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// only what the project's code calls. Without an agent there is no log collection.
package com.lanrilor.sdk.logger;

import android.content.Context;

public class AWLogCollection {
    private static AWLogCollection sInstance;

    public static synchronized AWLogCollection getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AWLogCollection();
        }
        return sInstance;
    }

    /**
     * Would start a writer that captures the app's log for tick seconds.
     */
    public static void createTimedWriter(int tick) {
    }
}
