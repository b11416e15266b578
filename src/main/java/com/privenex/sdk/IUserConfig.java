package com.privenex.sdk;

/**
 * Public option fields; each starts at the default shown, and string and array fields start null.
 */
public class IUserConfig {
	public boolean bSave = true; // true, false
	public boolean bSaveAs = true; // true, false
	public boolean bExportToPdf = true; // true, false
	public boolean bCopyPasteToInternal = true; // true, false
	public boolean bCopyPasteToExternal = true; // true, false
	public boolean bReadOnly = false; // true, false 
	public boolean bUseODTEditor = true; // true, false
	public boolean bShare = true; // true, false 
	public boolean bWebSearch = true; // true, false
	public boolean bAssist = true; // true, false
	public boolean bScreenCapture = true; // true, false 
	public boolean bUsePdfBookMark = true; // true , false
	public boolean bUseViewModeDrawing = false;
    public boolean bUseSwitcher = true;
    public boolean bOpenEditMode = false;
    public boolean bUseAnnotation = true;
    public boolean bUseShowAnnotation = true;
    public boolean bUseStartShowAnnotation = false;
    public boolean bUseCamera = true;
    public boolean bUseGallery = true;

    /*
     * 오디오, 비디오 멀을 사용할지 안할지 결정한다.
     * true 로 설정 되어있으면 아래 미디어 갤러리 설정에 따라서 미디어갤러리를 사용할지 안할지 결정한다.
     */
	public boolean bUseMedia = true;
	public boolean bUseMediaGallery = true;
	public boolean bUseInfo = true;
	public boolean bUseAnnotationlist = true;
	public boolean bUseTTS = true;
	public String strMemoAuthor = null;
	public String strUserSaveFolderPath = null;
    public String strDocAuthor = null;
    public String strCID = null;
    public boolean bPrint = false;
    public String strPrintPath = null;
    public String strLoadLibPath = null;
    public boolean bUseMemo = true;
    public String[] aExtFontPath = null;
    public boolean bExtFontFirst = true;
    public int nTxtSizeLimit = 5;  //docx를 editor로 열때 최대파일 사이즈 설정
    public String strUserRootFolderPath = null;
    public int nMemorySize = 256; // engine memory limit size, MB
    public boolean bUseThumbnailDB = true; // save thumbnail in DB
	public boolean bDeleteClipboardData = false;
	public boolean bUseMemoryClipImage = false;
	public boolean bEngineLog = false;
	public boolean bLogDisplay = false;
	public String strUserTempPath = null;
    public String strCopyPasteTempPath = null;
    public boolean bUseDrawing = true;
    public boolean bUseEmail = true;
    public boolean bUseWaterMarkTab = true;
    public boolean bUseTrackChange = true;
    public boolean bUsePdfThumbnailView = true;
    public boolean bUseEditPassWordDoc = true;
    public boolean bUsePDFWidget = true;
	public boolean bMemoryPlay = false; 
    public ZOOM_TYPE eZoomType = ZOOM_TYPE.DEFAULT;
    public String strFileProviderPath = null;
    public boolean bUseI18N = true;
    public String strUserThumbnailDBPath = null;
    public String strUserOfficeRootPath = null;
    public String strTxtExportFolderPath = null;
    public boolean bIsDisableHyperlink = false;

    /**
     * DEFAULT comes after MAX, so ordinals run MIN 0 to MAX 4 and DEFAULT 5.
     */
    public enum ZOOM_TYPE{
        MIN, LEVEL1, LEVEL2, LEVEL3, MAX, DEFAULT
    }
}
