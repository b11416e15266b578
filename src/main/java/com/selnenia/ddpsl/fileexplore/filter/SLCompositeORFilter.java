/*
 * Accepts a file as soon as any filter in the inherited list accepts it; with no filters, every
 * file is rejected.
 */
package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.SLFile;

public class SLCompositeORFilter extends SLCompositeFilter {

    @Override
    public boolean isProperFile(SLFile slFile) {
        if (slFile == null) {
            return false;
        }

        for (SLFilter filter : mFileFilterList) {
            if (filter.isProperFile(slFile)) {
                return true;
            }
        }

        return false;
    }
}
