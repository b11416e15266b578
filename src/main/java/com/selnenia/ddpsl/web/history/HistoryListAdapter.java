package com.selnenia.ddpsl.web.history;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnenia.ddpsl.R;

import java.util.ArrayList;

/**
 * Custom adapter for history list. It supports different types of view
 * seperator view and normal item view.
 */
public class HistoryListAdapter extends BaseAdapter {
 
	private static final String LOG_TAG = "History List adapter";
	ArrayList<HistoryDbItem> mHistoryList = null;
    LayoutInflater mInflator;
    private Context mContext;
    
    /**
     * Public constructor
     * @param context the caller activity context
     * @param list  the history list from history db
     */
    public HistoryListAdapter(Context context,
            ArrayList<HistoryDbItem> list) {
        mContext = context;
        // The caller's list is kept as is, not copied, so clearAll() empties the caller's list as
        // well.
        this.mHistoryList = list;
        mInflator = (LayoutInflater) mContext 
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public int getCount() {
		// A null list is treated as empty and shows no rows.
		if (mHistoryList != null) {
			Log.i(LOG_TAG, "List siz: " + mHistoryList.size());
			return mHistoryList.size();
		}
		return 0;
    }
 
    @Override
	public Object getItem(int i) {
        return mHistoryList.get(i);
    }
 
    @Override
	public long getItemId(int i) {
        return 0;
    }
 
    /**
     * Return the url from history item.
     * @param position  position of item in list
     * @return   url string
     */
    public String getItemUrl(int position){
    	return mHistoryList.get(position).getmUrl();
    }
    
    @Override
	public View getView(int position, View view, ViewGroup container) {
    	
    	HistoryDbItem dbItem;
        dbItem = mHistoryList.get(position);
        // Separator rows show only the date; other rows show the time and URL. A fresh layout is
        // inflated on every call, so a recycled row of the other kind is never reused.
        if (dbItem.isSeparator()) {
        	 view = mInflator.inflate(R.layout.history_separator, null);
             TextView textDate = (TextView) view.findViewById(R.id.dayText);
             textDate.setText(dbItem.getDateStr());
        } else {
        	view = mInflator.inflate(R.layout.history_item, null);
        	String str = dbItem.getTimeStr();
        	TextView textTime = (TextView) view.findViewById(R.id.timeText);
            textTime.setText(str);
        	TextView textUrl = (TextView) view.findViewById(R.id.urlText);
            textUrl.setText(dbItem.getmUrl());
        }
        return view;
    }
    
    /**
     * Clear all item from the list.
     */
    public void clearAll(){
    	mHistoryList.clear();
    	// Tells the list view to redraw, which now has zero rows.
    	notifyDataSetChanged();
	}
    
}
