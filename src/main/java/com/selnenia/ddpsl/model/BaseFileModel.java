package com.selnenia.ddpsl.model;

import android.content.Context;

import com.selnenia.ddgmobilesdk.Response;

import java.io.File;
import java.util.List;

/**
 * Abstract base for file sources that list, download and upload by path or id. Because it extends
 * File, the inherited File methods act on the path string given to the constructor.
 */
public abstract class BaseFileModel extends File {


    public BaseFileModel(String path) {
        super(path);
    }

    public BaseFileModel(String parent, String child) {
        super(parent, child);
    }

    /**
     *
     * @return Name of the File which will be shown in the UI
     */
    public abstract String getDisplayName();

    /**
     *
     * @return Absolute File path or ID based on file system type supported
     */
    public abstract String getItemPathOrId();

    /**
     *
     * @param context calling application context
     * @return true if the file or directory exists else false
     */
    public abstract boolean fileExists(Context context);

    /**
     *
     * @param context calling application context
     * @param pathOrId file or folder id or path
     * @return List of BaseFileModel implementation for its corresponding file or folder
     */
    public abstract List<BaseFileModel> getChildren(Context context, String pathOrId);

    /**
     *
     * @return true if BaseFileModel instance is folder otherwise false
     */
    public abstract boolean isFolder();

    /**
     *
     * @param context Calling context
     * @param downloadFile instance of BaseFileModel referring to file or folder
     * @return returns absolute path or file id
     */
    public abstract String downloadFile(Context context, BaseFileModel downloadFile);

    /**
     *
     * @param context Calling context
     * @param fileModel instance of {@link BaseFileModel} referring to file or folder
     * @param filePath return value of {@link BaseFileModel#downloadFile(Context, BaseFileModel)} API call
     * @param fileName Name of the file to be uploaded
     * @return true if upload succeed otherwise false
     */
    public abstract boolean uploadFile(Context context, BaseFileModel fileModel, String filePath,
                                       String fileName);

    /**
     * Overload that takes an SDK Response in place of the path string returned by downloadFile.
     */
    public abstract boolean uploadFile(Context context, BaseFileModel fileModel, Response response,
                                       String fileName);
}
