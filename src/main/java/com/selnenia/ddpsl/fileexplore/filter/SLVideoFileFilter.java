package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;

public class SLVideoFileFilter extends SLFilter {

    /**
     * mov, mp4, avi only
     *
     * @param slFile target file-object
     * @return true if the file is a mov, mp4 or avi file
     */
    @Override
    public boolean isProperFile(SLFile slFile) {

        if (slFile == null) {
            return false;
        }

        if (!slFile.isFileObject()) {
            return false;
        }
        // Folders have already been turned away, so only file objects of type MOV, MP4 or AVI
        // pass.
        FileType type = slFile.getFileType();
        return type == FileType.MOV || type ==  FileType.MP4 || type == FileType.AVI;
    }
}
