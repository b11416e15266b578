/* Stand-in for the document engine (the engine is not in this project): an action bar button's menu; the stand-in menu has no items. */
package com.privenex.document.extension.actionbar;

import android.app.Activity;
import android.view.View;

public class PhViewActionBarMenu {
    public PhViewActionBarMenu(Activity activity, View anchor, ActionBarDefine.onActionBarListener listener) {
    }
}
