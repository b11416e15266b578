/* Stand-in for the document engine (the engine is not in this project): the file menu's rows, an icon and a label each; a row's item is its label. */
package com.privenex.polarisoffice6.common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ActionbarFileMenuAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final ArrayList<Integer> mIcons;
    private final ArrayList<String> mLabels;
    private final ArrayList<Boolean> mEnabled;

    public ActionbarFileMenuAdapter(Activity activity, ArrayList<Integer> icons, ArrayList<String> labels, ArrayList<Boolean> enabled) {
        mActivity = activity;
        mIcons = icons;
        mLabels = labels;
        mEnabled = enabled;
    }

    @Override
    public int getCount() {
        return mLabels.size();
    }

    @Override
    public Object getItem(int position) {
        return mLabels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(mActivity);
        row.setText(mLabels.get(position));
        row.setCompoundDrawablesWithIntrinsicBounds(mIcons.get(position), 0, 0, 0);
        row.setEnabled(position >= mEnabled.size() || mEnabled.get(position));
        return row;
    }
}
