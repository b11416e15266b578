package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;

/**
 *
 * This class is responsible for Cover Page Template.
 *
 */
class PdfCoverPage {
    private static final String TAG = "PdfCoverPage";
    private static File sCoverPageTemplateFile;
    private static String sCoverPageXRefOffset;

    private static String getDefaultTemplatePath() {
        return SdkSession.getNgdsWorkDir() + "/pdf20cover/pdf20coverDefault.pdf";
    }

    private static File getDefaultTemplate() {
        // The File is cached from the work dir at first use and is not refreshed if the work dir
        // changes; invalidateTemplate leaves it in place.
        if (sCoverPageTemplateFile == null)
            sCoverPageTemplateFile = new File(getDefaultTemplatePath());
        return sCoverPageTemplateFile;
    }

    /**
     * This Method is used to get cover length
     *
     * @return long. Length of the cover page
     */
    public static long getTemplateLength() {
        // File.length() is 0 while the template has not been created yet.
        return getDefaultTemplate().length();
    }

    /**
     * Invalidates (deletes) the default cover page template.
     */
    public static void invalidateTemplate() {
        new File(getDefaultTemplatePath()).delete();
        // Clears the cached offset so the next call re-reads it from the rebuilt template.
        sCoverPageXRefOffset = null;
    }

