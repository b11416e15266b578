/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. Folder requests.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.selnenia.standin.store.ItemStore;
import com.selnenia.standin.store.ItemStore.Conflict;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each request's run works on the local ItemStore rather than sending an HTTP call to the Box API
 * as the SDK's requests do.
 */
public class BoxRequestsFolder {

    public static class GetFolderInfo extends BoxRequest<BoxFolder> {
        private final String mId;

        public GetFolderInfo(String id, BoxSession session) {
            super(session);
            mId = id;
        }

        @Override
        BoxFolder run(ItemStore store) throws IOException {
            return item(store.get(mId));
        }
    }

    /**
     * Results come as a plain List of items, where the SDK's GetFolderItems gives a
     * BoxIteratorItems page.
     */
    public static class GetFolderItems extends BoxRequest<List<BoxItem>> {
        private final String mId;
        private int mLimit = 100;
        private int mOffset;

        public GetFolderItems(String id, BoxSession session) {
            super(session);
            mId = id;
        }

        public GetFolderItems setLimit(int limit) {
            mLimit = limit;
            return this;
        }

        public GetFolderItems setOffset(int offset) {
            mOffset = offset;
            return this;
        }

        @Override
        List<BoxItem> run(ItemStore store) throws IOException {
            List<ItemStore.Entry> all = store.children(mId);
            List<BoxItem> out = new ArrayList<>();
            for (ItemStore.Entry e : all.subList(Math.min(mOffset, all.size()), Math.min(all.size(), mOffset + mLimit))) {
                out.add(item(e));
            }
            return out;
        }
    }

    public static class CreateFolder extends BoxRequest<BoxFolder> {
        private final String mParentId;
        private final String mName;

        public CreateFolder(String parentId, String name, BoxSession session) {
            super(session);
            mParentId = parentId;
            mName = name;
        }

        @Override
        BoxFolder run(ItemStore store) throws IOException {
            return item(store.createFolder(mParentId, mName, Conflict.FAIL));
        }
    }

    public static class DeleteFolder extends BoxRequest<Void> {
        private final String mId;

        public DeleteFolder(String id, BoxSession session) {
            super(session);
            mId = id;
        }

        @Override
        Void run(ItemStore store) throws IOException {
            store.delete(mId);
            return null;
        }
    }

    /** Rename and move. */
    public static class UpdateFolder extends BoxRequest.Named<BoxFolder> {
        private final String mId;
        private final String mParentId;

        public UpdateFolder(String id, String parentId, String name, BoxSession session) {
            super(session);
            mId = id;
            mParentId = parentId;
            mName = name;
        }

        @Override
        BoxFolder run(ItemStore store) throws IOException {
            return item(store.move(mId, mParentId, mName, Conflict.FAIL));
        }
    }

    public static class CopyFolder extends BoxRequest.Named<BoxFolder> {
        private final String mId;
        private final String mParentId;

        public CopyFolder(String id, String parentId, BoxSession session) {
            super(session);
            mId = id;
            mParentId = parentId;
        }

        @Override
        BoxFolder run(ItemStore store) throws IOException {
            return item(store.copy(mId, mParentId, mName, Conflict.FAIL));
        }
    }
}
