/* Stand-in for the document engine (the engine is not in this project): the editor's action bar, titled with the document's file name. */
package com.privenex.document.extension.actionbar;

import com.privenex.office.baseframe.EvBaseViewerFragment;
import com.privenex.util.FileUtils;

public class PhEditActionBar extends PhBaseActionBar {
    public PhEditActionBar(EvBaseViewerFragment fragment, String path) {
        super(fragment, fragment, path == null ? "" : FileUtils.getFileName(path));
    }
}
