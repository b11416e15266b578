/*
 * Lists browsing history and returns the URL the user picks. onCreate sets the layout and action
 * bar and forces the overflow menu button. It then starts GetHistoryItemsTask, which fills
 * mHistoryList from HistoryDbHelper off the UI thread. On completion, showHistoryList inserts a
 * date separator before each new day, builds a HistoryListAdapter over the same list and wires row
 * clicks. A click finishes the activity with RESULT_OK and the extras "Key"="OPEN_HISTORY" and
 * "Url". The menu item deletes every history row and empties the adapter, and the home button just
 * finishes.
 */
package com.selnenia.ddpsl.web.history;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.web.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

/** Shows the browser history list
 * 
 *
 */
public class HistoryActivity extends SecureLifecycleActivity {
	private static final String TAG = HistoryActivity.class.getSimpleName() ;
	private static final String LOG_TAG = "HistoryFragment";
	
	/**
	 * Replaced by the background task, then read and modified in place on the UI thread in
	 * onPostExecute; the adapter shares this same list.
	 */
	private ArrayList<HistoryDbItem> mHistoryList=null;
	private ListView mListView=null;
	private HistoryListAdapter mAdapter=null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.history_layout);
        mHistoryList = new ArrayList<HistoryDbItem>();
        setupActionBar();
        
        //force the overflow button to be shown
        getOverflowMenu();
        
        // The list stays null until the task assigns it; the task always assigns a non-null list,
        // either the loaded rows or an empty one.
        mHistoryList = null;
		getHistoryFromDB();
	}
	
   @Override
	public void setupActionBar() {
   	// Without an action bar, none of its setup runs.
   	if (mActionBar != null) {
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setTitle(R.string.webbrowser_history_title);
			showActionBar();
   	}
   }

   
 //OVERFLOW implementation: pretend there is no permanent menu key
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Uses reflection on a private ViewConfiguration field; forcing it to false makes the
			// overflow button appear even on devices with a hardware menu key. Any failure,
			// including the field being absent, is only logged.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Problem in customizing menu. " + ex.getMessage());
			Log.d(TAG, "Exception caught : ", ex);
		}
	}
   
	private void logHistoryList()
	{
		for(int i=0;i<mHistoryList.size();i++)
		{
			HistoryDbItem item = mHistoryList.get(i);
			Log.i(LOG_TAG, "time sec"+item.getmDateSec()+" Date"+item.getDateStr());		
		}
	}
	
	private void getHistoryFromDB()
	{
		GetHistoryItemsTask task = new GetHistoryItemsTask();
		// The "" parameter is ignored by doInBackground.
		task.execute("");
	}

	private void showHistoryList()
	{
		logHistoryList();
		
		 // Separators must be in the list before the adapter is built, because adapter positions
		 // include them.
		 AddSeparators();
		 //Find list view
		 mListView = (ListView) findViewById(R.id.historyList);
		 
		 Log.d(LOG_TAG,"mHistoryList::::"+mHistoryList);
		 
		 Log.d(LOG_TAG,"mHistoryList size::::"+mHistoryList.size());
		 
		 //Create and set adapter
		 mAdapter = new HistoryListAdapter(HistoryActivity.this,mHistoryList);
		 mListView.setAdapter(mAdapter);
		 
		 mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemID) {
				// position counts separator rows.
				String loadUrl=mAdapter.getItemUrl(position);
				Log.d(LOG_TAG,"string value:"+loadUrl);
				
				Intent intent = new Intent();
				intent.putExtra("Key", "OPEN_HISTORY");
				intent.putExtra("Url", loadUrl);
	    		// The caller reads the "Key" and "Url" extras from this result once the activity
	    		// finishes.
	    		setResult(Activity.RESULT_OK, intent);
	    		finish();
				
			}
		});
		 
	}
	
	/**
	 * Walks the newest-first list and inserts a separator before the first item and before each
	 * item whose day differs from the one above it, as decided by Utils.isDateEqual. After an
	 * insert, the index is bumped so the loop increment skips past the moved item. Example: [A
	 * today, B today, C yesterday]. At i=0, a separator goes in, giving [S,A,B,C]; i becomes 1,
	 * then the loop moves it to 2. B matches A, so nothing is inserted. At i=3, C differs from B,
	 * giving [S,A,B,S,C]; i becomes 4, the loop moves it to 5, and iteration ends.
	 */
	private void AddSeparators() 
	{
		if (mHistoryList == null) return;
		for (int cursorIndex = 0; cursorIndex < mHistoryList.size(); cursorIndex++) 
		{
			HistoryDbItem item = mHistoryList.get(cursorIndex);

			if (cursorIndex == 0) 
			{
				// The separator has an empty URL and copies this item's timestamp, so its label
				// shows that item's day.
				HistoryDbItem newItem = new HistoryDbItem("", new Date(item.getmDateSec()*1000), true);
				mHistoryList.add(cursorIndex, newItem);
				cursorIndex++;
			} 
			else 
			{
				HistoryDbItem previousItem = mHistoryList
						.get(cursorIndex - 1);
				// The row above is always a real item or a separator with the same day, so the
				// comparison is by day in either case.
				if (!Utils.isDateEqual(item.getmDateSec(), (previousItem.getmDateSec()))) 
				{
					HistoryDbItem newItem = new HistoryDbItem("", new Date(item.getmDateSec()*1000), true);
					mHistoryList.add(cursorIndex, newItem);
					cursorIndex++;
				}
			}
		}
	}
	
	/**
	 * This AsyncTask gets the browser history item list from the HistoryDB,
	 * then it fills the ArrayList mHistoryList.
	 * 
	 */
	private class GetHistoryItemsTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... params) 
		{
			// Runs off the UI thread. On failure the error is logged and mHistoryList is set to an
			// empty list. The helper is closed either way.
			HistoryDbHelper helper = new HistoryDbHelper(HistoryActivity.this);
			try {
				mHistoryList = helper.getAllHistory();
			} catch (Exception ex) {
				Log.e(TAG, "Exception while getting history. "
						+ ex.getMessage());
				Log.d(TAG, "Exception caught : ", ex);
				mHistoryList = new ArrayList<HistoryDbItem>();
			}
			helper.close();
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, which is why the list view can be built here.
			showHistoryList();

		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.browser_history, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		
		if(id == R.id.History_menuItem) {
			Log.d(LOG_TAG,"entered menu item");
			HistoryDbHelper helper = new HistoryDbHelper(HistoryActivity.this);
			try {
				helper.clearHistory();
				//clear listview from adapter, only when clearing succeeds
				if (mAdapter != null) {
					mAdapter.clearAll();
					// Setting the adapter again makes the list view redraw from the now empty
					// list.
					mListView.setAdapter(mAdapter);
				}
				Toast.makeText(
						HistoryActivity.this,
						HistoryActivity.this.getString(R.string.history_folder_cleared),Toast.LENGTH_SHORT).show();
			} catch(Exception ex) {
				Log.e(TAG, "Exception while clearing history. " + ex.getMessage());
				Log.d(TAG, "Exception caught : ", ex);
			}
			
			// The helper is closed whether or not clearing threw, since the catch does not
			// rethrow.
			helper.close();
			return true;
		} else if(id == android.R.id.home) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void pinViewShown() {
		
	}
	
}
