/*
 * Builds the personalised content of the document cover-page templates from cached policy values
 * and localized strings. validateLanguage and setPolicyBasedData keep five static fields in step
 * with the current policy and language resource. When a cached value changes, they mark every
 * template type invalid through invalidateTemplates. updateWrapper later fills placeholders in a
 * freshly extracted template and writes the logo. updateBeaconUrlInFile runs on each per-document
 * copy, and createPdfWrapper feeds the same cached values to the PDF cover page.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

class NgdsTemplateDynamicUpdater {
    // sDdpsl* values are for caching the last used policy values to prevent unnecessary template updates
    private static String sDdpslLink = "";
    private static String sDdpslBeaconUrl = "";
    private static String sDdpslEula = "";
    private static String sLogo = "";
    /**
     * Stays null until the first policy load; setPolicyBasedData fills it so the comparison in
     * validateLanguage has a baseline.
     */
    private static String sCurrentLanguageRes;

    /**
     * On the first call, loads the policy values before the language check. Any failure there is
     * swallowed, leaving sCurrentLanguageRes null, so the comparison below then differs and forces
     * invalidation.
     */
    static void validateLanguage() {
        // The string resource read here resolves from the active resource set, so comparing it
        // with the cached one detects a switch to another set.
        String newLanguageRes = SdkSession.getAppContext().getString(R.string.res_values_name);
        try {
            if (sCurrentLanguageRes == null) {
                BasePolicyProvider policyProvider = SdkSession.getSdkSession().getPolicyProvider();
                setPolicyBasedData(
                        policyProvider.getNgdsTemplateLink(),
                        policyProvider.getNgdsTemplateBeaconUrl(),
                        policyProvider.getNgdsTemplateEula(),
                        policyProvider.getNgdsTemplateLogo()
                );
            }
        } catch (Throwable ignored) {}

        // If it is unchanged, nothing is invalidated. After a first successful policy load the two
        // names match, because setPolicyBasedData cached this same value.
        if (!newLanguageRes.equalsIgnoreCase(sCurrentLanguageRes)) {
            sCurrentLanguageRes = newLanguageRes;
            invalidateTemplates();
        }
    }

    /**
     * Requires a template already extracted into wrapperDir. It fills placeholders in each listed
     * file through updateFile, then overwrites the logo file with decoded bytes.
     */
    static void updateWrapper(File wrapperDir, NgdsFileType fileType) throws IOException {
        for (String relPath : fileType.getWrapperFilesRelativePath()) {
            updateFile(new File(wrapperDir.getAbsolutePath() + relPath));
        }
        // Opened before the try, so a failure to create the file propagates directly while the
        // finally block only covers the write.
        FileOutputStream imageOs = new FileOutputStream(wrapperDir + fileType.getLogoPath());

        try {
            IOUtils.write(getImageDecodedString(false), imageOs);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            throw new IOException(throwable.getMessage());
        } finally {
            IOUtils.closeQuietly(imageOs);
        }
    }

    /**
     * Only a logo given as a JPEG data URI is decoded, from the text after the prefix. Any other
     * value, including an empty one, yields null for the PDF path or a fixed embedded Base64 value
     * for Office templates.
     */
    private static byte[] getImageDecodedString(boolean isPdf) {
        byte[] imageDecodedString;
        if (sLogo.startsWith("data:image/jpeg;base64,")) {
            imageDecodedString = Base64.decode(sLogo.substring("data:image/jpeg;base64,".length()), 0);
        } else {
            if (isPdf) {
                imageDecodedString = null;
            } else {
                imageDecodedString = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", 0);
            }
        }
        return imageDecodedString;
    }

    /**
     * Runs on each per-document copy rather than on the cached template, so every wrapper gets its
     * own tracking id in %DDPSLBEACON%.
     */
    static void updateBeaconUrlInFile(String wrapperPath, NgdsFileType fileType, String beaconTrackingId) throws IOException {
        String url;
        if (SdkSession.isSaasServer()) {
            BaseAuthProvider saasAuth = SdkSession.getSdkSession().getAuthProvider();

            url = String.format("http://%1$s/beacon/ping/%2$s?tenantName=%3$s",
                    saasAuth.getServerUrl().replaceAll("https://", "").replaceAll("http://", ""),
                    beaconTrackingId,
                    saasAuth.getTenantName()
            );
        } else {
            // With no configured URL the file is left untouched, placeholder included.
            if (SdkUtils.isEmptyOrNull(sDdpslBeaconUrl)) {
                return;
            }
            // The slash check avoids doubling it: both srv/ and srv give srv/beacon/ping/abc.
            url = sDdpslBeaconUrl + (sDdpslBeaconUrl.endsWith("/") ? "" : "/") + "beacon/ping/" + beaconTrackingId;
        }

        File docFile = new File(wrapperPath + fileType.getBeaconFilePath());
        FileInputStream fileIs = new FileInputStream(docFile);
        String docText = IOUtils.toString(fileIs, Charset.defaultCharset());
        IOUtils.closeQuietly(fileIs);

        docText = docText.replaceAll("%DDPSLBEACON%", url);

        FileOutputStream fileOs = new FileOutputStream(docFile);
        try {
            IOUtils.write(docText, fileOs, Charset.defaultCharset());
        } finally {
            IOUtils.closeQuietly(fileOs);
        }
    }

    /**
     * Normalises each input: null becomes empty, and the link, beacon URL and EULA are XML 1.1
     * escaped, for example a&b becomes a&amp;b. Each result is compared with the cache before
     * overwriting it. A difference in letter case alone does not set updateFiles.
     */
    static void setPolicyBasedData(String installLink, String beaconUrl, String eulaText, String base64EncodedImage) {
        if (sCurrentLanguageRes == null) {
            sCurrentLanguageRes = SdkSession.getAppContext().getString(R.string.res_values_name);
        }

        if (installLink == null) {
            installLink = "";
        }
        installLink = StringEscapeUtils.escapeXml11(installLink);
        boolean updateFiles = !NgdsTemplateDynamicUpdater.sDdpslLink.equalsIgnoreCase(installLink);
        NgdsTemplateDynamicUpdater.sDdpslLink = installLink;

        if (beaconUrl == null) {
            // In SaaS mode a missing URL is stored as the same unfilled format pattern; otherwise
            // it is empty, which makes updateBeaconUrlInFile skip on-prem.
            beaconUrl = SdkSession.getSdkSession().getApiProvider().isSaas() ?
                    "http://%1$s/beacon/ping/%2$s?tenantName=%3$s" : "";

        }
        beaconUrl = StringEscapeUtils.escapeXml11(beaconUrl);
        updateFiles = updateFiles || !NgdsTemplateDynamicUpdater.sDdpslBeaconUrl.equalsIgnoreCase(beaconUrl);
        NgdsTemplateDynamicUpdater.sDdpslBeaconUrl = beaconUrl;

        if (eulaText == null) {
            eulaText = "";
        }
        eulaText = StringEscapeUtils.escapeXml11(eulaText);
        updateFiles = updateFiles || !NgdsTemplateDynamicUpdater.sDdpslEula.equalsIgnoreCase(eulaText);
        NgdsTemplateDynamicUpdater.sDdpslEula = eulaText;

        if (base64EncodedImage == null) {
            base64EncodedImage = "";
        }
        // The logo is compared raw, since it is decoded later rather than embedded as text.
        updateFiles = updateFiles || !NgdsTemplateDynamicUpdater.sLogo.equalsIgnoreCase(base64EncodedImage);
        NgdsTemplateDynamicUpdater.sLogo = base64EncodedImage;

        if (updateFiles) {
            invalidateTemplates();
        }
    }

    /**
     * Rewrites one template file in place using the platform default charset for both reading and
     * writing. Placeholders for the mode not in use are replaced with empty text, so none of them
     * survive into the output.
     */
    private static void updateFile(File indexFile) throws IOException {
        Context appContext = SdkSession.getAppContext();

        FileInputStream fileIs = new FileInputStream(indexFile);
        String docText = IOUtils.toString(fileIs, Charset.defaultCharset());
        IOUtils.closeQuietly(fileIs);

        boolean isSaas = SdkSession.isSaasServer();
        docText = docText.replaceAll("%DDPSLWARN%", appContext.getString(R.string.coverpage_default_warn));
        docText = docText.replaceAll("%DDPSLINST%", isSaas ?
                appContext.getString(R.string.coverpage_default_inst_saas) : appContext.getString(R.string.coverpage_default_inst_on_prem));

        // In this branch the API provider must be a SaasApiProvider, or the casts here and at the
        // link below throw ClassCastException.
        if (isSaas) {
            docText = docText.replaceAll("%DDPSLINSTALLIDTEXT%", appContext.getString(R.string.coverpage_default_inst_saas_tenant_info));
            docText = docText.replaceAll("%DDPSLINSTALLID%", ((SaasApiProvider) SdkSession.getSdkSession().getApiProvider()).getInstallId());
            // The %25-suffixed form, where the closing percent sign is URL-encoded, must be
            // replaced before the plain form. Otherwise the plain match would consume its prefix
            // and leave a stray 25.
            docText = docText.replaceAll("%DDPSLREGTEXT%", "").replaceAll("%DDPSLREGLINK%25", "").replaceAll("%DDPSLREGLINK%", "");
            docText = docText.replaceAll("%DDPSLWEBPORTALTEXT%", "").replaceAll("%DDPSLWEBPORTALLINK%", "");
        } else {
            docText = docText.replaceAll("%DDPSLINSTALLIDTEXT%", "").replaceAll("%DDPSLINSTALLID%", "");

            String server = SdkUtils.getServerName();
            docText = docText.replaceAll("%DDPSLREGTEXT%", appContext.getString(R.string.coverpage_registration_text));
            docText = docText.replaceAll("%DDPSLREGLINK%25", server).replaceAll("%DDPSLREGLINK%", server);
            if (!DdgMobilePolicy.getWebPortalURLOnPrem().isEmpty()) {
                docText = docText.replaceAll("%DDPSLWEBPORTALTEXT%", "To access the Data Guardian Web Portal:"); // TODO: Needs translated
            } else {
                docText = docText.replaceAll("%DDPSLWEBPORTALTEXT%", "");
            }
            docText = docText.replaceAll("%DDPSLWEBPORTALLINK%", DdgMobilePolicy.getWebPortalURLOnPrem());
        }

        docText = docText.replaceAll("%DDPSLFOOTERMSG%", appContext.getString(R.string.coverpage_default_footer_msg));

        String link = isSaas ?
                ((SaasApiProvider) SdkSession.getSdkSession().getApiProvider()).getCoverPageServerLink() :
                NgdsTemplateDynamicUpdater.sDdpslLink;
        docText = docText.replaceAll("%DDPSLLINK%25", link).replaceAll("%DDPSLLINK%", link);

        try {
            // quoteReplacement keeps $ and backslashes in the EULA literal. If anything throws,
            // the placeholder is blanked rather than left in place.
            docText = docText.replaceAll("%DDPSLEULA%", Matcher.quoteReplacement(NgdsTemplateDynamicUpdater.sDdpslEula));
        } catch (Throwable ignored) {
            docText = docText.replaceAll("%DDPSLEULA%", "");
        }

        docText = docText.replaceAll("%DDPSLCLIENTTEXT%", appContext.getString(R.string.coverpage_default_client_text));
        docText = docText.replaceAll("%DDPSLWINCLIENTTEXT%", appContext.getString(R.string.coverpage_default_win_client_text));
        docText = docText.replaceAll("%DDPSLWINCLIENTLINK%25", appContext.getString(R.string.coverpage_default_win_client_link));
        docText = docText.replaceAll("%DDPSLWINCLIENTLINK%", appContext.getString(R.string.coverpage_default_win_client_link));

        docText = docText.replaceAll("%DDPSLIOSCLIENTTEXT%", appContext.getString(R.string.coverpage_default_ios_client_text));
        docText = docText.replaceAll("%DDPSLIOSCLIENTLINK%25", appContext.getString(R.string.coverpage_default_ios_client_link));
        docText = docText.replaceAll("%DDPSLIOSCLIENTLINK%", appContext.getString(R.string.coverpage_default_ios_client_link));

        docText = docText.replaceAll("%DDPSLANDCLIENTTEXT%", appContext.getString(R.string.coverpage_default_and_client_text));
        docText = docText.replaceAll("%DDPSLANDCLIENTLINK%25", appContext.getString(R.string.coverpage_default_and_client_link));
        docText = docText.replaceAll("%DDPSLANDCLIENTLINK%", appContext.getString(R.string.coverpage_default_and_client_link));

        FileOutputStream fileOs = new FileOutputStream(indexFile);
        try {
            IOUtils.write(docText, fileOs, Charset.defaultCharset());
        } finally {
            IOUtils.closeQuietly(fileOs);
        }
    }

    /**
     * Marks all six Office types and the PDF template stale; createNgdsTemplate re-extracts a type
     * on its next request.
     */
    private static void invalidateTemplates() {
        NgdsFileType.DOCX.setInvalid(true);
        NgdsFileType.XLSX.setInvalid(true);
        NgdsFileType.PPTX.setInvalid(true);
        NgdsFileType.DOCM.setInvalid(true);
        NgdsFileType.XLSM.setInvalid(true);
        NgdsFileType.PPTM.setInvalid(true);
        PdfCoverPage.invalidateTemplate();
    }

    /**
     * The logo is passed as null unless it is a JPEG data URI. An IOException yields false instead
     * of propagating.
     */
    public static boolean createPdfWrapper(String destFilePath) {
        try {
            PdfCoverPage.create(destFilePath, sDdpslEula, SdkSession.isSaasServer() ?
                    ((SaasApiProvider) SdkSession.getSdkSession().getApiProvider()).getCoverPageServerLink() : sDdpslLink,
                    getImageDecodedString(true));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
