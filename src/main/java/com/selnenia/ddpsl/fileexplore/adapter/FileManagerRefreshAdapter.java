/*
 * Feeds a list of RefreshStateItems to an AdapterView through BaseAdapter. Each row shows the
 * item's name resource and drawable, mirrors its selected flag on the icon, and is clickable only
 * when the item reports enabled. The data set is swapped by setRefreshAdapterDataSet. Until one is
 * set, getCount returns 0.
 */
package com.selnenia.ddpsl.fileexplore.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fileexplore.model.RefreshStateItems;

import java.util.List;

public class FileManagerRefreshAdapter extends BaseAdapter {

    private Context mContext;
    private List<RefreshStateItems> mData;

    public void setRefreshAdapterDataSet(List<RefreshStateItems> dataSet) {
        mData = dataSet;
    }

    public FileManagerRefreshAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return (null != mData) ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

     @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row and caches its views in the tag only when there is no view to reuse. A
        // reused view gets its cached holder back, so rebinding skips the lookups.
        ViewHolder holder = null;
        View rowView;
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = View.inflate(mContext, R.layout.fm_refresh_adapter, null);
            holder.layout = (RelativeLayout) rowView.findViewById(R.id.fm_refresh_layout);
            holder.title = (TextView) rowView.findViewById(R.id.fm_refresh_state);
            holder.icon = (ImageView) rowView.findViewById(R.id.fm_refresh_icon);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        RefreshStateItems item = mData.get(position);
        holder.title.setText(item.getNameResId());
        holder.icon.setImageDrawable(item.getImageDrawable());
        holder.icon.setSelected(item.getSelected());
        return rowView;
    }

    /*
      Check whether item enabled or not
     */
    @Override
    public boolean isEnabled(int position) {
        return mData.get(position).getEnabled();
    }

    class ViewHolder {
        RelativeLayout layout;
        TextView title;
        ImageView icon;
    }
}
