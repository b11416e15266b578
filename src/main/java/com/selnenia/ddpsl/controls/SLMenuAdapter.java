package com.selnenia.ddpsl.controls;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppInfo;
import com.selnenia.ddpsl.app.SLCloudAppInfo;
import com.selnenia.ddpsl.utility.FontHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Slide-menu adapter holding app entries followed by cloud entries, each kind with its own row
 * layout. Ids come from a map of item to index, so they stay stable across swaps.
 */
public class SLMenuAdapter extends BaseAdapter {

	public final static String EXTRA_EVENT_BEGIN_TIME = "beginTime";
	public final static String EXTRA_EVENT_END_TIME = "endTime";
	public final static String EXTRA_EVENT_ALL_DAY = "allDay";

	/**
	 * Cached statically: loaded once per process from whichever adapter's activity first asks.
	 */
	private static Typeface menuFont;
	private static Typeface badgeFont;
	private static SLAppInfo Header, Phone;

	private int layoutResource;
	private LayoutInflater layoutInflater;
	/**
	 * Static, so these setters affect every adapter instance.
	 */
	private static boolean doAnimateOnScreen = true;
	private static boolean doAnimateOffScreen = false;

	private  TextView voiceMailTextView, missedCallTextView;

	private Activity mAct;
	private ArrayList<Integer> mRemovedCursorPositions = new ArrayList<Integer>();
	private ArrayList<SLAppInfo> mItems = new ArrayList<SLAppInfo>();
	private ArrayList<SLAppInfo> mCloudItems = new ArrayList<SLAppInfo>();

	private static String TAG = "SLMenuAdapter";
	final int INVALID_ID = -1;

	private HashMap<SLAppInfo, Integer> mIdMap = new HashMap<SLAppInfo, Integer>();

	private ListView mListView;
	public  SLMenuAdapter (Activity ctx, int resourceId, ArrayList<SLAppInfo> items , ListView listview, ArrayList<SLCloudAppInfo> cloudItems) {
		mAct = ctx;
		layoutResource =  resourceId;
		layoutInflater = LayoutInflater.from(mAct);

		// The passed list is copied, so later changes to it do not reach the adapter. Cloud items
		// are appended after it.
		for (SLAppInfo info : items)
			mItems.add(info);			

		prepareMappings(ctx,cloudItems,false);

		mListView = listview;
	}

	/**
	 * With resetExisting, the previous cloud items are removed from the list and the map before
	 * new ones are appended. Every item is then re-indexed by current position: 3 app items plus 2
	 * cloud items get ids 0 to 4.
	 */
	public synchronized void  prepareMappings(Activity ctx, ArrayList<SLCloudAppInfo> cloudItems, boolean resetExisting)
	{
		if (resetExisting)
		{
			for ( SLAppInfo info : mCloudItems)
			{
				mItems.remove(info);
				mIdMap.remove(info);
			}

			mCloudItems.clear();
		}

		for (SLCloudAppInfo cloudInfo : cloudItems)
		{
			// Marking cloud entries with cloudActName as their activity class name is what
			// getItemViewType checks to choose the cloud row.
			SLAppInfo item = new SLAppInfo(cloudInfo.getEnumName(), "com.selnenia.securelifecycle", cloudInfo.getDisplayName(ctx), SLMenuAdapter.cloudActName,SLMenuAdapter.cloudActName,
					ctx.getResources().getDrawable(cloudInfo.getImageResId()),cloudInfo.getDisplayNameId(),false,0,"", null, null);
			mItems.add(item);
			mCloudItems.add(item);
		}

		for (int i = 0; i < mItems.size(); i++)
		{
			mIdMap.put(mItems.get(i),i);
		}
	}

	public  void reset () {
		resetMappings();
		notifyDataSetChanged();
	}

	/**
	 * Clears the ids but keeps mItems. getItemId returns INVALID_ID for every position until
	 * prepareMappings runs again.
	 */
	private void resetMappings () {
		mIdMap.clear();
		mRemovedCursorPositions.clear();
	}

	public long getItemId(int position) {
		// The bound is the map size, not the item count. The id comes from the map, so an item
		// keeps its id after swapElements, which is what hasStableIds relies on.
		if (position < 0 || position >= mIdMap.size()) {
			return INVALID_ID;
		}

		SLAppInfo item = getItem(position);
		return mIdMap.get(item);
	}

	public SLAppInfo getItem (int position)
	{
		return mItems.get(position);
	}

	public void setAnimateOut (boolean flag) {
		doAnimateOffScreen = flag;
	}

	public void setAnimateIn (boolean flag) {
		doAnimateOnScreen = flag;
	}

	/**
	 * Swaps only list order. Ids in mIdMap stay with their items.
	 */
	public void swapElements (int positionA, int positionB)
	{
		SLAppInfo itemA = mItems.get(positionA);
		mItems.set(positionA, mItems.get(positionB));
		mItems.set(positionB, itemA);
	}


	public final static String cloudActName = "section_cloud";

	@Override
	public int getViewTypeCount() {
		return  MENU_ITEM_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		SLAppInfo item = getItem(position);
		// Compared without regard to case.
		if (item.getActivityClassName().equalsIgnoreCase(SLMenuAdapter.cloudActName))
		{
			return TYPE_CLOUD_APP_MENU_ITEM;
		}else{
			return TYPE_OTHER_APP_MENU_ITEM;
		}
	}

