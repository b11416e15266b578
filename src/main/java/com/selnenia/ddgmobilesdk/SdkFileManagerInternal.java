/*
 * Opens protected files for the file manager and checks which files the current user may read.
 * Both public readFile entry points build a BaseFile from the path and the cipher's stream
 * classes, detect its type, and then branch. Xen and Bfp files go to readXenFile, Ngds files go to
 * readNgdsFile, and any other file is opened as a plain stream; a successful open is registered in
 * FileDescriptorMap and its descriptor returned. The asynchronous path may first ask
 * SDKHelperActivity for location, then reads on a new thread and reports on the UI thread.
 * readFilePermission checks server access for a batch of files and, for external users, filters
 * them by stored user permissions.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.text.TextUtils;

import com.selnenia.ddgmobilesdk.data.DataRepository;
import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reading of protected files and checking of file permissions for the file manager.
 */

class SdkFileManagerInternal {

    /**
     * Used only as the log tag for AppLogger.debugLog.
     */
    private static String TAG = "SdkFileManagerInternal";

    /**
     * Determines the type of the file at @filePath and opens a matching input stream for it.
     */
    static Response readFile(String filePath, CipherClass cipher) {

        // The checks run in a fixed order and the first one that fails decides the code: with no
        // authenticated session an empty path still yields 50011, not 50006.
        SdkSession sdkSession = SdkSession.getSdkSession();
        if (sdkSession == null || !sdkSession.isAuthenticated()) {

            return new Response(50011);
        }

        if (SdkUtils.isEmptyOrNull(filePath)) {
            return new Response(50006);
        }

        if (DeviceUtil.isDeviceRooted()) {
            return new Response(50034);
        }

        // A null cipher passes null stream classes, so the streams are built without a custom
        // cipher class.
        BaseFile srcFileInfo = new BaseFile(filePath, cipher == null ? null : cipher.inputStreamClass);
        srcFileInfo.outputStreamClass = cipher == null ? null : cipher.outputStreamClass;
        // The private readFile branches on the file's type flags, so the type must be determined
        // before dispatching.
        srcFileInfo.determineFileType();

        // No location prompt is shown on this synchronous path; for Ngds files the private
        // readFile only checks that fine location permission is already granted.
        return readFile(srcFileInfo);
    }

    /**
     * The location check is done once, before the file is opened.
     */
    static void readFile(final String filePath, CipherClass cipher,
                         final Activity activity, final SdkCallback sdkCallback) {

        // With no callback there is nowhere to report a result, so the method returns without
        // logging or reading anything.
        if (sdkCallback == null) {
            return;
        }

        AppLogger.debugLog(TAG, "Read file - " + filePath);

        final SdkSession sdkSession = SdkSession.getSdkSession();
        if (sdkSession == null || !sdkSession.isAuthenticated()) {
            AppLogger.debugLog(TAG, "Invalid session.");
            sdkCallback.onCompletion(new Response(50011));
            return;
        }

        // Unlike the synchronous variant, an Activity is required: it hosts the location and key
        // access requests and is used to post the result to the UI thread.
        if (activity == null || SdkUtils.isEmptyOrNull(filePath)) {
            sdkCallback.onCompletion(new Response(50006));
            return;
        }

        if (DeviceUtil.isDeviceRooted()) {
            sdkCallback.onCompletion(new Response(50034));
            return;
        }

        // Same file setup as the synchronous readFile; the BaseFile is final because the anonymous
        // callback and the reading thread capture it.
        final BaseFile srcFileInfo = new BaseFile(filePath, cipher == null ? null : cipher.inputStreamClass);
        srcFileInfo.outputStreamClass = cipher == null ? null : cipher.outputStreamClass;
        srcFileInfo.determineFileType();

        // The same callback object handles the location result and is also passed down to
        // readNgdsFile, so key access requests started there report through onRequestKeyAccess.
        SDKHelperActivity.SdkHelperCallback locationCallback = new SDKHelperActivity.SdkHelperCallback() {

            @Override
            public void onLocationResponse(Response response) {

                // Reading continues when location was obtained, when the file is not Ngds
                // (location does not matter for it), or when geofencing is OFF. For example, a Xen
                // file is still read after the user denies location, while an Ngds file under
                // active geofencing gets the location failure instead.
                if (response.isSuccess() || !srcFileInfo.isNgds
                        || sdkSession.getPolicyProvider().getGeoFencingSettings()
                        == DdgPolicyProvider.Policy.GeoFencingLocation.OFF) {

                    resumeFileReadingAfterLocationCheck(srcFileInfo, activity, this, sdkCallback);
                    // Clearing the response stops the location failure from also being reported,
                    // because the reading thread delivers its own result.
                    response = null;
                }

                if (response != null) {
                    sdkCallback.onCompletion(response);
                }
            }

            // A key access result goes straight to the caller; file reading is not resumed from
            // here.
            @Override
            public void onRequestKeyAccess(Response response) {
                sdkCallback.onCompletion(response);
            }
        };

        // Location is requested only when both the audit log master switch and geo-location
        // auditing are on. Otherwise reading starts at once, and readNgdsFile still validates
        // geofencing in its first step.
        if (sdkSession.getPolicyProvider().isAuditLogMasterSwitchOn()
                && sdkSession.getPolicyProvider().isGeoLocationAuditOn()) {

            SDKHelperActivity.checkAndRequestLocation(activity, locationCallback);
        } else {

            resumeFileReadingAfterLocationCheck(srcFileInfo, activity, locationCallback, sdkCallback);
        }
    }

