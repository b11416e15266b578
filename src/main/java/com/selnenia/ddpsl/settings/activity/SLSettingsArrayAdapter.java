/*
 * Adapts an array of title and icon items to settings rows. The row at position 2 is a fingerprint
 * toggle whose switch reads and writes a boolean in a shared preferences file. Rows are inflated
 * once and reused through a ViewHolder tag, and only the title and icon are rebound on reuse. The
 * switch setup done at inflation therefore relies on position 2 having its own view type.
 */
package com.selnenia.ddpsl.settings.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.settings.SLSharedPreferences;
import com.selnenia.ddpsl.utility.Utils;

/**
 * An ArrayAdapter to load the settings items   
 */
public class SLSettingsArrayAdapter extends ArrayAdapter<SLSettingsArrayAdapter.Item> {

    /**
     * Cast to Activity in getView, so the adapter must be constructed with an Activity context.
     */
    private final Context mContext;

    /**
     * Item structure holding the values to the list of settings.
     */
    static class Item {
        private String mTitle;
        private int mImageResource;

        Item(String title, int imageResource) {
            mTitle = title;
            mImageResource = imageResource;
        }

        public String getTitle() {
            return mTitle;
        }
    }
    
    
    /**
     * Created lazily from the application context and shared by all adapter instances.
     */
    private static SLSharedPreferences sSharedPref;

    private static SLSharedPreferences getSLSharedPref() {
        if (sSharedPref == null) {
            sSharedPref = new SLSharedPreferences(SecureLifecycleApp.getAppContext(), "SLConfigData",
                Context.MODE_PRIVATE);
        }

        return sSharedPref;
    }
    
    private static final String PREF_FINGERPRINT_SETTING = "fingerprint_setting";   
    
    static class ViewHolder {
        public TextView text;
        public ImageView image;
        public Switch aSwitch;
    }

    private Item[] mItems;

    public SLSettingsArrayAdapter(Context context, Item[] values) {
        super(context, R.layout.settings_row, values);
        mContext = context;
        mItems = values;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 2 gets view type 1, so ListView never gives the fingerprint row a recycled row
        // whose switch is gone, and never gives another position the fingerprint row.
        return position == 2 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if (rowView == null) {
            rowView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.settings_row, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.text = (TextView) rowView.findViewById(R.id.textView1);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.imageView1);
            viewHolder.aSwitch = (Switch) rowView.findViewById(R.id.switch1);            
            // Visibility, enabled state and the listener are set only here, at inflation; reused
            // rows keep them unchanged.
            if (position != 2) {
                viewHolder.aSwitch.setVisibility(View.GONE);
            }
            if (position == 2) {
                // if the device supports fingerprint, but no fingerprint is available
                // then disable the fingerprint settings item
                if (Utils.isFingerPrintSupportedDevice((Activity) mContext) && !Utils.isFingerprintAvailable(mContext)) {
                    viewHolder.aSwitch.setEnabled(false);
                    viewHolder.text.setEnabled(false);
                    viewHolder.image.setEnabled(false);
                } else if (!Utils.isFingerPrintSupported((Activity) getContext())) {
                    // if fingerprint is not supported
                    // then hide the fingerprint settings item
                    viewHolder.aSwitch.setVisibility(View.GONE);
                    viewHolder.text.setVisibility(View.GONE);
                    viewHolder.image.setVisibility(View.GONE);
                }
                
                // Set before the listener is attached, so restoring the saved state writes
                // nothing; a missing key gives false.
                viewHolder.aSwitch.setChecked(getSLSharedPref().getBoolean(
                        PREF_FINGERPRINT_SETTING, false));

                viewHolder.aSwitch
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // apply() updates the value in memory at once and writes it to
                                // disk asynchronously.
                                getSLSharedPref().edit().putBoolean(PREF_FINGERPRINT_SETTING, isChecked)
                                    .apply();
                            }
                        });
            }
            rowView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // The same array passed to the super constructor, read directly by position.
        holder.text.setText(mItems[position].mTitle);
        holder.image.setImageResource(mItems[position].mImageResource);
        
        return rowView;
    }
    
    
}
