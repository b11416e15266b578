/* Stand-in for the document engine (the engine is not in this project): gesture handling; the stand-in engine handles none. */
package com.privenex.document.baseframe.gesture;

import com.privenex.office.baseframe.EvBaseViewerFragment;

public class PhGestureEditCtrl {
    public PhGestureEditCtrl(EvBaseViewerFragment fragment) {
    }
}
