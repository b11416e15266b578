/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. An item's requests (get with
 * expand, update for rename and move, delete, children, content, copy), done on the account's
 * ItemStore. Image files get a photo facet and a file: URL thumbnail.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.OneDriveServiceException;
import com.onedrive.sdk.options.QueryOption;
import com.selnenia.standin.store.ItemStore;
import com.selnenia.standin.store.ItemStore.Conflict;
import com.selnenia.standin.store.ItemStore.Entry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Every request here reads or changes the account's local ItemStore instead of calling the
 * OneDrive service over HTTP; store failures come back as ClientException through
 * OneDriveServiceException.of.
 */
public class ItemRequestBuilder {
    private final OneDriveClient mClient;
    private final String mId;
    private final String mChildName;

    ItemRequestBuilder(OneDriveClient client, String id, String childName) {
        mClient = client;
        mId = id;
        mChildName = childName;
    }

    private ItemStore store() {
        return mClient.mStore;
    }

    private String folderId() {
        return mId == null || "root".equals(mId) ? store().rootId : mId;
    }

    Entry entry() throws IOException {
        if (mChildName == null) {
            return store().get(folderId());
        }
        Entry e = store().child(folderId(), mChildName);
        if (e == null) {
            throw new ItemStore.StoreException(ItemStore.StoreException.Kind.NOT_FOUND, mChildName);
        }
        return e;
    }

    public ItemRequest buildRequest() {
        return new ItemRequest();
    }

    public ChildrenRequestBuilder getChildren() {
        return new ChildrenRequestBuilder();
    }

    public ContentRequestBuilder getContent() {
        return new ContentRequestBuilder();
    }

    public CopyRequestBuilder getCopy(String name, ItemReference parentReference) {
        return new CopyRequestBuilder(name, parentReference);
    }

    Item toItem(Entry e, String expand) throws IOException {
        Item item = new Item();
        item.id = e.id;
        item.name = e.name;
        item.cTag = "c:" + e.id + "," + e.rev;
        item.createdDateTime = calendar(e.created);
        item.lastModifiedDateTime = calendar(e.modified);
        item.createdBy = new Item.IdentitySet();
        item.createdBy.user = new Item.Identity();
        // The creator's display name is fixed by account type, unlike the service, which names the
        // user who made the item.
        item.createdBy.user.displayName = "business".equals(store().account) ? "Business Stand-in" : "Personal Stand-in";
        if (e.parent != null) {
            item.parentReference = new ItemReference();
            item.parentReference.id = e.parent;
        }
        if (e.folder) {
            item.folder = new Folder();
            // Only the substrings children and children(expand=thumbnails) are looked for; other
            // expand values are ignored rather than parsed as OData.
            if (expand.contains("children")) {
                List<Item> children = new ArrayList<>();
                String inner = expand.contains("children(expand=thumbnails)") ? "thumbnails" : "";
                for (Entry c : store().children(e.id)) {
                    children.add(toItem(c, inner));
                }
                // All children land on one page with no next page, unlike the service, which pages
                // large folders.
                item.children = new Item.ChildPage(children);
            }
            return item;
        }
        item.size = e.size;
        item.file = new Item.FileFacet();
        item.file.mimeType = URLConnection.guessContentTypeFromName(e.name);
        if (item.file.mimeType != null && item.file.mimeType.startsWith("image/")) {
            item.photo = new Item.Photo();
            if (expand.replace("children(expand=thumbnails)", "").contains("thumbnails")) {
                File png = store().thumbnailFile(e.id, 96, 96);
                if (png != null) {
                    Item.ThumbnailSet set = new Item.ThumbnailSet();
                    // Only the small thumbnail, 96 by 96, is filled; the service's set also
                    // carries medium and large.
                    set.small = new Item.Thumbnail();
                    set.small.url = png.toURI().toString();
                    item.thumbnails = new Item.Page<>(Collections.singletonList(set));
                }
            }
        }
        return item;
    }

