package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;

public class SLDocumentFileFilter extends SLFilter {

    /**
     * document-files only
     *
     * @param slFile target file-object
     * @return true if the file is a document file
     */
    @Override
    public boolean isProperFile(SLFile slFile) {
        if (slFile == null) {
            return false;
        }
        // Folders never pass; only file objects of type DOC do.
        if (!slFile.isFileObject()) {
            return false;
        }

        return (slFile.getFileType() == FileType.DOC);
    }
}
