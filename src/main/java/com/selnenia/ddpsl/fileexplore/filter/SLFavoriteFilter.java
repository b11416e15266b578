/*
 * Passes any non-null entry marked favorite, whether it is a file or a folder.
 */
package com.selnenia.ddpsl.fileexplore.filter;

import com.selnenia.ddpsl.files.SLFile;

public class SLFavoriteFilter extends SLFilter {

    @Override
    public boolean isProperFile(SLFile file) {
        return file != null && file.isFavorite();
    }
}
