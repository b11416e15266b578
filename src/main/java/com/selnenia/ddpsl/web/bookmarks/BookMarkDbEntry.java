/*
 * Serializable record for one bookmark or folder row: the stored columns as public fields, plus
 * expanded and selected list state and an optional child list.
 */
package com.selnenia.ddpsl.web.bookmarks;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model class for BookMark DB Entry
 */
public class BookMarkDbEntry implements Serializable {

    public int mId;
    public String mTitle;
    public String mUrl;
    public int mIsFolder;
    public int mParent;
    public int mIsSecure;
    public int mIsDeletable;
    public boolean mIsExpanded = false;
    /**
     * Stays null until setChildren is called, which keeps the list passed in rather than copying
     * it.
     */
    public ArrayList<BookMarkDbEntry> mChildren = null;
    public boolean mSelected = false;

    public void setChildren(ArrayList<BookMarkDbEntry> children) {
        mChildren = children;
    }

}
