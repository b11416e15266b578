/*
 * Shows the refresh intervals from RefreshStateItems in a list and marks the user's current
 * choice. A tap moves the mark and stores the item's value in the "pref_refresh_time" preferences
 * under "key_refresh_time". getRefreshTime reads the same key back, defaulting to 24 times
 * Utils.ONE_HOUR_IN_MILLISECONDS when nothing is stored.
 */
package com.selnenia.ddpsl.fileexplore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.fileexplore.adapter.FileManagerRefreshAdapter;
import com.selnenia.ddpsl.fileexplore.model.RefreshStateItems;
import com.selnenia.ddpsl.settings.SLSharedPreferences;
import com.selnenia.ddpsl.utility.Utils;

import java.util.List;

public class RefreshFrequencyActivity extends SecureLifecycleActivity {

    /**
     * The item marked as selected; a tap moves the mark from it to the tapped item.
     */
    private RefreshStateItems mCurrentlySelectedItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager_refresh);
        initViews();
    }

    private void initViews() {
        setupActionBar();
        final List<RefreshStateItems> mRefreshListData = RefreshStateItems.getRefreshStateItems();
        ListView listView = (ListView) findViewById(R.id.refresh_items_list);
        FileManagerRefreshAdapter adapter = new FileManagerRefreshAdapter(this);
        adapter.setRefreshAdapterDataSet(mRefreshListData);
        listView.setAdapter(adapter);
        LayoutInflater listInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = listInflater.inflate(R.layout.footer_textview_layout, null, false);
        // The footer is added as not selectable, so taps on it are not delivered and click
        // positions index the data list directly.
        listView.addFooterView(footerView, null, false);

        // Marks the stored choice so the list opens with it selected.
        mCurrentlySelectedItem = RefreshStateItems.getUserSelectedRefreshItem(this);
        mCurrentlySelectedItem.setSelected(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                RefreshStateItems refreshItem = mRefreshListData.get(position);


                // Tapping the current choice changes nothing and writes nothing.
                if (refreshItem.equals(mCurrentlySelectedItem)) {
                    return;
                }

                //un select the selected item

                mCurrentlySelectedItem.setSelected(false);
                mCurrentlySelectedItem = refreshItem;
                refreshItem.setSelected(true);

                //Save the new selected item.
                SLSharedPreferences sharedPreferences = new SLSharedPreferences(RefreshFrequencyActivity.this, "pref_refresh_time", MODE_PRIVATE);
                // The value written here is what getRefreshTime returns later.
                sharedPreferences.edit().putLongClear("key_refresh_time", refreshItem.getRefreshValue()).apply();
                // Redraws the rows so the old mark clears and the new one shows.
                adapter.notifyDataSetChanged();
            }
        });
    }
    @Override
    public void setupActionBar() {
        // mActionBar comes from SecureLifecycleActivity; when it is null no bar is set up.
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle(R.string.file_manager_sync_times);
        }
    }

    public static long getRefreshTime(Context context) {
        SLSharedPreferences sharedPreferences = new SLSharedPreferences(context, "pref_refresh_time", MODE_PRIVATE);

        return sharedPreferences.getLongClear("key_refresh_time", Utils.ONE_HOUR_IN_MILLISECONDS * 24L);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button closes the screen.
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
