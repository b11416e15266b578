/*
 * Gives each kind of file four Android resource ids (a description string, a text color, a
 * highlighted icon and a default icon) and resolves a file name to a kind from its last extension.
 * getFileTypeByName is the lookup. It cuts out the extension and swaps in the SDK's actual
 * extension for files FileExt.isXen reports. It then compares the result case-insensitively
 * against a fixed list and falls back to UNKNOWN. The lookup returns only some constants: the
 * root-folder types, FOLDER, the GD_ types and others such as SVG, AVI, MPG or GIF-like entries
 * beyond its list are never produced by it.
 */
package com.selnenia.ddpsl.files;

import com.selnenia.ddgmobilesdk.FileExt;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddpsl.R;

/**
 * File types with their description, text color and icon resources.
 */

public enum FileType {
    /**
     * Root-folder constants use one drawable for both icon slots and share the folder description
     * and text color.
     */
    BOXROOTFOLDER(R.string.file_type_description_folder, R.color.text_color_folder, R.drawable.ic_file_manager_cloud_box, R.drawable.ic_file_manager_cloud_box),
    DROPBOXROOTFOLDER(R.string.file_type_description_folder, R.color.text_color_folder, R.drawable.ic_file_manager_cloud_dropbox, R.drawable.ic_file_manager_cloud_dropbox),
    ONEDRIVEROOTFOLDER(R.string.file_type_description_folder, R.color.text_color_folder, R.drawable.ic_file_manager_cloud_one_drive, R.drawable.ic_file_manager_cloud_one_drive),
    GOOGLE_DRIVE_ROOT_FOLDER(R.string.file_type_description_folder, R.color.text_color_folder, R.drawable.ic_file_manager_cloud_google_drive, R.drawable.ic_file_manager_cloud_google_drive),
    /**
     * Unlike the root folders, FOLDER has a distinct select-mode icon and a grey list icon.
     */
    FOLDER(R.string.file_type_description_folder, R.color.text_color_folder, R.drawable.ic_file_manager_select_mode_folder, R.drawable.ic_file_manager_list_folder_grey),
    PDF(R.string.file_type_description_pdf, R.color.text_color_pdf, R.drawable.ic_file_manager_select_mode_pdf_red, R.drawable.ic_file_manager_pdf_red),
    DOC(R.string.file_type_description_doc, R.color.text_color_doc, R.drawable.ic_file_manager_select_mode_new, R.drawable.ic_file_manager_document_blue),
    XLS(R.string.file_type_description_xls, R.color.text_color_xls, R.drawable.ic_file_manager_select_mode_excel_green_new, R.drawable.ic_file_manager_excel_green),
    PPT(R.string.file_type_description_ppt, R.color.text_color_ppt, R.drawable.ic_file_manager_select_mode_powerpoint_orange_new, R.drawable.ic_file_manager_powerpoint_orange),
    /**
     * CAL, ICS and VSD reuse the grey unknown icons, and ICS also reuses CAL's text color.
     */
    CAL(R.string.file_type_description_cal, R.color.text_color_cal, R.drawable.ic_file_manager_select_unknown_grey, R.drawable.ic_file_manager_unknown_grey),
    ICS(R.string.file_type_description_ics, R.color.text_color_cal, R.drawable.ic_file_manager_select_unknown_grey, R.drawable.ic_file_manager_unknown_grey),
    JPG(R.string.file_type_description_jpg, R.color.text_color_jpg, R.drawable.ic_file_manager_select_mode_jpg_green_new, R.drawable.ic_file_manager_jpg_green),
    MOV(R.string.file_type_description_mov, R.color.text_color_mov, R.drawable.ic_file_manager_select_mode_mov_blue, R.drawable.ic_file_manager_mov_blue),
    MPP(R.string.file_type_description_mpp, R.color.text_color_mpp, R.drawable.ic_file_manager_select_mode_mpp_purple, R.drawable.ic_file_manager_mpp_purple),
    PNG(R.string.file_type_description_png, R.color.text_color_png, R.drawable.ic_file_manager_select_mode_png_purple, R.drawable.ic_file_manager_png_purple),
    RAR(R.string.file_type_description_rar, R.color.text_color_rar, R.drawable.ic_file_manager_select_mode_rar_yellow, R.drawable.ic_file_manager_rar_yellow),
    TXT(R.string.file_type_description_txt, R.color.text_color_txt, R.drawable.ic_file_manager_select_mode_text_blue, R.drawable.ic_file_manager_text_blue),
    VSD(R.string.file_type_description_vsd, R.color.text_color_vsd, R.drawable.ic_file_manager_select_unknown_grey, R.drawable.ic_file_manager_unknown_grey),
    ZIP(R.string.file_type_description_zip, R.color.text_color_zip, R.drawable.ic_file_manager_select_mode_zip_black, R.drawable.ic_file_manager_zip_black),
    MP3(R.string.file_type_description_mp3, R.color.text_color_mp3, R.drawable.ic_file_manager_select_mode_mp3_blue_new, R.drawable.ic_file_manager_mp3_blue),
    MP4(R.string.file_type_description_mp4, R.color.text_color_mp4, R.drawable.ic_file_manager_select_mode_mp4_blue, R.drawable.ic_file_manager_mp4_blue),
    WAV(R.string.file_type_description_wav, R.color.text_color_wav, R.drawable.ic_file_manager_select_mode_wav_blue, R.drawable.ic_file_manager_wav_blue),
    SVG(R.string.file_type_description_svg, R.color.text_color_svg, R.drawable.ic_file_manager_select_mode_svg_blue, R.drawable.ic_file_manager_svg_blue),
    AVI(R.string.file_type_description_avi, R.color.text_color_avi, R.drawable.ic_file_manager_select_mode_avi_blue_new, R.drawable.ic_file_manager_avi_blue),
    BMP(R.string.file_type_description_bmp, R.color.text_color_bmp, R.drawable.ic_file_manager_select_mode_bitmap_cyan, R.drawable.ic_file_manager_bitmap_cyan),
    CSS(R.string.file_type_description_css, R.color.text_color_css, R.drawable.ic_file_manager_select_mode_css_blue, R.drawable.ic_file_manager_css_blue),
    CSV(R.string.file_type_description_csv, R.color.text_color_csv, R.drawable.ic_file_manager_select_mode_csv_green_new, R.drawable.ic_file_manager_csv_green),
    DWG(R.string.file_type_description_dwg, R.color.text_color_dwg, R.drawable.ic_file_manager_select_mode_dwg_brown, R.drawable.ic_file_manager_dwg_brown),
    EPS(R.string.file_type_description_eps, R.color.text_color_eps, R.drawable.ic_file_manager_select_mode_eps_orange, R.drawable.ic_file_manager_eps_orange),
    GIF(R.string.file_type_description_gif, R.color.text_color_gif, R.drawable.ic_file_manager_select_mode_gif_pink_new, R.drawable.ic_file_manager_gif_pink),
    GPS(R.string.file_type_description_gps, R.color.text_color_gps, R.drawable.ic_file_manager_select_mode_gps_green, R.drawable.ic_file_manager_gps_green),
    ICO(R.string.file_type_description_ico, R.color.text_color_ico, R.drawable.ic_file_manager_select_mode_ico_blue_new, R.drawable.ic_file_manager_ico_blue),
    AI(R.string.file_type_description_ai, R.color.text_color_ai, R.drawable.ic_file_manager_select_mode_illustrator_yellow, R.drawable.ic_file_manager_illustrator_yellow),
    MPG(R.string.file_type_description_mpg, R.color.text_color_mpg, R.drawable.ic_file_manager_select_mode_mpg_blue_new, R.drawable.ic_file_manager_mpg_blue),
    OTF(R.string.file_type_description_otf, R.color.text_color_otf, R.drawable.ic_file_manager_select_mode_otf_blue, R.drawable.ic_file_manager_otf_blue),
    PS(R.string.file_type_description_ps, R.color.text_color_ps, R.drawable.ic_file_manager_select_mode_photoshop_blue, R.drawable.ic_file_manager_photoshop_blue),
    RAW(R.string.file_type_description_raw, R.color.text_color_raw, R.drawable.ic_file_manager_select_mode_raw_blue, R.drawable.ic_file_manager_raw_blue),
    TIFF(R.string.file_type_description_tiff, R.color.text_color_tiff, R.drawable.ic_file_manager_select_mode_tiff_red, R.drawable.ic_file_manager_tiff_red),
    WMA(R.string.file_type_description_wma, R.color.text_color_wma, R.drawable.ic_file_manager_select_mode_wma_blue, R.drawable.ic_file_manager_wma_blue),
    
