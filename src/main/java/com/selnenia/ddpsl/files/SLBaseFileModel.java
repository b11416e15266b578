/*
 * Mutable model of one file or folder, filled either through setters or by one of two converting
 * constructors, from a Box item or from Dropbox metadata. Both constructors apply the same
 * defaults: editable, self-owned, and no creator, MIME type or thumbnail. Both leave every field
 * at its default when given null. Identity differs by source: Box items keep their id and fall
 * back to "0" for a missing parent, while Dropbox items use display paths for both id and parent.
 * Dates are epoch milliseconds taken from Date.getTime().
 */
package com.selnenia.ddpsl.files;

import com.box.androidsdk.content.models.BoxItem;
import com.selnenia.ddpsl.utility.Utils;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;

/**
 * Base file model holding the details of a file or folder.
 */

public class SLBaseFileModel {
    /**
     * Date pattern in the comma style for Dropbox date text.
     */
    private static final String DROPBOX_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
    
    /**
     * A Box id or a Dropbox display path, depending on which constructor filled it.
     */
    private String mItemId;
    private String mName;
    private String mDisplayName;
    /**
     * Stays 0 when Box provides no creation date.
     */
    private long mDateCreatedAt;
    private long mDateModifiedAt;
    private long mDateViewedAt;
    private long mFileSizeInBytes;
    private String mThumbnailUrl;
    private boolean mIsFile;
    private boolean mIsSelfOwned;
    private String mParentItemId;
    private String mMimeType;
    private boolean mIsEditable;
    private String mEtag;
    /**
     * Separate from mEtag; neither constructor sets it, so it stays null until set explicitly.
     */
    private String mDownloadedEtag;
    private String mCreatedBy;
    /**
     * Starts at 0; this class only stores and returns it.
     */
    private long mDirUpdateTimeStamp = 0;
    private String mDownloadUrl;
    private String mAbsolutePathTillRoot;
    
    public SLBaseFileModel() {
        
    }
    
    public SLBaseFileModel(BoxItem boxItem) {
        if (boxItem != null) {
            setItemId(boxItem.getId());
            setName(boxItem.getName());
            setDisplayName(getName());
            // A Box item without a parent gets "0" as its parent id.
            setParentItemId((boxItem.getParent() != null) ? boxItem.getParent().getId() : "0");
            // Only the type string "file" counts as a file; any other type is stored as a folder.
            setIsFile(boxItem.getType().equals("file"));
            setDateCreatedAt(boxItem.getCreatedAt() != null ? boxItem.getCreatedAt().getTime() : 0);
            setDateModifiedAt(boxItem.getModifiedAt() != null ? boxItem.getModifiedAt().getTime() : 0);
            setCreatedBy(null);
            // Folders always get size 0, whatever Box reports for them.
            setFileSizeInBytes(isFile() ? boxItem.getSize() : 0);
            // Every Box item is marked editable and self-owned, whatever its real permissions are.
            setEditable(true);
            setSelfOwned(true);
            setEtag(boxItem.getEtag());
            setMimeType(null);
            setThumbnailUrl(null);
        }
    }
    
    public SLBaseFileModel(Metadata dropboxItem) {
        if (dropboxItem != null) {
            // The display path doubles as the item id, so parent and child items are linked by
            // path, not by a separate id.
            setItemId(dropboxItem.getPathDisplay());
            setName(dropboxItem.getName());
            setDisplayName(getName());
            // File.getParent drops the last segment: "/Docs/a.txt" gives "/Docs". A top-level
            // "/a.txt" gives "/", which the next step trims to "", so all root children share an
            // empty parent id.
            String parent = new File(dropboxItem.getPathDisplay()).getParent();
            if (parent.endsWith("/"))
                parent = parent.substring(0, parent.length() - 1);
            setParentItemId(parent);
            if (dropboxItem instanceof FileMetadata) {
                FileMetadata file = (FileMetadata) dropboxItem;
                setIsFile(true);
                setFileSizeInBytes(file.getSize());
                // The file revision is stored as the etag.
                setEtag(file.getRev());
                // The client-modified time is stored as the creation date and the server-modified
                // time as the modification date.
                if (file.getClientModified() != null)
                    setDateCreatedAt(file.getClientModified().getTime());
                if (file.getServerModified() != null)
                    setDateModifiedAt(file.getServerModified().getTime());
            } else {
                setIsFile(false);
                setFileSizeInBytes(0);
                setEtag(null);
                
                // Folder metadata supplies no dates here, so both are set to 1 ms, unlike the 0
                // Box uses for a missing date.
                setDateCreatedAt(1);
                setDateModifiedAt(1);
            }
            setCreatedBy(null);
            setEditable(true);
            setSelfOwned(true);
            setMimeType(null);
            setThumbnailUrl(null);
        }
    }
    
