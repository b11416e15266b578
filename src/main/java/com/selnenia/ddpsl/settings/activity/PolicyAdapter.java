/*
 * Feeds a list of policy name/value pairs into list rows, and builds the bookmark change rows that
 * such a list can show. getView takes each row's label from policyMap and falls back to the raw
 * key when the key has no entry. It formats the value by key: bookmark records are split into
 * name, URL, secure flag and status; login-failure actions become localized text; an empty
 * homepage gets a placeholder. parseBookmarks parses the server and local bookmark JSON into
 * name;url;secure strings and compares them in both directions. It pairs entries whose name and
 * URL match, and returns SLPolicyInfo rows whose values getView later splits on the same
 * separator.
 */
package com.selnenia.ddpsl.settings.activity;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.SLPolicyInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyAdapter extends BaseAdapter {

    /**
     * Holds the caller's list by reference, not a copy; getCount treats null as an empty list, but
     * getView reads from it directly.
     */
    ArrayList<SLPolicyInfo> policies;

    /**
     * Field separator shared by the record builders and by getView; both sides must use it for the
     * name;url;secure;status layout to line up.
     */
    private final String BOOKMARK_SEPERATOR = ";";

    private static final String TAG = "PolicyAdapter";

    Context mContext;

    /**
     * Policy key to string resource id; a key with no entry is shown as the raw key.
     */
    HashMap<String, Integer> policyMap = new HashMap<String, Integer>();

    public PolicyAdapter(Context context, ArrayList<SLPolicyInfo> data) {
        policies = data;
        mContext = context;
        // The label map is filled before any row is drawn, since getView reads it.
        mapKeyToLogicalName();
    }

    // Maps policy keys to their display strings
    private void mapKeyToLogicalName() {
        policyMap.put(DdgMobilePolicy.PIN_LENGTH.getKey(), R.string.pin_length);
        policyMap.put(DdgMobilePolicy.LOGIN_FAILURE.getKey(), R.string.login_failure);
        policyMap.put(DdgMobilePolicy.LOGIN_FAILURE_ACTION.getKey(), R.string.login_failure_action);
        policyMap.put(DdgMobilePolicy.CHECKIN_EXPIRATION.getKey(), R.string.checkin_expiration);
        policyMap.put(DdgMobilePolicy.CHECKIN_EXPIRATION_ACTION.getKey(),
                R.string.checkin_expiration_action);
        policyMap.put(DdgMobilePolicy.INACTIVITY_TIMEOUT.getKey(), R.string.inactivity_timeout);
        policyMap.put(DdgMobilePolicy.ALLOW_JAILBREAK.getKey(), R.string.allow_jailbreak);
        policyMap.put(DdgMobilePolicy.ENABLE_COPY_PASTE.getKey(), R.string.enable_copy_paste);
        // This key is a plain literal that matches the literal getView compares against for the
        // homepage row.
        policyMap.put("DEFAULT_HOMEPAGE", R.string.default_homepage);
        policyMap.put("BOOKMARK", R.string.webbrowser_bookmark);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list shows nothing.
        return policies != null ? policies.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SLPolicyInfo pPolicyInfo = policies.get(position);
        ViewHolder holder;

        LayoutInflater vi = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a new row is inflated and has its three TextViews looked up; a recycled row brings
        // its ViewHolder in the tag.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.policy_update_row, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.textView_name);
            holder.value = (TextView) convertView.findViewById(R.id.textView_value);
            holder.status = (TextView) convertView.findViewById(R.id.textView_status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Status is hidden first because a recycled row may come from a bookmark row that made it
        // visible; only the bookmark branch below shows it again.
        holder.status.setVisibility(View.GONE);
        if (!pPolicyInfo.getKey().equalsIgnoreCase(
                mContext.getString(R.string.bookmarks_policy_title))) {
            // OR-ing in the flag keeps the other paint flags, and setting it again on a recycled
            // row changes nothing.
            holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // A mapped key shows its string resource, e.g. the pin length key shows
            // R.string.pin_length; an unmapped key is shown as is.
            if (policyMap.get(pPolicyInfo.getKey()) != null) {
                holder.name.setText(mContext.getString(policyMap.get(pPolicyInfo.getKey())));
            } else {
                holder.name.setText(pPolicyInfo.getKey());
            }
        }
        // Bookmark values come from parseBookmarks as name;url;secure;status, so indexes 0 to 3
        // are read without a length check; the row label is the policy key followed by the
        // bookmark name.
        if (pPolicyInfo.getKey().equalsIgnoreCase(mContext.getString(R.string.bookmarks_policy_title))) {
            holder.status.setVisibility(View.VISIBLE);
            String[] bookmark = pPolicyInfo.getValue().split(BOOKMARK_SEPERATOR);
            String bookmarkName = bookmark[0];
            String url = bookmark[1];
            String bookmarkSecure = bookmark[2];
            String statusString = bookmark[3];

            if (bookmarkSecure.equalsIgnoreCase("true")) {
                String[] secureParsedUrl = url.split("\\?");
                if (secureParsedUrl.length >= 2) {
                    url = secureParsedUrl[0];
                }
            }

            holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.name.setText(pPolicyInfo.getKey() + bookmarkName);
            holder.value.setText(url);
            holder.status.setText(statusString);
        } else if (pPolicyInfo.getKey().equalsIgnoreCase(
                DdgMobilePolicy.LOGIN_FAILURE_ACTION.getKey())) {
            // Maps -2 to the wipe text and -1 to the lock text; any other number picks a plural
            // string, using the number as both the quantity and the format argument, e.g. 5
            // selects the plural form for five. A value that isn't a number is shown raw.
            try {
                int value = Integer.parseInt(pPolicyInfo.getValue());

                switch (value) {
                case -2:
                    holder.value.setText(R.string.failed_login_action_wipe);
                    break;

                case -1:
                    holder.value.setText(R.string.failed_login_action_lock);
                    break;

                default:
                    holder.value.setText(mContext.getResources().getQuantityString(
                            R.plurals.failed_login_action_timeout, value, value));
                    break;
                }

            } catch (NumberFormatException e) {
                holder.value.setText(pPolicyInfo.getValue());
            }
        } else if (pPolicyInfo.getKey().equalsIgnoreCase("DEFAULT_HOMEPAGE")) {
            // An empty homepage value shows a placeholder text instead of a blank.
            if(pPolicyInfo.getValue().equalsIgnoreCase("")) {
                holder.value.setText(R.string.webbrowser_no_default_homepage);
            }else {
                holder.value.setText(pPolicyInfo.getValue());
            }
        } else {
            // Every branch sets the value text, so a recycled row never keeps the previous row's
            // value.
            holder.value.setText(pPolicyInfo.getValue());
        }
        return convertView;
    }

    /**
     * Caches a row's three TextViews in the row's tag between getView calls.
     */
    private class ViewHolder {
        TextView name;

        TextView value;

        TextView status;
    }

    public ArrayList<SLPolicyInfo> parseBookmarks(String serverBookmark) {

        // If the stored value can't be parsed as JSON, getLocalList logs and returns an empty
        // list, so every server bookmark counts as added.
        String localBookmark = String.valueOf(DdgMobilePolicy.getBookmark());
        ArrayList<String> server = getServerList(serverBookmark);
        ArrayList<String> local = getLocalList(localBookmark);

        ArrayList<String> bookmarkAdded = getAddedList(server, local);
        ArrayList<String> bookmarkRemoved = getRemovedList(server, local);
        ArrayList<SLPolicyInfo> finalBookmarkList = new ArrayList<SLPolicyInfo>();
        // Records whether the current added entry matched any removed entry.
        boolean found = false;
        for (int i = 0; i < bookmarkAdded.size(); i++) {
            String[] bookmarkAddedName = bookmarkAdded.get(i).split(";");

            for (int j = 0; j < bookmarkRemoved.size(); j++) {
                String[] bookmarkRemovedName = bookmarkRemoved.get(j).split(";");
                // Entries are paired on name and URL only, ignoring case; the secure flag of the
                // added entry decides which flag text the merged row gets.
                if (bookmarkAddedName[0].equalsIgnoreCase(bookmarkRemovedName[0])
                        && bookmarkAddedName[1].equalsIgnoreCase(bookmarkRemovedName[1])) {
                    if (bookmarkAddedName[2].equalsIgnoreCase("true")) {
                        finalBookmarkList
                                .add(new SLPolicyInfo(
                                        mContext.getString(R.string.bookmarks_policy_title),
                                        bookmarkAdded.get(i)
                                                + BOOKMARK_SEPERATOR
                                                + mContext.getString(R.string.bookmarks_added_flag)));
                    } else {
                        finalBookmarkList
                                .add(new SLPolicyInfo(
                                        mContext.getString(R.string.bookmarks_policy_title),
                                        bookmarkAdded.get(i)
                                                + BOOKMARK_SEPERATOR
                                                + mContext
                                                        .getString(R.string.bookmarks_removed_flag)));
                    }
                    // Drops the matched removed entry and steps j back so the element shifted into
                    // slot j is not skipped; each match adds its own row, so one added entry can
                    // pair with several removed ones.
                    bookmarkRemoved.remove(j);
                    j--;
                    found = true;
                }
            }
            // A matched added entry is consumed here, with i stepped back for the same index
            // shift, so it is not listed again as plainly added below.
            if (found) {
                bookmarkAdded.remove(i);
                i--;
                found = false;
            }
        }

        // Entries left over had no partner: first the plain added rows, then the plain removed
        // rows, each with its status text appended as the fourth field.
        for (int i = 0; i < bookmarkAdded.size(); i++) {
            finalBookmarkList.add(new SLPolicyInfo(mContext
                    .getString(R.string.bookmarks_policy_title), bookmarkAdded.get(i)
                    + BOOKMARK_SEPERATOR + mContext.getString(R.string.bookmarks_added)));
        }
        for (int i = 0; i < bookmarkRemoved.size(); i++) {
            finalBookmarkList.add(new SLPolicyInfo(mContext
                    .getString(R.string.bookmarks_policy_title), bookmarkRemoved.get(i)
                    + BOOKMARK_SEPERATOR + mContext.getString(R.string.bookmarks_removed)));
        }
        return finalBookmarkList;
    }

    // This function returns the added bookmarks
    private ArrayList<String> getAddedList(ArrayList<String> server, ArrayList<String> local) {
        ArrayList<String> finalList = new ArrayList<String>();
        for (int i = 0; i < server.size(); i++) {
            int j;
            for (j = 0; j < local.size(); j++) {
                if (server.get(i).equalsIgnoreCase(local.get(j))) {
                    break;
                }
            }
            // j reaches local.size() only when no full name;url;secure string matched ignoring
            // case, so a change in only the secure flag counts as a different bookmark.
            if (j == local.size()) {
                finalList.add(server.get(i));
            }
        }
        return finalList;
    }

    // This function returns the removed bookmarks
    private ArrayList<String> getRemovedList(ArrayList<String> server, ArrayList<String> local) {
        ArrayList<String> finalList = new ArrayList<String>();
        for (int i = 0; i < local.size(); i++) {
            int j;
            for (j = 0; j < server.size(); j++) {
                if (local.get(i).equalsIgnoreCase(server.get(j))) {
                    break;
                }
            }
            // Mirror of getAddedList: a local entry with no full-string match on the server counts
            // as removed.
            if (j == server.size()) {
                finalList.add(local.get(i));
            }
        }
        return finalList;
    }

    /**
     * Parses {"bookmarks":[{"name","url","secure"}, ...]} into name;url;secure strings. On a
     * JSONException from bad JSON or a missing key in any entry, it logs and returns the entries
     * already added, so the result can be partial or empty.
     */
    private ArrayList<String> getServerList(String bookmarks) {
        ArrayList<String> finalList = new ArrayList<String>();
        try {
            JSONObject data = new JSONObject(bookmarks);
            // Get array of bookmarks
            JSONArray bookmarkArray = data.getJSONArray("bookmarks");

            for (int i = 0; i < bookmarkArray.length(); i++) {
                JSONObject bm = bookmarkArray.getJSONObject(i);
                String url = bm.getString("url");
                finalList.add(bm.getString("name")
                        + BOOKMARK_SEPERATOR
                        + url
                        + BOOKMARK_SEPERATOR
                        + bm.getString("secure"));
            }
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage());
            Log.d(TAG, "Exception caught : ", je);
        }
        return finalList;
    }

    /**
     * Same parsing as getServerList, applied to the locally stored bookmark JSON, with the same
     * partial result on error.
     */
    private ArrayList<String> getLocalList(String bookmarks) {
        ArrayList<String> finalList = new ArrayList<String>();
        try {
            JSONObject data = new JSONObject(bookmarks);
            JSONArray bookmarkArray = data.getJSONArray("bookmarks");

            for (int i = 0; i < bookmarkArray.length(); i++) {
                JSONObject bm = bookmarkArray.getJSONObject(i);
                String url = bm.getString("url");
                finalList.add(bm.getString("name")
                        + BOOKMARK_SEPERATOR
                        + url
                        + BOOKMARK_SEPERATOR
                        + bm.getString("secure"));
            }
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage());
            Log.d(TAG, "Exception caught : ", je);
        }
        return finalList;
    }
}
