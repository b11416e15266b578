/*
 * Base activity that inflates the subclass's layout, installs its my_toolbar view as the support
 * action bar and tracks whether the activity is between start and stop. Subclasses supply the
 * layout id and their own action bar setup.
 */
package com.selnenia.ddpsl.dghelper.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selnenia.ddpsl.dghelper.R;

public abstract class BaseActivity extends AppCompatActivity {

    private boolean mIsActivityActive = false;
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById. The layout from getContentView has to contain
        // my_toolbar, or no toolbar is found.
        setContentView(getContentView());


        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));

        // Cached once in onCreate. setPageTitle dereferences it without a null check.
        mActionBar = getSupportActionBar();

    }


    protected abstract int getContentView();

    public Toolbar getToolBar() {
        return (Toolbar) findViewById(R.id.my_toolbar);
    }


    public void setPageTitle(String text) {
        mActionBar.setTitle(text);
    }

    public abstract void setupActionBar();



    public ActionBar getBaseActionBar() {
        return mActionBar;
    }


    /**
     * False until the first onStart. True after onStart or onRestart and false again after onStop.
     */
    public boolean isActivityActive() {
        return mIsActivityActive;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsActivityActive = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mIsActivityActive = true;
    }


    @Override
    protected void onStop() {
        super.onStop();
        mIsActivityActive = false;
    }

}
