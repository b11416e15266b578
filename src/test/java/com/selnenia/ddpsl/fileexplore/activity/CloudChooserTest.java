package com.selnenia.ddpsl.fileexplore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppInfo;
import com.selnenia.ddpsl.app.SLCloudAppInfo;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.fileexplore.FileManagerSettingsActivity;
import com.selnenia.ddpsl.fileexplore.CloudTestSupport;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.dropbox.DropboxStandIn;
import com.selnenia.standin.store.ItemStore;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddpsl.fileexplore.BoxFileProxy;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding an account: CloudChooser offers each cloud that is allowed and not linked, its sign-in
 * runs through ProvisioningActivity, the account's files can be browsed and it shows in the
 * sliding menu; unlinking in settings takes it out again. The CSP_* policy of each cloud allows
 * it (plain or protected uploads) or keeps it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class CloudChooserTest {
    /**
     * The application returned by CloudTestSupport.start(), used as the context for every lookup
     * and sign-in.
     */
    private Application mApp;
    /**
     * Begun before each test and stopped after it; its nextAccount field chooses the Dropbox
     * account that a sign-in receives.
     */
    private DropboxStandIn mDropbox;

    @Before
    public void setUp() throws Exception {
        mApp = CloudTestSupport.start();
        mDropbox = new DropboxStandIn().begin();
    }

    @After
    public void tearDown() {
        mDropbox.stop();
    }

    /**
     * Child names of the folder at root, refreshed through updateChildren(mApp, true), in the
     * order it returns them.
     */
    private List<String> names(String root) {
        List<String> names = new ArrayList<>();
        for (SLFile f : new SLFile(root).updateChildren(mApp, true)) {
            names.add(f.getName());
        }
        return names;
    }

    /** The names of the clouds that CloudChooser offers. */
    private List<String> offered() {
        List<String> offered = new ArrayList<>();
        for (CloudConnectionState.CloudUIItem i : CloudConnectionState.getInstance(mApp).getCloudItems()) {
            offered.add(i.getDisplayName(mApp));
        }
        return offered;
    }

    /** The confirmation that a screen shows, or null. */
    private static View confirmation(Activity screen) {
        // Only a CMAlertDialogFragment that still has a view counts, so this turns null once the
        // dialog is dismissed, which the unlink loop waits for.
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof CMAlertDialogFragment && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    @Test
    public void addsBrowsesShowsAndUnlinksEachAccount() throws Exception {
        SLFileMgr mgr = SLFileMgr.getInstance();

        // The same id is used as the store's root and as the folder's parent, so the folder is at
        // the top level that the Box root path lists.
        ItemStore.open("box", "user@standin.local", "0").createFolder("0", "Box reports", ItemStore.Conflict.FAIL);
        CloudTestSupport.addAccount(mApp, CloudItem.BOX);
        assertTrue(SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.BOX));
        assertEquals(List.of("Box reports"), names(mgr.getBoxRootAbsolutePath()));

        // As with Box, the file is put directly under the id the store was opened with.
        ItemStore.open("onedrive", "business", "0ROOT!1").putFile("0ROOT!1", "plan.txt", "x".getBytes(), ItemStore.Conflict.FAIL);
        CloudTestSupport.addAccount(mApp, CloudItem.ONE_DRIVE_BUSINESS);
        assertTrue(SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.ONE_DRIVE_BUSINESS));
        assertEquals(List.of("plan.txt"), names(mgr.getOneDriveRootAbsolutePath("onedrive business")));

        // Set before linking, so this sign-in gets ann's account, whose store was seeded with
        // Photos.
        mDropbox.nextAccount = "ann@standin.local";
        DropboxStandIn.store("ann@standin.local").createFolder("root", "Photos", ItemStore.Conflict.FAIL);
        CloudTestSupport.addAccount(mApp, CloudItem.DROPBOX_PERSONAL);
        assertTrue(SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.DROPBOX_PERSONAL));
        assertEquals(List.of("Photos"), names(mgr.getDropboxRootAbsolutePath("dropbox personal")));
        // the same Dropbox account as business too is refused, and the personal link stays
        Activity prov = CloudTestSupport.signIn(mApp, CloudItem.DROPBOX_BUSINESS);
        String refusal = mApp.getString(R.string.filemanager_same_dropbox_linked_error_msg);
        // Polled until the latest alert carries exactly the refusal text; String.valueOf turns the
        // CharSequence message into a String for equals.
        CloudTestSupport.await("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refusal.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The neutral button closes the refusal, after which the provisioning screen must finish
        // without linking business.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        CloudTestSupport.await("cancelled", prov::isFinishing);
        assertFalse(SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.DROPBOX_BUSINESS));
        assertTrue(SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.DROPBOX_PERSONAL));

        // the chooser no longer offers what is linked
        List<String> offered = offered();
        // Box is linked and so drops out; personal OneDrive stays offered although OneDrive
        // business is linked.
        assertFalse(offered.contains(mApp.getString(CloudItem.BOX.getNameResId())));
        assertTrue(offered.contains(mApp.getString(CloudItem.ONE_DRIVE.getNameResId())));

        // each shows in the sliding menu of the app's screens, where Box opens the explorer at its root
        Activity settings = Robolectric.buildActivity(FileManagerSettingsActivity.class).setup().get();
        ListView menu = settings.findViewById(R.id.menu_listview);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            // Rows that are not SLAppInfo are kept as null, so indexes in shown match adapter
            // positions and the click below hits the Box row.
            shown.add(item instanceof SLAppInfo ? ((SLAppInfo) item).getId() : null);
        }
        assertTrue(shown.toString(), shown.containsAll(List.of("BOX", "ONE_DRIVE_BUSINESS", "DROPBOX_PERSONAL")));
        // Drains the activities that earlier steps started, so the next getNextStartedActivity
        // returns the one started by the menu click.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // the screens that adding the accounts opened
        }
        int box = shown.indexOf("BOX");
        // The position is also passed as the item id.
        menu.performItemClick(menu.getAdapter().getView(box, null, menu), box, box);
        assertEquals(mgr.getBoxRootAbsolutePath(), shadowOf(mApp).getNextStartedActivity().getStringExtra("path"));

        // unlinked in the file manager's settings, each after a confirmation
        for (String row : new String[]{"/box/", "onedrive business", "dropbox personal"}) {
            settings.findViewById(R.id.layout_cloud_switches).findViewWithTag(row).performClick();
            CloudTestSupport.await("confirmation", () -> confirmation(settings) != null);
            confirmation(settings).findViewById(R.id.okButton).performClick();
            // Waiting for the dialog to go away keeps confirmation() from returning the previous
            // dialog on the next row.
            CloudTestSupport.await("unlink", () -> confirmation(settings) == null);
        }
        // Polled rather than asserted at once, since all three links must be gone before the test
        // ends.
        CloudTestSupport.await("unlinked", () -> !SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.BOX)
                && !SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.ONE_DRIVE_BUSINESS)
                && !SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.DROPBOX_PERSONAL));
    }

    @Test
    public void eachCloudFollowsItsPolicy() throws Exception {
        // Pairs of policy key and value: Box is kept out, and OneDrive is allowed with protected
        // uploads.
        CloudTestSupport.policy(DdgMobilePolicy.CSP_BOX, "Disallow", DdgMobilePolicy.CSP_ONEDRIVE, "AllowAndProtect");
        assertFalse(offered().contains(mApp.getString(CloudItem.BOX.getNameResId())));
        // With Box disallowed, the login flow starts no activity.
        BoxFileProxy.startBoxLoginFlow(mApp);
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // protected: what goes up is the SDK's protected file, not the plain text
        CloudTestSupport.addAccount(mApp, CloudItem.ONE_DRIVE);
        File local = new File(SLFileMgr.getInstance().getDocumentsRootAbsolutePath(), "salary.txt");
        local.getParentFile().mkdirs();
        // The SDK stream writes the text to the local file in its protected form.
        try (OutputStream out = new DgFileOutputStream(local)) {
            out.write("secret salary".getBytes(StandardCharsets.UTF_8));
        }
        SLFile root = new SLFile(SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive"));
        CloudTestSupport.run(o -> root.copyFile(mApp, new SLFile(local.getPath()), null, o));
        // Personal OneDrive uses the "personal" account in its store, with the same root id as
        // business.
        ItemStore store = ItemStore.open("onedrive", "personal", "0ROOT!1");
        // The uploaded entry carries the .xen suffix added to the local name.
        ItemStore.Entry up = store.byPath("/salary.txt.xen");
        // ISO-8859-1 maps each byte to one char, so arbitrary binary content can be searched for
        // the plain text without decoding errors.
        String raw = new String(ItemStore.readAll(store.read(up.id)), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("secret salary"));
    }
}
