package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;

public class SLZipFileFilter extends SLFilter {

    /**
     * zip/rar files filter
     *
     * @param slFile target file
     * @return true if the file is a zip or rar file
     */
    @Override
    public boolean isProperFile(SLFile slFile) {


        if (slFile == null) {
            return false;
        }
        // Folders never pass; only file objects of type ZIP or RAR do.
        if (!slFile.isFileObject()) {
            return false;
        }

        return slFile.getFileType() == FileType.ZIP || slFile.getFileType() == FileType.RAR;
    }
}