    /**
     * Dispatcher for the synchronous path; it mirrors the branching in
     * resumeFileReadingAfterLocationCheck but runs on the caller's thread.
     */
    private static Response readFile(BaseFile srcFileInfo) {

        if (srcFileInfo.isXen || srcFileInfo.isBfp) {

            return readXenFile(srcFileInfo);
        } else if (srcFileInfo.isNgds) {

            // When geofencing is not OFF, an Ngds file needs fine location permission already
            // granted. With it, location updates are started before reading; without it, 50031 is
            // returned and the file is never opened.
            DdgPolicyProvider.Policy.GeoFencingLocation locationSetting = (DdgPolicyProvider.Policy.GeoFencingLocation)
                    SdkSession.getSdkSession().getPolicyProvider()
                            .getGeoFencingSettings();
            if (locationSetting != DdgPolicyProvider.Policy.GeoFencingLocation.OFF) {

                if (PermissionHelper.isPermissionGranted("android.permission.ACCESS_FINE_LOCATION")) {

                    SdkLocationProvider.getInstance().initiateLocationUpdates();
                } else {

                    return new Response(50031);
                }
            }

            // With no Activity or callback, readNgdsFile cannot start a key access request; on a
            // 50022 it registers a descriptor and returns it with the error.
            return readNgdsFile(srcFileInfo, null, null);
        } else {

            // Files of other types are opened without any key or HMAC checks.
            srcFileInfo.inputStream = DdgUtils.getInputStream(srcFileInfo);
            return new Response(true, FileDescriptorMap.add(srcFileInfo));
        }
    }

    /**
     * Gets the file's key (server when online, cache when offline), wraps the raw stream in a
     * XenFileInputStream, rejects document version 2.0, audits the open and registers a
     * descriptor.
     */
    private static Response readXenFile(BaseFile srcFileInfo) {

        SdkSession sdkSession = SdkSession.getSdkSession();
        // The time is taken before any network work, so the audit entry carries the moment the
        // open started.
        long currentTime = GMTServerTime.getInstance().getCurrentTime();
        boolean isNetworkAvailable = SdkUtils.isNetworkAvailable();
        BaseApiProvider apiProvider = sdkSession.getApiProvider();
        BaseKeyProvider keyProvider = sdkSession.getKeyProvider();

        // Initiate Policy Polling Service
        DdgPolicyPollService.ensurePoll();

        // Null when the key id cannot be read, since extractKeyId swallows every error; that case
        // ends with 50016.
        String keyId = extractKeyId(srcFileInfo);

        if (!SdkUtils.isValidString(keyId)) {

            return new Response(50016);
        }

        Response getKeyResponse;
        // Online, the key is always fetched from the server. Offline, only a cached key is used
        // and its expiry is checked; an uncached key gives 50002.
        if (isNetworkAvailable) {

            getKeyResponse = apiProvider.retrieveKeyFromServer(keyId);
        } else {

            if (!keyProvider.isKeyCached(keyId)) {
                return new Response(50002);
            } else {
                getKeyResponse = keyProvider.checkKeyExpiry(keyId);
            }
        }

        if (!getKeyResponse.isSuccess()) {

            // A missing permission for the document is reported with a different error code;
            // all other error codes are returned unchanged.
            if (getKeyResponse.getErrorCode() == 50022) {
                getKeyResponse.setErrorCode(50021);
            }

            return getKeyResponse;
        }

        // Get the stream
        try {
            // A KeyException carries its own error code, which is returned as is; any other I/O
            // failure becomes 50037.
            srcFileInfo.inputStream = new XenFileInputStream(DdgUtils.getInputStream(srcFileInfo));
        } catch (KeyException ke) {
            return new Response(ke.getErrorCode());
        } catch (IOException e) {
            return new Response(50037);
        }

        // A version 2.0 document is rejected with 50041; the stream is closed first because no
        // descriptor will own it.
        if (((BaseInputStream) srcFileInfo.inputStream).isDocumentVersion20()) {

            IOUtils.closeQuietly(srcFileInfo.inputStream);
            return new Response(50041);
        }

        if (srcFileInfo.isXen || srcFileInfo.isBfp) {
            AuditLog.sendAuditLog(AuditLog.AuditLogType.XEN_OPEN, new File(srcFileInfo.filePath), keyId, currentTime);
        }

        // Register the file descriptor
        SdkFileDescriptor fd = FileDescriptorMap.add(srcFileInfo);
        // Only a trailing ".xen" is removed, and the match is case-sensitive: "report.docx.xen"
        // becomes "report.docx", while "a.xen.txt" and "b.XEN" keep their names.
        fd.setReadFileName(new File(srcFileInfo.filePath).getName().replaceFirst("\\.xen$", ""));
        return new Response(true, fd);
    }


