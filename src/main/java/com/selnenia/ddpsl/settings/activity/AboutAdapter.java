package com.selnenia.ddpsl.settings.activity;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row adapter for the About list. A row shows a name and its value, or a block of text, which
 * may be HTML.
 */
public class AboutAdapter extends ArrayAdapter<AboutAdapter.Items> {

    public AboutAdapter(Activity context, ArrayList<Items> items) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Items item = getItem(position);
        TextView name = (TextView) row.findViewById(android.R.id.text1);
        TextView value = (TextView) row.findViewById(android.R.id.text2);
        name.setText(item.html ? Html.fromHtml(item.name) : item.name);
        value.setText(item.value);
        value.setVisibility(item.value == null || item.value.isEmpty() ? View.GONE : View.VISIBLE);
        return row;
    }

    /**
     * Data for one row: a name with its value, or a text alone.
     */
    public static class Items {
        private String name;
        private String value;
        private boolean html;

        public Items(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public Items(String text, boolean html) {
            this.name = text;
            this.html = html;
        }

        public String getName() {
            return name;
        }
    }
}
