/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. Builds folder requests.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFolder;

public class BoxApiFolder {
    private final BoxSession mSession;

    public BoxApiFolder(BoxSession session) {
        mSession = session;
    }

    public BoxRequestsFolder.GetFolderInfo getInfoRequest(String id) {
        return new BoxRequestsFolder.GetFolderInfo(id, mSession);
    }

    public BoxRequestsFolder.GetFolderItems getItemsRequest(String id) {
        return new BoxRequestsFolder.GetFolderItems(id, mSession);
    }

    public BoxRequestsFolder.CreateFolder getCreateRequest(String parentId, String name) {
        return new BoxRequestsFolder.CreateFolder(parentId, name, mSession);
    }

    public BoxRequestsFolder.DeleteFolder getDeleteRequest(String id) {
        return new BoxRequestsFolder.DeleteFolder(id, mSession);
    }

    public BoxRequestsFolder.UpdateFolder getRenameRequest(String id, String newName) {
        return new BoxRequestsFolder.UpdateFolder(id, null, newName, mSession);
    }

    public BoxRequestsFolder.UpdateFolder getMoveRequest(String id, String parentId) {
        return new BoxRequestsFolder.UpdateFolder(id, parentId, null, mSession);
    }

    public BoxRequestsFolder.CopyFolder getCopyRequest(String id, String parentId) {
        return new BoxRequestsFolder.CopyFolder(id, parentId, mSession);
    }
}
