/*
 * Shows a transparent, full-screen address bar editor prefilled from the launching intent, and
 * hands the edited text back to the caller as an activity result. Every exit path ends in
 * setResultAndFinish: the Go or Enter key, picking a drop-down row, hiding the keyboard, or
 * tapping outside the bar. A global layout listener gives the bar focus once and keeps the
 * suggestion drop-down sized to the space the keyboard leaves.
 */
package com.selnenia.ddpsl.web.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.web.controls.UrlEditText;

public class AddressBarActivity extends SecureLifecycleActivity {

    /**
     * Intent extra holding the text to prefill. If it is absent, getStringExtra yields null and
     * the bar starts empty, because TextView treats null text as empty.
     */
    public static final String EXTRA_ADDRESS_BAR_CONTENT = "address_bar_content";
    public static final String RESULT_PARAM = "result_param";
    private UrlEditText mAddressBar;
    /**
     * Becomes true on the first layout pass, so the one-time focus, select-all and keyboard step
     * is never repeated by later passes.
     */
    private boolean mFocused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_bar);

        //Transparent UI
        findViewById(R.id.sl_activity_container).setBackgroundColor(Color.TRANSPARENT);
        FrameLayout apps = (FrameLayout)findViewById(R.id.ka_apps_content);
        apps.setBackgroundColor(Color.TRANSPARENT);
        mAddressBar = (UrlEditText) findViewById(R.id.address_bar);
        mAddressBar.setText(getIntent().getStringExtra(EXTRA_ADDRESS_BAR_CONTENT));
        mAddressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Soft keyboards often deliver IME actions with a null KeyEvent, so it is
                // null-checked before its key code is read. A hardware Enter also finishes.
                // Returning false leaves other actions to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    setResultAndFinish();
                    return true;
                }
               return false;
            }
        });
        mAddressBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResultAndFinish();
            }
        });
        mAddressBar.setOnHideKeyboardListener(new UrlEditText.OnHideKeyboardListener() {
            @Override
            public void onHideKeyboard() {
                setResultAndFinish();
            }
        });
        findViewById(R.id.outside_address_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResultAndFinish();
            }
        });

        // Runs on every layout pass of the frame: focus, select-all and the keyboard are applied
        // on the first pass only, so typed text is not selected again, and the drop-down is
        // resized after the keyboard shrinks the visible frame.
        apps.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mFocused) {
                    mFocused = true;
                    mAddressBar.requestFocus();
                    mAddressBar.selectAll();
                    showKeyboard(mAddressBar);
                }

                Rect rect = new Rect();
                AddressBarActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int actionBarHeight = 50;
                // Example: a visible frame from top 60 to bottom 1060 has height 1000, so the
                // drop-down gets 1000 - 50 - 60 = 890 pixels. This is recomputed on every pass, so
                // it follows the keyboard as it opens and closes.
                int dropDownHeight = rect.height() - actionBarHeight - rect.top;
                mAddressBar.setDropDownHeight(dropDownHeight);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so the bar's adapter settings are refreshed
        // each time the screen becomes visible again.
        mAddressBar.updateAdapterSettings();
    }

    @Override
    public void setupActionBar() {
        //we do not want the actionbar here
        hideActionBar();
    }

    /**
     * The result is always RESULT_OK, even for a tap outside the bar. The caller receives the
     * bar's current text under RESULT_PARAM, which may be empty.
     */
    private void setResultAndFinish() {
        Bundle extras = new Bundle();
        extras.putString(RESULT_PARAM, mAddressBar.getText().toString());
        Intent intent = new Intent();
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
        finish();
    }
}
