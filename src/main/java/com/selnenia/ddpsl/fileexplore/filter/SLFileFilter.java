package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.SLFile;

public class SLFileFilter extends SLFilter {
    /**
     * file objects only, i.e. not directory/folder
     *
     * @param slFile target file-object
     * @return true if the object is a file
     */
    @Override
    public boolean isProperFile(SLFile slFile) {
        // A null file never passes.
        return slFile != null && slFile.isFileObject();
    }
}
