package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;

public class SLSpreadsheetFileFilter extends SLFilter {

    /**
     * excel/csv files only
     *
     * @param slFile target file-object
     * @return true if the file is an excel or csv file
     */
    @Override
    public boolean isProperFile(SLFile slFile) {

        if (slFile == null) {
            return false;
        }

        // Folders never pass; only file objects of type XLS or CSV do.
        if (!slFile.isFileObject() ) {
            return false;
        }
        return (slFile.getFileType() == FileType.XLS || slFile.getFileType() == FileType.CSV);
    }
}