    /**
     * Only GD_SHEET has different highlighted and default icons among these three.
     */
    GD_SLIDES(R.string.file_type_description_slides, R.color.text_color_gd_slide, R.drawable.ic_file_manager_gd_slide, R.drawable.ic_file_manager_gd_slide),
    GD_SHEET(R.string.file_type_description_sheet, R.color.text_color_gd_sheet, R.drawable.ic_file_manager_gd_sheet_new, R.drawable.ic_file_manager_gd_sheet),
    GD_DOCUMENT(R.string.file_type_description_document, R.color.text_color_gd_document, R.drawable.ic_file_manager_gd_document, R.drawable.ic_file_manager_gd_document),
    
    VCF(R.string.file_type_description_vcf, R.color.text_color_vcf, R.drawable.ic_file_manager_select_mode_vcf_blue, R.drawable.ic_file_manager_vcf_blue),
    
    /**
     * Returned by getFileTypeByName for a null or empty name, a name with no usable extension, or
     * an extension the lookup does not list.
     */
    UNKNOWN(R.string.file_type_description_unknown, R.color.text_color_unknown, R.drawable.ic_file_manager_select_unknown_grey, R.drawable.ic_file_manager_unknown_grey);
    
    /**
     * These are resource ids, not resolved values; a caller needs a Context's Resources to turn
     * them into text, a color or a drawable.
     */
    private int mFileDescriptionRes;
    private int mTextColor;
    /**
     * Shown in select mode for most types; it is the constructor's third argument.
     */
    private int mHighlightedIcon;
    private int mDefaultIcon;
    