    /**
     * Opens an Ngds file in steps: geofencing check, stream setup, HMAC key and HMAC validation
     * (with repair for POD files), then the encryption key. Activity and locationCallback are null
     * on the synchronous path, and that changes how a 50022 from the server is handled.
     */
    private static Response readNgdsFile(BaseFile srcFileInfo, Activity activity,
                                         SDKHelperActivity.SdkHelperCallback locationCallback) {

        SdkSession sdkSession = SdkSession.getSdkSession();
        long currentTime = GMTServerTime.getInstance().getCurrentTime();
        boolean isNetworkAvailable = SdkUtils.isNetworkAvailable();
        BasePolicyProvider policyProvider = sdkSession.getPolicyProvider();
        BaseApiProvider apiProvider = sdkSession.getApiProvider();
        BaseKeyProvider keyProvider = sdkSession.getKeyProvider();

        //Initiate Policy Polling Service
        DdgPolicyPollService.ensurePoll();

        /**
         ** Step 0 : Validate Geo Fencing Location
         */
        Response backgroundGeoFencingResponse = DdgUtils.validateGeoFencing(
                (DdgPolicyProvider.Policy.GeoFencingLocation) policyProvider.getGeoFencingSettings());
        // Geofencing is checked before the file is opened, so on failure there is no stream to
        // close; only 50028 is also audited as a blocked open.
        if (!backgroundGeoFencingResponse.isSuccess()) {

            if (backgroundGeoFencingResponse.getErrorCode() == 50028) {
                AuditLog.sendAuditLog(AuditLog.AuditLogType.POD_GEO_FENCING_BLOCKED,
                        new File(srcFileInfo.filePath), extractKeyId(srcFileInfo), currentTime);
            }

            return backgroundGeoFencingResponse;
        }


        try {
            // The isPdf flag selects the stream class; both are built from the path and the
            // cipher's input stream class.
            if (srcFileInfo.isPdf) {
                // Initialize the PDF stream
                srcFileInfo.inputStream =
                        new PdfFileInputStream(srcFileInfo.filePath, srcFileInfo.inputStreamClass);
            } else {
                // Initialize the POD stream
                srcFileInfo.inputStream =
                        new PodFileInputStream(srcFileInfo.filePath, srcFileInfo.inputStreamClass);
            }
        } catch (IOException e) {
            return new Response(50037);
        }

        // Records that HMAC validation returned 50023 and was accepted, so the final success
        // response carries 50023 as a notice.
        boolean isPodRepairDone = false;

        /**
         ** Step 1: Get hmac key and validate hmac
         */
        String hmacKeyId = ((BaseInputStream) srcFileInfo.inputStream).getHmacKeyId();
        // Both key ids come from the opened stream, so they are known before any key is fetched.
        String encryptionKeyId = ((BaseInputStream) srcFileInfo.inputStream).getEncryptionKeyId();

        // Retrieve hmac key
        Response getHmacKeyResponse;
        // Online, the HMAC key is always fetched from the server, even if it is cached.
        if (isNetworkAvailable) {

            getHmacKeyResponse = apiProvider.retrieveKeyFromServer(hmacKeyId);

            if (!getHmacKeyResponse.isSuccess()) {

                // A 50022 is handled specially only for a COT-enabled server or an external user.
                // With an Activity, a key access request is launched and the error is returned
                // with the server's message. Without one, a descriptor is registered and returned
                // in the error response, and the stream stays open under that descriptor.
                if ((apiProvider.isCOTEnabledServer() || apiProvider.isExternalUser())
                        && getHmacKeyResponse.getErrorCode() == 50022) {

                    if (activity != null) {

                        SDKHelperActivity.requestKeyAccess(activity, encryptionKeyId,
                                hmacKeyId, srcFileInfo.filePath, locationCallback);
                        // The request's outcome arrives through
                        // locationCallback.onRequestKeyAccess; this stream is closed because no
                        // descriptor takes it.
                        IOUtils.closeQuietly(srcFileInfo.inputStream);
                        Response responseWithError = new Response(getHmacKeyResponse.getErrorCode());
                        // Get the server returned error message for updating the same in UI
                        responseWithError.setErrorMessage(getHmacKeyResponse.getErrorMessage());
                        return responseWithError;
                    } else {

                        Response responseWithError = new Response(getHmacKeyResponse.getErrorCode());
                        responseWithError.setResponseData(FileDescriptorMap.add(srcFileInfo));
                        return responseWithError;
                    }
                } else {

                    IOUtils.closeQuietly(srcFileInfo.inputStream);
                    return new Response(getHmacKeyResponse.getErrorCode());
                }
            }

        } else {

            // Offline, the HMAC key must already be cached and unexpired; otherwise the stream is
            // closed and 50002 returned.
            if (keyProvider.isKeyCached(hmacKeyId)) {

                Response expiryCheckResponse = keyProvider.checkKeyExpiry(hmacKeyId);
                if (!expiryCheckResponse.isSuccess()) {

                    IOUtils.closeQuietly(srcFileInfo.inputStream);
                    return expiryCheckResponse;
                }
            } else {

                IOUtils.closeQuietly(srcFileInfo.inputStream);
                return new Response(50002);
            }
        }

        // The key bytes are taken from the cache on both the online and the offline branch.
        byte[] key = keyProvider.getKeyDataToDecryptFromCache(hmacKeyId);

        if (srcFileInfo.isPdf) {

            // For PDFs, 50024 and 50025 count as tampering: the policy's tampered message is
            // attached, the event is audited and the stream closed. 50023 is only recorded, with
            // no repair run on this branch, and any other failure code lets reading continue.
            Response hmacValidationResponse =
                    ((PdfFileInputStream) srcFileInfo.inputStream)
                            .validateHmac(key, true, srcFileInfo.outputStreamClass);

            if (!hmacValidationResponse.isSuccess()) {

                if (hmacValidationResponse.getErrorCode() == 50024
                        || hmacValidationResponse.getErrorCode() == 50025) {
                    // Hmac validation failure; tampered file

                    hmacValidationResponse.setErrorMessage(policyProvider.getNgdsTamperedMessage());
                    AuditLog.sendAuditLog(AuditLog.AuditLogType.POD_DETECTED_TAMPERING,
                            new File(srcFileInfo.filePath), encryptionKeyId, currentTime);
                    IOUtils.closeQuietly(srcFileInfo.inputStream);
                    return hmacValidationResponse;
                } else if (hmacValidationResponse.getErrorCode() == 50023) {

                    isPodRepairDone = true;
                }
            }
        } else {
            // For POD files, 50023 triggers repairPodWrapper, which closes the current stream, so
            // a new stream is opened on the rewritten file. 50024 and 50025 are handled as
            // tampering, as for PDFs.
            Response hmacValidationResponse = HmacHelper.validateHmacForPOD(srcFileInfo, key);

            if (!hmacValidationResponse.isSuccess()) {

                if (hmacValidationResponse.getErrorCode() == 50023) {
                    // Try to repair the POD file.
                    repairPodWrapper((PodFileInputStream) srcFileInfo.inputStream,
                            hmacKeyId, key, srcFileInfo.outputStreamClass);
                    // Reopen the stream on the repaired file
                    srcFileInfo.inputStream = new PodFileInputStream(srcFileInfo.filePath,
                            srcFileInfo.inputStreamClass);
                    isPodRepairDone = true;

                } else if (hmacValidationResponse.getErrorCode() == 50024
                        || hmacValidationResponse.getErrorCode() == 50025) {
                    // Hmac validation failure; tampered file

                    hmacValidationResponse.setErrorMessage(policyProvider.getNgdsTamperedMessage());
                    AuditLog.sendAuditLog(AuditLog.AuditLogType.POD_DETECTED_TAMPERING,
                            new File(srcFileInfo.filePath), encryptionKeyId, currentTime);
                    IOUtils.closeQuietly(srcFileInfo.inputStream);
                    return hmacValidationResponse;
                }
            }
        }

        /**
         ** Step 2: Get encryption key
         */
        Response getEncryptionKeyResponse;
        // Step 2 follows the HMAC key logic, except that 50018 keeps the server's response data
        // and a key access request returns null instead of an error.
        if (isNetworkAvailable) {

            getEncryptionKeyResponse = apiProvider.retrieveKeyFromServer(encryptionKeyId);

            if (!getEncryptionKeyResponse.isSuccess()) {

                if ((apiProvider.isCOTEnabledServer() || apiProvider.isExternalUser())
                        && getEncryptionKeyResponse.getErrorCode() == 50022) {

                    if (activity != null) {

                        SDKHelperActivity.requestKeyAccess(activity, encryptionKeyId,
                                hmacKeyId, srcFileInfo.filePath, locationCallback);
                        // The result is delivered through the helper callback
                        IOUtils.closeQuietly(srcFileInfo.inputStream);
                        // The async handleResponse drops a null response, so the caller hears only
                        // through the helper callback. The synchronous path never gets here
                        // because its Activity is null.
                        return null;
                    } else {
                        Response responseWithError = new Response(getEncryptionKeyResponse.getErrorCode());
                        responseWithError.setResponseData(FileDescriptorMap.add(srcFileInfo));
                        return responseWithError;
                    }
                } else if (getEncryptionKeyResponse.getErrorCode() == 50018) {

                    // The server's response data is passed on with 50018 so the caller can use it.
                    Response responseWithError = new Response(getEncryptionKeyResponse.getErrorCode());
                    responseWithError.setResponseData(getEncryptionKeyResponse.getResponseData());
                    IOUtils.closeQuietly(srcFileInfo.inputStream);
                    return responseWithError;
                } else {

                    IOUtils.closeQuietly(srcFileInfo.inputStream);
                    return new Response(getEncryptionKeyResponse.getErrorCode());
                }
            }

        } else {

            if (keyProvider.isKeyCached(encryptionKeyId)) {

                Response expiryCheckResponse = keyProvider.checkKeyExpiry(encryptionKeyId);
                if (!expiryCheckResponse.isSuccess()) {

                    IOUtils.closeQuietly(srcFileInfo.inputStream);
                    return expiryCheckResponse;
                }
            } else {

                IOUtils.closeQuietly(srcFileInfo.inputStream);
                return new Response(50002);
            }
        }

        // The watermark flag is copied from the stream onto the BaseFile before it is registered.
        srcFileInfo.isWatermarkEnabled = ((BaseInputStream) srcFileInfo.inputStream).isWatermarkEnabled();

        // The open is audited only after both keys have passed, and it is logged under the
        // encryption key id.
        AuditLog.sendAuditLog(AuditLog.AuditLogType.POD_OPEN, new File(srcFileInfo.filePath),
                encryptionKeyId, currentTime);
        SdkFileDescriptor fd = FileDescriptorMap.add(srcFileInfo);
        Response readFileResponse = new Response(true, fd);

        // A repaired file still opens successfully, but with 50023 set. The message needs an
        // Activity for the string resource, so synchronous callers get the code without any text.
        if (isPodRepairDone) {
            readFileResponse.setErrorCode(50023);
            if (activity != null) {
                readFileResponse.setErrorMessage(activity.getString(R.string.filemanager_ngds_file_repaired));
            }
        }

        return readFileResponse;
    }

