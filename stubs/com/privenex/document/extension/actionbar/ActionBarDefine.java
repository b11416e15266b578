/* Stand-in for the document engine (the engine is not in this project): its action bar types. */
package com.privenex.document.extension.actionbar;

public class ActionBarDefine {
    public interface onActionBarListener {
        void onActionBarEvent(int menuId);
    }

    public enum ActionBarCmd { UPDATE_ACTIONBAR_NAME }
}
