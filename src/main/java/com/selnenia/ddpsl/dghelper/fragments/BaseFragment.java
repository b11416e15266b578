/*
 * Gives every screen fragment a shared base. On resume it copies a non-empty title from getTitle
 * into the host activity. It also keeps at most one progress dialog, tracked in pd.
 */
package com.selnenia.ddpsl.dghelper.fragments;

import android.app.ProgressDialog;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {


    private ProgressDialog pd;


    @Override
    public void onResume() {
        super.onResume();
        String title = getTitle();
        if(!TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }
    }

    protected void showProgressDialog(String message) {
        // Closing first means a repeated call replaces the earlier dialog instead of leaving it on
        // screen.
        closeProgressDialog();
        pd = new ProgressDialog(getContext());
        pd.setMessage(message);
        pd.show();
    }

    protected void closeProgressDialog()
    {
        if(pd != null && pd.isShowing())
        {
            pd.cancel();
        }
        pd =null;
    }

    /**
     * Null keeps the activity title unchanged; subclasses override this to supply one.
     */
    public String getTitle() {
        return null;
    }
}
