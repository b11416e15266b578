/*
 * Shows every open browser tab as a card, lets the user open a new tab, switch to one, close one
 * or go back, and returns that choice to the calling activity. onCreate reads the tabs and
 * fragments from the BrowserInstance singleton and moves each fragment's live view into a card
 * holder with touch turned off. It then lays the cards out in TabsContainer in portrait or
 * landscape form. Closing a card deletes the tab in the singleton and lays out the rest again.
 * Every exit sets a result intent whose "Key" extra names the action, and calls removeWebViews
 * first so the borrowed views are detached.
 */
package com.selnenia.ddpsl.web.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.web.certificate.ClientCertificateWebView;
import com.selnenia.ddpsl.web.controls.TabClickListener;
import com.selnenia.ddpsl.web.controls.TabsContainer;
import com.selnenia.ddpsl.web.model.BrowserInstance;
import com.selnenia.ddpsl.web.model.TabsInfo;

import java.util.ArrayList;

public class TabsActivity extends SecureLifecycleActivity implements TabClickListener {
    private static final String LOG_TAG = TabsActivity.class.getSimpleName();
    /**
     * The new-tab button refuses once the singleton already holds this many tabs or more, showing
     * a toast instead.
     */
    private static final int MAX_NO_TABS_ALLOWED = 10;
    BrowserInstance mBrowserInstance;
    TabsContainer container = null;
    ArrayList<View> views = null;
    /**
     * Captured once in onCreate and used both for the first layout and for relayouts after a
     * close.
     */
    int mOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        // Disabling action bar.
        mOrientation = this.getResources().getConfiguration().orientation;
        setContentView(R.layout.browser_tabs_activity);
        setupActionBar();
        Button widget = (Button) findViewById(R.id.BrowserNewTabButton);
        widget.setText(getString(R.string.new_tab));
        widget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBrowserInstance.getNoOfTabs() >= MAX_NO_TABS_ALLOWED) {
                    Toast.makeText(TabsActivity.this,getString(R.string.maximum_ten_tabs_allowed),Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("Key", "NEW_TAB");
                    setResult(RESULT_OK, intent);
                    // Detaching the borrowed fragment views before finishing lets the caller show
                    // them again in its own layout.
                    removeWebViews();
                    TabsActivity.this.finish();
                }
            }
        });

        mBrowserInstance = BrowserInstance.getInstance();
        container = (TabsContainer) findViewById(R.id.tabsContainer);

        ArrayList<TabsInfo> list = mBrowserInstance.getTabs();
        views = new ArrayList<View>();

        // The same index i is used for getTabs and getFragmentList, so card i shows fragment i's
        // view.
        for (int i = 0; i < list.size(); i++) {
            View v = View.inflate(this.getApplicationContext(), R.layout.tab_item_layout, null);
            RelativeLayout linear = (RelativeLayout) v.findViewById(R.id.webViewHolder);
            // A fragment with no view yet leaves its card's holder empty, but the card and close
            // button are still added.
            if (mBrowserInstance.getFragmentList().get(i) != null &&
                    mBrowserInstance.getFragmentList().get(i).getView()!= null) {
                View frag = mBrowserInstance.getFragmentList().get(i).getView();
                WebView webV = mBrowserInstance.getFragment(i).getWebView();
                if (webV != null) {
                    Log.e(LOG_TAG,"disabling webview touch");
                    ((ClientCertificateWebView)webV).enableTouch(false);
                } else {
                    Log.e(LOG_TAG,"Unable to get webview");
                }
                // This moves the fragment's own view into the card, and a view can have only one
                // parent, which is why every exit path calls removeWebViews.
                linear.addView(frag);
            }


            ImageButton imgBtn = (ImageButton) v.findViewById(R.id.TabsCloseButton);
            imgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remove the parent from it's container.
                    View vv = (View) view.getParent();
                    TabsContainer tContainer = (TabsContainer)vv.getParent();
                    // The container was filled in the same order as views, so the card's position
                    // indexes both lists and the tab store. For example, closing the third card
                    // gives 2, which removes views[2] and calls deleteTab(2).
                    int index = tContainer.indexOfChild(vv);
                    views.remove(index);
                    // With no fragments left, the tab store and layout are left untouched.
                    if (mBrowserInstance.getFragmentList().size() < 1) {
                        return;
                    }
                    mBrowserInstance.deleteTab(index);
                    // Clear the container and lay out the remaining tabs again.
                    tContainer.removeView(vv);
                    // Every card is removed and the remaining ones are added back below, so the
                    // layout is rebuilt from the updated views list.
                    tContainer.removeAllViews();

                    // mOrientation is read once, in onCreate.
                    if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
                        container.deleteChildrenWithDefaultParams(views, tContainer);
                    } else {
                        container.addChildrenWithDefaultParamsLandscape(views);
                    }
                }
            });
            views.add(v);
        }

        // The container arranges the cards differently for portrait and landscape.
        if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
            container.addChildrenWithDefaultParams(views);
            Log.e("container size", container.toString());
        } else {
            container.addChildrenWithDefaultParamsLandscape(views);
            Log.e("container size", container.toString());
        }

    }

    @Override
    public void onTabItemSelected(int position, View view) {
        // The switch index is taken from the tapped card's position in the container, not from the
        // position argument.
        if (views.size()<1 || views.size()<position) {
            return;
        }
        int index = ((TabsContainer)view.getParent()).indexOfChild(view);
        Intent intent = new Intent();
        intent.putExtra("Key", "CLICK_TAB");
        // "Index" tells the caller which tab to show.
        intent.putExtra("Index", index);
        removeWebViews();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.d("CDA","onBackPressed Called frag size: "+mBrowserInstance.getFragmentList().size());
        // The back result tells the caller whether any tab fragments remain ("Delete_Tab_Empty")
        // or not ("Delete_Tab").
        if (mBrowserInstance.getFragmentList().size() == 0) {
            Intent intent = new Intent(this, BrowserActivity.class );
            intent.putExtra("Key", "Delete_Tab_Empty");
            setResult(RESULT_OK, intent);
        } else {
            Intent intent = new Intent(this, BrowserActivity.class );
            intent.putExtra("Key", "Delete_Tab");
            setResult(RESULT_OK, intent);
        }
        removeWebViews();
        finish();
    }


    /**
     * Empties each card's holder so the fragment views are free to be attached elsewhere, then
     * clears the container and flags every tab that has a web view with the dont-reload flag.
     * Nulling views and container makes later calls skip those steps, so calling it again from
     * onDestroy after finish is harmless.
     */
    private void removeWebViews() {
        if (views != null) {
            for (int i=0;i<views.size();i++) {
                RelativeLayout linear = (RelativeLayout)views.get(i).findViewById(R.id.webViewHolder);
                linear.removeAllViews();
            }
            views = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }

        ArrayList<TabsInfo> tabsList = BrowserInstance.getInstance().getTabs();
        if (tabsList == null) {
            return;
        }
        for (int i = 0 ; i< tabsList.size(); i++) {
            TabsInfo tabsInfo = tabsList.get(i);
            if (tabsInfo.mWebView != null) {
                tabsInfo.setDontReloadFlag(true);
            }

        }
    }

    @Override
    public void setupActionBar() {
        hideActionBar();
    }


    @Override
    public void onDestroy() {
        // Also covers the activity being destroyed without one of the explicit exits.
        removeWebViews();
        super.onDestroy();
    }

    @Override
    public void pinViewShown(){

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(this.getClass().getName(), "back button pressed");
            // Back is handled here and the key event is still passed on to the superclass.
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browser, menu);
        return true;
    }
}
