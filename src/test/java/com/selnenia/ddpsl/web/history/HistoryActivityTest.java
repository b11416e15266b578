/*
 * Checks the browser's history flow from end to end. A visit reported through a tab's WebView
 * client lands in the history database. The history screen, opened from the browser menu, lists
 * that visit under a day heading. Tapping the visit returns a result that makes the tab load it,
 * and the clear menu item empties both the database and the list.
 */
package com.selnenia.ddpsl.web.history;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.web.WebTestSupport;
import com.selnenia.ddpsl.web.activities.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.selnenia.ddpsl.CoreTestSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class HistoryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void visitsAreListedOpenedAndCleared() throws Exception {
        WebTestSupport.start(app, "");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView view = WebTestSupport.tabWebView(0);
        // Calls the client's history callback directly, as the WebView would after a navigation,
        // so a visit is recorded without fetching any page.
        shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, "http://127.0.0.1:8080/one", false);
        // The history write may not be done when the callback returns, so the test waits until
        // exactly one row is stored.
        WebTestSupport.await(() -> new HistoryDbHelper(app).getAllHistory().size() == 1);

        // This is the intent the browser started for its history menu item. It is handed back to
        // receiveResult below so that the result matches this request.
        Intent open = WebTestSupport.fromMenu(browser, R.id.action_view_history);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        ListView list = history.findViewById(R.id.historyList);
        WebTestSupport.await(() -> list.getAdapter() != null);
        // A day heading, then the visit.
        assertEquals(2, list.getAdapter().getCount());

        // Position 0 is the day heading, so position 1 is the visit.
        shadowOf(list).performItemClick(1);
        Intent result = shadowOf(history).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        assertEquals("OPEN_HISTORY", result.getStringExtra("Key"));
        shadowOf(browser).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals("http://127.0.0.1:8080/one", WebTestSupport.lastLoaded(0));

        history.onOptionsItemSelected(new RoboMenuItem(R.id.History_menuItem));
        assertEquals(0, new HistoryDbHelper(app).getAllHistory().size());
        // A count of zero rather than one shows that the day heading also goes once no visits are
        // left.
        assertEquals(0, list.getAdapter().getCount());
    }
}
