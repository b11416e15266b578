package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;

public class SLAudioFileFilter extends SLFilter {

    /**
     * "MP3"/"WAV" audio-files only
     *
     * @param slFile target file-object
     * @return true if the file is an MP3 or WAV file
     */
    @Override
    public boolean isProperFile(SLFile slFile) {

        if (slFile == null) {
            return false;
        }

        // Folders never pass; only file objects of type MP3 or WAV do.
        if (!slFile.isFileObject()) {
            return false;
        }
        return (slFile.getFileType() == FileType.MP3 || slFile.getFileType() == FileType.WAV);
    }
}
