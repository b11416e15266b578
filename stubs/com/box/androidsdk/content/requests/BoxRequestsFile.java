/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. File requests.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.selnenia.standin.store.ItemStore;
import com.selnenia.standin.store.ItemStore.Conflict;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BoxRequestsFile {

    public static class GetFileInfo extends BoxRequest<BoxFile> {
        private final String mId;

        public GetFileInfo(String id, BoxSession session) {
            super(session);
            mId = id;
        }

        @Override
        BoxFile run(ItemStore store) throws IOException {
            return item(store.get(mId));
        }
    }

    public static class DeleteFile extends BoxRequest<Void> {
        private final String mId;

        public DeleteFile(String id, BoxSession session) {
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
    public static class UpdateFile extends BoxRequest.Named<BoxFile> {
        private final String mId;
        private final String mParentId;

        public UpdateFile(String id, String parentId, String name, BoxSession session) {
            super(session);
            mId = id;
            mParentId = parentId;
            mName = name;
        }

        @Override
        BoxFile run(ItemStore store) throws IOException {
            return item(store.move(mId, mParentId, mName, Conflict.FAIL));
        }
    }

    public static class CopyFile extends BoxRequest.Named<BoxFile> {
        private final String mId;
        private final String mParentId;

        public CopyFile(String id, String parentId, BoxSession session) {
            super(session);
            mId = id;
            mParentId = parentId;
        }

        @Override
        BoxFile run(ItemStore store) throws IOException {
            return item(store.copy(mId, mParentId, mName, Conflict.FAIL));
        }
    }

    public static class DownloadFile extends BoxRequest<BoxDownload> {
        private final OutputStream mOut;
        private final String mId;

        public DownloadFile(OutputStream out, String id, BoxSession session) {
            super(session);
            mOut = out;
            mId = id;
        }

        @Override
        BoxDownload run(ItemStore store) throws IOException {
            // Reads the whole file into memory before writing any of it, whereas the Box SDK
            // copies the response to the stream as it arrives.
            byte[] data;
            try (InputStream in = store.read(mId)) {
                data = ItemStore.readAll(in);
            }
            // the whole file is in the caller's stream when send() returns
            mOut.write(data);
            mOut.flush();
            return new BoxDownload(data.length);
        }
    }

    public static class DownloadThumbnail extends BoxRequest<BoxDownload> {
        private final OutputStream mOut;
        private final String mId;
        private int mMaxWidth = 160;
        private int mMaxHeight = 160;

        public DownloadThumbnail(OutputStream out, String id, BoxSession session) {
            super(session);
            mOut = out;
            mId = id;
        }

        /**
         * The minimum height is ignored here, unlike in the Box SDK, which sends it with the
         * request; only the maximum sizes reach the store.
         */
        public DownloadThumbnail setMinHeight(int height) {
            return this;
        }

        public DownloadThumbnail setMaxHeight(int height) {
            mMaxHeight = height;
            return this;
        }

        /**
         * The minimum width is ignored here too, unlike in the Box SDK, which sends it with the
         * request.
         */
        public DownloadThumbnail setMinWidth(int width) {
            return this;
        }

        public DownloadThumbnail setMaxWidth(int width) {
            mMaxWidth = width;
            return this;
        }

        @Override
        BoxDownload run(ItemStore store) throws IOException {
            byte[] png = store.thumbnail(mId, mMaxWidth, mMaxHeight);
            if (png == null) {
                throw new ItemStore.StoreException(ItemStore.StoreException.Kind.NOT_FOUND, "no thumbnail");
            }
            mOut.write(png);
            return new BoxDownload(png.length);
        }
    }

    public static class UploadFile extends BoxRequest<BoxFile> {
        private final InputStream mIn;
        private final String mName;
        private final String mParentId;

        public UploadFile(InputStream in, String name, String parentId, BoxSession session) {
            super(session);
            mIn = in;
            mName = name;
            mParentId = parentId;
        }

        @Override
        BoxFile run(ItemStore store) throws IOException {
            return item(store.putFile(mParentId, mName, ItemStore.readAll(mIn), Conflict.FAIL));
        }
    }

    public static class UploadNewVersion extends BoxRequest<BoxFile> {
        private final InputStream mIn;
        private final String mId;

        public UploadNewVersion(InputStream in, String id, BoxSession session) {
            super(session);
            mIn = in;
            mId = id;
        }

        @Override
        BoxFile run(ItemStore store) throws IOException {
            return item(store.update(mId, ItemStore.readAll(mIn)));
        }
    }
}
