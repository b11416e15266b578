/*
 * Passes only file objects, never folders, that are marked offline.
 */
package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.SLFile;

public class SLOfflineFileFilter extends SLFilter {

    @Override
    public boolean isProperFile(SLFile slFile) {
        return slFile != null && slFile.isFileObject() && slFile.isOffline();
    }
}
