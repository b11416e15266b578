/*
 * Shows filter options and sort options as two grids in a dialog pinned to the top right, just
 * below the action bar. Each grid's items come from static lists on the model classes. A click
 * toggles the item's selected flag, clears the selection on the callback's current item, reports
 * the new item and closes the dialog. The Callback supplies the current choices and receives the
 * new ones, and it is cleared on detach.
 */
package com.selnenia.ddpsl.fileexplore.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fileexplore.adapter.MenuAdapter;
import com.selnenia.ddpsl.fileexplore.model.FilterMenuItems;
import com.selnenia.ddpsl.fileexplore.model.SortMenuItems;
import com.selnenia.ddpsl.fileexplore.view.CustomGridView;

import java.util.List;

/**
 * Fragment that displays the Filter options to the menu selected.
 * FilterSort Menu Fragment
 */
public class FilterSortDialogFragment extends DialogFragment {

    /**
     * Clicks still toggle items and close the dialog while this is null; only the reporting is
     * skipped.
     */
    private Callback mCallback;

    /**
     * Takes no arguments; the current choices come from the callback when a click happens.
     */
    public static FilterSortDialogFragment newInstance() {
        FilterSortDialogFragment fragment = new FilterSortDialogFragment();
        return fragment;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    /**
     * Handle's to the right side corner based on Y axis
     */

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.frag_filter_sort, container, false);
        /** Remove title bar of dialog*/
        Window window = getDialog().getWindow();
        // Must come before the dialog's content is set, which is why it runs here during view
        // creation.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        /** for setting view at the top right */
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        /** Set the layout parameter height & width of dialog window */
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Offsetting y by the action bar height places the top-anchored dialog just under the bar
        // instead of over it.
        params.y = actionBar.getHeight();// Set the Y AXIS for DIALOG
        window.setAttributes(params);

        // Raw casts let the two typed lists share the one MenuAdapter.
        final List<FilterMenuItems> filterData = (List) FilterMenuItems.getFilterMenuItems();
        CustomGridView filtterView = (CustomGridView) inflatedView.findViewById(R.id.filterView);
        setNumColumns(filtterView);
        filtterView.setAdapter(new MenuAdapter(getActivity(), (List) filterData));
        filtterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilterMenuItems filterMenuItems = filterData.get(position);
              /* toggle the tag*/
                filterMenuItems.setSelected(!filterMenuItems.getSelected());
                if (mCallback != null) {
                    if (mCallback.getCurrentFilterItem() != null) {
                        mCallback.getCurrentFilterItem().setSelected(false);
                    }
                    mCallback.onFilterItemClick(filterMenuItems);
                }
                dismiss();
            }
        });

        final List<SortMenuItems> sortData = (List) SortMenuItems.getSortMenuItems();
        CustomGridView sortView = (CustomGridView) inflatedView.findViewById(R.id.sortView);
        setNumColumns(sortView);
        sortView.setAdapter(new MenuAdapter(getActivity(), (List) sortData));
        sortView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SortMenuItems menuItems = sortData.get(position);
                // Clicking the sort item that is already current does nothing and leaves the
                // dialog open, so unlike a filter a sort cannot be turned off. Another item is
                // toggled on, the old one is cleared, and the dialog closes.
                if ((mCallback == null) || (mCallback.getCurrentSortItem() == null) || (!mCallback.getCurrentSortItem().equals(menuItems))) {
                    menuItems.setSelected(!menuItems.getSelected());
                    if (mCallback != null) {
                        if (mCallback.getCurrentSortItem() != null) {
                            mCallback.getCurrentSortItem().setSelected(false);
                        }
                        mCallback.onSortItemClick(menuItems);

                    }
                    dismiss();
                }
            }
        });

        return inflatedView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Sets number columns according to screen width
     *
     * @param gridView - Gridview to be associated with no. of cols.
     */
    private void setNumColumns(CustomGridView gridView) {

        // Same raw-pixel thresholds as the file info dialog: 2 columns up to 320 wide, 3 up to
        // 480.
        int deviceWidth = getResources().getDisplayMetrics().widthPixels;
        int numCols = -1;
        if (deviceWidth <= 320) {
            numCols = 2;
        } else if (deviceWidth <= 480) {
            numCols = 3;
        }
        if (numCols != -1) {
            gridView.setNumColumns(numCols);
        }
    }

    /* Callback for event to activity */
    public interface Callback {
        void onSortItemClick(SortMenuItems item);

        /**
         * May return null when no sort is active; the click handlers check for that.
         */
        SortMenuItems getCurrentSortItem();

        void onFilterItemClick(FilterMenuItems item);

        /**
         * May return null when no filter is active; the click handler then only reports the new
         * item.
         */
        FilterMenuItems getCurrentFilterItem();
    }
}
