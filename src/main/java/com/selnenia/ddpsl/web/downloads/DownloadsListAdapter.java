/*
 * Feeds a list of DownloadsDbItem rows to a ListView. Separator items inflate a separator layout
 * showing the item's date label. Every other item inflates an item layout showing its time and
 * file name. The adapter holds the same list reference passed to its constructor, so clearAll
 * empties the caller's list and asks the view to redraw.
 */
package com.selnenia.ddpsl.web.downloads;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnenia.ddpsl.R;

import java.util.ArrayList;

public class DownloadsListAdapter extends BaseAdapter
{
	private Context mContext;
	
	LayoutInflater mInflator;
	
	ArrayList<DownloadsDbItem> mDownloadsList = null;

	private static final String LOG_TAG = "Downloads List adapter";
	
	public DownloadsListAdapter(Context context, ArrayList<DownloadsDbItem> al)
	{
		mContext = context;
		mDownloadsList = al;
		mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() 
	{
		// A null list is reported as zero rows rather than failing.
		if(mDownloadsList != null)
		{
			Log.i(LOG_TAG, "List siz: " + mDownloadsList.size());
			return mDownloadsList.size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A new view is inflated on every call; convertView is not reused.
		View view = null;
		DownloadsDbItem item = mDownloadsList.get(position);
		if (item.isDisSeparator()) 
		{
			
			view = mInflator.inflate(R.layout.history_separator, null);
			
			TextView tv = (TextView) view
					.findViewById(R.id.dayText);
			// Separator rows show only the day label taken from the item's timestamp.
			tv.setText(item.getDateStr());
		} 
		else 
		{
			view = mInflator.inflate(R.layout.history_item, null);
			
			String fileName = item.getdFileName();
			
			String timeStamp = item.getTimeStr();

			TextView tv = (TextView) view
					.findViewById(R.id.timeText);
			tv.setText(timeStamp);

			tv = (TextView) view.findViewById(R.id.urlText);		
			tv.setText(fileName);
			
			
		}
		return view;
	}
	
	public void clearAll()
	{
		// This clears the list object shared with whoever built the adapter, not a copy of it.
		mDownloadsList.clear();
		//notify listview adapter to refresh the list
		notifyDataSetChanged();
	}
}
