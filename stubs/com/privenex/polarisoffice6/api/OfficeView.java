/*
 * Stand-in for the document engine's view (the engine and its renderer are not in this project).
 * It shows a document plainly as its text: the text runs of an Office Open XML package, or the
 * bytes of any other file as UTF-8; an image file (one that BitmapFactory decodes) is shown as the
 * image, read-only. Every byte goes through the registered ISecureFile, so the host does the
 * decrypting and encrypting. Save as and PDF export, and Save of a new document that has no file
 * of its own yet, first ask the host's IUserCustomActivity for an activity and save to the path
 * that it returns ("key_new_file"); Save of a document opened from a file or saved once (or with
 * no such activity) writes that file. In edit mode, Insert image starts the host's
 * PickImageActivity for a result and puts a line naming the picked image ("extra_filename") at
 * the cursor. Office Open XML documents are saved as a minimal word-processing package of the
 * text, one paragraph a line; a PDF export is one page of the text in Helvetica. The registered
 * watermark is drawn over the view, and in a read-only document a tapped web link goes to the
 * registered IUserHyperLink.
 */
package com.privenex.polarisoffice6.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privenex.polarisoffice6.R;
import com.privenex.sdk.ISecureFile;
import com.privenex.sdk.IUserConfig;
import com.privenex.sdk.IUserCustomActivity.CUSTOM_TYPE;
import com.privenex.sdk.SdkInterface;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class OfficeView extends LinearLayout {
    public interface OnOfficeFinishedListener {
        void onOfficeFinished();
    }

    static final int REQUEST_CUSTOM_ACTIVITY = 0x5100;
    static final int REQUEST_INSERT_IMAGE = 0x5101;
    private static final Pattern MAIN_PART = Pattern.compile("word/document|xl/sharedStrings|ppt/slides/slide\\d+");
    /** A text run, or the end of a paragraph or shared string. */
    private static final Pattern TEXT = Pattern.compile("<(?:\\w+:)?t(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?t>|</(?:\\w+:)?p>|</si>");

    private final EditText mText;
    private final ImageView mImage;
    private final Button mSave, mSaveAs, mExportPdf, mInsertImage;
    private OnOfficeFinishedListener mFinishedListener;
    private Activity mActivity;
    private SdkInterface mSdk;
    private String mPath;
    /** The document has a file of its own: it was opened from one, or saved once. */
    private boolean mHasFile;
    private CUSTOM_TYPE mPendingSave;

    public OfficeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        mSave = addButton(bar, R.string.officeview_save, v -> requestSave(CUSTOM_TYPE.SAVE));
        mSaveAs = addButton(bar, R.string.officeview_save_as, v -> requestSave(CUSTOM_TYPE.SAVEAS));
        mExportPdf = addButton(bar, R.string.officeview_export_pdf, v -> requestSave(CUSTOM_TYPE.PDFEXPORT));
        mInsertImage = addButton(bar, R.string.officeview_insert_image, v -> mActivity.startActivityForResult(
                new Intent().setClassName(mActivity, "com.selnenia.ddpsl.fileexplore.PickImageActivity"), REQUEST_INSERT_IMAGE));
        addButton(bar, R.string.bc_tooltip_close, v -> {
            if (mFinishedListener != null)
                mFinishedListener.onOfficeFinished();
        });
        addView(bar);
        mText = new EditText(context);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mImage = new ImageView(context);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private Button addButton(LinearLayout bar, int label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }

    public void setOnFinishOfficeListener(OnOfficeFinishedListener listener) {
        mFinishedListener = listener;
    }

    public void NewDocument(Activity activity, String path, int flags) {
        show(activity, path, "", null);
        mHasFile = false;
    }

    public void OpenDocument(Activity activity, String path, int flags) {
        ISecureFile file = OfficeAPI.sSdkInterface.mISecureFile;
        file.prepareFileTransfer(ISecureFile.IFT_MODE.READ, path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) Math.max(file.length(path), 32));
        byte[] chunk;
        while ((chunk = file.readFileData(path)) != null)
            bytes.write(chunk, 0, chunk.length);
        file.endFileTransfer(ISecureFile.IFT_MODE.READ, path);
        byte[] data = bytes.toByteArray();
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        String text;
        try {
            text = image != null ? "" : toText(data);
        } catch (IOException e) {
            file.onError(path);
            text = "";
        }
        show(activity, path, text, image);
        mHasFile = true;
    }

    private void show(Activity activity, String path, String text, Bitmap image) {
        mActivity = activity;
        mSdk = OfficeAPI.sSdkInterface;
        mPath = path;
        IUserConfig config = mSdk.mIUserConfig;
        boolean readOnly = config.bReadOnly || image != null;
        mSave.setEnabled(!readOnly && config.bSave);
        mSaveAs.setEnabled(!readOnly && config.bSaveAs);
        mExportPdf.setEnabled(image == null && config.bExportToPdf);
        mInsertImage.setEnabled(!readOnly);
        mImage.setImageBitmap(image);
        mImage.setVisibility(image == null ? GONE : VISIBLE);
        mText.setVisibility(image == null ? VISIBLE : GONE);
        if (config.bUseWaterMarkTab && mSdk.mIUserWaterMark != null)
            setForeground(mSdk.mIUserWaterMark.getWaterMarkDrawable(1, 1));
        if (readOnly) {
            mText.setKeyListener(null);
            SpannableString links = new SpannableString(text);
            if (!config.bIsDisableHyperlink && mSdk.mIUserHyperLink != null) {
                Linkify.addLinks(links, Linkify.WEB_URLS);
                for (URLSpan span : links.getSpans(0, links.length(), URLSpan.class)) {
                    links.setSpan(new HyperLink(span.getURL()), links.getSpanStart(span), links.getSpanEnd(span),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    links.removeSpan(span);
                }
                mText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            mText.setText(links);
        } else {
            mText.setText(text);
        }
    }

    private class HyperLink extends URLSpan {
        HyperLink(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            mSdk.mIUserHyperLink.setHyperlinkInfo(getURL());
        }
    }

    private void requestSave(CUSTOM_TYPE type) {
        Intent intent = mSdk.mIUserCustomActivity == null || (type == CUSTOM_TYPE.SAVE && mHasFile) ? null
                : mSdk.mIUserCustomActivity.getCustomActivity(type);
        if (intent != null) {
            mPendingSave = type;
            mActivity.startActivityForResult(intent, REQUEST_CUSTOM_ACTIVITY);
        } else if (type == CUSTOM_TYPE.SAVE) {
            save(mPath, type);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INSERT_IMAGE && resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra("extra_filename") != null) {
            int at = Math.max(mText.getSelectionStart(), 0);
            String line = "[image: " + new File(data.getStringExtra("extra_filename")).getName() + "]\n";
            mText.getText().insert(at, at > 0 && mText.getText().charAt(at - 1) != '\n' ? "\n" + line : line);
        }
        if (requestCode != REQUEST_CUSTOM_ACTIVITY || mPendingSave == null)
            return;
        CUSTOM_TYPE type = mPendingSave;
        mPendingSave = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("key_new_file") != null)
            save(data.getStringExtra("key_new_file"), type);
    }

    private void save(String path, CUSTOM_TYPE type) {
        ISecureFile file = mSdk.mISecureFile;
        boolean pdf = type == CUSTOM_TYPE.PDFEXPORT;
        String text = mText.getText().toString();
        file.IsExportPdf(pdf);
        file.prepareFileTransfer(ISecureFile.IFT_MODE.SAVE, path);
        try {
            file.saveFileData(path, pdf ? toPdf(text) : toDocument(path, text), true);
        } catch (IOException e) {
            file.onError(path);
        }
        file.endFileTransfer(ISecureFile.IFT_MODE.SAVE, path);
        if (!pdf) {
            mPath = path;
            mHasFile = true;
        }
    }

    public boolean onBackPressed() {
        return true;
    }

    public void CloseDocument() {
        mText.setText("");
        mPath = null;
    }

    private static String toText(byte[] data) throws IOException {
        if (!isZip(data))
            return new String(data, StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (!MAIN_PART.matcher(entry.getName().replaceFirst("\\.xml$", "")).matches())
                continue;
            Matcher m = TEXT.matcher(new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
            boolean lineOpen = false;
            while (m.find()) {
                if (m.group(1) != null) {
                    text.append(StringEscapeUtils.unescapeXml(m.group(1)));
                    lineOpen = true;
                } else if (lineOpen) {
                    text.append('\n');
                    lineOpen = false;
                }
            }
        }
        return text.toString().replaceFirst("\n$", "");
    }

    private static boolean isZip(byte[] data) {
        return data.length > 3 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4;
    }

    private static byte[] toDocument(String path, String text) throws IOException {
        if (!path.matches("(?i).*\\.(docx|xlsx|pptx)(\\.xen)?$"))
            return text.getBytes(StandardCharsets.UTF_8);
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\n", -1))
            body.append("<w:p><w:r><w:t xml:space=\"preserve\">").append(StringEscapeUtils.escapeXml10(line))
                    .append("</w:t></w:r></w:p>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
        putEntry(zip, "[Content_Types].xml", head
                + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                + "<Override PartName=\"/word/document.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/></Types>");
        putEntry(zip, "_rels/.rels", head
                + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/></Relationships>");
        putEntry(zip, "word/document.xml", head
                + "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                + body + "</w:body></w:document>");
        zip.close();
        return bytes.toByteArray();
    }

    private static void putEntry(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static byte[] toPdf(String text) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 50 800 Td 14 TL");
        for (String line : text.split("\n", -1))
            content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj T*");
        content.append(" ET");
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
                "<</Length " + content.length() + ">>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
