package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.ui.PolarisViewActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Documents through the engine stand-in: opened, edited and saved by PolarisManager and the SDK's
 * own file layer, with the Save as picker answered as the app's folder picker answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PolarisManagerTest {
    private Application app;
    private Activity launcher;
    private final List<String> links = new ArrayList<>();
    private final List<Response> saves = new ArrayList<>();
    private Response error;
    private SdkSession session;

    private final OpenFileCallback callback = new OpenFileCallback() {
        public void onFileSave(Response response) { saves.add(response); }
        public void viewWillAppear() { }
        public void handleUrl(String link) { links.add(link); }
        public void onError(Response response) { error = response; }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        session = SdkTestSupport.signInOnPrem(app, "alice");
        setPolicies();
        SdkTestSupport.goOffline(app);
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** This machine answers the root check, and location audit or geofencing would ask for a location. */
    private void setPolicies(String... policies) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(DdgMobilePolicy.ALLOW_JAILBREAK.getKey(), "true",
                DdgPolicyProvider.Policy.GEO_LOCATION_AUDIT_ENABLED.getKey(), "false",
                DdgPolicyProvider.Policy.GEO_FENCING_ENABLED.getKey(), "false"));
        all.addAll(Arrays.asList(policies));
        assertTrue(session.getPolicyProvider().storePolicy(DdgPolicyProviderTest.policyXml(all.toArray(new String[0]))));
    }

    private File plainDocx(String name, String text) throws Exception {
        File file = new File(app.getFilesDir(), "plain/" + name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document><w:body><w:p><w:r><w:t>" + text + "</w:t></w:r></w:p></w:body></w:document>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private File plainFile(String name, String content) throws Exception {
        File file = new File(app.getFilesDir(), "plain/" + name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    private File protectedDocx(String text) throws Exception {
        File dir = new File(app.getFilesDir(), "protected");
        dir.mkdirs();
        assertTrue(SdkFileManager.writeFile(plainDocx("report.docx", text).getPath(), dir.getPath(), null, true).isSuccess());
        File file = new File(dir, "report.docx");
        assertTrue(isPod(file));
        return file;
    }

    private static boolean isPod(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return SdkUtils.isPodFile(in);
        }
    }

    private PolarisViewActivity viewer() throws Exception {
        return Robolectric.buildActivity(PolarisViewActivity.class, viewerIntent()).setup().get();
    }

    private Intent viewerIntent() throws Exception {
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null && error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(launcher).getNextStartedActivity();
        }
        assertNull(error);
        return intent;
    }

    private PolarisViewActivity open(File file, boolean viewOnly) throws Exception {
        PolarisManager.getInstance().openFile(launcher, callback, file.getPath(), new PolarisManager.Config(isPod(file)), viewOnly);
        return viewer();
    }

    private static View find(View view, CharSequence label, Class<?> type) {
        if (type.isInstance(view) && (label == null || label.equals(((TextView) view).getText().toString())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View button(Activity viewer, int label) {
        return find(viewer.findViewById(R.id.officeview), viewer.getString(label), android.widget.Button.class);
    }

    private static EditText text(Activity viewer) {
        return (EditText) find(viewer.findViewById(R.id.officeview), null, EditText.class);
    }

    /** Taps the button, and answers the folder picker that SavePathActivity starts with the given file. */
    private void saveThroughPicker(PolarisViewActivity viewer, int label, File picked) {
        button(viewer, label).performClick();
        Intent pickParent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        ActivityController<SavePathActivity> savePath = Robolectric.buildActivity(SavePathActivity.class, new Intent(pickParent)).setup();
        Intent pickFolder = shadowOf(savePath.get()).getNextStartedActivity();
        assertEquals("com.selnenia.ddgmobilesdk.polaris.action.PICK_FOLDER", pickFolder.getAction());
        shadowOf(savePath.get()).receiveResult(pickFolder, Activity.RESULT_OK,
                new Intent().putExtra("key_new_file", picked.getPath()).putExtra("key_is_protected", true));
        shadowOf(viewer).receiveResult(pickParent, shadowOf(savePath.get()).getResultCode(), shadowOf(savePath.get()).getResultIntent());
    }

    /** The document as the SDK decrypts it. */
    private static byte[] read(File file) throws Exception {
        Response response = SdkFileManager.readFile(file.getPath());
        assertTrue(response.isSuccess());
        return IOUtils.toByteArray(((SdkFileDescriptor) response.getResponseData()).getInputStream());
    }

    private static String documentXml(File file) throws Exception {
        ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(read(file)));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            if (entry.getName().equals("word/document.xml"))
                return IOUtils.toString(zip, StandardCharsets.UTF_8);
        return null;
    }

    private static String pendingAuditLogs() throws Exception {
        StringBuilder logs = new StringBuilder();
        for (File log : AuditLog.getPendingLogs().listFiles())
            logs.append(FileUtils.readFileToString(log, StandardCharsets.UTF_8));
        return logs.toString();
    }

    @Test
    public void editedDocumentIsSavedProtectedWithAuditAndSavedAsAndExportedThroughThePicker() throws Exception {
        File doc = protectedDocx("first draft");
        PolarisViewActivity viewer = open(doc, false);
        assertEquals("first draft", text(viewer).getText().toString());

        text(viewer).setText("second draft");
        saveThroughPicker(viewer, R.string.officeview_save, doc);
        assertTrue(isPod(doc));
        assertTrue(documentXml(doc).contains("second draft"));
        assertTrue(saves.get(0).isSuccess());
        assertTrue(pendingAuditLogs().contains("Updated"));

        File copy = new File(app.getFilesDir(), "copies/report.docx");
        copy.getParentFile().mkdirs();
        saveThroughPicker(viewer, R.string.officeview_save_as, copy);
        assertTrue(isPod(copy));
        assertTrue(documentXml(copy).contains("second draft"));

        File pdf = new File(app.getFilesDir(), "copies/report.pdf");
        saveThroughPicker(viewer, R.string.officeview_export_pdf, pdf);
        assertTrue(new String(read(pdf), StandardCharsets.ISO_8859_1).contains("(second draft) Tj"));
    }

    private static void assertCannotSave(Activity viewer) {
        assertFalse(button(viewer, R.string.officeview_save).isEnabled());
        assertFalse(button(viewer, R.string.officeview_save_as).isEnabled());
        assertNull(text(viewer).getKeyListener());
    }

    @Test
    public void viewOnlyOpenHandsLinksToTheAppButCannotSave() throws Exception {
        PolarisViewActivity viewer = open(protectedDocx("see https://example.com/terms"), true);

        assertEquals("see https://example.com/terms", text(viewer).getText().toString());
        assertCannotSave(viewer);
        assertFalse(button(viewer, R.string.officeview_export_pdf).isEnabled());
        Spanned shown = (Spanned) text(viewer).getText();
        shown.getSpans(0, shown.length(), URLSpan.class)[0].onClick(text(viewer));
        assertEquals(Arrays.asList("https://example.com/terms"), links);
    }

    @Test
    public void pdfAndMacroFilesOpenReadOnlyAndCopyPastePolicyClearsTheClipboard() throws Exception {
        assertCannotSave(open(plainFile("scan.pdf", "%PDF-1.4\n%%EOF\n"), false));
        assertCannotSave(open(plainFile("budget.xlsm", "macro sheet"), false));

        setPolicies(DdgMobilePolicy.ENABLE_COPY_PASTE.getKey(), "false");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "copied secret"));
        PolarisManager.getInstance().openFile(launcher, callback, protectedDocx("draft").getPath(), new PolarisManager.Config(true), false);
        ActivityController<PolarisViewActivity> viewer = Robolectric.buildActivity(PolarisViewActivity.class, viewerIntent()).setup();
        assertTrue(button(viewer.get(), R.string.officeview_save).isEnabled());
        assertFalse(button(viewer.get(), R.string.officeview_export_pdf).isEnabled());
        viewer.pause();
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void newDocumentIsCreatedProtectedInAProtectedFolder() throws Exception {
        File doc = new File(app.getFilesDir(), "protected/New document.docx");
        doc.getParentFile().mkdirs();
        PolarisManager.getInstance().newFile(launcher, callback, doc.getPath(), new PolarisManager.Config(true));
        PolarisViewActivity viewer = viewer();
        assertEquals("", text(viewer).getText().toString());

        text(viewer).setText("agenda");
        saveThroughPicker(viewer, R.string.officeview_save, doc);
        assertTrue(isPod(doc));
        assertTrue(documentXml(doc).contains("agenda"));
        assertTrue(pendingAuditLogs().contains("Created"));
    }
}