    /**
     * Opens the file, makes sure the HMAC key is available and validates the HMAC, then closes
     * the stream unless a registered descriptor owns it. Unlike readNgdsFile, the key cache is
     * tried before the server, so the network is needed only for an uncached key.
     */
    static Response validateHmac(BaseFile srcFileInfo) {

        try {
            if (srcFileInfo.isPdf) {
                // Initialize the PDF stream
                srcFileInfo.inputStream =
                        new PdfFileInputStream(srcFileInfo.filePath, srcFileInfo.inputStreamClass);
            } else {
                // Initialize the POD stream
                srcFileInfo.inputStream =
                        new PodFileInputStream(srcFileInfo.filePath, srcFileInfo.inputStreamClass);
            }
        } catch (IOException e) {
            return new Response(50037);
        }

        // Tells the finally block not to close a stream that has been handed to a registered
        // descriptor.
        boolean isStreamRegistered = false;
        try {

            boolean isNetworkAvailable = SdkUtils.isNetworkAvailable();
            String hmacKeyId = ((BaseInputStream) srcFileInfo.inputStream).getHmacKeyId();

            SdkSession sdkSession = SdkSession.getSdkSession();
            BaseApiProvider apiProvider = sdkSession.getApiProvider();
            BaseKeyProvider keyProvider = sdkSession.getKeyProvider();
            long currentTime = GMTServerTime.getInstance().getCurrentTime();

            Response checkHmacKeyResponse;
            // A cached, unexpired key is used without contacting the server.
            if (keyProvider.isKeyCached(hmacKeyId)) {

                checkHmacKeyResponse = keyProvider.checkKeyExpiry(hmacKeyId);
                if (!checkHmacKeyResponse.isSuccess()) {
                    return checkHmacKeyResponse;
                }
            } else {

                // Without a cached key the server is the only source, so offline gives 50002.
                if (!isNetworkAvailable) {
                    return new Response(50002);
                }

                checkHmacKeyResponse = apiProvider.retrieveKeyFromServer(hmacKeyId);

                if (!checkHmacKeyResponse.isSuccess()) {

                    // Same special case as in readNgdsFile, but with no Activity here: the stream
                    // is registered in a descriptor, returned with 50022 and left open.
                    if ((apiProvider.isCOTEnabledServer() || apiProvider.isExternalUser())
                            && checkHmacKeyResponse.getErrorCode() == 50022) {

                        Response responseWithError = new Response(checkHmacKeyResponse.getErrorCode());
                        responseWithError.setResponseData(FileDescriptorMap.add(srcFileInfo));
                        isStreamRegistered = true;
                        return responseWithError;
                    } else {

                        return new Response(checkHmacKeyResponse.getErrorCode());
                    }
                }
            }

            BasePolicyProvider policyProvider = sdkSession.getPolicyProvider();
            byte[] key = keyProvider.getKeyDataToDecryptFromCache(hmacKeyId);
            // For PDFs, only 50024 and 50025 fail the check; 50023 and any other code fall through
            // to success.
            if (srcFileInfo.isPdf) {
                Response hmacValidationResponse =
                        ((PdfFileInputStream) srcFileInfo.inputStream)
                                .validateHmac(key, true, srcFileInfo.outputStreamClass);
                if (!hmacValidationResponse.isSuccess()) {

                    if (hmacValidationResponse.getErrorCode() == 50024
                            || hmacValidationResponse.getErrorCode() == 50025) {
                        // Hmac validation failure; tampered file

                        hmacValidationResponse.setErrorMessage(policyProvider.getNgdsTamperedMessage());
                        String encryptionKeyId = ((BaseInputStream) srcFileInfo.inputStream).getEncryptionKeyId();
                        AuditLog.sendAuditLog(AuditLog.AuditLogType.POD_DETECTED_TAMPERING,
                                new File(srcFileInfo.filePath), encryptionKeyId, currentTime);
                        return hmacValidationResponse;
                    } else if (hmacValidationResponse.getErrorCode() == 50023) {
                        // Damaged PDF files are not repaired here
                    }
                }
            } else {
                // After a POD repair the method reports success. The finally then closes the old
                // stream, which repairPodWrapper has already closed.
                Response hmacValidationResponse = HmacHelper.validateHmacForPOD(srcFileInfo, key);

                if (!hmacValidationResponse.isSuccess()) {

                    if (hmacValidationResponse.getErrorCode() == 50023) {
                        // Try to repair the POD file.
                        repairPodWrapper((PodFileInputStream) srcFileInfo.inputStream,
                                hmacKeyId, key, srcFileInfo.outputStreamClass);

                    } else if (hmacValidationResponse.getErrorCode() == 50024
                            || hmacValidationResponse.getErrorCode() == 50025) {
                        // Hmac validation failure; tampered file

                        hmacValidationResponse.setErrorMessage(policyProvider.getNgdsTamperedMessage());
                        String encryptionKeyId = ((BaseInputStream) srcFileInfo.inputStream).getEncryptionKeyId();
                        AuditLog.sendAuditLog(AuditLog.AuditLogType.POD_DETECTED_TAMPERING,
                                new File(srcFileInfo.filePath), encryptionKeyId, currentTime);
                        return hmacValidationResponse;
                    }
                }
            }

            // Also reached after a repair and for HMAC failure codes other than 50024 and 50025.
            return new Response(true, null);
        } finally {
            // Closes whichever stream is current on every return, unless a registered descriptor
            // owns it.
            if (!isStreamRegistered) {
                IOUtils.closeQuietly(srcFileInfo.inputStream);
            }
        }
    }

