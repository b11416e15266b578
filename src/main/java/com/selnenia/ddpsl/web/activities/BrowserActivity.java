/*
 * Runs a tabbed browser screen in which each tab is a web-page fragment shown in one container,
 * while the tab list, URL list and active index live in a shared BrowserInstance. onCreate builds
 * the custom action bar with the address field, points the toolbar buttons at one shared click
 * listener, and re-attaches any tab fragments that are not yet added. onStart opens a tab for a
 * launch link, or for the home page when there are no tabs, then picks the current tab; onResume
 * refreshes the address text and the tab count. The address bar, tabs, bookmarks, history and
 * file-chooser screens are opened for a result, and onActivityResult routes their answers by
 * request code and by a "Key" extra into tab creation, tab switching or loading a URL in the
 * current tab. Adding a bookmark first reads the root folders on a background task and then shows
 * a dialog.
 */
package com.selnenia.ddpsl.web.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.settings.BookmarkContract;
import com.selnenia.ddpsl.settings.SLFirewallConfig;
import com.selnenia.ddpsl.settings.SLSettingsMgrInternal;
import com.selnenia.ddpsl.upload.WebViewJavascriptInjector;
import com.selnenia.ddpsl.web.bookmarks.AddToBookmarkDialog;
import com.selnenia.ddpsl.web.bookmarks.BookMarkDbEntry;
import com.selnenia.ddpsl.web.bookmarks.BookMarksDbInterface;
import com.selnenia.ddpsl.web.bookmarks.BookmarksActivity;
import com.selnenia.ddpsl.web.certificate.ClientCertificateWebView;
import com.selnenia.ddpsl.web.controls.TabFragment;
import com.selnenia.ddpsl.web.downloads.BrowserDownloadsActivity;
import com.selnenia.ddpsl.web.history.HistoryActivity;
import com.selnenia.ddpsl.web.model.BrowserInstance;
import com.selnenia.ddpsl.web.model.TabsInfo;
import com.selnenia.ddpsl.web.utils.Utils;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;

/**
 * Implements TabFragment.OnNewTabSelectedListener, so a tab can ask for a new tab through
 * onNewTabSelected, which goes through CreateNewFragment like every other new tab.
 */
public class BrowserActivity extends SecureLifecycleActivity implements TabFragment.OnNewTabSelectedListener {

	/**
	 * Request code for AddressBarActivity; its result_param text is put in the address field and
	 * opened by openUrlOrSearch.
	 */
	public final static int ACTION_MODE_REQUEST_CODE = 12;
	/**
	 * Request code whose OK result stores the chosen file name in
	 * WebViewJavascriptInjector.filePath; public, unlike REQUEST_CODE.
	 */
	public final static int FILE_CHOOSER_REQUEST_CODE = 11;
	/**
	 * Shared by the tabs, history, bookmarks and folder screens; onActivityResult tells their
	 * answers apart by the Key extra, and any non-OK result shows the active tab again.
	 */
	private final static int REQUEST_CODE = 10;
	private final static String LOG_TAG = "BrowserActivity";
	/**
	 * Used by onStart when the policy home page is null or blank.
	 */
	private static final String FALL_BACK_HOME_PAGE = "http://www.homepage.example";
	private FrameLayout mContainer;
	/**
	 * The tab the toolbar acts on; it can be null until onStart, onResume, openUrlOrSearch or a
	 * result fills it from the active index.
	 */
	private TabFragment mCurrentFragment;
	private EditText mUrlEditText;
	private ImageButton mSearchCancel;
	private ImageButton mPageRefresh;
	/**
	 * Set in onCreate from BrowserInstance.getInstance(); the fragment list, URL list and active
	 * index are kept there, and this class reads them back after each change.
	 */
	private BrowserInstance mBrowserInstance;

