/* Stand-in for the document engine (the engine is not in this project): the base of the engine's document fragments. */
package com.privenex.document.baseframe;

import android.app.Fragment;
import android.view.View;

public class DocumentFragment extends Fragment {
    public static class InitException extends RuntimeException {
    }

    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    public void finish() {
        getActivity().finish();
    }

    public void onBackPressed() {
        finish();
    }
}