	public class AppMenuItemHolder {
		public View rootView;
		public ImageView navIcon;
		public TextView appTitle;
		public TextView appBadge;
		public SLAppInfo item;
		public int position = -1;
	}	

	@Override
	public boolean hasStableIds() {
		return true;
	}



	private static final int TYPE_OTHER_APP_MENU_ITEM =  0;
	private static final int TYPE_CLOUD_APP_MENU_ITEM = 1;
	private static final int MENU_ITEM_TYPE_COUNT = 2;





	@Override
	public View getView(int pos,  View itemView, ViewGroup parent) {
		SLAppInfo item = null;
		AppMenuItemHolder itemHolder = null;
		int menuItemType = getItemViewType(pos);
		// Rows are recycled per view type, with the holder stored in the view's tag. A recycled
		// view of an unknown type is returned unchanged.
		if (itemView == null) {
			switch(menuItemType)
			{
			case TYPE_OTHER_APP_MENU_ITEM:
				itemView = layoutInflater.inflate(layoutResource, null);	
				itemHolder =  new AppMenuItemHolder ();
				itemHolder.navIcon = (ImageView) itemView.findViewById(R.id.slidem_listitem_icon);
				itemHolder.appTitle = (TextView) itemView.findViewById(R.id.slidem_listitem_name);			
				itemHolder.appBadge = (TextView) itemView.findViewById(R.id.slidem_listitem_badge);		
				itemHolder.appBadge.setTypeface(getBadgeFont());
				itemHolder.appTitle.setTypeface(getMenuFont());
				itemHolder.rootView = itemView;
				itemView.setTag(itemHolder);
				break;
			case TYPE_CLOUD_APP_MENU_ITEM:
				itemView = layoutInflater.inflate(R.layout.slide_menu_listitem_cloud, null);
				itemHolder =  new AppMenuItemHolder ();
				itemHolder.navIcon = (ImageView) itemView.findViewById(R.id.slidem_listitem_icon);
				itemHolder.appTitle = (TextView) itemView.findViewById(R.id.slidem_listitem_name);
				itemHolder.appTitle.setTypeface(getMenuFont());
				itemHolder.rootView = itemView;
				itemView.setTag(itemHolder);
				break;
			default:

				break;
			}

		} else {
			switch (menuItemType)
			{
			case TYPE_OTHER_APP_MENU_ITEM:

				itemHolder = (AppMenuItemHolder) itemView.getTag();

				break;
			case TYPE_CLOUD_APP_MENU_ITEM:
				itemHolder = (AppMenuItemHolder) itemView.getTag();

				break;
			default:
				return itemView;
			}
		}

		switch(menuItemType)
		{
		case TYPE_OTHER_APP_MENU_ITEM:
			item = getItem (pos);
			updateItemView(itemHolder, item);
			item.setView(itemView);
			itemHolder.position = pos;
			itemHolder.item = item;
			// The item's selection is mirrored as the activated state onto the row and each of its
			// child views.
			boolean activated = item.isSelected();
			itemView.setActivated(activated);
			itemHolder.rootView.setActivated(activated);
			itemHolder.appTitle.setActivated(activated);
			itemHolder.appBadge.setActivated(activated);
			itemHolder.navIcon.setActivated(activated);

			updateItemView(itemHolder, item);
			break;
		case TYPE_CLOUD_APP_MENU_ITEM:
			item = getItem (pos);
			updateItemViewCloud(itemHolder, item);
			item.setView(itemView);
			itemHolder.position = pos;
			itemHolder.item = item;
			activated = item.isSelected();
			itemView.setActivated(activated);
			itemHolder.rootView.setActivated(activated);
			itemHolder.appTitle.setActivated(activated);
			itemHolder.navIcon.setActivated(activated);

			updateItemViewCloud(itemHolder, item);


			break;
		}


		return itemView;
	}

	private void updateItemView (AppMenuItemHolder itemHolder, SLAppInfo info) {
		itemHolder.navIcon.setImageDrawable(info.getIcon());
		itemHolder.appTitle.setText (info.getActivityName());
		if (info.getUnreadCount() > 0){
			itemHolder.appBadge.setText(String.format("%d",info.getUnreadCount()));
			itemHolder.appBadge.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the badge's space in the row.
			itemHolder.appBadge.setVisibility(View.INVISIBLE);
		}
	}


	private void updateItemViewCloud (AppMenuItemHolder itemHolder, SLAppInfo info) {
		itemHolder.navIcon.setImageDrawable(info.getIcon());
		itemHolder.appTitle.setText (info.getActivityName());
	}

	public int getCount()
	{
		return mItems.size();
	}

	private Typeface getMenuFont () {
		if (menuFont == null) {
			menuFont = FontHelper.getTypeFace(mAct, FontHelper.MUSEO_SANS_100);
		}

		return menuFont;
	}

	private Typeface getBadgeFont () {
		if (badgeFont == null) {
			badgeFont = FontHelper.getTypeFace(mAct, FontHelper.MUSEO_SANS_100);
		}

		return badgeFont;
	}

	private void setHeaderActions (View view) {
	}




}
