/*
 * Passes file objects whose type is PDF; null entries and folders are rejected before the type is
 * read.
 */
package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;

public class SLPdfFileFilter extends SLFilter {

    @Override
    public boolean isProperFile(SLFile slFile) {
        if (slFile == null) {
            return false;
        }
        if (!slFile.isFileObject()) {
            return false;
        }
        return (slFile.getFileType() == FileType.PDF);
    }
}
