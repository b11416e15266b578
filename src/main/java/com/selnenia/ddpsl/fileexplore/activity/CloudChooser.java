/*
 * Shows the cloud services known to the CloudConnectionState singleton as a list, backed by
 * CloudAdapter. Tapping a row while SLAppState.isOnline() is true starts that item's login flow
 * and closes this screen. When offline, a tap shows a network error alert instead. A boolean
 * launch extra picks between two page titles. onResume refetches the items and hands them to the
 * adapter again, so rows reflect any state that changed while another screen was in front.
 */
package com.selnenia.ddpsl.fileexplore.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.fileexplore.adapter.CloudAdapter;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState;

import java.util.List;

public class CloudChooser extends SecureLifecycleActivity
{
    /**
     * Read from the intent before setupActionBar runs, because the title choice depends on it.
     */
    private boolean                           isLaunchedFromSlidingMenu;
    private CloudAdapter                      mAdapter;
    /**
     * The same list reference is given to mAdapter, so a clicked row position indexes the item
     * that row displays.
     */
    private List<CloudConnectionState.CloudUIItem> mCloudData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_chooser);

        // Defaults to false, so the title is the cloud service one unless the caller sets this
        // extra.
        isLaunchedFromSlidingMenu = getIntent().getBooleanExtra("key_launch_from_sliding_menu", false);

        setupActionBar();
        mCloudData = getCloudItemList();

        ListView lv = (ListView) findViewById(R.id.cloudView);
        mAdapter = new CloudAdapter(this);
        mAdapter.setCloudAdapterDataSet(mCloudData);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (SLAppState.isOnline()) {
                    // The position comes from the ListView and is used directly as an index into
                    // mCloudData, which is the list the adapter is rendering.
                    mCloudData.get(position).startLoginFlow(CloudChooser.this);
                    // Finishing removes the chooser from the back stack once a login flow has been
                    // started.
                    finish();
                } else {
                    showAlert(null, R.string.file_provisioning_network_error_message,
                            getString(R.string.file_provisioning_network_error_message), null, null, false);
                }
            }
        });
    }

    /**
     * setupActionBar: setup ActionBar, and set the page title within it
     */
    @Override
    public void setupActionBar() {
        // When there is no action bar, the title setup is skipped but showActionBar is still
        // called.
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            if (isLaunchedFromSlidingMenu) {
                setPageTitle(getString(R.string.add_account));
            }
            else {
                setPageTitle(getString(R.string.cloud_service));
            }
        }
        showActionBar();
    }

    /**
     * getCloudItemList: get list of CloudItems for the view
     */
    private List<CloudConnectionState.CloudUIItem> getCloudItemList() {
        CloudConnectionState cloudState = CloudConnectionState.getInstance(this);
        return cloudState.getCloudItems();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Both the field and the adapter's data are replaced together, so click positions keep
            // matching the visible rows.
            mCloudData = getCloudItemList();
            mAdapter.setCloudAdapterDataSet(mCloudData);
            // The adapter keeps only a list reference, so it must be told to redraw after the
            // swap.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
