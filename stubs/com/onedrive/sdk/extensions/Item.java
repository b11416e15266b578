/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. A file or folder, with the facets the project reads.
 */
package com.onedrive.sdk.extensions;

import java.util.Calendar;
import java.util.List;

public class Item {
    public String id;
    public String name;
    public Long size;
    public String cTag;
    public FileFacet file;
    public Folder folder;
    public Photo photo;
    public Page<ThumbnailSet> thumbnails;
    public IItemCollectionPage children;
    public IdentitySet createdBy;
    public Calendar createdDateTime;
    public Calendar lastModifiedDateTime;
    public ItemReference parentReference;

    public static class FileFacet {
        public String mimeType;
    }

    public static class Photo {
    }

    public static class Thumbnail {
        public String url;
    }

    public static class ThumbnailSet {
        public Thumbnail small;
    }

    public static class Identity {
        public String displayName;
    }

    public static class IdentitySet {
        public Identity user;
    }

    public static class ChildPage extends Page<Item> implements IItemCollectionPage {
        ChildPage(List<Item> items) {
            super(items);
        }

        @Override
        public IItemCollectionRequestBuilder getNextPage() {
            return null;
        }
    }

    public static class Page<T> {
        private final List<T> mItems;

        Page(List<T> items) {
            mItems = items;
        }

        public List<T> getCurrentPage() {
            return mItems;
        }
    }
}
