package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.content.Intent;

import com.selnenia.ddgmobilesdk.ui.PolarisViewActivity;

/**
 * PolarisManager is a helper class used to complete the task required for viewing/creating
 * any secure documents.
 * Users can write code as below, to create/view a file:
 * <pre class="prettyprint">
 *     //New file call
 *     PolarisManager.getInstance().newFile(activity, null, getFilePath(), config);
 *     //Open file call
 *     PolarisManager.getInstance().openFile(activity, null, getFilePath(), config, false);
 * </pre>
 * This Class Instance can be created by calling PolarisManager.getInstance()
 *
 * @see OpenFileCallback
 */
public class PolarisManager {
    /**
     * One lazily created instance; sSecureFile and sCustomViewer are shared by every caller.
     */
    private static final String TAG = PolarisManager.class.getSimpleName();
    private static PolarisManager sSelfInstance = null;
    private static SecureFileImpl sSecureFile = null;
    private static ICustomViewer sCustomViewer;

    /**
     * @return PolarisManager self instance
     */
    public static PolarisManager getInstance() {
        if (sSelfInstance == null) {
            sSelfInstance = new PolarisManager();
        }
        return sSelfInstance;
    }

    SecureFileImpl getSecureFileInstance() {
        if(sSecureFile == null) {
            sSecureFile = new SecureFileImpl();
        }
        return sSecureFile;
    }

    /**
     * Maps a protected or macro path to the name shown in the viewer, e.g. "/d/report.docm.xen"
     * becomes "/d/report.docx".
     */
    private String getManagedPath(String file) {
        String returnFileSubString = file;
        if (file.endsWith(".xen")) {
            returnFileSubString = file.substring(0, file.length() - ".xen".length());
        }
        if (returnFileSubString.endsWith(".docm")) {
            returnFileSubString = returnFileSubString.substring(0, returnFileSubString.length() - ".docm".length()) + ".docx";

        } else if (returnFileSubString.endsWith(".pptm")) {
            returnFileSubString = returnFileSubString.substring(0, returnFileSubString.length() - ".pptm".length()) + ".pptx";

        } else if (returnFileSubString.endsWith(".xlsm")) {
            returnFileSubString = returnFileSubString.substring(0, returnFileSubString.length() - ".xlsm".length()) + ".xlsx";

        }
        return returnFileSubString;
    }

