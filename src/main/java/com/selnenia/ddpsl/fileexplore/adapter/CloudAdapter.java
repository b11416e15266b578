/*
 * Renders a list of CloudConnectionState.CloudUIItem as rows of cloud_chooser_list_item, each with
 * a display name, an icon, and a last-logged-in line. Row views are recycled through a ViewHolder
 * stored in the view's tag. The adapter keeps the exact list reference given to
 * setCloudAdapterDataSet. That list must be set before the ListView asks for a count, and callers
 * call notifyDataSetChanged after replacing it.
 */
package com.selnenia.ddpsl.fileexplore.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState;
import com.selnenia.ddpsl.files.CustomImageView;

import java.util.List;

public class CloudAdapter extends BaseAdapter
{
    private Context                           mContext;
    private List<CloudConnectionState.CloudUIItem> mData;

    public CloudAdapter(Context context) {
        mContext = context;
    }

    public void setCloudAdapterDataSet(List<CloudConnectionState.CloudUIItem> adapterData) {
        // Stores the reference only; later changes to the caller's list show up after
        // notifyDataSetChanged.
        mData = adapterData;
    }

    public int getCount() {
        // mData is null until setCloudAdapterDataSet is called, so the data must be set before the
        // adapter is attached.
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0; CloudChooser works from positions, not ids.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder = null;

        // A fresh row is inflated and its child views cached in a holder; recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            vi = View.inflate(mContext, R.layout.cloud_chooser_list_item, null);
            holder.title = (TextView) vi
                    .findViewById(R.id.file_item_filename);
            holder.icon = (CustomImageView) vi.findViewById(R.id.file_item_type);
            holder.loggedIn = (TextView) vi
                    .findViewById(R.id.file_item_size);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mData.get(position).getDisplayName(mContext));
        holder.icon.setImageResource(mData.get(position).getImageResId(), false);
        String loggedInTime = mData.get(position).getLastLoggedInTime();
        // An item with no recorded login time is shown with the "never" string instead.
        if (loggedInTime == null) {
            loggedInTime = mContext.getString(R.string.file_manager_cloud_logged_in_never);
        }
        // The label and the time are joined directly, and no separator is added here.
        holder.loggedIn.setText(mContext.getString(R.string.file_manager_cloud_logged_in) + loggedInTime);
        return vi;
    }

    class ViewHolder {
        TextView title;
        CustomImageView icon;
        TextView loggedIn;
    }
}
