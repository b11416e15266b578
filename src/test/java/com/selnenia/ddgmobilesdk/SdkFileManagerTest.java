package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkFileManagerTest {
    private Application app;
    private File plainDir;
    private File protectedDir;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        SdkTestSupport.signInOnPrem(app, "user@example.com");
        // Offline: keys are made on the device and read from the key cache, as without a server.
        SdkTestSupport.goOffline(app);
        // The root check reads the machine the tests run on: the policy allows a rooted OS.
        PolicyTestSupport.storePolicy(
                DdgMobilePolicy.ALLOW_JAILBREAK.getKey(), "true",
                DdgMobilePolicy.NGDS_MASTER_SWITCH.getKey(), "Both",
                "50456c4e-11d3-4d02-be91-39e0b91d2073", "true",
                "6d389a74-1f48-4ee5-8cfd-dd5cfe7d5e95", "archives:zip",
                "820D7D16-41E0-4596-B1D0-621996178DCC", "false",
                "CF4E4706-33DF-489E-9A56-B3DC74A55FC3", "false");
        plainDir = new File(app.getFilesDir(), "plain");
        protectedDir = new File(app.getFilesDir(), "protected");
        protectedDir.mkdirs();
    }

    private File plainFile(String name, byte[] content) throws Exception {
        File file = new File(plainDir, name);
        FileUtils.writeByteArrayToFile(file, content);
        return file;
    }

    private String write(File plain) throws Exception {
        Response response = SdkFileManager.writeFile(plain.getAbsolutePath(), protectedDir.getAbsolutePath(), null, true);
        assertTrue(response.toString(), response.isSuccess());
        return ((SdkFileDescriptor) response.getResponseData()).getWriteFilePath();
    }

    private byte[] read(String path) throws Exception {
        Response response = SdkFileManager.readFile(path);
        assertTrue(response.toString(), response.isSuccess());
        try (InputStream in = ((SdkFileDescriptor) response.getResponseData()).getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String entry(byte[] zipBytes, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    return new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** Rewrites the zip with the last byte of one entry changed. */
    private static void tamperEntry(File zipFile, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(FileUtils.openInputStream(zipFile));
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = IOUtils.toByteArray(in);
                if (e.getName().equals(name)) {
                    data[data.length - 1] ^= 1;
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        FileUtils.writeByteArrayToFile(zipFile, bytes.toByteArray());
    }

    @Test
    public void aXenFileReadsBackInSmallChunks() throws Exception {
        byte[] notes = new byte[1024];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = (byte) ('a' + i % 26);
        }
        Response response = SdkFileManager.readFile(write(plainFile("notes.txt", notes)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ((SdkFileDescriptor) response.getResponseData()).getInputStream()) {
            byte[] chunk = new byte[128];
            for (int n; (n = in.read(chunk, 0, chunk.length)) > 0; ) {
                out.write(chunk, 0, n);
            }
        }
        assertArrayEquals(notes, out.toByteArray());
    }

    @Test
    public void eachProtectionKindRoundTripsAndTamperingIsRefused() throws Exception {
        // XEN: a type that neither NGDS nor BFP covers gets a ".xen" file
        byte[] notes = new byte[1024];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = (byte) ('a' + i % 26);
        }
        String xen = write(plainFile("notes.txt", notes));
        assertTrue(xen.endsWith("notes.txt.xen"));
        assertFalse(new String(FileUtils.readFileToByteArray(new File(xen)), StandardCharsets.ISO_8859_1).contains("abcdefghij"));
        assertArrayEquals(notes, read(xen));

        // BFP: the policy's extension keeps its name, the content is protected
        byte[] archive = zip("a.txt", "archived");
        String bfp = write(plainFile("data.zip", archive));
        assertTrue(bfp.endsWith("data.zip"));
        assertTrue(TransformedFileHeader.isBfp(FileUtils.readFileToByteArray(new File(bfp))));
        assertArrayEquals(archive, read(bfp));

        // POD: an Office document goes into the wrapper, and comes back with its audit trail
        byte[] docx = zip("[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>",
                "_rels/.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"/>",
                "word/document.xml", "<document>quarterly report</document>",
                "word/_rels/document.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"/>");
        String pod = write(plainFile("report.docx", docx));
        assertTrue(pod.endsWith("report.docx"));
        assertTrue(entry(FileUtils.readFileToByteArray(new File(pod)), "docProps/hmac.xml") != null);
        byte[] opened = read(pod);
        assertEquals("<document>quarterly report</document>", entry(opened, "word/document.xml"));
        assertTrue(entry(opened, "customXml/item1.xml").contains("user@example.com"));

        // PDF v2.0 wrapper
        // (a whole number of 512-byte blocks, the XEN stream's block size)
        byte[] pdf = Arrays.copyOf("%PDF-1.4\n1 0 obj<<>>endobj\n".getBytes(StandardCharsets.US_ASCII), 1024);
        System.arraycopy("\n%%EOF\n".getBytes(StandardCharsets.US_ASCII), 0, pdf, 1017, 7);
        String wrapped = write(plainFile("doc.pdf", pdf));
        assertTrue(SdkUtils.isProtectedPdf(wrapped, null));
        assertArrayEquals(pdf, read(wrapped));

        // Tampered protected content is refused
        tamperEntry(new File(pod), "ddp/ddpfile.xen");
        Response refused = SdkFileManager.readFile(pod);
        assertFalse(refused.isSuccess());
        assertEquals(50024, refused.getErrorCode());
        // A protected PDF whose encrypted or audit object gives a length that is no number is found tampered
        String layout = new String(FileUtils.readFileToByteArray(new File(wrapped)), StandardCharsets.ISO_8859_1);
        for (String object : new String[] {"DellEncrypted", "DellAudit"}) {
            String bad = layout.replaceFirst("(\\(" + object + "\\)\\s?/Length )\\(?\\d+\\)?", "$1x");
            assertFalse(bad.equals(layout));
            File badPdf = new File(protectedDir, object + ".pdf");
            FileUtils.writeByteArrayToFile(badPdf, bad.getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(50026, new PdfFileInputStream(badPdf.getAbsolutePath(), null).validateHmac(null, false, null).getErrorCode());
        }

        // A file of the app's container, stored through its cipher streams, in and out
        SecurityMgr.generateSecurity("1234");
        CipherClass dg = new CipherClass(DgFileInputStream.class, DgFileOutputStream.class);
        File memo = new File(plainDir, "memo.txt");
        try (OutputStream out = new DgFileOutputStream(memo)) {
            out.write(notes);
        }
        Response written = SdkFileManager.writeFile(memo.getAbsolutePath(), protectedDir.getAbsolutePath(), dg, true);
        String memoXen = ((SdkFileDescriptor) written.getResponseData()).getWriteFilePath();
        Response opened2 = SdkFileManager.readFile(memoXen, dg);
        try (InputStream in = ((SdkFileDescriptor) opened2.getResponseData()).getInputStream()) {
            assertArrayEquals(notes, IOUtils.toByteArray(in));
        }

        // Audit entries of what was written and opened
        String audit = SdkTestSupport.pendingAuditLogs();
        assertTrue(audit.contains("\"filename\":\"notes.txt\""));
        assertTrue(audit.contains("Decrypt"));
        assertTrue(audit.contains("DetectedTampering"));
    }

    @Test
    public void aProtectedDocumentIsCopiedWhenTheCallbackAllowsNoSession() throws Exception {
        String pod = write(plainFile("report.docx", zip("word/document.xml", "<document>copy</document>")));
        File copies = new File(app.getFilesDir(), "copies");
        copies.mkdirs();
        SdkTestSupport.clear(SdkSession.class, "sSelfInstance");
        Response copied = SdkFileManager.writeTempFile(pod, copies.getAbsolutePath(), null, false,
                new SdkFileManager.WriteFileCallback() {
                    public boolean checkHmac() { return false; }
                    public boolean continueInvalidAuthentication() { return true; }
                });
        assertTrue(copied.toString(), copied.isSuccess());
        assertArrayEquals(FileUtils.readFileToByteArray(new File(pod)),
                FileUtils.readFileToByteArray(new File(((SdkFileDescriptor) copied.getResponseData()).getWriteFilePath())));
    }

    @Test
    public void upgradingXenKeepsFileOfTheSameName() throws Exception {
        File xen = new File(plainDir, "report.docx.xen");
        xen.getParentFile().mkdirs();
        try (OutputStream out = new XenFileOutputStream(xen.getAbsolutePath(), null, true)) {
            out.write(zip("word/document.xml", "<document>upgraded</document>"));
        }
        File mine = new File(protectedDir, "report.docx");
        FileUtils.writeStringToFile(mine, "keep me", StandardCharsets.UTF_8);
        Response response = SdkFileManager.writeFile(xen.getAbsolutePath(), protectedDir.getAbsolutePath(), null, true);
        assertTrue(response.toString(), response.isSuccess());
        assertEquals("keep me", FileUtils.readFileToString(mine, StandardCharsets.UTF_8));
    }
}
