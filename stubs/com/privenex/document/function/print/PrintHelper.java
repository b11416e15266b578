/* Stand-in for the document engine (the engine is not in this project): printing; the stand-in engine has nothing to print. */
package com.privenex.document.function.print;

import com.privenex.office.baseframe.EvBaseViewerFragment;

public class PrintHelper {
    public PrintHelper(EvBaseViewerFragment fragment) {
    }

    public void onPrint() {
    }
}
