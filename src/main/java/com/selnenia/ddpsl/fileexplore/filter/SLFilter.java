package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.SLFile;

public abstract class SLFilter {

    /**
     * decide whether a file/directory is eligible to show or not
     *
     * @param sls target file-object
     * @return true if the file/directory passes the filter
     */
    public abstract boolean isProperFile(SLFile sls);

    @Override
    public boolean equals(Object that) {
        // Filters are equal when they have the same class, whatever keyword or types they hold.
        return that != null && this.getClass() == that.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

}
