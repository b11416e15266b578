package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;

public class SLPresentationFileFilter extends SLFilter {

    /**
     * ppt-files only
     *
     * @param slFile target file-object
     * @return true if the file is a presentation file
     */
    @Override
    public boolean isProperFile(SLFile slFile) {
        if (slFile == null) {
            return false;
        }
        // Folders never pass; only file objects of type PPT do.
        if (!slFile.isFileObject()) {
            return false;
        }

        return (slFile.getFileType() == FileType.PPT);
    }
}
