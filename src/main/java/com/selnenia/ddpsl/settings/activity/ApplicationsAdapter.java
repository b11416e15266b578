/*
 * Adapts a list of name, value and icon rows to the applications_row layout for a ListView.
 * getView reuses a recycled row when one is passed in and caches the row's three child views in a
 * ViewHolder stored as the row's tag, so findViewById runs only once per inflated row.
 */
package com.selnenia.ddpsl.settings.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.ddpsl.R;

import java.util.ArrayList;

public class ApplicationsAdapter extends ArrayAdapter<ApplicationsAdapter.Items> {

    private Activity mContext;

    /**
     * Keeps a row's child views so that recycled rows skip the lookups.
     */
    static class ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView value;

        ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.app_image);
            name = (TextView) view.findViewById(R.id.textView_name);
            value = (TextView) view.findViewById(R.id.textView_value);
        }
    };
	
	public ApplicationsAdapter(Activity context, ArrayList<Items> items) {
        super(context, R.layout.applications_row, items);
        mContext = context;
    }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		if(rowView  == null ) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.applications_row, parent, false);
  		}
  	
		// A recycled row already carries its holder, while a freshly inflated row has no tag yet,
		// so a holder is created and attached.
		ViewHolder viewHolder = (ViewHolder) rowView.getTag();
        if ( viewHolder == null ) {
            viewHolder = new ViewHolder(rowView);
	        rowView.setTag(viewHolder);
        }
        
        Items item = getItem(position);
  		viewHolder.name.setText(item.name);
        viewHolder.value.setText(item.value);
        viewHolder.image.setImageResource(item.imageResource);

		return rowView;
	}
	
	/**
	 * Row data fixed at construction; imageResource is a drawable id passed straight to
	 * setImageResource.
	 */
	static class Items {
		private String name;
		private String value;
		private int imageResource;
		
		public Items(String name, String value, int imageResourceId) {
			this.name = name;
			this.value = value;
			this.imageResource = imageResourceId;
		}
	}
}