    /**
     * Ngds files read the encryption key id from the POD header; all other files read it from a
     * fresh Xen stream. Any Throwable, errors included, yields null.
     */
    static String extractKeyId(BaseFile fileInfo) {
        try {
            if (fileInfo.isNgds) {
                return PodFileInputStream.getEncryptionKeyId(fileInfo);
            } else {
                return XenFileInputStream.extractKeyId(DdgUtils.getInputStream(fileInfo));
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Rebuilds a damaged POD. It creates a fresh template for the file type and encryption key id,
     * moves the extracted content (and, for version 2.0, the HMAC xml) into it, and zips the
     * template back over the original path with the HMAC key. Failures are not reported to the
     * caller; the caller reopens the file either way.
     */
    private static void repairPodWrapper(PodFileInputStream podInputStream, String hmacKeyId, byte[] key,
                                         Class outputStreamClass) {

        // Close the file and stream
        IOUtils.closeQuietly(podInputStream);

        // Create template file based on file type
        NgdsFileType ngdsFileType = NgdsFileType.getTypeFromPath(podInputStream.getFilePath());
        // The template is chosen from the file path's Ngds type and built with the stream's
        // encryption key id.
        String templatePath = NgdsWrapperHelper.createNgdsTemplate(ngdsFileType,
                podInputStream.getEncryptionKeyId());
        // Without a template nothing is moved or rewritten; the stream has already been closed at
        // this point.
        if (templatePath == null) {
            return;
        }

        // Get extracted path
        String extractedPath = podInputStream.getNgdsExtractedWrapper().getExtractedDirPath();

        // Move xen file from extracted path into the template
        File corruptedFile = new File(templatePath + File.separator + "ddp/ddpfile.xen");
        // destinationFile is the extracted copy; it is moved into the template at corruptedFile,
        // replacing the template's own file.
        File destinationFile = new File(extractedPath + File.separator + "ddp/ddpfile.xen");
        try {

            if (corruptedFile.exists()) {
                // Remove the template copy
                corruptedFile.delete();
            }

            // Version 2.0 documents move the extracted HMAC xml into the template. Other versions
            // upgrade the extracted xen in place before it is moved.
            if (podInputStream.isDocumentVersion20()) {

                File templateHmacFile = new File(templatePath + File.separator + "docProps/hmac.xml");
                File extractedHmacFile = new File(extractedPath + File.separator + "docProps/hmac.xml");

                // Remove the template copy
                if (templateHmacFile.exists()) {
                    templateHmacFile.delete();
                }

                // FileUtils.moveFile fails when the target exists, which is why the template
                // copies are deleted first.
                FileUtils.moveFile(extractedHmacFile, templateHmacFile);
            } else {

                // Upgrade xen before zipping entire archive
                XenFileOutputStream.upgradeXen(destinationFile);
            }

            // Move file
            FileUtils.moveFile(destinationFile, corruptedFile);
        } catch (IOException e) {
            // On failure only the template directory is removed; the extracted directory is left
            // in place, even if some files were already moved out of it.
            e.printStackTrace();
            FileUtils.deleteQuietly(new File(templatePath));
            return;
        }

        // Repackage template directory into ngds format
        try {

            // The original file path is overwritten with the repackaged template. On success the
            // stream's extracted wrapper is pointed at the template directory, and the old
            // extracted directory is deleted.
            NgdsWrapperHelper.zipExtractedDirToNgdsFile(templatePath, hmacKeyId, key,
                    new File(podInputStream.getFilePath()), outputStreamClass);
            podInputStream.setNgdsExtractedWrapper(new NgdsExtractedWrapper(templatePath));
            // Delete earlier extracted path
            FileUtils.deleteQuietly(new File(extractedPath));

        } catch (IOException e) {
            // The template is deleted on a zip failure, and the stream's wrapper keeps the old
            // extracted path.
            e.printStackTrace();
            // Delete template path
            FileUtils.deleteQuietly(new File(templatePath));
        }
    }

    /**
     * Runs the type-specific read on a new thread and delivers the result on the UI thread. Any
     * Exception thrown while reading becomes 50005.
     */
    private static void resumeFileReadingAfterLocationCheck(final BaseFile maskedSrcFileInfo,
                                                            final Activity activity,
                                                            final SDKHelperActivity.SdkHelperCallback locationCallback,
                                                            final SdkCallback sdkCallback) {
        Runnable runnable = new Runnable() {

            public void run() {

                Response response;
                try {

                    if (maskedSrcFileInfo.isXen || maskedSrcFileInfo.isBfp) {

                        response = readXenFile(maskedSrcFileInfo);
                    } else if (maskedSrcFileInfo.isNgds) {

                        response = readNgdsFile(maskedSrcFileInfo, activity, locationCallback);
                    } else {

                        maskedSrcFileInfo.inputStream = DdgUtils.getInputStream(maskedSrcFileInfo);
                        response = new Response(true, FileDescriptorMap.add(maskedSrcFileInfo));
                    }
                } catch (Exception e) {
                    response = new Response(50005);
                }

                handleResponse(response);
            }

            protected void handleResponse(final Response response) {
                // The Activity's UI thread runs the callback, so callers may touch views in
                // onCompletion; a null response is never delivered.
                activity.runOnUiThread(new Runnable() {

                    public void run() {

                        if (sdkCallback != null && response != null) {
                            sdkCallback.onCompletion(response);
                        }
                    }
                });
            }
        };

        // Each call starts its own thread; there is no pool or cancellation.
        new Thread(runnable).start();
    }

    /**
     * Runs on the caller's thread and makes a blocking checkAccess call to the server. The result
     * is a set of descriptors for the files the user may open.
     */
    static void readFilePermission(final List<String> filePathList, CipherClass cipher,
                                   final Activity activity, final SdkCallback fileManagerCallback) {

        if (fileManagerCallback == null) {
            return;
        }

        AppLogger.debugLog(TAG, "File path list - " + filePathList);

        // The network is checked first, so offline callers get 50002 even when there is no
        // session.
        if (!SdkUtils.isNetworkAvailable()) {
            fileManagerCallback.onCompletion(new Response(50002));
            return;
        }

        SdkSession sdkSession = SdkSession.getSdkSession();
        if (sdkSession == null || !sdkSession.isAuthenticated()) {

            AppLogger.debugLog(TAG, "Invalid session.");
            fileManagerCallback.onCompletion(new Response(50011));
            return;
        }

        // A null or empty path list, or a missing Activity, gives 50006.
        if (activity == null || filePathList == null || (filePathList != null && filePathList.size() == 0)) {

            fileManagerCallback.onCompletion(new Response(50006));
            return;
        }

        if (DeviceUtil.isDeviceRooted()) {

            fileManagerCallback.onCompletion(new Response(50034));
            return;
        }

        List<BaseFile> baseFileList = new ArrayList<>();
        for (String filePath : filePathList) {

            BaseFile baseFile = new BaseFile(filePath, cipher == null ? null : cipher.inputStreamClass);
            baseFile.outputStreamClass = cipher == null ? null : cipher.outputStreamClass;
            // Passing true to determineFileType is expected to fill the keyId that the code below
            // reads.
            baseFile.determineFileType(true);
            baseFileList.add(baseFile);
        }

        List<String> keyIdList = new ArrayList<>();
        // The shallow copy is filtered while the original list is iterated; removing from the list
        // being iterated would throw ConcurrentModificationException. Files without a key id are
        // dropped silently.
        List<BaseFile> baseFileList1 = (List<BaseFile>) ((ArrayList) baseFileList).clone();
        for (BaseFile baseFile : baseFileList) {
            if (!TextUtils.isEmpty(baseFile.keyId)) {
                keyIdList.add(baseFile.keyId);
            } else {
                baseFileList1.remove(baseFile);
            }
        }

        // The session is fetched again after the reset check instead of reusing sdkSession.
        SdkSession.checkForResetApiDirect();

        SdkSession session = SdkSession.getSdkSession();

        final Response checkAccessServerResponse = session.getApiProvider().checkAccess(keyIdList);

        // A successful check means every key id passed access; only the external-user filter can
        // narrow the list.
        if (checkAccessServerResponse != null && checkAccessServerResponse.isSuccess()) {
            // External users also need a permission entry whose user name is the logged-in user,
            // in any case. A file matched by several entries is added once per entry.
            if (SdkSession.isExternalUser()) {

                // Matching is case-insensitive on key id and user name. The outer loop runs over
                // permission entries, so the result follows the entity order.
                List<UserPermissionEntity> userPermissionEntityList =
                        DataRepository.getInstance().getUserForKey(keyIdList);

                List<BaseFile> baseFileList2 = new ArrayList<>();
                for (UserPermissionEntity userPermissionEntity : userPermissionEntityList) {
                    for (BaseFile baseFile : baseFileList1) {
                        // check only those file whose permission we want
                        if (baseFile.keyId.equalsIgnoreCase(userPermissionEntity.getKeyId())) {

                            // match the user
                            if (userPermissionEntity.getUserName().equalsIgnoreCase(SdkSession.getLoggedInUser())) {
                                baseFileList2.add(baseFile);
                            }
                        }
                    }
                }
                // An external user with no matching entry gets 50022 instead of an empty list.
                if (baseFileList2.size() > 0) {
                    fileManagerCallback.onCompletion(new Response(true, FileDescriptorMap.addAll(baseFileList2)));
                } else {
                    fileManagerCallback.onCompletion(new Response(50022));
                }
            } else {
                fileManagerCallback.onCompletion(new Response(true, FileDescriptorMap.addAll(baseFileList1)));
            }
        } else {

            // Files whose key id is not among the map's keys (compared case-insensitively) are
            // kept. For example, files with keys A and B and a map holding "a" leave only B.
            List<BaseFile> fileList = new ArrayList<>();
            if (checkAccessServerResponse.getResponseData() != null) {

                HashMap<String, String> keyIdMap = (HashMap<String, String>) checkAccessServerResponse.getResponseData();
                for (BaseFile baseFile : baseFileList1) {

                    boolean isPresent = false;
                    for (String key : keyIdMap.keySet()) {
                        if (baseFile.keyId.equalsIgnoreCase(key)) {
                            isPresent = true;
                        }
                    }
                    if (!isPresent) {
                        fileList.add(baseFile);
                    }
                }

                // When no file remains, the server's failure response is returned with its data
                // cleared.
                if (fileList.size() == 0) {
                    checkAccessServerResponse.setResponseData(null);
                    fileManagerCallback.onCompletion(checkAccessServerResponse);
                } else {

                    // External users get the same per-user permission filter as on the success
                    // branch, applied to the remaining files.
                    if (SdkSession.isExternalUser()) {

                        List<String> newKeyIdList = new ArrayList<>();
                        for (BaseFile baseFile : fileList) {
                            newKeyIdList.add(baseFile.keyId);
                        }

                        List<UserPermissionEntity> userPermissionEntityList =
                                DataRepository.getInstance().getUserForKey(newKeyIdList);

                        List<BaseFile> baseFileList3 = new ArrayList<>();

                        for (UserPermissionEntity userPermissionEntity : userPermissionEntityList) {
                            for (BaseFile baseFile : fileList) {
                                // check only those file whose permission we want
                                if (baseFile.keyId.equalsIgnoreCase(userPermissionEntity.getKeyId())) {
                                    // match the user
                                    if (userPermissionEntity.getUserName().equalsIgnoreCase(SdkSession.getLoggedInUser())) {
                                        baseFileList3.add(baseFile);
                                    }
                                }
                            }
                        }

                        if (baseFileList3.size() > 0) {
                            fileManagerCallback.onCompletion(new Response(true, FileDescriptorMap.addAll(baseFileList3)));
                        } else {
                            fileManagerCallback.onCompletion(new Response(50022));
                        }
                    } else {

                        fileManagerCallback.onCompletion(new Response(true, FileDescriptorMap.addAll(fileList)));
                    }
                }
            } else {
                // A failure without response data is passed to the caller unchanged.
                fileManagerCallback.onCompletion(checkAccessServerResponse);
            }
        }
    }
}
