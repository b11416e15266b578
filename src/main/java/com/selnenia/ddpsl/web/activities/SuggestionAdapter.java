/*
 * Feeds an autocomplete drop-down from two sources: stored bookmarks whose title or URL contains
 * the typed text, and search suggestions fetched over HTTP from the engine chosen in
 * SuggestionSettings. The Filter builds a flat list in performFiltering, on the worker thread
 * Android's Filter uses, with a header row before each non-empty group. publishResults then swaps
 * that list into mData, which getCount, getItem and getView read. The engine name and suggestion
 * URL are fixed at construction, while the enabled flag can be reread through
 * updateSuggestionSettings. A chosen row becomes its URL, or its text when it has none.
 */
package com.selnenia.ddpsl.web.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.BookmarkContract;
import com.selnenia.ddpsl.web.bookmarks.BookMarkDbEntry;
import com.selnenia.ddpsl.web.bookmarks.BookMarksDbInterface;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SuggestionAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = "SuggestionAdapter";

    /**
     * Rows currently shown. Only publishResults replaces them, and they stay unchanged when a
     * filter pass finds nothing.
     */
    private List<SuggestionItem> mData = new ArrayList<SuggestionItem>();
    private LayoutInflater layoutInflater;
    private Context mContext;
    /**
     * Gates both bookmark matches and web suggestions. While it is false, every filter pass
     * returns no results.
     */
    private boolean isSuggestionEnabled;

    /**
     * Read once in the constructor, so an engine chosen later does not change an adapter that
     * already exists.
     */
    private String mSuggestUrl;
    private String mSearchEngine;
    private final BookMarksDbInterface mBookmarkDbInterface;

    /**
     * A header row has isSection set and its title in text. Web suggestions have a null url, and
     * bookmark rows carry both title and url.
     */
    static class SuggestionItem {
        public String text;
        public String url;
        public boolean isSection;
    }

    public SuggestionAdapter(Context mContext) {
        this.mContext = mContext;
        isSuggestionEnabled = SuggestionSettings.isSuggestionEnable();
        mSearchEngine = SuggestionSettings.getSearchEngine(mContext);
        mSuggestUrl = SuggestionSettings.getSuggestionUrl(mContext);
        layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mBookmarkDbInterface = new BookMarksDbInterface(this.mContext.getContentResolver());
    }

    public void updateSuggestionSettings() {
        isSuggestionEnabled = SuggestionSettings.isSuggestionEnable();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public SuggestionItem getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults filterResults = new FilterResults();
                // Empty text or disabled suggestions leave the results with count 0 and null
                // values.
                if (!TextUtils.isEmpty(text) && isSuggestionEnabled) {
                    ArrayList<SuggestionItem> items = new ArrayList<SuggestionItem>();
                    // Bookmarks come first and web suggestions second, and each group gets a
                    // header only when it is non-empty. Example: 2 bookmarks and 3 suggestions
                    // give 7 rows, laid out as header, 2 rows, header, 3 rows.
                    ArrayList<SuggestionItem> bookmarks = getBookmarks(text.toString());
                    if (bookmarks.size() > 0) {
                        items.add(createSectionHeader(mContext.getString(R.string.bookmark_suggestion_header)));
                        items.addAll(bookmarks);
                    }
                    // Connectivity is checked first, so an offline device skips the HTTP request
                    // entirely.
                    ArrayList<SuggestionItem> suggestions = isNetworkConnected()
                            ? getSuggestions(text.toString()) : new ArrayList<SuggestionItem>();
                    if (suggestions.size() > 0) {
                        // The header title is formatted with the engine name captured at
                        // construction.
                        items.add(createSectionHeader(mContext.getString(R.string.search_suggestion_header, mSearchEngine)));
                        items.addAll(suggestions);
                    }
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // When count is 0 the previous rows stay in mData. The invalidation notice is sent
                // either way.
                if (filterResults != null && filterResults.count > 0) {
                    mData.clear();
                    // When count is positive, values is always the ArrayList built in
                    // performFiltering, which is why this unchecked cast holds.
                    mData.addAll((List<SuggestionItem>) filterResults.values);
                    notifyDataSetChanged();
                }
                notifyDataSetInvalidated();
            }

            // Gives the text placed in the bar when a row is chosen. A bookmark yields its URL,
            // and a web suggestion or header yields its text.
            @Override public String convertResultToString(Object resultValue) {
                String convertedString = null;
                SuggestionItem item = (SuggestionItem) resultValue;
                if (item.url != null) {
                    convertedString = item.url;
                } else {
                    convertedString = item.text;
                }
                return convertedString;
            }
        };
        return filter;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        SuggestionItem item = getItem(i);
        View rowView = null;
        // Headers have their click and long-click listeners cleared and long-click disabled, so
        // they act only as labels.
        if (item.isSection) {
            rowView = layoutInflater.inflate(R.layout.list_item_section, viewGroup, false);
            rowView.setOnClickListener(null);
            rowView.setOnLongClickListener(null);
            rowView.setLongClickable(false);
            TextView sectionTitle = (TextView) rowView.findViewById(R.id.list_item_section_text);
            sectionTitle.setText(item.text);
        } else {
            rowView = layoutInflater.inflate(android.R.layout.simple_dropdown_item_1line, viewGroup, false);
            TextView textView = (TextView) rowView;
            // Multi-line is enabled so a bookmark row can show its title on one line and its URL
            // on the next.
            textView.setSingleLine(false);
            if (item.url != null) {
                textView.setText(item.text+"\n"+item.url);
            } else {
                textView.setText(item.text);
            }
        }
        return rowView;
    }

    private SuggestionItem createSectionHeader(String headerTitle) {
        SuggestionItem item = new SuggestionItem();
        item.text = headerTitle;
        item.isSection = true;
        return item;
    }

    private SuggestionItem createSuggestionItem(String title, String url) {
        SuggestionItem item = new SuggestionItem();
        item.text = title;
        item.url = url;
        item.isSection = false;
        return item;
    }

    /**
     * Runs synchronously on the calling thread. The response must be a JSON array whose element 1
     * is an array of strings. Example: ["ab",["abc","abd"]] yields two items, "abc" and "abd",
     * each with a null url. Any encoding, URL, JSON or I/O error is logged, and the method returns
     * whatever items were added before the failure.
     */
    public ArrayList<SuggestionItem> getSuggestions(String text) {
        ArrayList<SuggestionItem> suggestions = new ArrayList<SuggestionItem>();
        BufferedInputStream is = null;
        HttpURLConnection httpUrlConnection = null;
        try {
            // Form-encodes the query before it is appended, for example "a b" becomes "a+b".
            text = URLEncoder.encode(text, "UTF-8");
            httpUrlConnection = (HttpURLConnection)new URL(mSuggestUrl + text).openConnection();
            is = new BufferedInputStream(httpUrlConnection.getInputStream());
            JSONArray jsonArray = new JSONArray(IOUtils.toString(is));
            // A response with fewer than two elements produces no suggestions rather than an
            // error.
            if(jsonArray.length() > 1){
                JSONArray suggArray = jsonArray.getJSONArray(1);
                for(int i=0; i < suggArray.length(); i++){
                    suggestions.add(createSuggestionItem(suggArray.getString(i), null));
                }
            }
            httpUrlConnection.disconnect();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception while getting suggestions " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Exception while getting suggestions " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (JSONException e) {
            Log.e(TAG, "Exception while getting suggestions " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } catch (IOException e) {
            Log.e(TAG, "Exception while getting suggestions " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        } finally {
            // Runs on both the success and the error path, so the stream is closed and the
            // connection released after any exception.
            IOUtils.closeQuietly(is);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        return suggestions;
    }

    /**
     * Loads every bookmark in BOOKMARK_FOLDER_ID and keeps those whose title or URL contains the
     * text, in the order the database returns them. String.contains is case-sensitive, so "Git"
     * does not match "github.com".
     */
    public ArrayList<SuggestionItem> getBookmarks(String text) {
        ArrayList<SuggestionItem> bookmarks = new ArrayList<SuggestionItem>();
        //TODO: How do we limit the number of results we are searching for?
        ArrayList<BookMarkDbEntry> allBookmarks = mBookmarkDbInterface.getAllBookmarks(BookmarkContract.BOOKMARK_FOLDER_ID);
        for(int i=0; i < allBookmarks.size(); i++){
            BookMarkDbEntry bookmark = allBookmarks.get(i);
            if(bookmark.mTitle.contains(text) || bookmark.mUrl.contains(text)){
                bookmarks.add(createSuggestionItem(bookmark.mTitle, bookmark.mUrl));
            }
        }
        return bookmarks;
    }

    /**
     * A missing ConnectivityManager or no active network both count as offline.
     */
    private boolean isNetworkConnected() {
        NetworkInfo activeNetwork = getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }
}
