package com.selnenia.ddpsl.web.bookmarks;

import android.app.ListFragment;
import android.os.Bundle;

/**
 * BookmarkListFragment extends listFragment, used to show bookmark list items
 */

public class BookmarkListFragment extends ListFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept across configuration changes, and rows are drawn with no divider between them.
        setRetainInstance(true);
        getListView().setDivider(null);
    }
}
