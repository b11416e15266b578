/* Stand-in for the document engine (the engine is not in this project): the document commands; the stand-in engine runs none. */
package com.privenex.document.function;

import com.privenex.office.PhBaseDefine;
import com.privenex.office.baseframe.EvBaseViewerFragment;

public class PhDocViewExtFunction {
    public PhDocViewExtFunction(EvBaseViewerFragment fragment) {
    }

    public void onCommand(PhBaseDefine.CmdFunction cmd) {
    }
}