    /**
     * All four arguments are plain ints, so swapping the two icon arguments in a constant would
     * compile and silently swap the icons.
     */
    FileType(int description, int textColorResId, int highlightedIconResId, int defaultIconResId) {
        this.mFileDescriptionRes = description;
        this.mTextColor = textColorResId;
        this.mHighlightedIcon = highlightedIconResId;
        this.mDefaultIcon = defaultIconResId;
    }
    
    
    public int getFileTypeDescription() {
        return mFileDescriptionRes;
    }
    
    public int getTextColor() {
        return mTextColor;
    }
    
    public int getHighlightedIcon() {
        return mHighlightedIcon;
    }
    
    /**
     * Returns the same check-mark drawable for every constant and ignores the per-type fields.
     */
    public int getSelectedIcon() {
        return R.drawable.ic_file_manager_select_mode_check_blue;
    }
    
    public int getDefaultIcon() {
        return mDefaultIcon;
    }
    
    /**
     * Resolves a file name to a FileType by its extension alone; the file's contents are not
     * examined.
     */
    public static FileType getFileTypeByName(String fileName) {
        // A null or empty name never reaches the extension parsing and yields UNKNOWN.
        if (fileName == null || fileName.length() < 1) {
            return UNKNOWN;
        }
        
        String fileExtension = null;
        // lastIndexOf takes the final dot, so "report.final.PDF" gives ".PDF". The bound check
        // rejects a trailing dot such as "name.", where the index equals length - 1. A name with a
        // leading dot like ".bashrc" (index 0) still yields ".bashrc".
        int index = fileName.lastIndexOf(".");
        if (index > -1 && index < fileName.length() - 1) {
            // The extension keeps its leading dot, which is why every comparison below includes
            // one.
            fileExtension = fileName.substring(index);
        }
        
        if (fileExtension != null) {
            // The SDK is given the whole file name, and its answer is prefixed with a dot so it
            // compares like any other extension.
            if (FileExt.isXen(fileExtension)) {
                fileExtension = "." + SdkUtils.getActualExtensionOfXenFile(fileName);
            }
            // Each branch compares the whole extension case-insensitively, so ".DOCX" matches DOC
            // while ".docx" never falls into a shorter ".doc" check by prefix.
            if (fileExtension.equalsIgnoreCase(".pdf")) {
                return PDF;
            } else if (fileExtension.equalsIgnoreCase(".doc")
                    || fileExtension.equalsIgnoreCase(".docx")
                    || fileExtension.equalsIgnoreCase(".docm")) {
                return DOC;
            } else if (fileExtension.equalsIgnoreCase(".xls")
                    || fileExtension.equalsIgnoreCase(".xlsx")
                    || fileExtension.equalsIgnoreCase(".xlsm")) {
                return XLS;
            } else if (fileExtension.equalsIgnoreCase(".ppt")
                    || fileExtension.equalsIgnoreCase(".pptx")
                    || fileExtension.equalsIgnoreCase(".pptm")
                    || fileExtension.equalsIgnoreCase(".pps")) {
                return PPT;
            } else if (fileExtension.equalsIgnoreCase(".cal")) {
                return CAL;
            } else if (fileExtension.equalsIgnoreCase(".ics")) {
                return ICS;
            } else if (fileExtension.equalsIgnoreCase(".jpg")
                    || fileExtension.equalsIgnoreCase(".jpeg")
                    || fileExtension.equalsIgnoreCase(".jpe")
                    || fileExtension.equalsIgnoreCase(".jfif")) {
                return JPG;
            } else if (fileExtension.equalsIgnoreCase(".bmp")) {
                return BMP;
            } else if (fileExtension.equalsIgnoreCase(".gif")) {
                return GIF;
            } else if (fileExtension.equalsIgnoreCase(".tiff")
                    || fileExtension.equalsIgnoreCase(".tif")) {
                return TIFF;
            } else if (fileExtension.equalsIgnoreCase(".mov")) {
                return MOV;
            } else if (fileExtension.equalsIgnoreCase(".mpp")) {
                return MPP;
            } else if (fileExtension.equalsIgnoreCase(".png")) {
                return PNG;
            } else if (fileExtension.equalsIgnoreCase(".csv")) {
                return CSV;
            } else if (fileExtension.equalsIgnoreCase(".rar")) {
                return RAR;
            } else if (fileExtension.equalsIgnoreCase(".txt")) {
                return TXT;
            } else if (fileExtension.equalsIgnoreCase(".vsd")) {
                return VSD;
            } else if (fileExtension.equalsIgnoreCase(".zip") || fileExtension.equalsIgnoreCase(".zipx")) {
                return ZIP;
            } else if (fileExtension.equalsIgnoreCase(".mp3")) {
                return MP3;
            } else if (fileExtension.equalsIgnoreCase(".mp4")) {
                return MP4;
            } else if (fileExtension.equalsIgnoreCase(".wav")) {
                return WAV;
            } else if (fileExtension.equalsIgnoreCase(".vcf")) {
                return VCF;
                
            }
            
        }
        // Reached when the name has no extension or none of the branches above matched it.
        return UNKNOWN;
    }
}
