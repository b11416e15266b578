/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. Builds file requests.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.InputStream;
import java.io.OutputStream;

public class BoxApiFile {
    private final BoxSession mSession;

    public BoxApiFile(BoxSession session) {
        mSession = session;
    }

    public BoxRequestsFile.GetFileInfo getInfoRequest(String id) {
        return new BoxRequestsFile.GetFileInfo(id, mSession);
    }

    public BoxRequestsFile.DeleteFile getDeleteRequest(String id) {
        return new BoxRequestsFile.DeleteFile(id, mSession);
    }

    public BoxRequestsFile.UpdateFile getRenameRequest(String id, String newName) {
        return new BoxRequestsFile.UpdateFile(id, null, newName, mSession);
    }

    public BoxRequestsFile.UpdateFile getMoveRequest(String id, String parentId) {
        return new BoxRequestsFile.UpdateFile(id, parentId, null, mSession);
    }

    public BoxRequestsFile.CopyFile getCopyRequest(String id, String parentId) {
        return new BoxRequestsFile.CopyFile(id, parentId, mSession);
    }

    public BoxRequestsFile.DownloadFile getDownloadRequest(OutputStream out, String id) {
        return new BoxRequestsFile.DownloadFile(out, id, mSession);
    }

    public BoxRequestsFile.DownloadThumbnail getDownloadThumbnailRequest(OutputStream out, String id) {
        return new BoxRequestsFile.DownloadThumbnail(out, id, mSession);
    }

    public BoxRequestsFile.UploadFile getUploadRequest(InputStream in, String name, String parentId) {
        return new BoxRequestsFile.UploadFile(in, name, parentId, mSession);
    }

    public BoxRequestsFile.UploadNewVersion getUploadNewVersionRequest(InputStream in, String id) {
        return new BoxRequestsFile.UploadNewVersion(in, id, mSession);
    }
}
