/*
 * Shows the browser's download history as a list split into days, reading the rows from a
 * SQLite-backed helper on a background task. onCreate starts that task, and its onPostExecute
 * hands the loaded list to showDownloadsList. That method inserts date separator rows into the
 * same list and builds the adapter from it. The options menu clears the stored history and the
 * visible list, opens the files screen, or closes the activity. mDownloadsList is the state shared
 * between the background task, the separator pass and the adapter.
 */
package com.selnenia.ddpsl.web.downloads;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Toast;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppLauncher;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.web.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the list of browser downloads, grouped by day.
 */
public class BrowserDownloadsActivity extends SecureLifecycleActivity {

    private static final String LOG_TAG = "DownloadsFragment";
    /**
     * Assigned by the background task from the database, then extended in place with
     * date-separator rows before it is passed to the adapter.
     */
    ArrayList<DownloadsDbItem> mDownloadsList = null;
    ListView mListView = null;
    DownloadsListAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        // Runs in onCreate, before the options menu is inflated, so the changed menu-key flag is
        // already set when the action bar decides whether to show an overflow button.
        getOverflowMenu();

        mDownloadsList = new ArrayList<DownloadsDbItem>();
        mDownloadsList=null;
        // Loading is asynchronous: the ListView gets no adapter until the task finishes and
        // onPostExecute calls showDownloadsList.
        getDownloadsFromDB();
    }

    @Override
    public void setupActionBar() {

        // The action bar is only configured when the base class supplies one; otherwise the method
        // does nothing.
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle(R.string.downloads_title);
            showActionBar();
        }
    }

    @Override
    public void pinViewShown() {
    }

    /**
     * Forces the overflow menu to be shown on devices with a hardware menu key
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // getDeclaredField throws NoSuchFieldException rather than returning null when the
            // field is absent, so a missing field ends up in the catch below and the menu
            // behaviour is left as it was.
            final Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (f != null) {
                f.setAccessible(true);
                // The field is static, so the instance argument is ignored and the false value
                // affects every later hasPermanentMenuKey check in the process.
                f.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception while customizing Menu. " + ex.getMessage());
            Log.d(LOG_TAG,"Exception caught : ", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browser_downloads_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_clear_download_history) {
            Log.d(LOG_TAG,"entered menu item");
            DownloadsDbHelper dbHelper = new DownloadsDbHelper(this);
            try {
                dbHelper.clearDownloads();
                // The list and the toast are only cleared and shown when clearing succeeds.
                if (mAdapter != null) {
                    mAdapter.clearAll();
                }
                Toast.makeText(this, getString(R.string.downloads_folder_cleared), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Exception while clearing download items. "+ex.getMessage());
                Log.d(LOG_TAG,"Exception caught : ", ex);
            }
            // The helper is closed whether or not clearing threw, because the catch above swallows
            // the exception.
            dbHelper.close();
            return true;
        }
        else if (id == R.id.action_show_in_files) {
            SLAppLauncher.getInstance(this).showFiles(this);
            return true;
        }
        else if(id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void logDownloadsList(){
        // A list that was never assigned is treated the same as an empty one, and the user gets
        // the empty-history toast instead of log lines.
        if(mDownloadsList==null || mDownloadsList.size()==0){
            Toast.makeText(this, getString(R.string.downloads_history_empty), Toast.LENGTH_SHORT).show();
        }else {
            for(int i=0;i<mDownloadsList.size();i++) {
                DownloadsDbItem item = mDownloadsList.get(i);
                Log.i(LOG_TAG,"time sec"+item.getdDateSec()+" Date"+item.getDateStr());
            }
        }
    }

    private void AddDownloadsItemsToDB(){
        DownloadsDbHelper dbHelper = new DownloadsDbHelper(this);
        // Each insert has its own try, so one failing row is logged and the remaining rows are
        // still written.
        for(int i=0; i<mDownloadsList.size();i++){
            DownloadsDbItem item = mDownloadsList.get(i);
            try {
                dbHelper.insertDownloadsItem(item.getdFileName(), item.getdDateSec(), item.getdFileUrl(), item.isDfileCompleted());
            }catch (Exception ex) {
                Log.e(LOG_TAG, "Exception while inserting Downloads item to DB. "+ex.getMessage());
                Log.d(LOG_TAG,"Exception caught : ", ex);
            }
        }
        dbHelper.close();
    }

    private void showDownloadsList(){
        logDownloadsList();
        // Separators must be inserted before the adapter is built, so that the adapter receives
        // headers and downloads in one ordered list.
        AddSeparators();
        mListView = (ListView) findViewById(R.id.downloadsList);
        mAdapter = new DownloadsListAdapter(this, mDownloadsList);
        mListView.setAdapter(mAdapter);
    }

    private void getDownloadsFromDB(){
        // The empty-string argument is ignored by doInBackground.
        new GetDownloadItemsFromDbTask().execute("");
    }

    /**
     * Add separators to the downloads list based on date
     */
    private void AddSeparators() {
        if(mDownloadsList == null){
            return;
        }
        // Only neighbouring rows are compared, so a day gets a single header only when its rows
        // are adjacent. Example with A and B on day 1 and C on day 2: runner 0 inserts S1, giving
        // [S1,A,B,C], and runner skips to 2 (B). B matches A, so nothing is inserted. At runner 3,
        // C differs from B, so S2 is inserted, giving [S1,A,B,S2,C].
        for(int runner =0; runner < mDownloadsList.size(); runner++){
            DownloadsDbItem currItem = mDownloadsList.get(runner);
            if(runner == 0){
                //add separator
                DownloadsDbItem newItem = new DownloadsDbItem(
                        "",new Date(currItem.getdDateSec() * 1000L), true);
                mDownloadsList.add(runner, newItem);
                // Together with the loop's own increment, this moves past both the new header and
                // the first download, so the next comparison starts with the second download
                // against the first.
                runner++;
                continue;
            }

            DownloadsDbItem prevItem = mDownloadsList.get(runner-1);
            if(!Utils.isDateEqual(currItem.getdDateSec(), prevItem.getdDateSec())){
                //add separator
                DownloadsDbItem newItem = new DownloadsDbItem(
                        "",new Date(currItem.getdDateSec() * 1000L), true);
                mDownloadsList.add(runner, newItem);
                // Moves runner back onto currItem, which now sits after the new header, so the
                // loop's increment continues with the following row.
                runner++;
            }
        }
    }

    private class GetDownloadItemsFromDbTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread; the String result is unused and always null.
            DownloadsDbHelper dbHelper = new DownloadsDbHelper(BrowserDownloadsActivity.this);
            try {
                // If reading throws, the field keeps whatever value it held before, and that value
                // is what showDownloadsList then displays.
                mDownloadsList = dbHelper.getAllDownloads();
            }catch (Exception ex) {
                Log.e(LOG_TAG, "Exception while getting all downloads item from DB. "+ex.getMessage());
                Log.d(LOG_TAG,"Exception caught : ", ex);
            }
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, where the ListView may be touched, so
            // building the list from here is required rather than from doInBackground.
            showDownloadsList();
        }
    }

    private void addDummyItems(){
        mDownloadsList.add(new DownloadsDbItem("www.google.com1",Utils.getDate(0), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com2",Utils.getDate(0), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com3",Utils.getDate(0), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com4",Utils.getDate(1), true));
        mDownloadsList.add(new DownloadsDbItem("www.google.com5",Utils.getDate(1), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com6",Utils.getDate(1), true));
        mDownloadsList.add(new DownloadsDbItem("www.google.com7",Utils.getDate(1), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com8",Utils.getDate(1), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com9",Utils.getDate(1), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com10", Utils.getDate(2), true));
        mDownloadsList.add(new DownloadsDbItem("www.google.com20",Utils.getDate(2), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com19",Utils.getDate(2), true));
        mDownloadsList.add(new DownloadsDbItem("www.google.com18",Utils.getDate(2), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com17",Utils.getDate(2), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com16",Utils.getDate(3), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com15",Utils.getDate(3), true));
        mDownloadsList.add(new DownloadsDbItem("www.google.com14",Utils.getDate(3), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com13",Utils.getDate(4), true));
        mDownloadsList.add(new DownloadsDbItem("www.google.com12",Utils.getDate(4), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com11",Utils.getDate(4), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com31",Utils.getDate(5), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com30",Utils.getDate(5), true));
        mDownloadsList.add(new DownloadsDbItem("www.google.com29",Utils.getDate(5), false));
        mDownloadsList.add(new DownloadsDbItem("www.google.com28",Utils.getDate(50), true));
        AddDownloadsItemsToDB();
    }
}
