/*
 * Robolectric tests of the browser: opening links by intent, reaching the browser settings through
 * the app settings, the tab list, and the address bar's suggestions and result. Tabs live in the
 * BrowserInstance singleton, which is shared by every browser and tab list a test builds, and
 * WebTestSupport.start clears it before each test. Screens started for a result are not run by the
 * framework; the test either builds them itself or feeds their result straight back with
 * receiveResult.
 */
package com.selnenia.ddpsl.web.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.activity.SLAccountSettings;
import com.selnenia.ddpsl.web.WebTestSupport;
import com.selnenia.ddpsl.web.bookmarks.BookMarksDbInterface;
import com.selnenia.ddpsl.web.controls.UrlEditText;
import com.selnenia.ddpsl.web.model.BrowserInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import com.selnenia.ddpsl.CoreTestSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class BrowserActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tab store is a single instance for the process, so the counts and active index read here
     * include every browser built in the test.
     */
    private final BrowserInstance tabs = BrowserInstance.getInstance();

    /**
     * The proxy selector in place before the test, kept so tearDown can restore it for later tests
     * in the same JVM.
     */
    private ProxySelector engine;

    @Before
    public void setUp() throws Exception {
        WebTestSupport.start(app, "");
        // The engines' suggestions are asked of a closed loopback port (no outside network here).
        engine = ProxySelector.getDefault();
        // ProxySelector.of sends every connection through a proxy at port 9 of the loopback
        // address, so suggestion requests fail instead of leaving the machine.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(engine);
    }

    @Test
    public void openLinkIntentReachesTheBrowserAndLoadsTheLink() {
        Intent intent = new Intent("com.selnenia.ddpsl.action.OPEN_LINK_IN_BROWSER", Uri.parse("http://127.0.0.1:8080/page.html"));
        // The custom open-link action, resolved through the package manager, has to land on
        // BrowserActivity as its first match.
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(BrowserActivity.class.getName(), targets.get(0).activityInfo.name);

        // Setting the class name makes the intent explicit, the form the activity receives when
        // the system delivers it.
        intent.setClassName(app, targets.get(0).activityInfo.name);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();

        assertEquals(1, tabs.countTab());
        assertEquals("http://127.0.0.1:8080/page.html", WebTestSupport.lastLoaded(0));
        // The browser is also listed as a container app.
        assertNotNull(SLSettingsMgr.getLaunchIntent(BrowserActivity.class.getName(), browser));

        // A file of the app opened in the browser keeps its content address, in a new tab.
        Intent file = new Intent("com.selnenia.ddpsl.action.OPEN_LINK_IN_BROWSER",
                Uri.parse("content://com.selnenia.securelifecycle.fileprovider/tmp/browser/page.html"));
        // A second launch adds a tab to the shared store instead of replacing the first, so the
        // count goes to 2 and the file opens in tab 1.
        Robolectric.buildActivity(BrowserActivity.class, file.setClassName(app, targets.get(0).activityInfo.name)).setup();
        assertEquals(2, tabs.countTab());
        // The content address is loaded exactly as given, without being rewritten to a file or web
        // address.
        assertEquals("content://com.selnenia.securelifecycle.fileprovider/tmp/browser/page.html", WebTestSupport.lastLoaded(1));
    }

    @Test
    public void settingsOpenFromTheBrowserAndTheAddressBarUsesThem() throws Exception {
        new BookMarksDbInterface(app.getContentResolver()).insertBookMark("Intranet", "http://127.0.0.1:8080/intranet", 1, 0);
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity browser = controller.get();
        assertEquals("http://www.homepage.example", WebTestSupport.lastLoaded(0));

        // The drawer's settings button, then the settings' Browser row.
        browser.toggleDrawer();
        // With the drawer opened, its settings button starts SLAccountSettings, whose row 0 sends
        // the edit intent that resolves to the browser settings.
        browser.findViewById(R.id.slidem_bar_set).performClick();
        Activity appSettings = Robolectric.buildActivity(SLAccountSettings.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = appSettings.findViewById(R.id.list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent edit = shadowOf(appSettings).getNextStartedActivity();
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(edit, 0);
        assertEquals(BrowserSettingsActivity.class.getName(), targets.get(0).activityInfo.name);
        // The browser is paused and stopped while the settings screen is in front, then restarted
        // and resumed, so the new settings are picked up on its return to the foreground rather
        // than at creation.
        controller.pause().stop();

        Activity settings = Robolectric.buildActivity(BrowserSettingsActivity.class,
                edit.setClassName(app, targets.get(0).activityInfo.name)).setup().get();
        ((Spinner) settings.findViewById(R.id.search_engine_spinner)).setSelection(1);
        ((Switch) settings.findViewById(R.id.search_suggestion_switch)).setChecked(false);
        // Lets the settings changes take effect: spinner position 1 is the engine whose search
        // address the last assertion expects, and the switch turns suggestions off.
        ShadowLooper.idleMainLooper();
        controller.restart().start().resume();

        // Back in the browser: words search the chosen engine, and the address bar suggests nothing.
        EditText address = browser.getSupportActionBar().getCustomView().findViewById(R.id.Browser_edittext);
        // Clicking the address field starts AddressBarActivity for a result instead of editing
        // text in place.
        address.performClick();
        ShadowActivity shadow = shadowOf(browser);
        Intent addressBar = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AddressBarActivity.class.getName(), addressBar.getComponent().getClassName());
        UrlEditText bar = Robolectric.buildActivity(AddressBarActivity.class, addressBar).setup().get().findViewById(R.id.address_bar);
        // found holds the filter's result count, with -1 meaning no result yet; it is an array
        // because the lambda may capture only effectively final variables. With suggestions off,
        // Intra matches nothing even though a bookmark named Intranet exists.
        final int[] found = {-1};
        ((SuggestionAdapter) bar.getAdapter()).getFilter().filter("Intra", count -> found[0] = count);
        WebTestSupport.await(() -> found[0] >= 0);
        assertEquals(0, found[0]);

        shadow.receiveResult(addressBar, Activity.RESULT_OK, new Intent().putExtra(AddressBarActivity.RESULT_PARAM, "127.0.0.1:8080/typed"));
        assertEquals("http://127.0.0.1:8080/typed", WebTestSupport.lastLoaded(0));
        // A single word is not treated as an address: it becomes a search on the chosen engine,
        // with the word as the q parameter.
        shadow.receiveResult(addressBar, Activity.RESULT_OK, new Intent().putExtra(AddressBarActivity.RESULT_PARAM, "cats"));
        assertEquals("https://www.bing.com/search?q=cats", WebTestSupport.lastLoaded(0));
    }

    @Test
    public void tabsOpenSwitchAndClose() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(browser);
        // The tabs button starts TabsActivity for a result; its results are fed back by hand and
        // told apart by the Key extra.
        browser.findViewById(R.id.BrowserButtonMultiplePges).performClick();
        Intent tabList = shadow.getNextStartedActivityForResult().intent;
        assertEquals(TabsActivity.class.getName(), tabList.getComponent().getClassName());

        // NEW_TAB adds a tab and makes it active, which makes index 1 of two active.
        shadow.receiveResult(tabList, Activity.RESULT_OK, new Intent().putExtra("Key", "NEW_TAB"));
        assertEquals(2, tabs.countTab());
        assertEquals(1, tabs.getActiveFragmentIndex());

        // CLICK_TAB switches to the tab given by Index; the next result switches back to tab 1, so
        // the close below removes the inactive tab.
        shadow.receiveResult(tabList, Activity.RESULT_OK, new Intent().putExtra("Key", "CLICK_TAB").putExtra("Index", 0));
        assertEquals(0, tabs.getActiveFragmentIndex());
        shadow.receiveResult(tabList, Activity.RESULT_OK, new Intent().putExtra("Key", "CLICK_TAB").putExtra("Index", 1));

        // Close the first tab in the tab list: the active (second) tab stays active, now first.
        browser.findViewById(R.id.BrowserButtonMultiplePges).performClick();
        // The tab list is built without the started intent and reads the tabs from the shared
        // store; its first tile is tab 0.
        TabsActivity list = Robolectric.buildActivity(TabsActivity.class).setup().get();
        View tile = ((android.view.ViewGroup) list.findViewById(R.id.tabsContainer)).getChildAt(0);
        tile.findViewById(R.id.TabsCloseButton).performClick();
        assertEquals(1, tabs.countTab());
        assertEquals(0, tabs.getActiveFragmentIndex());
        // Back sets the Delete_Tab result; handing it to the browser replaces its container's
        // content with the view of the remaining tab's fragment.
        list.onBackPressed();
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("Delete_Tab", result.getStringExtra("Key"));

        shadow.receiveResult(tabList, Activity.RESULT_OK, result);
        assertEquals(tabs.getFragment(0).getView(), ((android.view.ViewGroup) browser.findViewById(R.id.container)).getChildAt(0));
    }

    @Test
    public void addressBarSuggestsBookmarksAndKeepsWhatIsTyped() throws Exception {
        new BookMarksDbInterface(app.getContentResolver()).insertBookMark("Intranet", "http://127.0.0.1:8080/intranet", 1, 0);
        // The bar opens holding old, and once posted work has run, all three of its characters are
        // selected so that typing replaces them.
        AddressBarActivity bar = Robolectric.buildActivity(AddressBarActivity.class,
                new Intent(app, AddressBarActivity.class).putExtra(AddressBarActivity.EXTRA_ADDRESS_BAR_CONTENT, "old")).setup().get();
        UrlEditText address = bar.findViewById(R.id.address_bar);
        ShadowLooper.idleMainLooper();
        assertEquals(3, address.getSelectionEnd() - address.getSelectionStart());

        // setSelection(5) puts the cursor after the five letters of Intra before the forced layout
        // and the looper run.
        address.setText("Intra");
        address.setSelection(5);
        address.requestLayout();
        ShadowLooper.idleMainLooper();
        // Typing goes on where it stopped: the text is not selected again on the next layout.
        assertEquals(5, address.getSelectionStart());

        // Suggestions arrive later, so the looper is run until there are two: a header item and
        // the Intranet bookmark, which matches the typed Intra.
        WebTestSupport.await(() -> address.getAdapter().getCount() == 2);
        SuggestionAdapter.SuggestionItem header = (SuggestionAdapter.SuggestionItem) address.getAdapter().getItem(0);
        SuggestionAdapter.SuggestionItem bookmark = (SuggestionAdapter.SuggestionItem) address.getAdapter().getItem(1);
        assertEquals(app.getString(R.string.bookmark_suggestion_header), header.text);
        assertEquals("http://127.0.0.1:8080/intranet", bookmark.url);

        // Pressing Go returns what was typed, Intra, as the result, not the suggested bookmark
        // address.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Intra", shadowOf(bar).getResultIntent().getStringExtra(AddressBarActivity.RESULT_PARAM));
    }
}
