/*
 * Lists the applications named in a string resource, each with its icon and a fixed value of
 * "true". The view is inflated in onCreateView, and the adapter is attached in onActivityCreated,
 * once the activity can supply resources.
 */
package com.selnenia.ddpsl.settings.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragment;

import java.util.ArrayList;

public class ApplicationsFragment extends SecureLifecycleFragment {
    private ListView mListView;
    private Activity mContext;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_layout, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        ApplicationsAdapter adapter = new ApplicationsAdapter(getActivity(), getApplicationItems());
        mListView.setAdapter(adapter);
    }
    
    /**
     * Names come from the settings_apps array and are paired by index with the drawables, so that
     * array must hold no more entries than app_images (two), or the loop reads past the end of
     * app_images.
     */
    private ArrayList<ApplicationsAdapter.Items> getApplicationItems()
    {
		String[] app_items = mContext.getResources().getStringArray(R.array.settings_apps);
		int[] app_images = {R.drawable.btn_nav_browser_active, R.drawable.btn_nav_files_active};
		
		final ArrayList<ApplicationsAdapter.Items> items = new ArrayList<ApplicationsAdapter.Items>();
		for( int i=0; i < app_items.length; i++ )
			items.add(new ApplicationsAdapter.Items(app_items[i], "true", app_images[i]));
		
		return items;
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
        mSecureLifecycleActivity.setPageTitle(getString(R.string.settings_applications));
    }
}