    public String getItemId() {
        return mItemId;
    }
    
    public void setItemId(String itemId) {
        this.mItemId = itemId;
    }
    
    public String getParentItemId() {
        return mParentItemId;
    }
    
    public void setParentItemId(String parentItemId) {
        this.mParentItemId = parentItemId;
    }
    
    public String getAbsolutePathTillRoot() {
        return mAbsolutePathTillRoot;
    }
    
    public void setAbsolutePathTillRoot(String absoluteParentName) {
        this.mAbsolutePathTillRoot = absoluteParentName;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setName(String name) {
        this.mName = name;
        
    }
    
    public String getDisplayName() {
        return mDisplayName;
    }
    
    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
        
    }
    
    public long getDateCreatedAt() {
        return mDateCreatedAt;
    }
    
    public void setDateCreatedAt(long dateCreatedAt) {
        this.mDateCreatedAt = dateCreatedAt;
    }
    
    public long getDateModifiedAt() {
        return mDateModifiedAt;
    }
    
    public void setDateModifiedAt(long dateModifiedAt) {
        this.mDateModifiedAt = dateModifiedAt;
    }
    
    public long getDateViewedAt() {
        return mDateViewedAt;
    }
    
    public void setDateViewedAt(long dateViewedAt) {
        this.mDateViewedAt = dateViewedAt;
    }
    
    public long getFileSizeInBytes() {
        return mFileSizeInBytes;
    }
    
    public void setFileSizeInBytes(long fileSizeInBytes) {
        this.mFileSizeInBytes = fileSizeInBytes;
    }
    
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }
    
    public void setThumbnailUrl(String thumbnailUrl) {
        this.mThumbnailUrl = thumbnailUrl;
    }
    
    public boolean isFile() {
        return mIsFile;
    }
    
    public void setIsFile(boolean isFile) {
        this.mIsFile = isFile;
    }
    
    public boolean isSelfOwned() {
        return mIsSelfOwned;
    }
    
    public void setSelfOwned(boolean isSelfOwned) {
        this.mIsSelfOwned = isSelfOwned;
    }
    
    public String getMimeType() {
        return mMimeType;
    }
    
    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }
    
    public boolean isEditable() {
        return mIsEditable;
    }
    
    public void setEditable(boolean isEditable) {
        this.mIsEditable = isEditable;
    }
    
    public String getEtag() {
        return mEtag;
    }
    
    public void setEtag(String etag) {
        this.mEtag = etag;
    }
    
    public String getDownloadedEtag() {
        return mDownloadedEtag;
    }
    
    public void setDownloadedEtag(String mDownloadedEtag) {
        this.mDownloadedEtag = mDownloadedEtag;
    }
    
    public String getCreatedBy() {
        return mCreatedBy;
    }
    
    public void setCreatedBy(String createdBy) {
        this.mCreatedBy = createdBy;
    }
    
    public long getDirUpdateTimeStamp() {
        return mDirUpdateTimeStamp;
    }
    
    public void setDirUpdateTimeStamp(long dirUpdateTime) {
        this.mDirUpdateTimeStamp = dirUpdateTime;
    }
    
    public String getDownloadUrl() {
        return mDownloadUrl;
    }
    
    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }
}
