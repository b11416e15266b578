/* Stand-in for the document engine (the engine is not in this project): its dialog factory. */
package com.privenex.polarisoffice6.common;

import android.app.Fragment;

public class DlgFactory {
    private static final DlgFactory sInstance = new DlgFactory();

    public static DlgFactory getInstance() {
        return sInstance;
    }

    public ViewSettEventDlg createViewSettDlg(Fragment fragment, int eventId) {
        return new ViewSettEventDlg(fragment.getActivity(), eventId);
    }
}
