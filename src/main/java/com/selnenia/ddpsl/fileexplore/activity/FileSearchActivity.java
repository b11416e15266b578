/*
 * Turns FileExploreMain into a search screen. It hides the navigation drawer, sets the inherited
 * mTextSearchOn flag, and replaces the action bar title with a custom layout holding a SearchView.
 * Every query text change is stored in mSearchText and passed straight to updateSearchResult, so
 * results follow each keystroke and submitting does nothing extra. The text is saved with the
 * instance state, restored, and put back into the SearchView whenever it regains focus. Tapping
 * the custom title or the home/up button finishes the activity.
 */
package com.selnenia.ddpsl.fileexplore.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;

/**
 * <p>
 * FileSearchActivity class provides file search on top of FileExploreMain.
 * </p>
 */
public class FileSearchActivity extends FileExploreMain
{

    /**
     * Bundle key under which mSearchText survives activity recreation.
     */
    private static final String SEARCH_TEXT        = "file_manager_search_text";
    /**
     * Last query text typed; it stays null until the user types or a saved state is restored.
     */
    private String             mSearchText        = null;
    private SearchView         mSearchView        = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Hide navigation drawer in search mode.
        setNavDrawerNeeded(false);
        // Set after super.onCreate and before this class's setupActionBar runs.
        mTextSearchOn = true;
        setupActionBar();
    }

    /**
     * setupActionBar: setup ActionBar, and place the search view within it
     */
    @Override
    public void setupActionBar() {
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(R.layout.custom_search_action_bar);
            mSearchView = (SearchView) mActionBar
                    .getCustomView().findViewById(R.id.action_file_search);
            TextView title = (TextView)mActionBar.getCustomView().findViewById(R.id.title);
            // The custom layout's title view acts as a second way out of search, alongside the
            // home/up button.
            title.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });
        }
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard shown while the search field is focused.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    if (mSearchView != null) {
                        // Reapplies the remembered text without submitting it. For example, text
                        // typed before a rotation is saved, restored in onRestoreInstanceState,
                        // and shown again here on focus.
                        mSearchView.setQuery(mSearchText, false);
                    }
                }
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Kept so the text can be saved in onSaveInstanceState and reapplied on focus.
                mSearchText = newText;
                updateSearchResult(newText);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Results are already updated on every text change, so a submit is not consumed.
                return false;
            }
        });

        changeDefaultHomeIcon();
        showActionBar();
        // Gives the field focus, which runs the focus listener above: the keyboard is forced
        // visible and mSearchText is applied.
        mSearchView.requestFocus();
    }

    /**
     * changeDefaultHomeIcon: use the back arrow as the home-as-up indicator.
     */

    public void changeDefaultHomeIcon() {
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_file_manager_copy_move_arrow_back_white);
    }

    /*
     * (non-Javadoc)
     * @see com.selnenia.ddpsl.fileexplore.FileExploreMain#onOptionsItemSelected(android .view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_TEXT, mSearchText);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Returns null when the key is absent.
        mSearchText = savedInstanceState.getString(SEARCH_TEXT);
    }

}
