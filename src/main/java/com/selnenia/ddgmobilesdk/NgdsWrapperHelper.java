/*
 * Produces and packages wrapper directories under the SDK work folder. createNgdsTemplate keeps
 * one extracted, placeholder-filled template per file type. It re-extracts that template from the
 * bundled assets when it is absent or invalidated, then hands out a copy under a random UUID
 * folder with its beacon URL filled in. extractNgdsFile unpacks an incoming zip the same way.
 * zipExtractedDirToNgdsFile generates the HMAC, then zips a folder back into the target file and
 * removes the folder. getXenFileAsStream returns a zip stream positioned at a single named entry.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

class NgdsWrapperHelper {
	private static final String TAG = NgdsWrapperHelper.class.getSimpleName();

    /**
     * Returns the absolute path of a new wrapper folder, or null on any IOException.
     */
    static String createNgdsTemplate(NgdsFileType fileType, String beaconTrackingId) {
        Context context = SdkSession.getAppContext();
        // Runs before the existence check so a language or policy change can mark this type
        // invalid and force a rebuild in this same call.
        NgdsTemplateDynamicUpdater.validateLanguage();

        File templateDir = new File(SdkSession.getNgdsWorkDir(), fileType.getDir());
        if (!templateDir.exists() || fileType.isInvalid()) {
            try {
                String basePath = "ngds" + File.separator;
                AssetManager assetManager = context.getAssets();
                InputStream stream = assetManager.open(basePath + fileType.getFileName());
                // extractTemplate reports no errors, so a failed extraction surfaces, if at all,
                // as an IOException from updateWrapper on the missing files.
                NgdsWrapperHelper.extractTemplate(stream, templateDir);
                NgdsTemplateDynamicUpdater.updateWrapper(templateDir, fileType);
                // Cleared only after placeholders and logo are written, so a failed fill is
                // retried on the next request.
                fileType.setInvalid(false);
            }
            catch(IOException exception) {
                exception.printStackTrace();
                return null;
            }
        }

        if (templateDir.exists()) {
            try {
                File wrapperDir = new File(
                        SdkSession.getNgdsWorkDir(), UUID.randomUUID().toString()
                );
                // Work happens on the copy, so the cached template keeps %DDPSLBEACON% for later
                // wrappers.
                FileUtils.copyDirectory(templateDir, wrapperDir);
                NgdsTemplateDynamicUpdater.updateBeaconUrlInFile(wrapperDir.getAbsolutePath(), fileType, beaconTrackingId);
                return wrapperDir.getAbsolutePath();
            }
            catch(IOException exception) {
                exception.printStackTrace();
                return null;
            }

        }
        return null;
    }

    /**
     * The wrapper is returned even when extraction failed and the folder was removed or never
     * created.
     */
    static NgdsExtractedWrapper extractNgdsFile(InputStream inputStream) {
        SdkSession.getSdkSession();
        String ngdsWorkDir = SdkSession.getNgdsWorkDir();
        String templateDirName = UUID.randomUUID().toString();
        File templateDir = new File(ngdsWorkDir, templateDirName);
        extractTemplate(inputStream, templateDir);
        return new NgdsExtractedWrapper(templateDir.getAbsolutePath());
    }

    /**
     * The HMAC step runs first, so a failure there produces no zip. The IOException is logged and
     * rethrown unchanged.
     */
    static void zipExtractedDirToNgdsFile(String extractedDirToZip, String dataServer, byte[] id, File wrapperFile, Class activity) throws IOException {
        try {
            HmacHelper.generateHmac(extractedDirToZip, dataServer, id);
            zipExtractedDir(extractedDirToZip, wrapperFile, activity);
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.debugLog(TAG, "Unable to generate HMAC");
            throw e;
        }
    }

    static void zipExtractedDir(String extractedDirToZip, File wrapperFile, Class activity) throws IOException {
        // The archive is built beside the folder, for example work/abc becomes work/abc.zip, then
        // moved over wrapperFile.
        String zipFilePath = extractedDirToZip + ".zip";
        File zipDirectory = new File(extractedDirToZip);

        try {
            OutputStream os = DdgUtils.getOutputStream(zipFilePath, activity);
            File[] flist = zipDirectory.listFiles();
            saveToZip(flist, os);
        }
        catch(IOException ie) {
            ie.printStackTrace();
            // On a zipping failure the source folder is removed too, so the caller cannot retry
            // from it.
            FileUtils.deleteQuietly(zipDirectory);
            throw new IOException(ie);
        }

        File templateDirectory = new File(zipFilePath);
        try {
            if(wrapperFile.exists()) {
                wrapperFile.delete();
            }
            FileUtils.moveFile(templateDirectory , wrapperFile);
        }
        catch(IOException ie) {
            ie.printStackTrace();
            templateDirectory.delete();
            throw new IOException(ie);
        }
        finally {
            // Runs whether or not the move succeeded, so the extracted folder never outlives this
            // call.
            FileUtils.deleteQuietly(zipDirectory);
        }
    }

    static void extractTemplate(InputStream is, File outputDir) {
        // The 16 KiB buffer serves both as the buffered-stream size and as the copy buffer for
        // each entry.
        byte[] buffer = new byte[16 * 1024];
        //noinspection TryFinallyCanBeTryWithResources
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, buffer.length));

        try {
            ZipEntry entry;
            // ZipInputStream reports 1 until it reaches the end of the data it is positioned on.
            // Anything else is logged and nothing is written.
            if (zis.available() == 1) {
                FileUtils.forceMkdir(outputDir);
                // The trailing separator makes the prefix test exact, so a sibling folder such as
                // outX does not pass for out.
                String outputRoot = outputDir.getCanonicalPath() + File.separator;
                while((entry = zis.getNextEntry()) != null) {
                    String path = entry.getName();
                    // A trailing separator is stripped, turning a/b/ into a/b, before the
                    // destination path is built.
                    if(path.endsWith(File.separator)) {
                        int index = path.lastIndexOf(File.separator);
                        path = path.substring(0, index);
                    }
                    File destFile = new File(outputDir.getAbsolutePath() + File.separator + path);
                    // Skip entries that would be written outside the output directory
                    if (!destFile.getCanonicalPath().startsWith(outputRoot)) {
                        Log.d(TAG, "Skipping entry outside output folder");
                        continue;
                    }
                    if(entry.isDirectory()) {
                        File dir = new File(destFile.getAbsolutePath());
                        if(!dir.exists()) {
                            if(!dir.mkdirs()) {
                                Log.d(TAG, "Problem creating Folder");
                            }
                        }
                    }
                    else {
                        // Parent folders are created even if the archive has no directory entries
                        // for them.
                        FileUtils.forceMkdir(destFile.getParentFile());
                        OutputStream fos = new FileOutputStream(destFile.getAbsolutePath());
                        try {
                            int size;
                            while ((size = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, size);
                            }
                        }
                        finally {
                            try {
                                fos.close();
                                zis.closeEntry();
                            }
                            catch (IOException ioe) {
                                // nop
                            }
                        }
                    }
                }
            }
            else {
                Log.d(TAG, "Not a valid zip file");
            }
        }
        catch(IOException ie) {
            ie.printStackTrace();
            FileUtils.deleteQuietly(outputDir);
        }
        finally {
            try {
                zis.close();
            }
            catch (IOException ioe) {
                // nop
            }
        }
    }

    /**
     * Top-level items are stored by their own names, with no enclosing folder. The stream is
     * always closed.
     */
    private static void saveToZip(File[] flist, OutputStream fo) throws IOException {
        int BUFFER_SIZE = 16 * 1024;
        // An empty or unreadable folder still gets its stream closed, leaving an empty file.
        if (flist != null && flist.length >= 1) {
            //noinspection TryFinallyCanBeTryWithResources
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fo, BUFFER_SIZE));
            try {
                for (File file : flist) {
                    if (file.isDirectory()) {
                        // Empty folders get an explicit entry because the recursive pass writes
                        // nothing for them.
                        if (file.list().length == 0) {
                            zos.putNextEntry(new ZipEntry(file.getName() + "/"));
                        }
                        zipDirectory(file, file.getName(), zos);
                    }
                    else {
                        zipFile(file, file.getName(), zos);
                    }
                }
            }
            finally {
                zos.flush();
                zos.close();
            }
        }
        else {
            fo.close();
        }
    }

    /**
     * Entry names are always joined with a forward slash, for example res/img/a.png, whatever the
     * platform separator.
     */
    private static void zipDirectory(File dir, String srcLoc, ZipOutputStream zos) throws IOException {
        File[] flist = dir.listFiles();
        for (File file : flist) {
            if (file.isDirectory()) {
                if (file.list().length == 0) {
                    zos.putNextEntry(new ZipEntry(srcLoc + "/" + file.getName() + "/"));
                }
                zipDirectory(file, srcLoc + "/" + file.getName(), zos);
            }
            else {
                zipFile(file, srcLoc + "/" + file.getName(), zos);
            }
        }
    }

    /**
     * The entry is closed in finally so the next putNextEntry starts cleanly even after a read
     * failure.
     */
    private static void zipFile(File file, String destLoc, ZipOutputStream zos) throws IOException {
        int BUFFER_SIZE = 16 * 1024;
        BufferedInputStream fin = null;
        try {
            zos.putNextEntry(new ZipEntry(destLoc));
            fin = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()), BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = fin.read(buffer)) != -1) {
                zos.write(buffer, 0, count);
            }
        }
        finally {
            IOUtils.closeQuietly(fin);
            if(zos != null) {
                zos.closeEntry();
            }
        }
    }

    static ZipInputStream getXenFileAsStream(InputStream inputStream) {
        return findEntry(inputStream, "ddp/ddpfile.xen");
    }

    /**
     * Scans entries in order and stops at the first exact name match. With no match, an invalid
     * zip or an IOException it closes the stream and returns null.
     */
    private static ZipInputStream findEntry(InputStream is, String entryName) {
        byte[] buffer = new byte[16 * 1024];
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, buffer.length));

        try {
            if (zis.available() == 1) {
                ZipEntry entry;
                while((entry = zis.getNextEntry()) != null) {
                    if(entry.getName().equals(entryName)) {
                        // Returned positioned at the matching entry, left open for the caller
                        return zis;
                    }
                }
            }
            else {
                Log.d(TAG, "Not a valid zip file");
            }
        }
        catch(IOException ie) {
            ie.printStackTrace();
        }
        catch(Throwable t) {
            IOUtils.closeQuietly(zis);
            throw t;
        }
        IOUtils.closeQuietly(zis);
        return null;
    }
}
