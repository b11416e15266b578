package com.selnenia.ddpsl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.selnenia.ddgmobilesdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class ExternalFileReceivingActivityTest {

    private static Intent share() {
        return new Intent(Intent.ACTION_SEND).setDataAndType(Uri.parse("content://other.app/files/a.txt"), "text/plain");
    }

    @Test
    public void sharedFilesGoToTheLaunchScreenUntilSomeoneSignsInThenToTheFileList() throws Exception {
        ExternalFileReceivingActivity first = Robolectric.buildActivity(ExternalFileReceivingActivity.class, share()).setup().get();
        Intent launch = shadowOf(first).getNextStartedActivity();
        assertEquals("com.selnenia.ddpsl.action.Launch", launch.getAction());
        ArrayList<Uri> files = launch.getParcelableArrayListExtra(ExternalFileReceivingActivity.EXTERNAL_RECEIVED_FILES_KEY);
        assertEquals(Uri.parse("content://other.app/files/a.txt"), files.get(0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_save_file_until_client_is_activated),
                ShadowToast.getTextOfLatestToast());

        SdkTestSupport.signInOnPrem(RuntimeEnvironment.getApplication(), "user@example.com");
        ExternalFileReceivingActivity second = Robolectric.buildActivity(ExternalFileReceivingActivity.class, share()).setup().get();
        Intent list = shadowOf(second).getNextStartedActivity();
        assertEquals("com.selnenia.ddpsl.action.EXTERNAL_RECEIVED_FILES", list.getAction());
        assertEquals(1, list.getParcelableArrayListExtra(ExternalFileReceivingActivity.EXTERNAL_RECEIVED_FILES_KEY).size());
        assertEquals(true, second.isFinishing());
    }
}
