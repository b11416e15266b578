/*
 * Builds and checks the integrity records of an extracted document directory. Generation writes
 * docProps/metadata.xml from a bundled template, then computes three HMAC-SHA256 digests, each
 * Base64-encoded without line wraps: one over docProps/metadata.xml, one over ddp/ddpfile.xen, and
 * one over every other regular file in sorted path order. It then fills these and the key id into
 * the bundled hmac.xml template and writes the result to docProps/hmac.xml. Validation takes that
 * hmac.xml as a parsed nested map, recomputes the same digests and maps the first missing value or
 * mismatch to a numeric Response code. Both templates are read once from the app assets and cached
 * in static fields.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

class HmacHelper {

    private static final String TAG = "HmacHelper";
    /**
     * Cached text of the asset ngds/hmac.xml with its placeholder tokens; an empty string means
     * not yet loaded, so initialize fills it on first use.
     */
    private static String sHmacBaseContent = "";
    /**
     * Cached text of ngds/metadata.xml; it stays empty if loading failed, and createMetadataFile
     * then writes an empty file.
     */
    private static String sMetadataBaseContent = "";

    /**
     * Synchronized so concurrent first callers load the asset only once; the emptiness check is
     * repeated inside because callers test it before taking the lock. An IOException from opening
     * or reading the asset propagates to the caller.
     */
    private synchronized static void initialize() throws IOException {
        if (sHmacBaseContent.isEmpty()) {
            sHmacBaseContent = IOUtils.toString(SdkSession.getAppContext().getAssets().open("ngds/hmac.xml"),
                    Charset.defaultCharset());
        }
    }

    /**
     * Same lazy load for the metadata template, but failures are swallowed, leaving the cache
     * empty so that a later call tries again.
     */
    private synchronized static void initializeMetadata() {
        try {
            if (sMetadataBaseContent.isEmpty()) {
                sMetadataBaseContent = IOUtils.toString(SdkSession.getAppContext().getAssets().open("ngds/metadata.xml"),
                        Charset.defaultCharset());
            }
        } catch (IOException e) {
            /* Don't log. */
        }
    }

    /**
     * Order matters: the metadata file must exist before its digest is taken, and hmac.xml is
     * written last so no digest covers it. Note the argument mapping: contentHmac here is the
     * ddpfile.xen digest and fills the DDPFILE_HMAC slot, while externalHmac fills CONTENT_HMAC,
     * which matches how validateHmacForPOD compares them.
     */
    static void generateHmac(final String extractedPath, final String keyId, final byte[] keyBytes) throws IOException {
        createMetadataFile(extractedPath);
        String metadataHmac = generateMetadataHmac(extractedPath, keyBytes);
        String contentHmac = generateHmacInternal(extractedPath, keyBytes);
        String externalHmac = generateHmacExternal(extractedPath, keyBytes);
        writeHmacToFile(extractedPath, keyId, contentHmac, externalHmac, metadataHmac);
    }

    /**
     * Writes docProps/metadata.xml with WATERMARK_POLICY replaced by the current on-screen
     * watermark setting, as "true" or "false".
     */
    public static void createMetadataFile(String extractedPath) throws IOException {
        File metadataFile = new File(extractedPath + File.separator + "docProps/metadata.xml");
        if (sMetadataBaseContent.isEmpty()) {
            initializeMetadata();
        }

        final boolean isWatermarkEnbaled = SdkSession.getSdkSession().getPolicyProvider().isOnScreenWatermarkEnabled();

        // An existing file is kept only when watermarking is off; when it is on, the file is
        // rewritten every time so it records true. The docProps directory must already exist, or
        // FileOutputStream throws FileNotFoundException to the caller.
        if (!metadataFile.exists() || isWatermarkEnbaled) {
            FileOutputStream out = new FileOutputStream(metadataFile);
            try {
                IOUtils.write(sMetadataBaseContent.replaceAll("WATERMARK_POLICY", String.valueOf(isWatermarkEnbaled)),
                        out,
                        Charset.defaultCharset());
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
    }

    /**
     * Parses docProps/hmac.xml into a map. It returns null when the file cannot be opened, and
     * readXmlFileAsMap also returns null when reading fails.
     */
    static Map<String, Object> readHmacFileAsMap(String extractedPath) {
        try {
            FileInputStream fis = new FileInputStream(extractedPath + File.separator + "docProps/hmac.xml");
            Map<String, Object> hmacFile = readXmlFileAsMap(fis);
            return hmacFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as readHmacFileAsMap, but for docProps/metadata.xml.
     */
    static Map<String, Object> readMetadataAsMap(String extractedPath) {
        try {
            FileInputStream fis = new FileInputStream(extractedPath + File.separator + "docProps/metadata.xml");
            Map<String, Object> metadataFile = readXmlFileAsMap(fis);
            return metadataFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole stream as text in the platform default charset and passes it to
     * XmlUtils.parseXml. The stream is closed in every case, and null is returned if reading
     * fails.
     */
    public static Map<String, Object> readXmlFileAsMap(InputStream is) {
        Map<String, Object> map = null;
        try {
            String xmlContent = IOUtils.toString(is, Charset.defaultCharset());
            map = XmlUtils.parseXml(xmlContent);
        } catch (IOException e) {
            AppLogger.errorLog(TAG, e.getMessage());
        } finally {
            IOUtils.closeQuietly(is);
        }
        return map;
    }

    /**
     * Returns the key entry under the hmacs element. It returns "" when the map or the hmacs
     * element is missing, because the resulting exception is caught, and null when hmacs has no
     * key entry.
     */
    static String getHmacKey(Map<String, Object> hmacFile) {
        String keyId = "";
        try {
            Map<String, Object> hmacs = getHmacs(hmacFile);
            keyId = (String) hmacs.get("key");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return keyId;
    }

    /**
     * Returns the hmacs element as a map, or null when hmacFile is null or the element is not a
     * map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getHmacs(Map<String, Object> hmacFile) {
        Map<String, Object> hmacs = null;
        try {
            hmacs = ((Map<String, Object>) hmacFile.get("hmacs"));
        } catch (Throwable t) {
            /* Don't log. */
        }
        return hmacs;
    }

    /**
     * Finds the hmac entry whose file attribute equals type, ignoring case, and returns its #text
     * body. Any failure yields null instead of an exception: no hmacs element, an hmac value that
     * is not a List (the cast throws), or no matching entry.
     */
    @SuppressWarnings("unchecked")
    private static String getHmac(Map<String, Object> hmacFile, String type) {
        String hmac = null;
        try {
            Map<String, Object> hmacs = getHmacs(hmacFile);
            List<Map<String, String>> hmacList = (List<Map<String, String>>) hmacs.get("hmac");
            for (Map<String, String> hmacMap : hmacList) {
                if (type.equalsIgnoreCase(hmacMap.get("file"))) {
                    hmac = hmacMap.get("#text");
                    break;
                }
            }
        } catch (Throwable t) {
            /* Don't log. */
        }
        return hmac;
    }

    /**
     * Returns true only when items/item is a single map that has a key entry and whose value
     * parses as true, ignoring case. A list of items, a missing element or a null map all give
     * false.
     */
    @SuppressWarnings("unchecked")
    static boolean getWatermarkEnabled(Map<String, Object> metadataFile) {
        boolean isEnabled = false;
        try {
            Map<String, Object> items = (Map<String, Object>) metadataFile.get("items");
            Object item = items.get("item");
            // Only a single item entry is evaluated.
            if (!(item instanceof List<?>)) {
                Map<String, String> map = (Map<String, String>) item;
                if(map.containsKey("key")) {
                    isEnabled = Boolean.parseBoolean(map.get("value"));
                }
            }
        } catch (Throwable t) {
            /* Don't log. */
        }
        return isEnabled;
    }

    /**
     * getHmac catches its own errors and returns null when no entry matches, so this "" default is
     * replaced by null in that case; callers must check for null.
     */
    private static String getContentHmac(Map<String, Object> hmacFile) {
        String contentHmac = "";
        try {
            contentHmac = getHmac(hmacFile, "content");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return contentHmac;
    }

    /**
     * Same lookup for the ddpfile entry; the result is null when the entry is absent.
     */
    private static String getDdpfileHmac(Map<String, Object> hmacFile) {
        String ddpfileHmac = "";
        try {
            ddpfileHmac = getHmac(hmacFile, "ddpfile");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ddpfileHmac;
    }

    /**
     * Lookup of the metadata entry; null when absent, which validateHmacForPOD treats as error
     * 50026.
     */
    public static String getMetadataHmac(Map<String, Object> hmacFile) {
        String metadataHmac = "";
        try {
            metadataHmac = getHmac(hmacFile, "metadata");
        } catch (Throwable t) {
            AppLogger.errorLog(TAG, t.getMessage());
        }
        return metadataHmac;
    }

    /**
     * Fills the hmac.xml template and writes it to docProps/hmac.xml. The tokens are replaced with
     * replaceAll, so they act as regex patterns and the values as regex replacements, where $ and
     * backslash are special; Base64 digests contain neither. Load and write failures are
     * swallowed, so no exception reaches generateHmac.
     */
    private static void writeHmacToFile(String extractedPath, String keyId,
                                        String ddpfileHmac, String contentHmac, String metadataHmac) {
        try {
            if (sHmacBaseContent.isEmpty()) {
                initialize();
            }
            FileOutputStream out = new FileOutputStream(extractedPath + File.separator + "docProps/hmac.xml");
            try {
                IOUtils.write(sHmacBaseContent.replaceAll("KEY_ID", keyId)
                                .replaceAll("CONTENT_HMAC", contentHmac)
                                .replaceAll("DDPFILE_HMAC", ddpfileHmac)
                                .replaceAll("METADATA_HMAC", metadataHmac),
                        out,
                        Charset.defaultCharset());
            } finally {
                IOUtils.closeQuietly(out);
            }
        } catch (IOException e) {
            /* Don't log. */
        }
    }

    /**
     * Digest of docProps/metadata.xml, computed with a fresh Mac; a missing file throws
     * FileNotFoundException to the caller.
     */
    public static String generateMetadataHmac(String path, byte[] key) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path + File.separator + "docProps/metadata.xml");
            return Base64.encodeToString(HmacSha256Utils.hmacSha256(key, fis), Base64.NO_WRAP);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Digest of ddp/ddpfile.xen alone; it is stored and compared as the ddpfile entry.
     */
    static String generateHmacInternal(String path, byte[] key) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path + File.separator + "ddp/ddpfile.xen");
            return Base64.encodeToString(HmacSha256Utils.hmacSha256(key, fis), Base64.NO_WRAP);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Digest over the concatenated bytes of every regular file under path, at any depth, except
     * ddpfile.xen, hmac.xml and metadata.xml. Only file contents are fed in, so file names and the
     * boundaries between files do not affect the result.
     */
    @SuppressWarnings("unchecked")
    static String generateHmacExternal(String path, byte[] key) throws IOException {

        // Entries are lowercase and start with a slash because they are compared with the file's
        // absolute path with the path prefix removed and then lowercased. For example, with path
        // /d the file /d/docProps/hmac.xml becomes /docprops/hmac.xml and is skipped. This
        // requires path without a trailing separator and in the form getAbsolutePath returns.
        Set<String> ignoredFiles = new HashSet<String>(Arrays.asList("/ddp/ddpfile.xen",
                "/docprops/hmac.xml", "/docprops/metadata.xml"));

        List<File> fileList = (List<File>) FileUtils.listFiles(new File(path),
                FileFilterUtils.fileFileFilter(),
                TrueFileFilter.INSTANCE);
        // Sorting by absolute path fixes the order in which bytes are fed, so the digest is the
        // same on every run whatever order the listing returns.
        Collections.sort(fileList, (f1, f2) -> f1.getAbsolutePath().compareTo(f2.getAbsolutePath()));


        HmacSha256Utils hasher = null;
        try {
            hasher = new HmacSha256Utils(key);
            for (File file : fileList) {
                if (ignoredFiles.contains(file.getAbsolutePath().replace(path,"").toLowerCase())) {
                    continue;
                }
                FileInputStream fis = new FileInputStream(file);
                hasher.update(fis);
                IOUtils.closeQuietly(fis);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException(t.getMessage());
        }
        return Base64.encodeToString(hasher.doFinal(), Base64.NO_WRAP);
    }

    /**
     * Checks an extracted POD document against its stored hmac.xml map and returns Response(true,
     * null) only if every check passes. The codes are 50026 when a stored digest is missing or
     * cannot be computed, 50025 for a metadata mismatch, 50024 for a ddpfile.xen mismatch, and
     * 50023 for a missing or mismatched content digest. baseFile.inputStream must be a
     * PodFileInputStream, or the cast throws.
     */
    static Response validateHmacForPOD(final BaseFile baseFile, byte[] keyBytes) {
        final PodFileInputStream podInput = (PodFileInputStream) baseFile.inputStream;
        NgdsExtractedWrapper wrapper = podInput.getNgdsExtractedWrapper();
        String path = wrapper.getExtractedDirPath();
        Map<String, Object> hmacFile = wrapper.getHmacFileAsMap();

        // Only version 2.0 documents are checked for a metadata digest, and that check runs before
        // the others.
        if (podInput.isDocumentVersion20()) {
            String metadataHmac = HmacHelper.getMetadataHmac(hmacFile);
            if (metadataHmac == null) {
                return new Response(50026);
            } else {
                try {
                    String externalHmac = HmacHelper.generateMetadataHmac(path, keyBytes);
                    if (!metadataHmac.equalsIgnoreCase(externalHmac)) {
                        return new Response(50025);
                    }
                } catch (IOException e) {
                    AppLogger.errorLog(TAG, "Unable to calculate Metadata HMAC");
                    return new Response(50026);
                }
            }
        }

        String ddpfileHmac = HmacHelper.getDdpfileHmac(hmacFile);
        // The directory-wide content digest is computed only after ddpfile.xen matches, so a first
        // mismatch returns without that sweep.
        if (ddpfileHmac != null) {
            try {
                String internalHmac = HmacHelper.generateHmacInternal(path, keyBytes);
                if (!ddpfileHmac.equalsIgnoreCase(internalHmac)) {
                    return new Response(50024);
                } else {
                    String contentHmac = HmacHelper.getContentHmac(hmacFile);
                    String externalHmac = HmacHelper.generateHmacExternal(path, keyBytes);
                    if (contentHmac == null || !contentHmac.equalsIgnoreCase(externalHmac)) {
                        return new Response(50023);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.debugLog(TAG, "Unable to generate HMAC");
                return new Response(50026);
            }
        } else {
            return new Response(50026);
        }
        return new Response(true, null);
    }

}
