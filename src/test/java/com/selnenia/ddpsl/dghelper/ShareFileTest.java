/*
 * Robolectric tests of sharing protected files from the file explorer, against a test key server.
 * setUp gives each test a fresh SDK, database, app state and file manager. signIn registers a new
 * user and waits until the key pool and chain of trust are ready, and protectedFile writes
 * protected files into the documents folder. The tests drive the explorer's select-all and share
 * menu, open the ShareFileActivity it starts, read the rows of its lists, and check the key's ACL
 * on the server. tearDown ends every screen built and waits for the SDK's network executor to
 * drain before the next reset.
 */
package com.selnenia.ddpsl.dghelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.ddgmobilesdk.AppExecutors;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddgmobilesdk.LoginTestSupport;
import com.selnenia.ddgmobilesdk.OnPremDefaultUiAuthProvider;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddgmobilesdk.SdkTestSupport;
import com.selnenia.ddgmobilesdk.SecurityMgr;
import com.selnenia.ddgmobilesdk.data.AppDatabase;
import com.selnenia.ddgmobilesdk.data.DataRepository;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.dghelper.activity.ShareFileActivity;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.fragment.FileDataFragment;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.StandIns;
import com.selnenia.standin.keyserver.KeyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Sharing a protected file with users and groups, against the key server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareFileTest {
    private Application app;
    private StandIns standIns;
    /**
     * Email of the user that signIn creates. It names the owner row and makes the names of other
     * users and groups unique per test.
     */
    private String user;
    /**
     * Each controller built by shareFromExplorer or open, so that tearDown can end them all.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The Room database and its repository live as long as the JVM; each test gets its own.
        SdkTestSupport.clear(DataRepository.class, "sInstance");
        SdkTestSupport.clear(AppDatabase.class, "sInstance");
        SdkTestSupport.reset();
        standIns = LoginTestSupport.pointAtStandIns();
        app = RuntimeEnvironment.getApplication();
        // the app state and the explorer's file manager, made for this test's application as the
        // app makes them (an earlier test's would be kept)
        com.selnenia.ddpsl.app.SLAppState.reset();
        com.selnenia.ddpsl.app.SLAppState.getInstance(app);
        SdkTestSupport.clear(SLFileMgr.class, "SLFileMgr_instance");
        SLFileMgr.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // the screens end, and their background work settles before the next test resets the SDK
        for (ActivityController<?> controller : controllers) {
            // Walks each screen down the lifecycle in Android's order so its background work
            // stops.
            controller.pause().stop().destroy();
        }
        // The cast assumes the SDK's network executor is a ThreadPoolExecutor. The wait ends when
        // no task runs and none is queued, with await's 1000 ms limit.
        ThreadPoolExecutor io = (ThreadPoolExecutor) AppExecutors.getInstance().networkIO();
        await(() -> io.getActiveCount() == 0 && io.getQueue().isEmpty());
        // Chain of trust is switched off again on the shared key server, because signIn switches
        // it on.
        standIns.keys.cotEnabled = false;
    }

    /** Signs a new user in, behind the SDK's signing check. */
    private void signIn(boolean external) throws Exception {
        SdkTestSupport.initializeSdk(app);
        SdkSession.registerAuthProvider(new OnPremDefaultUiAuthProvider());
        user = LoginTestSupport.newEmail("onprem.test");
        // The external flag marks the user as external on the server. Two tests use this to hide
        // the group tab and to check owner matching.
        standIns.keys.addUser(user, "password", external);
        standIns.keys.cotEnabled = true;
        Response response = SdkSession.authenticateUsingCredentials(standIns.keys.url(), user, "password");
        assertTrue(response.toString(), response.isSuccess());
        // files are protected with keys from the pool that the server fills
        await(() -> app.getSharedPreferences("sdkpref_batch", Context.MODE_PRIVATE).getAll().size() > 3);
        // the session checked as the app's start screen checks it: the server tells it shares by
        // chain of trust
        assertTrue(SdkSession.validateSessionSilent(app, new OnPremDefaultUiAuthProvider()).isSuccess());
        // Waits until the session reports chain of trust enabled, which the validation above asks
        // the server for.
        await(SdkSession::isCOTEnabled);
        // the PIN is set and the container keys are in memory, as after unlock
        SecurityMgr.generateSecurity("1234");
    }

    /** A file protected by the signed-in user, in the explorer's documents folder (in the container). */
    private String protectedFile(String name) throws Exception {
        // The plain copy lies outside the documents root. writeFile then puts a protected copy
        // into the documents folder, using the DDP manager's cipher.
        File plain = new File(app.getFilesDir(), "plain/" + name);
        plain.getParentFile().mkdirs();
        try (OutputStream out = new DgFileOutputStream(plain.getPath())) {
            out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
        }
        File dir = new File(SLFileMgr.getInstance(app).getDocumentsRootAbsolutePath());
        Response response = SdkFileManager.writeFile(plain.getAbsolutePath(), dir.getAbsolutePath(), DDPManager.getInstance().getDgCipher(), true);
        assertTrue(response.toString(), response.isSuccess());
        // The returned path is that of the protected copy, as reported in the SDK's descriptor.
        return ((SdkFileDescriptor) response.getResponseData()).getWriteFilePath();
    }

    /** The SDK's permission check of the files, asked as the file explorer asks. */
    private Response permission(String... paths) throws Exception {
        // A bare activity serves as host for the SDK's check.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Response[] result = new Response[1];
        // The check runs on its own thread and answers through the callback. The one-element array
        // carries the response out of the lambda, and await waits for it for up to 1000 ms.
        new Thread(() -> SdkFileManager.readFilePermission(Arrays.asList(paths), DDPManager.getInstance().getDgCipher(), host, r -> result[0] = r)).start();
        await(() -> result[0] != null);
        return result[0];
    }

    /** The descriptors that the SDK's permission check allows. */
    private ArrayList<SdkFileDescriptor> allowed(String... paths) throws Exception {
        Response response = permission(paths);
        assertTrue(response.toString(), response.isSuccess());
        // The response data is cast unchecked to a descriptor list and copied, so callers get
        // their own ArrayList.
        return new ArrayList<>((List<SdkFileDescriptor>) response.getResponseData());
    }

    /**
     * Reads the file's key id through reflection, making getBaseFile and the keyId field
     * accessible. Renaming either makes this throw.
     */
    private static String keyOf(SdkFileDescriptor descriptor) throws Exception {
        Method baseFile = SdkFileDescriptor.class.getDeclaredMethod("getBaseFile");
        baseFile.setAccessible(true);
        Object file = baseFile.invoke(descriptor);
        Field keyId = file.getClass().getDeclaredField("keyId");
        keyId.setAccessible(true);
        return (String) keyId.get(file);
    }

    /**
     * Shares every file of the folder from the file explorer: all selected, then share in the
     * selection's menu.
     */
    private FileExploreMain shareFromExplorer(String folder) throws Exception {
        // The explorer opens on the folder given in the path extra.
        ActivityController<FileExploreMain> explorer = Robolectric.buildActivity(FileExploreMain.class,
                new Intent(app, FileExploreMain.class).putExtra("path", folder)).setup();
        controllers.add(explorer);
        // The list fragment is found by its tag, and selection waits until it has loaded at least
        // one item.
        FileDataFragment list = (FileDataFragment) explorer.get().getFragmentManager().findFragmentByTag("file_data");
        await(() -> list.getItems() != null && list.getItems().size() > 0);
        list.selectAll();
        explorer.get().findViewById(R.id.item_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the share item, as a user tap on that
        // item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.file_action_share));
        return explorer.get();
    }

    /**
     * Waits until the activity has started another one, then takes that intent off the shadow's
     * queue, so a later call sees only newer starts.
     */
    private static Intent started(Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The controller is kept so that tearDown ends this screen.
     */
    private ShareFileActivity open(Intent intent) {
        ActivityController<ShareFileActivity> screen = Robolectric.buildActivity(ShareFileActivity.class, intent).setup();
        controllers.add(screen);
        return screen.get();
    }

    /** The rows a list shows, sorted: user names, or group names marked when shared. */
    private static List<String> rows(RecyclerView list) {
        // Measuring and laying out at 1000 by 3000 pixels makes the RecyclerView bind its rows.
        // Only rows that fit become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.user_name_textview);
            View check = row.findViewById(R.id.check_group);
            // A row with a user name view counts as a user row. Otherwise the group name is read
            // and gets " [shared]" when the check view is visible, for example "Sales x [shared]".
            rows.add(name != null ? name.getText().toString()
                    : ((TextView) row.findViewById(R.id.group_name_textview)).getText()
                    + (check.getVisibility() == View.VISIBLE ? " [shared]" : ""));
        }
        return rows;
    }

    private static List<String> sorted(List<String> rows) {
        // Sorts a copy, so comparisons ignore the list's row order.
        List<String> copy = new ArrayList<>(rows);
        Collections.sort(copy);
        return copy;
    }

    private static List<String> sorted(String... rows) {
        return sorted(Arrays.asList(rows));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits through LoginTestSupport with a 1000 ms limit and a fixed description.
        LoginTestSupport.await("the condition", 1000, condition);
    }

    /**
     * Types text into the create button's dialog and presses OK. A refused entry leaves the dialog
     * open and an accepted one closes it, with the typed text as the assertion message.
     */
    private static void addUser(ShareFileActivity screen, String typed, boolean accepted) {
        screen.findViewById(R.id.create).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(typed, !accepted, dialog.isShowing());
        // The dialog is dismissed in either case, so the next call finds a fresh latest dialog.
        dialog.dismiss();
        idle();
    }

    @Test
    public void sharesAProtectedFileWithUsersAndAGroup() throws Exception {
        signIn(false);
        String path = protectedFile("report.txt");
        ArrayList<SdkFileDescriptor> allowed = allowed(path);
        // The key id lets the test edit this file's ACL on the server.
        String key = keyOf(allowed.get(0));
        KeyServer.User colleague = standIns.keys.addUser("colleague-" + user, "password", false);
        KeyServer.Grant grant = new KeyServer.Grant();
        grant.id = colleague.id;
        grant.type = "user";
        grant.name = colleague.email;
        grant.access = "full";
        // The colleague gets full access directly in the key's ACL, so the share screen opens with
        // two user rows.
        standIns.keys.keys().get(key).acl.put(grant.id, grant);
        // The friend exists on the server but has no access yet. The UI adds them below.
        KeyServer.User friend = standIns.keys.addUser("friend-" + user, "password", false);
        String group = "Sales " + user;
        String groupId = standIns.keys.addGroup(group);

        String folder = new File(path).getParent();
        ShareFileActivity screen = open(started(shareFromExplorer(folder)));
        RecyclerView users = screen.findViewById(R.id.user_list);
        // Rows load in the background, so the test waits for the owner and the colleague.
        await(() -> rows(users).size() == 2);
        assertEquals(sorted(user + " (Owner)", colleague.email), sorted(rows(users)));
        assertFalse(((SwipeRefreshLayout) users.getParent()).isRefreshing());

        // An empty entry and "not-an-address" are refused, while the friend's email is taken as a
        // third row.
        addUser(screen, "", false);
        addUser(screen, "not-an-address", false);
        addUser(screen, friend.email, true);
        assertEquals(sorted(user + " (Owner)", colleague.email, friend.email), sorted(rows(users)));

        // A long click starts selection on the colleague's row. Delete in the action bar,
        // confirmed in the dialog, removes it.
        users.getChildAt(rows(users).indexOf(colleague.email)).performLongClick();
        idle();
        screen.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> rows(users).size() == 2);
        assertEquals(sorted(user + " (Owner)", friend.email), sorted(rows(users)));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView groups = screen.findViewById(R.id.group_list);
        await(() -> rows(groups).contains(group));
        // Clicking a group row toggles its check, so the row now reads as shared.
        groups.getChildAt(rows(groups).indexOf(group)).performClick();
        assertTrue(rows(groups).contains(group + " [shared]"));

        // Save asks for confirmation, and the screen finishes once the change is stored.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        assertEquals(screen.getString(R.string.modification_successful), ShadowToast.getTextOfLatestToast());
        // After saving, the ACL holds exactly the friend and the group. The colleague's grant is
        // gone and the owner has no entry.
        assertEquals(sorted(friend.id, groupId), sorted(new ArrayList<>(standIns.keys.keys().get(key).acl.keySet())));

        // read back: the share screen opened again shows what was saved
        ShareFileActivity again = open(started(shareFromExplorer(folder)));
        RecyclerView usersAgain = again.findViewById(R.id.user_list);
        await(() -> rows(usersAgain).size() == 2);
        assertEquals(sorted(user + " (Owner)", friend.email), sorted(rows(usersAgain)));
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView groupsAgain = again.findViewById(R.id.group_list);
        await(() -> rows(groupsAgain).contains(group + " [shared]"));
    }

    @Test
    public void externalUserSeesNoGroupTab() throws Exception {
        signIn(true);
        standIns.keys.addGroup("Sales " + user);
        ShareFileActivity screen = open(started(shareFromExplorer(new File(protectedFile("external.txt")).getParent())));
        await(() -> rows(screen.findViewById(R.id.user_list)).size() == 1);
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.sliding_tabs)).getChildCount());
    }

    @Test
    public void externalUserIsNotTakenForAUserWhoseNameHoldsTheirs() throws Exception {
        signIn(true);
        String file = protectedFile("team.txt");
        KeyServer.Key key = standIns.keys.keys().get(keyOf(allowed(file).get(0)));
        // the key now belongs to a user whose name holds this user's, who reaches it only through a group
        key.owner = standIns.keys.addUser("team-" + user, "password", false).email;
        KeyServer.Grant grant = new KeyServer.Grant();
        grant.id = standIns.keys.addGroup("Team", user);
        grant.type = "group";
        grant.name = "Team";
        grant.access = "full";
        key.acl.clear();
        key.acl.put(grant.id, grant);

        // The check fails with error code 50022 instead of matching the external user to the owner
        // "team-" plus their email.
        assertEquals(50022, permission(file).getErrorCode());
    }

    @Test
    public void refusedFileIsReported() throws Exception {
        signIn(false);
        String mine = protectedFile("mine.txt");
        String theirs = protectedFile("theirs.txt");
        // the key of theirs.txt now belongs to another user, who shares it with nobody else
        KeyServer.User other = standIns.keys.addUser("other-" + user, "password", false);
        // allowed is called while the key still belongs to the signed-in user, only to learn its
        // key id.
        KeyServer.Key key = standIns.keys.keys().get(keyOf(allowed(theirs).get(0)));
        key.owner = other.email;
        KeyServer.Grant grant = new KeyServer.Grant();
        grant.id = other.id;
        grant.type = "user";
        grant.name = other.email;
        grant.access = "full";
        key.acl.put(grant.id, grant);

        // Select-all picks both files, and the permission check refuses theirs.txt.
        FileExploreMain explorer = shareFromExplorer(new File(mine).getParent());
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(explorer.getString(R.string.no_permission_for_below_files), shadowOf(dialog).getTitle().toString());
        // The dialog names only the refused file.
        assertEquals(Arrays.asList(new File(theirs).getName()), Arrays.asList(shadowOf(dialog).getItems()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the share screen still starts, carrying one descriptor for the allowed
        // file.
        Intent next = started(explorer);
        assertEquals(ShareFileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getParcelableArrayListExtra(ShareFileActivity.SDK_FILE_DESCRIPTOR_KEY).size());
    }
}
