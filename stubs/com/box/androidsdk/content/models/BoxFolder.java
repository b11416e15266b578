/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. A folder.
 */
package com.box.androidsdk.content.models;

import com.selnenia.standin.store.ItemStore;

public class BoxFolder extends BoxItem {
    BoxFolder(ItemStore.Entry entry, BoxUser creator) {
        super(entry, creator);
    }

    @Override
    public String getType() {
        return "folder";
    }
}
