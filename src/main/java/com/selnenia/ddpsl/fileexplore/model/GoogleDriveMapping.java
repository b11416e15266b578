/*
 * Lookup tables keyed by Google Apps MIME type, filled once by a static initializer when the class
 * loads. Sheets, slides and documents appear in all three maps, giving the app's FileType, an
 * Office extension and the Office MIME type stored as the export value. Maps, drawings and forms
 * appear only in the extension map with an empty extension, so HashMap.get on the other two maps
 * returns null for them.
 */
package com.selnenia.ddpsl.fileexplore.model;

import com.selnenia.ddpsl.files.FileType;

import java.util.HashMap;

public class GoogleDriveMapping {
    public static final HashMap<String, String> sMimeTypeMappingToExt = new HashMap<>();
    public static final HashMap<String, FileType> sMimeTypeToFileType = new HashMap<>();
    public static final HashMap<String, String> sMimeTypeMappingToExportLink = new HashMap<>();
    public final static String sFolderMimeType = "application/vnd.google-apps.folder";

    static {
        sMimeTypeToFileType.put("application/vnd.google-apps.spreadsheet", FileType.GD_SHEET);
        sMimeTypeToFileType.put("application/vnd.google-apps.presentation", FileType.GD_SLIDES);
        sMimeTypeToFileType.put("application/vnd.google-apps.document", FileType.GD_DOCUMENT);

        sMimeTypeMappingToExt.put("application/vnd.google-apps.spreadsheet", ".xlsx");
        sMimeTypeMappingToExt.put("application/vnd.google-apps.presentation", ".pptx");
        sMimeTypeMappingToExt.put("application/vnd.google-apps.document", ".docx");
        // An empty string, not null, so containsKey and get tell these known types apart from
        // unlisted ones.
        sMimeTypeMappingToExt.put("application/vnd.google-apps.map", "");
        sMimeTypeMappingToExt.put("application/vnd.google-apps.drawing", "");
        sMimeTypeMappingToExt.put("application/vnd.google-apps.form", "");

        sMimeTypeMappingToExportLink.put("application/vnd.google-apps.spreadsheet", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        sMimeTypeMappingToExportLink.put("application/vnd.google-apps.presentation", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        sMimeTypeMappingToExportLink.put("application/vnd.google-apps.document", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

    }
}
