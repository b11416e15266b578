package com.selnenia.ddpsl.settings.activity;

import static com.selnenia.ddpsl.CoreTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.selnenia.ddgmobilesdk.SdkTestSupport;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.defaulthandler.DdpslAbstractLoginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class SLAccountSettingsTest {

    private static Intent clickRow(Activity settings, int row) {
        ListView list = settings.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void theRowsOpenTheBrowserAndFileSettingsAndAbout() throws Exception {
        SdkTestSupport.signInOnPrem(RuntimeEnvironment.getApplication(), "user@example.com");
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        idle();

        Intent browser = clickRow(settings, 0);
        assertEquals(Intent.ACTION_EDIT, browser.getAction());
        assertEquals(Uri.parse("content://web.ddpsl.selnenia.com/browsersettings"), browser.getData());
        assertEquals(Uri.parse("content://fileexplore.ddpsl.selnenia.com/filesettings"), clickRow(settings, 1).getData());
        Intent about = clickRow(settings, 3);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // About lists the policy values; its check-in time screen sets the interval
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        idle();
        ListView items = aboutScreen.findViewById(R.id.list);
        assertEquals(aboutScreen.getString(R.string.pin_length), ((AboutAdapter.Items) items.getAdapter().getItem(0)).getName());
        aboutScreen.findViewById(R.id.checkin_time).performClick();
        idle();
        android.widget.EditText interval = aboutScreen.findViewById(R.id.checkin_time_edit);
        interval.setText("60000");
        aboutScreen.findViewById(R.id.checkin_time_button).performClick();
        assertEquals(60000L, DdpslAbstractLoginService.getCheckinInterval());
    }

    @Test
    public void theMenuOpensTheTermsOfUseAndLicensingPages() throws Exception {
        Activity settings = Robolectric.buildActivity(SLAccountSettings.class).setup().get();
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_licensing));
        Intent more = shadowOf(settings).getNextStartedActivity();
        assertEquals(MoreSettings.class.getName(), more.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(MoreSettings.class, more).setup().get();
        idle();
        assertNotNull(page.findViewById(R.id.WebViewHolder));
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(R.id.WebViewHolder)).getChildAt(0);
        assertEquals("file:///android_asset/android_legal.html", shadowOf(web).getLastLoadedUrl());
    }
}
