/*
 * Binds a list of menu entries to rows of a list widget, each row showing the entry's title string
 * resource and icon drawable. Rows are reused through a holder tag, and an entry's enabled flag
 * both blocks clicks through isEnabled and dims its row.
 */
package com.selnenia.ddpsl.fileexplore.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fileexplore.model.IMenuItems;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private List<IMenuItems> mList;
    private Context mContext;

    public MenuAdapter(Context context, List<IMenuItems> menuItemsList) {
        this.mContext = context;
        this.mList = menuItemsList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return mList.get(position).getEnabled();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.menu_view, null);
            holder.title = convertView.findViewById(R.id.menuTitle);
            holder.img = convertView.findViewById(R.id.menuIcon);
            // The holder is stored on the row so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mList.get(position).getNameResId());

        IMenuItems item = mList.get(position);
        holder.img.setImageDrawable(item.getImageDrawable());
        holder.img.setSelected(item.getSelected());
        convertView.setAlpha(item.getEnabled() ? 1.0f : 0.5f);
        return convertView;
    }

    class ViewHolder {
        TextView title;
        ImageView img;
    }
}