    private static Calendar calendar(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public class ItemRequest {
        private String mExpand = "";

        public ItemRequest expand(String value) {
            mExpand = value;
            return this;
        }

        public Item get() throws ClientException {
            try {
                return toItem(entry(), mExpand);
            } catch (IOException e) {
                throw OneDriveServiceException.of(e);
            }
        }

        /** Renames and/or moves the item, as the given name and parentReference say. */
        public Item update(Item changes) throws ClientException {
            try {
                Entry e = entry();
                String parent = changes.parentReference == null ? null : changes.parentReference.id;
                if ("root".equals(parent)) {
                    parent = store().rootId;
                }
                return toItem(store().move(e.id, parent, changes.name, Conflict.FAIL), "");
            } catch (IOException e) {
                throw OneDriveServiceException.of(e);
            }
        }

        public void delete() throws ClientException {
            try {
                store().delete(entry().id);
            } catch (IOException e) {
                throw OneDriveServiceException.of(e);
            }
        }
    }

    public class ChildrenRequestBuilder {
        public ItemRequestBuilder byId(String name) {
            return new ItemRequestBuilder(mClient, folderId(),
                    URLDecoder.decode(name, StandardCharsets.UTF_8));
        }

        public ChildrenRequest buildRequest() {
            return new ChildrenRequest();
        }
    }

    public class ChildrenRequest {
        /** Creates a folder (the item's folder facet is set) under this item. */
        public Item create(Item newItem) throws ClientException {
            try {
                return toItem(store().createFolder(folderId(), newItem.name, Conflict.FAIL), "");
            } catch (IOException e) {
                throw OneDriveServiceException.of(e);
            }
        }
    }

    public class ContentRequestBuilder {
        public ContentRequest buildRequest() {
            return new ContentRequest(Collections.emptyList());
        }

        public ContentRequest buildRequest(List<QueryOption> options) {
            return new ContentRequest(options);
        }
    }

    public class ContentRequest {
        private final List<QueryOption> mOptions;

        ContentRequest(List<QueryOption> options) {
            mOptions = options;
        }

        public InputStream get() throws ClientException {
            try {
                return store().read(entry().id);
            } catch (IOException e) {
                throw OneDriveServiceException.of(e);
            }
        }

        /** Writes the bytes as the addressed child; @name.conflictBehavior is replace, rename or fail. */
        public Item put(byte[] content) throws ClientException {
            Conflict conflict = Conflict.REPLACE;
            for (QueryOption o : mOptions) {
                if ("@name.conflictBehavior".equals(o.getName())) {
                    conflict = "rename".equals(o.getValue()) ? Conflict.RENAME
                            : "fail".equals(o.getValue()) ? Conflict.FAIL : Conflict.REPLACE;
                }
            }
            try {
                if (mChildName == null) {
                    return toItem(store().update(entry().id, content), "");
                }
                return toItem(store().putFile(folderId(), mChildName, content, conflict), "");
            } catch (IOException e) {
                throw OneDriveServiceException.of(e);
            }
        }
    }

    public class CopyRequestBuilder {
        private final String mName;
        private final ItemReference mParent;

        CopyRequestBuilder(String name, ItemReference parent) {
            mName = name;
            mParent = parent;
        }

        public CopyRequest buildRequest() {
            return new CopyRequest(mName, mParent);
        }
    }

    public class CopyRequest {
        private final String mName;
        private final ItemReference mParent;

        CopyRequest(String name, ItemReference parent) {
            mName = name;
            mParent = parent;
        }

        public AsyncMonitor create() {
            return new AsyncMonitor(mName, mParent);
        }
    }

    /** A copy in progress; the stand-in copies when polled and reports at once. */
    public class AsyncMonitor {
        private final String mName;
        private final ItemReference mParent;

        AsyncMonitor(String name, ItemReference parent) {
            mName = name;
            mParent = parent;
        }

        /**
         * millisBetweenPoll is ignored: the copy runs at once on this thread with one progress
         * call of 1 of 1, where the SDK polls the service's monitor until the copy ends.
         */
        public void pollForResult(long millisBetweenPoll, IProgressCallback<Item> callback) {
            Item result;
            try {
                Entry e = entry();
                String parent = mParent == null || mParent.id == null ? e.parent
                        : "root".equals(mParent.id) ? store().rootId : mParent.id;
                result = toItem(store().copy(e.id, parent, mName, Conflict.FAIL), "");
            } catch (IOException e) {
                callback.failure(OneDriveServiceException.of(e));
                return;
            }
            callback.progress(1, 1);
            callback.success(result);
        }
    }
}
