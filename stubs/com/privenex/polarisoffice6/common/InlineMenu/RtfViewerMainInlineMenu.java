/* Stand-in for the document engine (the engine is not in this project): the RTF viewer's inline menu. */
package com.privenex.polarisoffice6.common.InlineMenu;

import com.privenex.office.baseframe.EvBaseViewerFragment;
import com.privenex.office.docview.EvBaseView;

public class RtfViewerMainInlineMenu extends MainInlineMenu {
    public RtfViewerMainInlineMenu(EvBaseViewerFragment fragment, EvBaseView view) {
    }
}
