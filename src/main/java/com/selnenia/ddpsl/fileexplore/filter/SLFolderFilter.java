package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.SLFile;

public class SLFolderFilter extends SLFilter {
    /**
     * not a file-object and not a shared folder
     *
     * @param file target file or directory object
     * @return true if the object is a folder that is not shared
     */
    @Override
    public boolean isProperFile(SLFile file) {
        // Shared folders are left out even though they are folders.
        return file != null && !file.isFileObject() && !file.isSharedFolder();
    }
}
