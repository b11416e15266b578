/*
 * A URL field that shows autocomplete suggestions after one typed character, from a
 * SuggestionAdapter it creates for itself. It also tells a listener when back is pressed before
 * the keyboard handles it.
 */
package com.selnenia.ddpsl.web.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.selnenia.ddpsl.web.activities.SuggestionAdapter;

public class UrlEditText extends AutoCompleteTextView {

    private OnHideKeyboardListener mOnHideKeyboardListener;
    private SuggestionAdapter mAdapter;

    public UrlEditText(Context context) {
        super(context);
        init(context);
    }

    public UrlEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UrlEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Keeps the field in place rather than switching to a full-screen extract editor, which
        // the keyboard may otherwise use in landscape.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setThreshold(1);
        mAdapter = new SuggestionAdapter(context);
        setAdapter(mAdapter);
    }

    public void setOnHideKeyboardListener(OnHideKeyboardListener listener) {
        mOnHideKeyboardListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // For handling back button key dispatch
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mOnHideKeyboardListener != null) {
                mOnHideKeyboardListener.onHideKeyboard();
            }
        }
        // The normal back handling, such as closing the keyboard, still runs after the listener.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnHideKeyboardListener {
        void onHideKeyboard();
    }

    /**
     * Refreshes the adapter's suggestion settings.
     */
    public void updateAdapterSettings() {
        mAdapter.updateSuggestionSettings();
    }
}
