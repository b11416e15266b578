/*
 * Maps the six Office extensions to per-format constants. Each constant holds a directory name, a
 * file name, a media image path, a relationships file path (stored as the beacon path) and the
 * package part paths listed as wrapper files. The macro variants DOCM, XLSM and PPTM use the same
 * paths as DOCX, XLSX and PPTX. getTypeFromPath chooses a constant by case-insensitive extension.
 * mInvalid is mutable state on an enum constant, so every caller in the process shares one flag
 * per format.
 */
package com.selnenia.ddgmobilesdk;

/**
 *This enum is to hold information about various ngds file types
 */
enum NgdsFileType {
    DOCX("NGDS-docx", "NGDS-docx.docx", "/word/media/image1.png",
            "/word/_rels/document.xml.rels", new String[]{"/word/document.xml",
                    "/word/footer1.xml",
                    "/word/_rels/document.xml.rels"}),

    XLSX("NGDS-xlsx", "NGDS-xlsx.xlsx", "/xl/media/image1.png",
            "/xl/drawings/_rels/drawing1.xml.rels", new String[]{"/xl/sharedStrings.xml",
                    "/xl/worksheets/_rels/sheet1.xml.rels"}),

    PPTX("NGDS-pptx", "NGDS-pptx.pptx", "/ppt/media/image1.png",
            "/ppt/slides/_rels/slide1.xml.rels", new String[]{"/ppt/slides/slide1.xml",
                    "/ppt/slides/slide2.xml",
                    "/ppt/slides/_rels/slide2.xml.rels"}),

    DOCM("NGDS-docm", "NGDS-docm.docm", "/word/media/image1.png",
            "/word/_rels/document.xml.rels", new String[]{"/word/document.xml",
                    "/word/footer1.xml",
                    "/word/_rels/document.xml.rels"}),

    XLSM("NGDS-xlsm", "NGDS-xlsm.xlsm", "/xl/media/image1.png",
            "/xl/drawings/_rels/drawing1.xml.rels", new String[]{"/xl/sharedStrings.xml",
                    "/xl/worksheets/_rels/sheet1.xml.rels"}),

    PPTM("NGDS-pptm", "NGDS-pptm.pptm", "/ppt/media/image1.png",
            "/ppt/slides/_rels/slide1.xml.rels", new String[]{"/ppt/slides/slide1.xml",
                    "/ppt/slides/slide2.xml",
                    "/ppt/slides/_rels/slide2.xml.rels"});

    final private String mDir;
    final private String mFileName;
    final private String[] mWrapperFiles;
    final private String mLogoPath;
    final private String mBeaconFilePath;
        //always initialized with true
    private boolean mInvalid = true;

    /**
     * The fourth argument becomes mBeaconFilePath, and the array argument becomes mWrapperFiles.
     */
    NgdsFileType(final String dir, final String fileName, final String logoPath, final String imgKeysFileName,
                 final String[] wrappers) {
        this.mDir = dir;
        this.mFileName = fileName;
        this.mLogoPath = logoPath;
        this.mBeaconFilePath = imgKeysFileName;
        this.mWrapperFiles = wrappers;
    }

    String getFileName() {
        return mFileName;
    }

    String getDir() {
        return mDir;
    }

    boolean isInvalid() {
        return mInvalid;
    }

    /**
     * This changes the flag for every user of this constant, not for a single file.
     */
    void setInvalid(final boolean invalid) {
        this.mInvalid = invalid;
    }

    /**
     * This returns the enum's own array, so writing into it changes the value seen by all callers.
     */
    String[] getWrapperFilesRelativePath() {
        return mWrapperFiles;
    }
    String getLogoPath() { return mLogoPath; }
    String getBeaconFilePath() { return mBeaconFilePath; }

    /**
     * Only the text after the last dot is compared. "a.v2.DOCX" gives DOCX, and ".docx" (dot at
     * index 0) gives DOCX. "file." (dot at the end) and "docx" (no dot) give null.
     */
    static NgdsFileType getTypeFromPath(final String filePath) {
        if (filePath != null) {
            int indexOfEx = filePath.lastIndexOf(".");
            if (indexOfEx > -1 && indexOfEx < filePath.length() - 1) {
                String ext = filePath.substring(indexOfEx);
                if (".docx".equalsIgnoreCase(ext)) {
                    return NgdsFileType.DOCX;
                } else if (".xlsx".equalsIgnoreCase(ext)) {
                    return NgdsFileType.XLSX;
                } else if (".pptx".equalsIgnoreCase(ext)) {
                    return NgdsFileType.PPTX;
                } else if (".docm".equalsIgnoreCase(ext)) {
                    return NgdsFileType.DOCM;
                } else if (".xlsm".equalsIgnoreCase(ext)) {
                    return NgdsFileType.XLSM;
                } else if (".pptm".equalsIgnoreCase(ext)) {
                    return NgdsFileType.PPTM;
                }
            }
        }
        // A null path or an unlisted extension such as ".doc" gives null.
        return null;
    }
}
