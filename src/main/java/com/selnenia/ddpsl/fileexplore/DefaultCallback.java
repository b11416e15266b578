/*
 * Gives OneDrive SDK callbacks a default error handler: failure logs the exception message and
 * shows it in an alert with an OK button. Success throws unless a subclass overrides it.
 */
package com.selnenia.ddpsl.fileexplore;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.selnenia.ddpsl.R;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

/**
 * That callback sets up default success/failure methods
 */
public class DefaultCallback<T> implements ICallback<T> {

    private final Context mContext;
    private static final String SUCCESS_MUST_BE_IMPLEMENTED = "Success must be implemented";

    public DefaultCallback(final Context context) {
        mContext = context;
    }

    @Override
    public void success(final T result) {
        // Subclasses must override this to handle results.
        throw new RuntimeException(SUCCESS_MUST_BE_IMPLEMENTED);
    }

    @Override
    public void failure(final ClientException ex) {
        // A null exception is ignored, with no log and no alert.
        if (ex != null) {
            Log.e(getClass().getSimpleName(), ex.getMessage());

            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.error))
                    .setMessage(ex.getMessage())
                    .setNegativeButton(mContext.getString(R.string.filemanager_settings_ok), null)
                    .create()
                    .show();
        }
    }
}
