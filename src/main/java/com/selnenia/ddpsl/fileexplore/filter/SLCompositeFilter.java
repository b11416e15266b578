/*
 * A file passes only if every filter in the list accepts it, checked in order with the first
 * rejection ending the check; an empty list accepts every non-null file.
 */
package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.SLFile;

import java.util.ArrayList;
import java.util.List;

public class SLCompositeFilter extends SLFilter {
    protected final List<SLFilter> mFileFilterList;

    public SLCompositeFilter() {
        mFileFilterList = new ArrayList<>();
    }

    public void setFileFilter(SLFilter fileFilter) {
        mFileFilterList.clear();
        mFileFilterList.add(fileFilter);
    }

    public void addFileFilter(SLFilter fileFilter) {
        mFileFilterList.add(fileFilter);
    }

    /**
     * Removal goes by SLFilter.equals, which compares classes only, so this removes the first
     * filter of the same class, even one holding a different keyword.
     */
    public void removeFileFilter(SLFilter fileFilter) {
        mFileFilterList.remove(fileFilter);
    }

    public boolean isEmpty() {
        return mFileFilterList.isEmpty();
    }

    @Override
    public boolean isProperFile(SLFile slFile) {
        if (slFile == null) {
            return false;
        }

        for (SLFilter filter : mFileFilterList) {
            if (!filter.isProperFile(slFile)) {
                return false;
            }
        }
        return true;
    }

    public void clear() {
        mFileFilterList.clear();
    }
}
