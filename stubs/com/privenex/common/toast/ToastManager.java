/* Stand-in for the document engine (the engine is not in this project): its toast helper. */
package com.privenex.common.toast;

import android.app.Fragment;
import android.widget.Toast;

public enum ToastManager {
    INSTANCE;

    public void onMessage(Fragment fragment, int resId) {
        Toast.makeText(fragment.getActivity(), resId, Toast.LENGTH_SHORT).show();
    }
}