	private ImageButton mBackButton;
	private ImageButton mForwardButton;
	private ImageButton mBookmarkButton;
	/**
	 * A cached copy of mBrowserInstance.getFragmentList(), fetched again before onTabSelected
	 * indexes it by position.
	 */
	private ArrayList<Fragment> mFragmentList;
	/**
	 * Prefix for searches; the URL-encoded query is appended to it. It is read again on each
	 * onStart.
	 */
	private String mSearchUrl;
	private BookMarksDbInterface mBookmarkDbInterface;
	/**
	 * The last add-bookmark dialog shown; a SET_FOLDER result passes the chosen folder to it.
	 */
	private AddToBookmarkDialog newFragment;

	/**
	 * Set true in onStart and onResume and false in onPause and onStop; the bookmark task checks
	 * it so that no dialog is shown while the screen is in the background.
	 */
	public boolean isActivityVisible = true;

	/**
	 * One listener for all toolbar and action-bar buttons, chosen by view id.
	 */
	View.OnClickListener mButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.BrowserButtonBack) {
				mCurrentFragment.goBack();
				refreshForwardBackward();
				// After going back, the refresh button is made visible directly rather than
				// through toggleStopRefresh.
				ImageButton refreshButton = (ImageButton) findViewById(R.id.BrowserRefreshButton);
				refreshButton.setVisibility(View.VISIBLE);

			} else if (id == R.id.BrowserButtonForward) {
				mCurrentFragment.goForward();
				refreshForwardBackward();
				ImageButton sr = (ImageButton) findViewById(R.id.BrowserRefreshButton);
				sr.setVisibility(View.VISIBLE);

			} else if (id == R.id.BrowserButtonBookmark) {

				// A bookmark is offered only when the tab has a URL; the tab title is used as the
				// bookmark title.
				String url = mCurrentFragment.getCurrentUrl();
				if(url != null) {
					String title = mCurrentFragment.getTitle();
					addBookmark(url, title);
				}

			} else if (id == R.id.BrowserButtonMore) {
				showPopup(v);
			} else if (id == R.id.BrowserButtonMultiplePges) {

				// The container is emptied before the tabs screen opens; onActivityResult adds a
				// tab fragment again for the NEW_TAB, CLICK_TAB and Delete_Tab answers and for a
				// non-OK result.
				mContainer.removeAllViews();

				Intent intent = new Intent(BrowserActivity.this, TabsActivity.class);
				startActivityForResult(intent, REQUEST_CODE);

			} else if (id == R.id.browserCancelButton)  {
				// The cancel button also acts as stop: while the page loads it stops loading and
				// swaps the button back to refresh, and otherwise it clears the address text.
				if (mCurrentFragment != null && mCurrentFragment.isLoading()) {
					mCurrentFragment.stopLoading();
					toggleStopRefresh();
				} else {
					mUrlEditText.setText("");
				}
			} else if (id == R.id.BrowserRefreshButton) {
				// The reload starts first, so toggleStopRefresh reads the new loading state when
				// it chooses between the stop and refresh buttons.
				mCurrentFragment.reload();
				toggleStopRefresh();
			}
		}
	};
	/**
	 * Confirmation handler for the clear-cache dialog; OK wipes the current tab's WebView cache,
	 * history, form data, find matches and SSL choices, the stored auth preferences, and every
	 * cookie.
	 */
	CMAlertDialogFragment.CMDialogListener clearCacheListener = new CMAlertDialogFragment.CMDialogListener(){
		@Override
		public void onCancelDialog(CMAlertDialogFragment dialog, String tag, String data) {
			//Escape Dialog
		}

		@Override
		public void onOkDialog(CMAlertDialogFragment dialog, String tag, String data) {
			// clearCache(true) also deletes the WebView's disk cache files, not only the memory
			// cache.
			mCurrentFragment.getWebView().clearCache(true);
			mCurrentFragment.getWebView().clearHistory();
			mCurrentFragment.getWebView().clearFormData();
			mCurrentFragment.getWebView().clearMatches();
			mCurrentFragment.getWebView().clearSslPreferences();
			Utils.clearAuthPref(mActivity);
			// From Lollipop on, cookie removal is asynchronous and the toast appears only when the
			// callback reports true; older versions remove cookies at once and show the toast if
			// none remain afterwards.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean aBoolean) {
						if(aBoolean) {
							Toast.makeText(BrowserActivity.this, R.string.cache_cleared_toast_message, Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				CookieManager.getInstance().removeAllCookie();
				if (!CookieManager.getInstance().hasCookies()) {
					Toast.makeText(BrowserActivity.this, R.string.cache_cleared_toast_message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	public BrowserActivity() { }

	/**
	 * @see com.selnenia.ddpsl.app.SecureLifecycleActivity#getLaunchIntent(android.app.Activity)
	 */
	@Override
	public Intent getLaunchIntent(Activity origin) {
		//Return a launch intent for this Activity.
		return new Intent(origin, BrowserActivity.class);
	}
	/**
	 * setContentView must run before the findViewById calls below, and the action bar custom view
	 * must be set before its children are looked up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		setNavDrawerNeeded(true);
		// Keeps the soft keyboard hidden when the screen opens, even though the address field can
		// take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mBrowserInstance = BrowserInstance.getInstance();
		mContainer = (FrameLayout) findViewById(R.id.container);
		// accept all cookies by default
		java.net.CookieManager cookieManager = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);
		// Makes this manager the process-wide java.net default; the null store argument gives it
		// the default in-memory cookie store.
		CookieHandler.setDefault(cookieManager);
		//Initialize actionbar for search bar
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_layout, null);
		// The custom action bar view fills the bar and sits at the left.
		ActionBar.LayoutParams layout_params = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
				Gravity.LEFT);

		// setupActionBar turns on display of this custom view.
		mActionBar.setCustomView(actionBarLayout, layout_params);

		//Initializing view attributes
		mUrlEditText = (EditText) (actionBarLayout.findViewById(R.id.Browser_edittext));
		// The back, forward, bookmark, tab and more buttons are in the activity layout, while the
		// address field, cancel and refresh buttons are in the action bar layout.
		mBackButton = (ImageButton) findViewById(R.id.BrowserButtonBack);
		mForwardButton = (ImageButton) findViewById(R.id.BrowserButtonForward);
		mBookmarkButton = (ImageButton) findViewById(R.id.BrowserButtonBookmark);
		ImageButton tabButton = (ImageButton) findViewById(R.id.BrowserButtonMultiplePges);
		ImageButton moreButton = (ImageButton) findViewById(R.id.BrowserButtonMore);
		mSearchCancel = (ImageButton) (actionBarLayout.findViewById(R.id.browserCancelButton));
		mPageRefresh = (ImageButton) (actionBarLayout.findViewById(R.id.BrowserRefreshButton));
		// add listeners on back and forwards buttons
		mBackButton.setOnClickListener(mButtonListener);
		mForwardButton.setOnClickListener(mButtonListener);
		mBookmarkButton.setOnClickListener(mButtonListener);
		tabButton.setOnClickListener(mButtonListener);
		moreButton.setOnClickListener(mButtonListener);
		// add search listeners to text view and also refresh button
		mSearchCancel.setOnClickListener(mButtonListener);
		mPageRefresh.setOnClickListener(mButtonListener);
		// Tapping the address field opens AddressBarActivity with the current text; the answer
		// comes back under ACTION_MODE_REQUEST_CODE.
		mUrlEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent searchUrlBoxIntent = new Intent(BrowserActivity.this, AddressBarActivity.class);
				searchUrlBoxIntent.putExtra("address_bar_content", mUrlEditText.getText().toString());
				startActivityForResult(searchUrlBoxIntent, ACTION_MODE_REQUEST_CODE);
			}
		});

		// Tabs held in BrowserInstance from an earlier instance of this activity are attached to
		// the new container; fragments that are already added are skipped, because adding an added
		// fragment again throws.
		mFragmentList = mBrowserInstance.getFragmentList();
		//Add existing fragments to FrameLayout on start
		for (int i = 0; i < mFragmentList.size(); i++) {
			Fragment fragment = mFragmentList.get(i);

			if (!fragment.isAdded()) {

				getFragmentManager().beginTransaction()
						.add(R.id.container, fragment)
						.commit();

			}
		}
	}

    /**
     * Runs after onCreate on first launch and again each time the screen returns from the
     * background.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isActivityVisible = true;

			// Read on every start, so a changed search setting takes effect the next time the
			// screen is shown.
			mSearchUrl = SuggestionSettings.getSearchUrl(this);
			// A link the browser was launched with (OPEN_LINK_IN_BROWSER) opens in a new tab, once.
			// Otherwise, with no tabs, a first tab is opened on the policy home page. A null or
			// blank home page falls back to FALL_BACK_HOME_PAGE.
			if (getIntent().getData() != null) {
				CreateNewFragment(getIntent().getDataString());
				getIntent().setData(null);
			} else if (mBrowserInstance.countTab() == 0) {
				String home_page = DdgMobilePolicy.getHomePage();
				if(home_page == null || home_page.trim().length() < 1) {
					CreateNewFragment(FALL_BACK_HOME_PAGE);
				}
				else {
					CreateNewFragment(home_page);
				}
			}

			// Touch is turned back on for every tab whose WebView exists; the cast requires each
			// tab's WebView to be a ClientCertificateWebView.
			mFragmentList = mBrowserInstance.getFragmentList();
			for (int i = 0; i < mFragmentList.size(); i++) {
				TabFragment fragment = mBrowserInstance.getFragment(i);
				if (fragment != null && fragment.getWebView() != null) {
					ClientCertificateWebView iWebView = (ClientCertificateWebView) fragment.getWebView();
					iWebView.enableTouch(true);
				}
			}
			// A new bookmark database interface is built on each start; the bookmark task and
			// dialog use it.
			mBookmarkDbInterface = new BookMarksDbInterface(getContentResolver());
			int activeIndex = mBrowserInstance.getActiveFragmentIndex();
			// The current tab is taken from the active index only when none is set, so a tab that
			// CreateNewFragment or onTabSelected has already chosen is kept.
			if (mCurrentFragment == null) {
				mCurrentFragment = mBrowserInstance.getFragment(activeIndex);
			}
			refreshForwardBackward();
			toggleBookmark(mCurrentFragment);
	}

	/**
	 * Opens whatever text is in the address field: text containing a dot loads as a URL through
	 * the firewall lookup, and other text goes to the search URL.
	 */
	private void openUrlOrSearch() {
		hideKeyboard(mUrlEditText);
		Log.i(LOG_TAG, "Entered onGo func");
		String query = mUrlEditText.getText().toString();
		if (mCurrentFragment == null) {
			mCurrentFragment = mBrowserInstance.getFragment(mBrowserInstance.getActiveFragmentIndex());
		}
		// a query containing a dot is treated as a url, anything else is searched
		if (query.contains(".")) {
			// The firewall rule is looked up for the cleaned URL and passed to LoadUrl; the search
			// path passes null instead.
			SLFirewallConfig firewallRule = Utils.checkForUrlBehindFirewall(TabFragment.CleanUrl(query), this.getApplicationContext());
			if (mCurrentFragment != null) {
				mCurrentFragment.LoadUrl(TabFragment.CleanUrl(query), false, firewallRule);
			}
		} else {
			if (mCurrentFragment != null) {
				// The query is URL-encoded and appended to the search URL. For example, "cats" loads
				// mSearchUrl followed by "cats".
				mCurrentFragment.LoadUrl(mSearchUrl + Uri.encode(query), false, null); // false because always search on non secured site.
			}
		}
		// The raw typed text, not the cleaned URL, is stored at the active index through both
		// setters.
		int activeIndex = mBrowserInstance.getActiveFragmentIndex();
		mBrowserInstance.setUrlAtIndex(activeIndex, query);
		mBrowserInstance.setFragmentAtIndex(activeIndex, query);
		toggleBookmark(mCurrentFragment);
	}

	/**
	 * Does nothing until onCreate has found both action-bar buttons; otherwise exactly one of stop
	 * and refresh is left visible, according to whether the current tab is loading.
	 */
	public void toggleStopRefresh() {
		if(mSearchCancel != null && mPageRefresh!= null) {
			if(mCurrentFragment != null && mCurrentFragment.isLoading()) {
				//show the stop button
				mSearchCancel.setVisibility(View.VISIBLE);
				mPageRefresh.setVisibility(View.GONE);
			} else {
			//show the refresh button
				mSearchCancel.setVisibility(View.GONE);
				mPageRefresh.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Checks to see if the current fragment can go forward and back and disables the
	 * forward back buttons accordingly
	 * @param tabFragment
	 */
	public void toggleBackForward(TabFragment tabFragment) {
		// A null tab leaves both buttons as they were.
		if(tabFragment == null) {
			return;
		}
		boolean canGoBack = tabFragment.canGoBack();
		boolean canGoFwd = tabFragment.canGoForward();
		Log.i(LOG_TAG,
				"FWD: " + canGoFwd + " Back: " + canGoBack);
		if (canGoFwd) {
			mForwardButton.setEnabled(true);
		} else {
			mForwardButton.setEnabled(false);
		}
		if (canGoBack) {
			mBackButton.setEnabled(true);
		} else {
			mBackButton.setEnabled(false);
		}
	}

	/**
	 * This method decides if the bookmark button should be enabled based on, if the
	 * url for the current TabFragment is null or not
	 * @param tabFragment
	 */
	public void toggleBookmark(TabFragment tabFragment) {
		if(tabFragment == null) {
			return;
		}
		String url = tabFragment.getCurrentUrl();
		// An empty URL also disables the button, the same as a null one.
		if(url != null && !url.equalsIgnoreCase("")) {
			mBookmarkButton.setEnabled(true);
		} else
			mBookmarkButton.setEnabled(false);

	}

	/**
	 * When the PIN screen appears, any text-selection action mode in the current tab is closed.
	 */
	@Override
	public void pinViewShown() {
		if (mCurrentFragment != null) {
			mCurrentFragment.dismissActionMode();
		}
	}

 /**
  * Only acts when the inherited mActionBar exists; it turns on the custom address-bar view and
  * shows a transparent icon in place of the app icon.
  */
 @Override
	public void setupActionBar() {
		 if(mActionBar != null) {
			 mActionBar.setDisplayShowCustomEnabled(true);
			 // to make icon color transparent
			 mActionBar.setIcon(new ColorDrawable(getResources().getColor(
					 android.R.color.transparent)));
			 showActionBar();
		 }
	}

	/**
	 * Copies the current tab's URL into the address field; onResume calls it so the field matches
	 * the tab after returning.
	 */
	public void refreshUrl() {
		if(mUrlEditText != null && mCurrentFragment != null) {
			mUrlEditText.setText(mCurrentFragment.getCurrentUrl());
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
	}

	/**
	 * Each tab request opens a new tab; an existing tab is never reused.
	 */
	@Override
	public void onNewTabSelected(String url) {
		CreateNewFragment(url);
	}	

	/**
	 * Appends a new tab with a fresh uid to BrowserInstance, makes it current, shows it, and sets
	 * the active index to the last position; for example, with 2 tabs the new list has size 3 and
	 * the active index becomes 2. This assumes addTab appends at the end.
	 */
	private TabsInfo CreateNewFragment(String url) {
		TabsInfo tabsInfo = new TabsInfo();
		int uid = mBrowserInstance.getNextUid();
		tabsInfo.setUid(uid);
		tabsInfo.setFragment(TabFragment.newInstance(url, tabsInfo,uid));
		tabsInfo.setUrl(url);
		mBrowserInstance.addTab(tabsInfo);
		mCurrentFragment = tabsInfo.getFragment();

		// The tab counter is updated after addTab, so it already includes the new tab.
		updateTabsInUi();
		mFragmentList = mBrowserInstance.getFragmentList();
		int index = mFragmentList.size();
		index--;

		// A fragment that is already attached is removed and the removal is run at once, so that
		// the add that follows does not fail and its view ends up as the last child, drawn on top
		// in the FrameLayout.
		if (mCurrentFragment.isAdded()) {
			getFragmentManager().beginTransaction().remove(mCurrentFragment).commit();
			getFragmentManager().executePendingTransactions();
		}

		getFragmentManager().beginTransaction()
				.add(R.id.container, mCurrentFragment)
				.commit();
		mBrowserInstance.setActiveFragmentIndex(index);
		return tabsInfo;
	}

	/**
	 * The counter view may not be in the layout, in which case nothing is shown.
	 */
	private void updateTabsInUi() {
		int count = mBrowserInstance.getNoOfTabs();
		TextView tabCount = (TextView) findViewById(R.id.tabsCount);
		if(tabCount != null) {
			tabCount.setText("" + count);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(LOG_TAG,"Inside onActivityResult:::::");
		String key = null;
		switch (requestCode) {
			case REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					// The Key extra names the action; a missing Key makes the equalsIgnoreCase
					// checks below throw.
					key = data.getStringExtra("Key");
					Log.i(LOG_TAG,"Inside onActivityResult:::::key:::::" + key);

					if (key.equalsIgnoreCase("NEW_TAB")) {
						CreateNewFragment(null);
					} else if (key.equalsIgnoreCase("CLICK_TAB")) {
						// Index defaults to 0 if the tabs screen sends none.
						int index = data.getIntExtra("Index", 0);
						// Get the list of fragments, in some cases it may have changed from
						// the initial list
						mFragmentList = mBrowserInstance.getFragmentList();
						onTabSelected(index);
					} else if (key.equalsIgnoreCase("OPEN_BOOKMARK")) {
						String url = data.getStringExtra("URL");
						// Only the value BookmarkContract.SECURE loads the bookmark as secure; any
						// other value, including the default 0 when the extra is missing, loads it
						// as not secure.
						int secure = data.getIntExtra("Secure", 0);

						boolean isSecure = true;
						if (secure != BookmarkContract.SECURE) {
							isSecure = false;
						}

						if (mCurrentFragment == null) {
							mCurrentFragment = mBrowserInstance.getFragment(mBrowserInstance.getActiveFragmentIndex());
						}

						// The same dot rule as openUrlOrSearch, but a bookmark keeps its secure
						// flag where a typed URL always passes false.
						if (url.contains(".")) {
							//let s ask firewall LB
							if(mCurrentFragment != null) {
								SLFirewallConfig firewallRule = Utils.checkForUrlBehindFirewall(TabFragment.CleanUrl(url), this.getApplicationContext());
								mCurrentFragment.LoadUrl(TabFragment.CleanUrl(url), isSecure,firewallRule);
							}
						} else {
							if(mCurrentFragment != null) {
								mCurrentFragment.LoadUrl(mSearchUrl + Uri.encode(url), false, null); // false because always search on non secured site.
							}
						}

						// The bookmark text, not the cleaned URL, is stored at the active index.
						int activeIndex = mBrowserInstance.getActiveFragmentIndex();
						mBrowserInstance.setUrlAtIndex(activeIndex, url);
						mBrowserInstance.setFragmentAtIndex(activeIndex, url);

					} else if (key.equalsIgnoreCase("SET_FOLDER")) {
						// The folder chosen in the screen started by launchFolderScreen is handed
						// to the open add-bookmark dialog.
						int folderId = data.getIntExtra("FOLDER_ID", 0);
						newFragment.setFolderData(folderId, mBookmarkDbInterface);
					} else if (key.equalsIgnoreCase("Delete_Tab")) {
						mFragmentList = mBrowserInstance.getFragmentList();
						// The container was cleared for the tab list: show the active tab again.
						onTabSelected(mBrowserInstance.getActiveFragmentIndex());

					} else if (key.equalsIgnoreCase("Delete_Tab_Empty")) {
						Log.i(LOG_TAG,"No tabs found, closing activity");
						// The tabs screen reported that no tabs are left, so the browser closes.
						finish();
					} else if (key.equalsIgnoreCase("OPEN_HISTORY")) {
						String url = data.getStringExtra("Url");
						Log.d(LOG_TAG,"entered result ok history");

						if (mCurrentFragment == null) {
							mCurrentFragment = mBrowserInstance.getFragment(mBrowserInstance.getActiveFragmentIndex());
						}


						// History entries follow the same dot rule, always loaded as not secure.
						if (url.contains(".")) {
							//let s ask firewall lb
							if(mCurrentFragment != null) {
								SLFirewallConfig firewall = Utils.checkForUrlBehindFirewall(TabFragment.CleanUrl(url), this.getApplicationContext());
								mCurrentFragment.LoadUrl(TabFragment.CleanUrl(url), false,firewall);
							}
						} else {
							if(mCurrentFragment != null) {
								mCurrentFragment.LoadUrl(mSearchUrl + Uri.encode(url), false, null); // false because always search on non secured site.
							}
						}

						int activeIndex = mBrowserInstance.getActiveFragmentIndex();
						mBrowserInstance.setUrlAtIndex(activeIndex, url);
						mBrowserInstance.setFragmentAtIndex(activeIndex, url);
                    }
                } else {
					// Any non-OK answer, such as leaving the tabs screen with back, still needs
					// the active tab added to the container again, because it was emptied before
					// the tabs screen opened.
					mFragmentList = mBrowserInstance.getFragmentList();
					onTabSelected(mBrowserInstance.getActiveFragmentIndex());
				}
                break;

			case FILE_CHOOSER_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					// Stored in a static field that WebViewJavascriptInjector reads later.
					WebViewJavascriptInjector.filePath = data.getStringExtra("extra_filename");
					Toast.makeText(this, String.format(getString(R.string.file_chooser_toast),WebViewJavascriptInjector.filePath), Toast.LENGTH_SHORT).show();
				}
				break;
			case ACTION_MODE_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					// The text entered in AddressBarActivity goes into the field first, because
					// openUrlOrSearch reads it from there.
					key = data.getStringExtra("result_param");
					//Entered url/search
					mUrlEditText.setText(key);
					openUrlOrSearch();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the tab at index: the index must be in range for both mFragmentList and the URL list,
	 * which must stay in step; callers fetch mFragmentList again before calling.
	 */
	public void onTabSelected(int index) {
		Fragment fragment = mFragmentList.get(index);
		// As in CreateNewFragment, remove and run the removal at once, then add, so the selected
		// tab's view ends up on top of the container.
		if (fragment.isAdded()) {
			getFragmentManager().beginTransaction().remove(fragment).commit();
			getFragmentManager().executePendingTransactions();
		}

		getFragmentManager().beginTransaction().add(
				R.id.container, fragment).commit();
		// The address field shows the URL stored for that tab, not one read from its WebView.
		mUrlEditText.setText(mBrowserInstance.getUrlList().get(index));
		mBrowserInstance.setActiveFragmentIndex(index);
		mCurrentFragment = mBrowserInstance.getFragment(index);
		refreshForwardBackward();
		toggleBookmark(mCurrentFragment);
	}
	@Override
	protected void onResume() {
		super.onResume();
		isActivityVisible = true;
		showActionBar();
		// Brings the stop or refresh button into line with the current tab's loading state after
		// returning.
		toggleStopRefresh();
		if (mCurrentFragment == null) {
			mCurrentFragment = mBrowserInstance.getFragment(mBrowserInstance.getActiveFragmentIndex());
		}
		refreshUrl();
		Log.d("Browser","BrowserActivity On Resume called");
		Log.i(LOG_TAG,"On Resume::::::::");
		// The tab list and counter are refreshed because another screen may have added or closed
		// tabs.
		mFragmentList = mBrowserInstance.getFragmentList();
		updateTabsInUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityVisible = false;
		Log.d("Browser","BrowserActivity On Pause called");
	}

    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
		Log.d("Browser","BrowserActivity On Stop called");
    }

    /**
     * The menu is shown first and the click listener is attached afterwards; history and bookmarks
     * are opened for a result under REQUEST_CODE so their OPEN_HISTORY and OPEN_BOOKMARK answers
     * load in the current tab, while downloads opens without a result.
     */
    public void showPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.browser_options_without_email_link, popup.getMenu());
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if(id == R.id.action_email_link) {
					SLSettingsMgrInternal.getInstance(BrowserActivity.this);
					emailLinks();
					return true;
				} else if(id == R.id.action_view_history) {
					Intent historyIntent = new Intent(getApplicationContext(), HistoryActivity.class);
					startActivityForResult(historyIntent, REQUEST_CODE);
					return true;
				} else if(id == R.id.action_view_downloads) {
					Intent downloadIntent = new Intent(getApplicationContext(), BrowserDownloadsActivity.class);
					startActivity(downloadIntent);
					return true;
				} else if(id == R.id.action_view_bookmarks) {
					Intent bookmarkIntent = new Intent(getApplicationContext(), BookmarksActivity.class);
					// BookmarksActivity is started with SCREEN_ID 0 here and 1 in
					// launchFolderScreen.
					bookmarkIntent.putExtra("SCREEN_ID", 0);
					startActivityForResult(bookmarkIntent, REQUEST_CODE);
					return true;
				} else if (id == R.id.action_clear_cache) {
					// A confirmation dialog is shown first; the clearing itself runs in
					// clearCacheListener.onOkDialog.
					showAlert(clearCacheListener, R.string.clear_cache_confirmation_title, getString(R.string.clear_cache_confirmation_message), LOG_TAG, true);
					return true;
				}
				return false;
			}
		});
    }

	/**
	 * Inner, not static, so it can use the activity's mBookmarkDbInterface, newFragment and
	 * isActivityVisible; it reads the root folders off the main thread, then shows the
	 * add-bookmark dialog on the main thread with the first folder as the default.
	 */
	public class GetAllBookmarkFoldersTask extends AsyncTask<String, Integer, Integer> {

		ArrayList<BookMarkDbEntry> mFolders = null;
		private String mTitle = null;
		private String mUrl = null;
		private Activity mActivity = null;

		public GetAllBookmarkFoldersTask(Activity activity, String url, String title) {

			mUrl = url;
			mTitle = title;
			mActivity = activity;
		}

		@Override
		protected Integer doInBackground(String... params) {

			// get all the root folders. Start from folder id 0
			mFolders = mBookmarkDbInterface.getAllFolders(BookmarkContract.ROOT_FOLDER_ID);
			// The folders are kept in mFolders, so the returned value is not needed.
			return null;
		}

		@Override
		protected void onPostExecute(Integer results) {
			super.onPostExecute(results);
			// No dialog appears when there are no root folders or when the activity has stopped
			// being visible meanwhile.
			if (mFolders.size() > 0 && BrowserActivity.this.isActivityVisible) {
				BookMarkDbEntry entry = mFolders.get(0);
				int id = entry.mId;
				String name = entry.mTitle;

				newFragment = AddToBookmarkDialog
						.newInstance(mActivity, mBookmarkDbInterface, id, name, mUrl, mTitle);
				newFragment.show(getFragmentManager(), "dialog");
			}

		}
	}

	/**
	 * Starts GetAllBookmarkFoldersTask, which opens the dialog only after the folder query
	 * finishes.
	 */
	private void addBookmark(String url, String title) {

		String folder[] = new String[1];

		folder[0] = "Bookmarks";

		GetAllBookmarkFoldersTask p = new GetAllBookmarkFoldersTask(this, url, title);
		p.execute(folder);
	}

	/**
	 * Has the single View parameter used by layout click handlers; the folder screen answers with
	 * SET_FOLDER under REQUEST_CODE.
	 */
	public void launchFolderScreen(View v) {
		Intent intent = new Intent(getApplicationContext(), BookmarksActivity.class);
		intent.putExtra("SCREEN_ID", 1);
		startActivityForResult(intent, REQUEST_CODE);
	}
	/**
	 * Inflates nothing; the browser options are in the popup from showPopup.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
    /**
     * Sets the back and forward buttons from mCurrentFragment.
     */
    public void refreshForwardBackward() {
        toggleBackForward(mCurrentFragment);
	}

	/**
	 * All tab WebViews are destroyed through TabFragment before the activity itself is torn down.
	 */
	@Override 
	public void onDestroy() {
		TabFragment.destroyAllWebViews();
		super.onDestroy();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go to the inherited sPermissionHelper when it is set, and are dropped
		// otherwise.
		if (sPermissionHelper != null) {
			sPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void emailLinks() {

	}
}
