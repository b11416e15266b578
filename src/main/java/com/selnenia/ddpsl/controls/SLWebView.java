package com.selnenia.ddpsl.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.upload.FileUploadJSInterface;

/**
 * WebView that always swaps the system text-selection action mode for its own copy menu. The
 * file-upload callbacks do nothing here.
 */
public class SLWebView extends WebView implements FileUploadJSInterface.fileUploadJSCallback {

    public static final String LOG_TAG = "SLWebView";

    protected String mSelectedText = "";

    private ActionMode mActionMode;

    private Context mContext;

    public SLWebView(Context context) {
        super(context);
        mContext = context;
    }

    public SLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SLWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Both menu actions below run through loadUrl("javascript:..."), so they have no effect unless
     * this has been called first.
     */
    public void setup()
    {
        // Force LS specific settings
        getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The caller's callback is ignored. The mode is kept so dismissActionMode() can finish it
        // later.
        mActionMode = super.startActionMode(new CustomizedSelectActionModeCallback());
        return mActionMode;
    }

    public void dismissActionMode() {
        // Does nothing if no action mode has been started yet.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    class CustomizedSelectActionModeCallback implements ActionMode.Callback {
        // Called when the action mode is created; startActionMode() was called.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode start; returning false would cancel it.
            mode.getMenuInflater().inflate(R.menu.dk_webview_contextual, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode,
        // but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Do nothing.
            return false;
        }

        // Called when the user selects a contextual menu item.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The script passes the selection to an object bound in the page as
            // window.TextSelection. If that name is not bound, the copy does nothing.
            if (item.getItemId() == R.id.action_copy) {
                // Use JavaScript to get the selected text.
                loadUrl("javascript:(function () {"
                        + "  var text = window.getSelection().toString();"
                        + " window.TextSelection.getSelectedText(text);"
                        + "})()");
                // End the action mode.
                mode.finish();
            }
            // Every item counts as handled, including ones other than copy.
            return true;
        }

        // Called when the user exits the action mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Use JavaScript to deselect any selected text.
            loadUrl("javascript:(function () {"
                    + "  var sel = window.getSelection();"
                    + " sel.removeAllRanges();"
                    + "})()");
        }
    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void uploadFile(final String oid, final String sourceSearchFolder) {

    }

}
