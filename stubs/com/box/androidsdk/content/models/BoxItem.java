/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. A file or folder, made from the stand-in store's entry.
 */
package com.box.androidsdk.content.models;

import com.selnenia.standin.store.ItemStore;

import java.util.Date;

public abstract class BoxItem {
    private final ItemStore.Entry mEntry;
    private final BoxUser mCreator;

    BoxItem(ItemStore.Entry entry, BoxUser creator) {
        mEntry = entry.copy();
        mCreator = creator;
    }

    public static BoxItem of(ItemStore.Entry entry, BoxUser creator) {
        return entry.folder ? new BoxFolder(entry, creator) : new BoxFile(entry, creator);
    }

    public String getId() {
        return mEntry.id;
    }

    public String getName() {
        return mEntry.name;
    }

    public abstract String getType();

    public BoxFolder getParent() {
        if (mEntry.parent == null) {
            return null;
        }
        ItemStore.Entry parent = new ItemStore.Entry();
        parent.id = mEntry.parent;
        parent.folder = true;
        return new BoxFolder(parent, mCreator);
    }

    public Date getCreatedAt() {
        return new Date(mEntry.created);
    }

    public Date getModifiedAt() {
        return new Date(mEntry.modified);
    }

    public Long getSize() {
        return mEntry.size;
    }

    public String getEtag() {
        return String.valueOf(mEntry.rev);
    }

    public BoxUser getCreatedBy() {
        return mCreator;
    }
}
