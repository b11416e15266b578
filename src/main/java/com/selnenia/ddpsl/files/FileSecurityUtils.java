package com.selnenia.ddpsl.files;

import com.selnenia.ddpsl.SecureLifecycleApp;
import com.google.api.client.util.Strings;

/**
 * File utilities for favorite and offline status handling.
 */

public class FileSecurityUtils {
    
    /**
     *  Always returns false.
     */
    public static boolean isUpgradableToNgds(SLFile file) {
        return false;
    }
    
    /**
     *  Copies the favorite and offline status of the source file to the destination file.
     */
    public static void maintainFavoriteOfflineStatus(String sourcePath, String destinationPath) {
        // Nothing is copied when either path is null or empty.
        if (Strings.isNullOrEmpty(sourcePath) || Strings.isNullOrEmpty(destinationPath)) {
            return;
        }
        
        SLFile sourceFile = new SLFile(sourcePath);
        SLFile destinationFile = new SLFile(destinationPath);
        
        // The favorite flag is only ever added to the destination, never cleared.
        if (sourceFile.isFavorite()) {
            destinationFile.setFavorite(true);
        }
        
        // An offline save runs only when the destination is not already offline.
        if (sourceFile.isOffline() && !destinationFile.isOffline()) {
            destinationFile.saveForOffline(SecureLifecycleApp.getAppContext());
        }
    }
}
