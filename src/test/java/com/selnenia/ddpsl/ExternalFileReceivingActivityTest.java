/*
 * Follows shared files through ExternalFileReceivingActivity. While nobody is signed in, a share
 * is handed to the Launch action with its URIs and a toast says the file can't be saved yet. After
 * an unlocked sign-in, a two-file share is handed to the activity that resolves to
 * FileExploreMain, which stores each file as a .xen file in the container root and leaves no
 * plaintext copy.
 */
package com.selnenia.ddpsl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.PolicyTestSupport;
import com.selnenia.ddgmobilesdk.SdkTestSupport;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.files.SLFileMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class ExternalFileReceivingActivityTest {

    /**
     * A single-file ACTION_SEND with another app's content URI; at this stage only the URI is
     * passed on, so no file has to exist behind it.
     */
    private static Intent share() {
        return new Intent(Intent.ACTION_SEND).setDataAndType(Uri.parse("content://other.app/files/a.txt"), "text/plain");
    }

    @Test
    public void sharedFilesGoToTheLaunchScreenUntilSomeoneSignsInThenIntoTheExplorer() throws Exception {
        ExternalFileReceivingActivity first = Robolectric.buildActivity(ExternalFileReceivingActivity.class, share()).setup().get();
        // The received URIs ride along in EXTERNAL_RECEIVED_FILES_KEY, so the share is kept while
        // the user still has to sign in.
        Intent launch = shadowOf(first).getNextStartedActivity();
        assertEquals("com.selnenia.ddpsl.action.Launch", launch.getAction());
        ArrayList<Uri> files = launch.getParcelableArrayListExtra(ExternalFileReceivingActivity.EXTERNAL_RECEIVED_FILES_KEY);
        assertEquals(Uri.parse("content://other.app/files/a.txt"), files.get(0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_save_file_until_client_is_activated),
                ShadowToast.getTextOfLatestToast());

        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.signInUnlocked(app, "user@example.com");
        // The SLFileMgr singleton is cleared after sign-in, so the next getInstance builds it
        // anew.
        SdkTestSupport.clear(SLFileMgr.class, "SLFileMgr_instance");
        // (this host can run su, which the policy allows)
        PolicyTestSupport.storePolicy(DdgMobilePolicy.ROOT_ENCRYPTION, "true", DdgMobilePolicy.ALLOW_JAILBREAK, "true");
        // two files of another app, shared together (the platform hands their streams on as ClipData)
        ClipData clip = ClipData.newRawUri("files", Uri.fromFile(text(app, "a.txt")));
        // The intent has no data URI, so the activity can find the two files only through the
        // ClipData items.
        clip.addItem(new ClipData.Item(Uri.fromFile(text(app, "b.txt"))));
        Intent two = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain");
        two.setClipData(clip);
        ExternalFileReceivingActivity second = Robolectric.buildActivity(ExternalFileReceivingActivity.class, two).setup().get();
        Intent list = shadowOf(second).getNextStartedActivity();
        assertEquals(2, list.getParcelableArrayListExtra(ExternalFileReceivingActivity.EXTERNAL_RECEIVED_FILES_KEY).size());
        // After handing the list on, the receiving activity finishes itself.
        assertEquals(true, second.isFinishing());

        // the explorer takes them in, protected as the policy sets for the container
        String explorer = app.getPackageManager().resolveActivity(list, 0).activityInfo.name;
        // Resolving through the package manager checks that the manifest routes this intent to
        // FileExploreMain.
        assertEquals(FileExploreMain.class.getName(), explorer);
        // setClassName pins the resolved component, so the explorer is built with that same list
        // intent.
        Robolectric.buildActivity(FileExploreMain.class, list.setClassName(app, explorer)).setup();
        String root = SLFileMgr.getInstance().getRootPath();
        // Each file gains a .xen suffix and no plaintext copy stays in the root, matching the
        // ROOT_ENCRYPTION policy stored above.
        assertEquals(true, new File(root, "a.txt.xen").isFile() && new File(root, "b.txt.xen").isFile());
        assertEquals(false, new File(root, "a.txt").exists() || new File(root, "b.txt").exists());
    }

    private static File text(Application app, String name) throws Exception {
        // Written to the external cache dir, outside the container root, with the file's own name
        // as its UTF-8 content.
        File file = new File(app.getExternalCacheDir(), name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