    /**
     * <p>
     * Create a new file at the location specified by the parameter file path and open it in the Polaris viewer. </p>
     * <p>
     * Set {@link Config#isSaveLocationProtected} to true to create the file in a protected format.</p>
     * <p>
     * Note: A Polaris activity is launched using a startActivity(Intent) call.</p>
     *
     * @param act          The requesting Activity
     * @param openCallback callback is used by application developers to check for next action <br>
     *                     on Polaris sdk response such as progress/success/error.
     *                     For example, application developers can set UI such as closing progress dialogs <br>
     *                     and software keyboards, based on intermediate callback events received in openCallback object.
     * @param filePath     file path used to try for opening a file.
     * @param config       Config object
     * @see Config
     * @see OpenFileCallback
     */
    public void newFile(final Activity act, final OpenFileCallback openCallback, final String filePath, Config config) {
        // A null path reports error 50006 on the calling thread and launches nothing; no callback
        // means no report at all.
        AppLogger.debugLog(TAG, "Request to create a new file on Polaris. FilePath = " + filePath);
        if (filePath == null) {
            if (openCallback != null) {
                openCallback.onError(new Response(50006));
            }
            return;
        }
        final Config polarisConfig = (config == null) ? Config.getDefaultConfig() : config;
        // A new file needs no read, so a successful response with no data is handed over;
        // newFile=true lets that null data pass the checks.
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = new Response(true, null);
                handleOpenFileResponse(act, openCallback, polarisConfig, response, filePath, true, false);
            }
        });
        readThread.start();
    }

    /**
     * <p>
     * Open a Polaris Protected/Non- Polaris Protected File in the Polaris viewer. </p>
     * <p>
     * Note: A Polaris activity is launched using a startActivity(Intent) call.</p>
     *
     * @param act          The requesting Activity
     * @param openCallback callback is used by application developers to check for next action <br>
     *                     on Polaris sdk response such as progress/success/error.
     *                     For example, application developers can set UI such as closing progress dialogs <br>
     *                     and software keyboards, based on intermediate callback events received in openCallback object.
     * @param filePath     file path used to try for viewing/editing an existing file
     * @param config       Config object
     * @param viewOnly     if a viewOnly version is needed
     * @see Config
     * @see OpenFileCallback
     */
    public void openFile(final Activity act, final OpenFileCallback openCallback, final String filePath, Config config, final boolean viewOnly) {
        AppLogger.debugLog(TAG, "Request to open file on Polaris. FilePath = " + filePath);
        if (filePath == null) {
            if (openCallback != null) {
                openCallback.onError(new Response(50006));
            }
            return;
        }
        final Config polarisConfig = (config == null) ? Config.getDefaultConfig() : config;
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is read off the UI thread; the result is passed on to
                // handleOpenFileResponse, which moves back to the UI thread.
                SdkFileManagerInternal.readFile(filePath, polarisConfig.cipherClass, act,
                        new SdkCallback() {
                            @Override
                            public void onCompletion(Response response) {
                                AppLogger.debugLog(TAG, "Read file completed by SdkFileManager.");
                                handleOpenFileResponse(act, openCallback, polarisConfig, response, filePath, false, viewOnly);
                            }
                        });
            }

        });
        readThread.start();
    }

    /**
     * Runs on act's UI thread; act must not be null. Every failure returns before the viewer is
     * launched.
     */
    private void handleOpenFileResponse(final Activity act, final OpenFileCallback openCallback, final Config polarisConfig, final Response response,
                                        final String filePath, final boolean newFile, final boolean viewOnly) {
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Fails on a null response, an unsuccessful one, or, when opening an existing
                // file, one with no descriptor data.
                if (response == null || !response.isSuccess() || (response.getResponseData() == null && !newFile)) {
                    // An unsuccessful response is passed to the callback unchanged; every other
                    // failure is reported as 50005.
                    if (response != null && !response.isSuccess()) {
                        AppLogger.debugLog(TAG,
                                "Error in file reading. errorCode - " + response.getErrorCode());
                        if (openCallback != null) {
                            openCallback.onError(response);
                            return;
                        }
                    }
                    AppLogger.debugLog(TAG, "Null response from SdkManager file reading.");
                    if (openCallback != null) {
                        openCallback
                                .onError(new Response(50005));
                    }
                    return;
                }

                if (!newFile) {
                    AppLogger.debugLog(TAG, "Open file response successful");
                }
                // A successful read can carry 50023. The callback is told through onFileSave with
                // the repaired-file message, and the viewer still opens.
                if (response.getErrorCode() == 50023 && openCallback != null) {
                    Response fileSaveResponse = new Response(true, new FileSaveResponse(filePath));
                    fileSaveResponse.setErrorCode(50023);
                    fileSaveResponse.setErrorMessage(act.getString(R.string.filemanager_ngds_file_repaired));
                    openCallback.onFileSave(fileSaveResponse);
                }
                SecureFileImpl.OpenedFileInfo openedFileInfo = new SecureFileImpl.OpenedFileInfo();
                // For a new file the format comes from policy. NGDS is used when the save location
                // is protected, the master switch is not CLOUD_EDITION and the type is compatible.
                // Otherwise BFP is used if the type is compatible. Xen is used only when neither
                // applies and the switch is not NGDS.
                if (newFile) {
                    openedFileInfo.managedFilePath = filePath;
                    openedFileInfo.baseFile = new BaseFile(filePath, null);
                    if (polarisConfig.isSaveLocationProtected) {
                        DdgMobilePolicy.NgdsMasterSwitch ngdsMasterSwitch = DdgMobilePolicy.getNgdsMasterSwitch();
                        openedFileInfo.baseFile.isNgds = (ngdsMasterSwitch != DdgMobilePolicy.NgdsMasterSwitch.CLOUD_EDITION) && SdkUtils.isNgdsCompatibleType(filePath);
                        if (openedFileInfo.baseFile.isNgds) {
                            openedFileInfo.baseFile.isXen = openedFileInfo.baseFile.isBfp = false;
                        } else {
                            openedFileInfo.baseFile.isBfp = SdkUtils.isBfpCompatibleType(filePath);
                            // Since || binds tighter than ?:, this is isXen = !(isBfp || switch ==
                            // NGDS).
                            openedFileInfo.baseFile.isXen = openedFileInfo.baseFile.isBfp || (ngdsMasterSwitch == DdgMobilePolicy.NgdsMasterSwitch.NGDS) ? false : true;
                        }
                    } else {
                        openedFileInfo.baseFile.isXen = openedFileInfo.baseFile.isNgds = openedFileInfo.baseFile.isBfp = false;
                    }
                    openedFileInfo.baseFile.isPdf = SdkUtils.isPdfFile(filePath);
                    // Registering the new file gives it the descriptor the viewer looks up later.
                    SdkFileDescriptor fd = FileDescriptorMap.add(openedFileInfo.baseFile);
                    openedFileInfo.setFileDescriptor(fd);
                } else {
                    openedFileInfo.setFileDescriptor((SdkFileDescriptor) response.getResponseData());
                    // Xen and macro files are shown under getManagedPath's name; other files keep
                    // the requested path.
                    openedFileInfo.managedFilePath = (openedFileInfo.baseFile.isXen || openedFileInfo.baseFile.isMacro) ? getManagedPath(filePath) : filePath;
                }
                openedFileInfo.config = polarisConfig;
                openedFileInfo.callback = openCallback;
                SdkInterfaceHelper.configure(openedFileInfo, viewOnly, newFile);
                AppLogger.debugLog(TAG, "Polaris viewer is about to launch.");
                if (openCallback != null) {
                    openCallback.viewWillAppear();
                }

                // A custom viewer replaces the default activity, and the two extras below are
                // added to its intent as well.
                Intent viewIntent = null;
                if (sCustomViewer != null) {
                    viewIntent = sCustomViewer.getViewerIntent();
                } else {
                    viewIntent = new Intent(act, PolarisViewActivity.class);
                }
                viewIntent.putExtra("polaris_new_file", newFile);
                viewIntent.putExtra("polaris_view_file_path", openedFileInfo.managedFilePath);
                act.startActivity(viewIntent);
            }
        });
    }

    /**
     * Config class is used by PolarisManager.newFile(), PolarisManager.openFile() calls.
     *
     * @see PolarisManager#newFile
     * @see PolarisManager#openFile
     * <p><p>To set custom cipherClass for encryption start new file-</p>
     * <p/>
     * PolarisManager.Config config = new Config(true, CipherClass.AES256);
     * PolarisManager.getInstance().newFile(PolarisTestSuiteActivity.this, new newFileCallback(), getFilePath(), config);
     */
    public static class Config {
        /**
         * getDefaultConfig and the one-argument constructor leave cipherClass null, so openFile
         * then passes a null cipher class to readFile.
         */
        public boolean isSaveLocationProtected;
        public CipherClass cipherClass;

        /**
         * <p>A config used for saving/creating files-</p>
         * <p/>
         * PolarisManager.Config config = Config.getDefaultConfig();
         * PolarisManager.getInstance().newFile(PolarisTestSuiteActivity.this, new newFileCallback(), getFilePath(), config);
         */
        public static Config getDefaultConfig() {
            return new Config(false);
        }

        public Config(boolean isProtected) {
            isSaveLocationProtected = isProtected;
        }

        /**
         * @param isProtected Use isSaveProtected = true for creating NGDS pod files.
         * @param cipherClass Supported Cipher class {@link com.selnenia.ddgmobilesdk.CipherClass}
         */
        public Config(boolean isProtected, CipherClass cipherClass) {
            isSaveLocationProtected = isProtected;
            this.cipherClass = cipherClass;
        }
    }

    /*
    * Intent getViewerIntent();
    * This API is exposed to return a custom intent
     */
    public interface ICustomViewer {
        /**
         * The returned intent must not be null, because extras are put on it before startActivity.
         */
        Intent getViewerIntent();
    }
}
