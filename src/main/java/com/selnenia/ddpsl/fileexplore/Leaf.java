package com.selnenia.ddpsl.fileexplore;

import com.selnenia.ddpsl.files.SLFile;

/**
 * One step of the folder path that FileSelectionActivity walks: the top leaf holds the folder the
 * walk started from, and each folder opened below it is added as the next leaf.
 */
public class Leaf {
    private SLFile mFile;
    private Leaf mNext;

    public void setFile(SLFile file) {
        mFile = file;
    }

    public SLFile getFile() {
        return mFile;
    }

    /**
     * Adds the folder as the new last leaf.
     */
    public void addLeaf(SLFile file) {
        Leaf leaf = new Leaf();
        leaf.setFile(file);
        getLastLeaf().mNext = leaf;
    }

    /**
     * Removes the last leaf. Returns false, removing nothing, when only this top leaf is left.
     */
    public boolean removeLastLeaf() {
        if (mNext == null) {
            return false;
        }
        Leaf leaf = this;
        while (leaf.mNext.mNext != null) {
            leaf = leaf.mNext;
        }
        leaf.mNext = null;
        return true;
    }

    /**
     * The deepest leaf, or this one when nothing was added below it.
     */
    public Leaf getLastLeaf() {
        Leaf leaf = this;
        while (leaf.mNext != null) {
            leaf = leaf.mNext;
        }
        return leaf;
    }

    public String getLeafFileAbsolutePath() {
        return mFile == null ? null : mFile.getAbsolutePath();
    }
}