    /**
     * Retrieves the xref offset for the cover page
     */
    public static String getCoverPageXRefOffset() {
        // A failed read leaves the cache null, so null is returned and the next call tries again.
        if (sCoverPageXRefOffset == null) {
            try {
                ReversedLinesFileReader revFileReader = new ReversedLinesFileReader(getDefaultTemplate(), 128, "UTF-8");
                // the offset is on the second-to-last line of the template
                revFileReader.readLine();
                sCoverPageXRefOffset = revFileReader.readLine();
                revFileReader.close();
            } catch (IOException e) {
                AppLogger.errorLog(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
        return sCoverPageXRefOffset;
    }

    /**
     * This Method is used to create the cover page for pdf 20
     *
     * @param fileName  : Name of the cover page pdf file
     * @param notice    : Disclaimer text to be displayed in the cover page
     * @param emailBody : First link rendered on the instructions page
     * @param bmapBytes : Cover page image byte array
     * @throws IOException
     */
    public static void create(String fileName, String notice, String emailBody, byte[] bmapBytes) throws IOException {
        // validate the language.
        NgdsTemplateDynamicUpdater.validateLanguage();
        // create a new default template if none exists in ngds work dir.
        if (!getDefaultTemplate().exists()) {
            File workDir = new File(SdkSession.getNgdsWorkDir(), "pdf20cover");
            if (!workDir.exists()) {
                FileUtils.forceMkdir(workDir);
            }
            // create the wrapper template for the first time.
            createWrapperTemplate(notice, emailBody, bmapBytes);
        }
        // copyFile overwrites an existing file at fileName.
        FileUtils.copyFile(getDefaultTemplate(), new File(fileName));
    }

    /**
     * This Method is used to create the cover page template from the image
     *
     * @param notice    : Disclaimer text to be displayed in the cover page
     * @param emailBody : First link rendered on the instructions page
     * @param bmapBytes : Cover page image byte array
     * @throws IOException
     */
    private static void createWrapperTemplate(String notice, String emailBody, byte[] bmapBytes) throws IOException {
        Context context = SdkSession.getAppContext();
        PDDocument doc = new PDDocument();
        // Create a new page0
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        PDPageContentStream contentStream = new PDPageContentStream(doc, page);
        // Create a new page1
        PDPage pageWebPortalLink = new PDPage(PDRectangle.A4);
        PDPageContentStream content1Stream = new PDPageContentStream(doc, pageWebPortalLink);
        PDRectangle rect = page.getMediaBox();
        float y_start = rect.getHeight();
        float y = y_start;

        float rightJustification = 30.0f;
        float pageWidth = rect.getWidth();
        float pageHeight = rect.getHeight();
        // Leaves 214pt above the image's bottom edge; on A4 (841.89pt tall) the 144pt image spans
        // 627.89 to 771.89.
        y -= 214;
        Log.d(TAG, "Page width,height : " + pageWidth + " , " + pageHeight);

        PDFont font = null;
        // get the fonts from assets
        String resourceName = context.getString(R.string.res_values_name);
        String assetFileName;
        // The font must contain glyphs for every string drawn with it; PDFBox throws when showText
        // meets a character the font cannot encode, so these locales get their own font.
        if ("values-ja".equalsIgnoreCase(resourceName)) {
            assetFileName = "JAPANESE.TTF";
        } else if ("values-ko".equalsIgnoreCase(resourceName)) {
            assetFileName = "KOREAN.TTF";
        } else {
            assetFileName = "ROBOTO.TTF";
        }
        AssetManager asset = context.getAssets();
        InputStream is = asset.open(assetFileName);
        font = PDType0Font.load(doc, is);
        // Render the image specified by user
        if (bmapBytes != null) {
            try {
                InputStream imgin = new ByteArrayInputStream(bmapBytes);
                PDImageXObject pdImage = JPEGFactory.createFromStream(doc, imgin);
                final int COVERPAGE_IMAGE_WIDTH = 144;
                final int COVERPAGE_IMAGE_HEIGHT = 144;
                // The image is drawn scaled to 144x144.
                float displayWidth = COVERPAGE_IMAGE_WIDTH;
                float displayHeight = COVERPAGE_IMAGE_HEIGHT;
                // Centred; on A4 x = (595.28 - 144) / 2 ≈ 225.64, and the same spot is used on
                // page0 and the instructions page.
                float x = (pageWidth - displayWidth) / 2;
                if (x <= 0) x = 0;
                contentStream.drawImage(pdImage, x, y, displayWidth, displayHeight);
                content1Stream.drawImage(pdImage, x, y, displayWidth, displayHeight);
                Log.d(TAG, "Image width,height : " + pdImage.getWidth() + " , " + pdImage.getHeight());
                Log.d(TAG, "Image displayed at : " + x + " , " + y);
            } catch (Throwable e) {
                // the image is optional; the template is created without it
            }
        }
        // Render the default warning for all users.
        String warningMsg = context.getString(R.string.coverpage_default_warn);
        float fontSize = 24;
        // getStringWidth is in thousandths of the font size; 10000 units at 24pt is 240pt.
        float widthOfDefaultMsg = font.getStringWidth(warningMsg) * fontSize / 1000.0f;
        y -= 20;
        float x = (pageWidth - widthOfDefaultMsg) / 2;
        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.setTextMatrix(Matrix.getTranslateInstance(x, y));
        contentStream.showText(warningMsg);
        contentStream.endText();
        Log.d(TAG, "Warning Text displayed at : " + x + " , " + y);

        // Render the EULA text
        PDPageContentStream content2Stream = null;
        if (notice != null && notice.length() > 0) {
            fontSize = 11;
            // 1.2 × 11 = 13.2pt between baselines.
            float leading = 1.2f * fontSize;
            // the EULA starts 60pt below the warning line
            float eulaY = y - 60;
            contentStream.beginText();
            contentStream.setFont(font, fontSize);
            contentStream.newLineAtOffset(rightJustification, eulaY);
            // Split the EULA Text to fit the page width with the specified spacing
            float containerWidth = pageWidth - 60;
            List<String> txtLines = splitLines(notice, font, fontSize, containerWidth);
            Log.d(TAG, "EULA Text number of lines " + txtLines.size());
            // if all the lines cannot fit in page0, continue on an additional page.
            if (((txtLines.size() * leading) > (eulaY - 51))) {
                PDPage pageEulaOverflow = new PDPage(PDRectangle.A4);
                doc.addPage(pageEulaOverflow);
                content2Stream = new PDPageContentStream(doc, pageEulaOverflow);
                content2Stream.beginText();
                content2Stream.setFont(font, fontSize);
                content2Stream.newLineAtOffset(rightJustification, y_start - 40);
            }
            for (String line : txtLines) {
                eulaY -= leading;
                // if line fits in page0, then render in page0.
                if (eulaY >= 51) {
                    contentStream.showText(line);
                    contentStream.newLineAtOffset(0, -leading);
                } else {
                    // if not render on the additional page.
                    if (content2Stream != null) {
                        content2Stream.showText(line);
                        content2Stream.newLineAtOffset(0, -leading);
                    }
                }
            }
            contentStream.endText();
            if (content2Stream != null) {
                content2Stream.endText();
            }
            Log.d(TAG, "EULA Text displayed at : " + rightJustification + " , " + eulaY);
        }
        // Pages appear in the order they are added: cover page, optional EULA overflow page, then
        // this instructions page, so this add must follow the EULA block.
        doc.addPage(pageWebPortalLink);
        // Render the footer text
        int footerFontSize = 10;
        String footerText = context.getString(R.string.coverpage_default_footer_msg);
        float widthOfFooterMsg = font.getStringWidth(footerText) * footerFontSize / 1000.0f;
        // Right-aligned 30pt from the right edge with the baseline at 40; the same x is reused on
        // every page that gets the footer.
        x = pageWidth - widthOfFooterMsg - 30;
        contentStream.beginText();
        contentStream.setFont(font, footerFontSize);
        contentStream.setTextMatrix(Matrix.getTranslateInstance(x, 40));
        contentStream.showText(footerText);
        contentStream.endText();
        // render on the additional EULA page.
        if (content2Stream != null) {
            content2Stream.beginText();
            content2Stream.setFont(font, footerFontSize);
            content2Stream.setTextMatrix(Matrix.getTranslateInstance(x, 40));
            content2Stream.showText(footerText);
            content2Stream.endText();
        }
        content1Stream.beginText();
        content1Stream.setFont(font, footerFontSize);
        content1Stream.setTextMatrix(Matrix.getTranslateInstance(x, 40));
        content1Stream.showText(footerText);
        content1Stream.endText();

        Log.d(TAG, "Footer Text displayed at : " + x + " , " + 40.0f);
        //render all the text in page 1.
        String[] txt;
        String[] links;

        boolean saasServer = SdkSession.isSaasServer();
        if (saasServer) {
            txt = new String[]{
                    context.getString(R.string.coverpage_default_inst_saas),
                    context.getString(R.string.coverpage_default_inst_saas_tenant_info),
                    ((SaasApiProvider) SdkSession.getSdkSession().getApiProvider()).getInstallId(),
                    context.getString(R.string.coverpage_default_client_text),
                    context.getString(R.string.coverpage_default_win_client_text),
                    context.getString(R.string.coverpage_default_ios_client_text),
                    context.getString(R.string.coverpage_default_and_client_text),
            };
            links = new String[]{
                    emailBody,
                    "",
                    "",
                    "",
                    context.getString(R.string.coverpage_default_win_client_link),
                    context.getString(R.string.coverpage_default_ios_client_link),
                    context.getString(R.string.coverpage_default_and_client_link),
            };
        } else {
            txt = new String[]{
                    context.getString(R.string.coverpage_default_inst_on_prem),
                    context.getString(R.string.coverpage_web_portal_on_prem_text),
                    context.getString(R.string.coverpage_default_client_text),
                    context.getString(R.string.coverpage_default_win_client_text),
                    context.getString(R.string.coverpage_default_ios_client_text),
                    context.getString(R.string.coverpage_default_and_client_text),
                    context.getResources().getString(R.string.coverpage_registration_text),
            };
            links = new String[]{
                    emailBody,
                    DdgMobilePolicy.getWebPortalURLOnPrem(),
                    "",
                    context.getString(R.string.coverpage_default_win_client_link),
                    context.getString(R.string.coverpage_default_ios_client_link),
                    context.getString(R.string.coverpage_default_and_client_link),
                    SdkUtils.getServerName(),
            };
        }

        int linkSpacingY = 60;
        int nonLinkSpacingY = 40;
        int fontSizeLink = 11;
        float lineSpacingY = 1.2f * fontSizeLink;
        List<Float> txtBottoms = new ArrayList<>();
        int linkCounter = 0;

        // On this page y continues from the warning baseline, not from eulaY; on A4 it starts at
        // 841.89 - 214 - 20 = 607.89, 20pt below the image.
        for (int i = 0; i < txt.length; i++) {
            String text = txt[i];
            if (!TextUtils.isEmpty(text)) {
                content1Stream.beginText();
                content1Stream.setFont(font, fontSizeLink);
                content1Stream.newLineAtOffset(rightJustification, y);
                //split large text to fit in the page and avoid cropping
                List<String> txtLines = null;
                if (!saasServer || (linkCounter != 1 && linkCounter != 3)) {
                    // SaaS left-aligns entries 0, 1 and 3; on-prem left-aligns entries 0, 2 and 6.
                    // All other entries are centered.
                    if (linkCounter != 0 && !((!saasServer && linkCounter == 2) || (!saasServer && linkCounter == 6))) {
                        //render text in a single line when length fits in the page.
                        widthOfDefaultMsg = font.getStringWidth(text) * fontSizeLink / 1000.0f;
                        x = (pageWidth - widthOfDefaultMsg) / 2;
                        content1Stream.setTextMatrix(Matrix.getTranslateInstance(x, y));
                        content1Stream.showText(text);
                    } else {
                        //split the lines and render them left-aligned.
                        float containerWidth = pageWidth - 60;
                        txtLines = splitLines(text, font, fontSizeLink, containerWidth);
                        for (String line : txtLines) {
                            content1Stream.showText(line);
                            content1Stream.newLineAtOffset(0, -lineSpacingY);
                            y -= lineSpacingY;
                        }
                    }
                } else {
                    float containerWidth = pageWidth - 60;
                    txtLines = splitLines(text, font, fontSizeLink, containerWidth);
                    for (String line : txtLines) {
                        content1Stream.showText(line);
                        content1Stream.newLineAtOffset(0, -lineSpacingY);
                        y -= lineSpacingY;
                    }
                }
                txtBottoms.add(y);
                // Each entry's last baseline is kept in txtBottoms so the link loop can draw its
                // link 18pt under it; entries with a link leave 60pt instead of 40pt for that
                // extra line.
                y -= (links[linkCounter].isEmpty()) ? nonLinkSpacingY : linkSpacingY;
                content1Stream.endText();
                linkCounter++;
            }
        }
        // Create clickable links with the specified links for clarity.
        linkCounter = 0;
        for (String link : links) {
            if (link != null && link.length() > 0) {
                PDAnnotationLink txtLink = new PDAnnotationLink();
                //Setting the border style
                PDBorderStyleDictionary borderUL = new PDBorderStyleDictionary();
                borderUL.setStyle(PDBorderStyleDictionary.STYLE_UNDERLINE);
                txtLink.setBorderStyle(borderUL);
                txtLink.setColor(new PDColor(new float[]{0, 0, 1}, PDDeviceRGB.INSTANCE));
                //Setting the text color to blue.
                content1Stream.setNonStrokingColor(new PDColor(new float[]{0, 0, 1}, PDDeviceRGB.INSTANCE));

                PDActionURI action = new PDActionURI();
                action.setURI(link);
                txtLink.setAction(action);

                // constrain link over 1 line strictly.
                float wLinkLimit = pageWidth - 60;
                // Only the drawn label is shortened with "..."; the URI keeps the full link.
                String constainLink = fitToSingleLine(link, font, fontSizeLink, wLinkLimit);
                float wLink = font.getStringWidth(constainLink) * fontSizeLink / 1000.0f;
                // txtBottoms is indexed by position in links, so txt and links must be parallel
                // arrays of equal length with every txt entry non-empty; otherwise the link
                // positions no longer line up with their entries.
                y = txtBottoms.get(linkCounter) - 18;
                x = (pageWidth - wLink) / 2;
                content1Stream.beginText();
                content1Stream.setFont(font, fontSizeLink);
                content1Stream.setTextMatrix(Matrix.getTranslateInstance(x, y));
                content1Stream.showText(constainLink);
                content1Stream.endText();

                //Specifying the coordinates for clickable link.
                txtLink.setRectangle(new PDRectangle(x, y - 2, wLink, 10));
                pageWebPortalLink.getAnnotations().add(txtLink);
            }
            linkCounter++;
        }
        // Make sure that the content stream is closed:
        contentStream.close();
        content1Stream.close();
        if (content2Stream != null) {
            content2Stream.close();
        }
        // save the cover page to a default location so that further calls to create cover page
        // don't need to create template.
        doc.save(new File(getDefaultTemplatePath()));
        doc.close();
    }

    /**
     * Returns txt unchanged when it fits; otherwise binary-searches a prefix length so that prefix
     * plus "..." stays within allowedWidth, keeping only prefixes that were measured within the
     * width.
     */
    private static String fitToSingleLine(String txt, PDFont font, float fontSize, float allowedWidth) throws IOException {
        if ((font.getStringWidth(txt) * fontSize / 1000.0f) <= allowedWidth) return txt;
        float widthOfEllipses = (font.getStringWidth("...") * fontSize / 1000.0f);
        float availableWidth = allowedWidth - widthOfEllipses;
        int low = 0;
        int high = txt.length();
        // longest prefix length found so far that fits together with the ellipses
        int fit = 0;
        float endWidth = 0f;
        do {
            int pos = (low + high) / 2;
            endWidth = (font.getStringWidth(txt.substring(0, pos)) * fontSize / 1000.0f);
            if (endWidth > availableWidth) {
                high = pos - 1;
            } else {
                low = pos + 1;
                fit = pos;
            }
        } while (low < high);
        txt = txt.substring(0, fit) + "...";
        return txt;
    }


    /**
     * Greedy wrapper: a break is first tried at the first space after index 40, then at each
     * following space until the width is exceeded; an empty string gives an empty list and text
     * with no later space is measured whole.
     */
    private static List<String> splitLines(String txt, PDFont font, float fontSize, float allowedWidth) throws IOException {
        List<String> txtLines = new ArrayList<>();
        int start = 0;
        int end;
        // A character count, not points.
        int minWidth = 40;
        end = start + minWidth;
        while (txt.length() > 0) {
            String tmp = null;
            end = txt.indexOf(' ', end + 1);
            if (end < 0) {
                end = txt.length();
            }
            tmp = txt.substring(0, end);
            float width = (font.getStringWidth(tmp) * fontSize / 1000.0f);
            if (width > allowedWidth) {
                // Estimates the cut by scaling: a 120-char candidate 600pt wide with 535.28pt
                // allowed cuts near index 107, then backs up at most 5 chars to a space.
                String remaining = getSubStringWithLastSpace(tmp, (int) (tmp.length() / width * allowedWidth), 5);
                txtLines.add(remaining);
                // Trimmed so the next line does not start with the space left at the cut.
                txt = txt.substring(remaining.length()).trim();
                start = 0;
                end = start + minWidth;
            } else if (end == txt.length()) {
                txtLines.add(txt);
                txt = "";
                break;
            }
        }
        return txtLines;
    }

    /**
     * method to help get the sub-string with an intact word instead of a cut word.
     *
     * @param txt            string to be split
     * @param splitIndex     index of possible cut
     * @param maxTrimBackPos maximum number of characters allowed to scroll back beyond cut
     * @return the string with no cutting of a word from right
     */
    private static String getSubStringWithLastSpace(final String txt, int splitIndex, int maxTrimBackPos) {
        // splitIndex must be below txt.length(); only a cut landing on a letter or digit is moved,
        // and the space itself is left out of the result.
        char charOfSplitIndex = txt.charAt(splitIndex);
        if (Character.isLetterOrDigit(charOfSplitIndex)) {
            for (int i = splitIndex - 1, charIndex = 1; i >= 0 && charIndex <= maxTrimBackPos; i--, charIndex++) {
                char currentChar = txt.charAt(i);
                if (currentChar == ' ') {
                    // "hello world" split at 8 ('r') finds the space 3 back and returns "hello";
                    // with no space within maxTrimBackPos the word is cut at splitIndex.
                    splitIndex -= charIndex;
                    break;
                }
            }
        }
        return txt.substring(0, splitIndex);
    }
}
