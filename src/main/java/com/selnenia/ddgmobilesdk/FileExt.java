/*
 * Classifies file extensions case-insensitively; each check expects the leading dot, so "pdf"
 * gives false, ".PDF" gives true, and null gives false.
 */
package com.selnenia.ddgmobilesdk;

public class FileExt {

    public static boolean isXen(String extension) {
        return ".xen".equalsIgnoreCase(extension);
    }

    public static boolean isPdf(String extension) {
        return ".pdf".equalsIgnoreCase(extension);
    }

    /**
     * Only the three m-suffixed variants match; their x-suffixed counterparts are handled by
     * isOfficeX.
     */
    public static boolean isMacro(String extension) {
        return ".docm".equalsIgnoreCase(extension)
                || ".xlsm".equalsIgnoreCase(extension)
                || ".pptm".equalsIgnoreCase(extension);
    }

    public static boolean isOfficeX(String extension) {
        return ".docx".equalsIgnoreCase(extension)
                || ".xlsx".equalsIgnoreCase(extension)
                || ".pptx".equalsIgnoreCase(extension);
    }
}
