/* Stand-in for the document engine (the engine is not in this project): the editor's action bar menu. */
package com.privenex.document.extension.actionbar;

import android.app.Activity;
import android.view.View;

public class PhEditActionBarMenu extends PhViewActionBarMenu {
    public PhEditActionBarMenu(Activity activity, View anchor, ActionBarDefine.onActionBarListener listener) {
        super(activity, anchor, listener);
    }
}
