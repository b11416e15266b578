/*
 * Accepts files, never folders, whose type is in a per-instance set of image types, which
 * removeFileType can narrow. A separate static extension set, compared after lowercasing, lets
 * callers test an extension string without a file object, so "PNG" and "png" both match.
 */
package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;

import java.util.HashSet;
import java.util.Set;

public class SLImageFileFilter extends SLFilter {

    private static final Set<String> sImageExtensions = new HashSet<>();
    static {
        sImageExtensions.add("bmp");
        sImageExtensions.add("jpg");
        sImageExtensions.add("jpeg");
        sImageExtensions.add("png");
        sImageExtensions.add("gif");
        sImageExtensions.add("tiff");
        sImageExtensions.add("tif");
    }
    private final Set<FileType> mAllowedFiles;

    public SLImageFileFilter() {
        super();
        mAllowedFiles = new HashSet<>();

        mAllowedFiles.add(FileType.JPG);
        mAllowedFiles.add(FileType.PNG);
        mAllowedFiles.add(FileType.GIF);
        mAllowedFiles.add(FileType.BMP);
        mAllowedFiles.add(FileType.TIFF);
    }

    /**
     * Returns true only when the type was in the set; removing it affects only this filter
     * instance.
     */
    public boolean removeFileType(FileType fileType) {
        return mAllowedFiles.remove(fileType);
    }

    @Override
    public boolean isProperFile(SLFile slFile) {

        if (slFile == null) {
            return false;
        }

        if (!slFile.isFileObject()) {
            return false;
        }

        return mAllowedFiles.contains(slFile.getFileType());
    }

    public static boolean isImageExtension(String ext) {
        return sImageExtensions.contains(ext.toLowerCase());
    }
}
