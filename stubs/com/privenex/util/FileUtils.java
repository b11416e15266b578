/* Stand-in for the document engine (the engine is not in this project): its file name and thumbnail folder helpers (folders under the cache). */
package com.privenex.util;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String makeThumbnailDir(Context context, long id) {
        return makeThumbnailDirWithStr(context, String.valueOf(id));
    }

    public static boolean isExistThumbnailDir(Context context, String name) {
        return thumbnailDir(context, name).isDirectory();
    }

    public static String makeThumbnailDirWithStr(Context context, String name) {
        File dir = thumbnailDir(context, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static File thumbnailDir(Context context, String name) {
        return new File(context.getCacheDir(), "thumbnail/" + getFileName(name));
    }
}
