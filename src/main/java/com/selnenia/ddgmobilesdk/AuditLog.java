/*
 * Builds audit events for file actions, queues them as JSON strings in a local SQLite table, and
 * exports that queue to files on demand. initializeAuditLogs must run first: it creates the
 * pendingLogs directory under the session work directory and the database helper that the other
 * methods reach through shared static fields. sendAuditLog checks the policy master switch and
 * gathers time, key, file, user and optional location data into an AdditionalInfo. addEvent then
 * turns that into JSON and stores it. getPendingLogs asks the database to write the queued events
 * into a new file in the pending directory and returns that directory.
 */
package com.selnenia.ddgmobilesdk;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to collect audit logs in the form of json files at working directory.
 *
 */
class AuditLog {

    private static final String TAG = "AuditLog";
    /**
     * Both fields are set only by initializeAuditLogs; sending or collecting logs before that call
     * dereferences null and throws NullPointerException.
     */
    private static File sPendingLogsDir;
    private static AuditLogsDatabase sLogsDB;

    // To create directory at startup.
    static void initializeAuditLogs() throws IOException {
        sPendingLogsDir = new File(SdkSession.getNgdsWorkDir(), "pendingLogs");
        FileUtils.forceMkdir(sPendingLogsDir);
        // Constructing the helper does not open the database file; the table is created on the
        // first write.
        sLogsDB = new AuditLogsDatabase(SdkSession.getAppContext());
    }

    /**
     * Records an audit event using the parent directory of the file as its path.
     */
    static synchronized void sendAuditLog(AuditLogType logType, File srcFile, String keyId, long fileAccessTime) {
        // Passing a null override makes the five-argument overload derive the path from the parent
        // directory of srcFile.
        sendAuditLog(logType, srcFile, null, keyId, fileAccessTime);
    }

    /**
     * Records an audit event if audit logging is switched on by policy.
     */
    static synchronized void sendAuditLog(AuditLogType logType, File srcFile, String filePathOverride, String keyId, long fileAccessTime) {

        BasePolicyProvider provider = SdkSession.getSdkSession().getPolicyProvider();

        // With the master switch off, the event is dropped before any file, user or location data
        // is read.
        if(!provider.isAuditLogMasterSwitchOn()) {
            return;
        }

        AdditionalInfo info = new AdditionalInfo();
        info.timeActionTo = GMTServerTime.getInstance().getCurrentTime();
        // A zero or negative access time collapses the span to one instant. For example,
        // fileAccessTime 0 with server time 1000 gives from = to = 1000.
        info.timeActionFrom = fileAccessTime > 0 ? fileAccessTime : info.timeActionTo;
        info.keyId = (keyId==null) ? "" : keyId;
        // Without an override, srcFile needs a parent, because getParentFile() returns null for a
        // bare file name and the next call would throw.
        info.filePath = (filePathOverride==null) ? srcFile.getParentFile().getAbsolutePath() : filePathOverride;
        info.fileName = srcFile.getName();
        // File.length() yields 0 for a file that does not exist, so such events are recorded with
        // size 0.
        info.fileSize = srcFile.length();

        info.userName = SdkSession.getLoggedInUser();
        if(info.userName == null) {
            info.userName = "";
        }
        // Coordinates are filled only when policy asks for them and device location is enabled.
        // Otherwise latitude and longitude stay null and the JSON gets no geometry.
        if(provider.isGeoLocationAuditOn()) {
            SdkLocationProvider locationProvider = SdkLocationProvider.getInstance();
            if(locationProvider != null && SdkLocationProvider.isLocationSettingEnabled()) {
                info.latitude = locationProvider.getLatitude();
                info.longitude = locationProvider.getLongitude();
            }
        }
        addEvent(logType, info);
    }

    /**
     * Serializes the event and queues it. A null or empty JSON result is only logged at debug
     * level, so that event is lost rather than retried.
     */
    private static void addEvent(AuditLogType auditLogType, AdditionalInfo additionalInfo) {

        // 'Modified' events carry the file name so the database keeps only the latest entry per file.
        String fileName = null;
        if (auditLogType == AuditLogType.XEN_MODIFIED || auditLogType == AuditLogType.POD_MODIFIED) {
            fileName = additionalInfo.fileName;
        }

        String logJson = getAuditLogJson(auditLogType, additionalInfo);
        if(SdkUtils.isEmptyOrNull(logJson)) {
            AppLogger.debugLog(TAG, "Error in adding Audit Event " + auditLogType.toString()+ " for "+additionalInfo.fileName);
        } else {
            sLogsDB.addLog(logJson, fileName);
            AppLogger.debugLog(TAG, "--");
            AppLogger.debugLog(TAG, "Audit Event " + auditLogType.toString()+ " sent for "+ additionalInfo.fileName +
                    "  :  " + auditLogType.getLogMessage());
            AppLogger.debugLog(TAG, "Audit JSON --   " + logJson);
        }
    }

    /**
     * Returns the directory, not a single file. Each call may add one more JSON file there, and
     * nothing in this code deletes earlier ones.
     */
    static File getPendingLogs() {
        AppLogger.debugLog(TAG, "Collect pending logs from Database");
        sLogsDB.prepareLogsToSend(sPendingLogsDir);
        return sPendingLogsDir;
    }

    /**
     * Assembles the header fields, source, payload and optional geometry into one object. A
     * JSONException thrown before the outer object is created leaves the result null, which
     * addEvent treats as a failed event.
     */
    private static String getAuditLogJson(AuditLogType auditLogType, AdditionalInfo additionalInfo) {
        JSONObject logJson = null;
        try {
            JSONObject source = new JSONObject();
            source.put("agent", SdkSession.getSdkSession().getApiProvider().getDeviceUid())
                    .put("user", additionalInfo.userName)
                    .put("device", SdkUtils.getDeviceSecureId())
                    .put("plugin", "a32cc4cd-164d-4f33-9f6e-f8f36bae4b0e");

            JSONObject fileData = new JSONObject();
            fileData.put("keyid", additionalInfo.keyId)
                    .put("path", additionalInfo.filePath)
                    .put("filename", (auditLogType.getMonikor().equals("sl_file_upload")) ? additionalInfo.fileName
                                        : SdkUtils.getActualFileNameOfXenFile(additionalInfo.fileName))
                    .put("size", additionalInfo.fileSize);

            JSONObject payload = new JSONObject();
            payload.put("file", fileData)
                    .put("from", additionalInfo.timeActionFrom)
                    .put("to", additionalInfo.timeActionTo);

            // Besides file and time span, upload payloads carry only provider. Other types carry
            // client type, action, and a type-specific key with its value; for example, POD_OPEN
            // adds slaction: Open.
            if(auditLogType.getMonikor().equals("sl_file_upload")) {
                payload.put("provider", additionalInfo.provider);
            } else {
                payload.put("clienttype", auditLogType.getClientType())
                       .put("action", auditLogType.getAction())
                       .put(auditLogType.getFileActionKey(), auditLogType.getFileActionVal());

                // Xen events also carry the unconverted file name as cloudname, while filename in
                // the file object holds the converted one.
                if(auditLogType.getMonikor().equals("sl_xen_file")) {
                    payload.put("cloudname", additionalInfo.fileName);
                }
            }

            JSONObject geometryObj = null;

            if(additionalInfo.latitude != null && additionalInfo.longitude != null) {
                geometryObj = new JSONObject();
                JSONArray array = new JSONArray();
                // GeoJSON orders a point as longitude then latitude, so latitude 51.5 and
                // longitude -0.1 are written as [-0.1, 51.5].
                array.put(additionalInfo.longitude);
                array.put(additionalInfo.latitude);

                geometryObj.put("type", "Point")
                        .put("coordinates", array);
            }

            logJson = new JSONObject();
            // The event timestamp is the same server time used as the payload's "to" value.
            logJson.put("moniker", auditLogType.getMonikor())
                    .put("version", 1)
                    .put("timestamp", additionalInfo.timeActionTo)
                    .put("source", source)
                    .put("payload", payload)
                    ;
            if(geometryObj != null) {
                logJson.put("geometry", geometryObj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (logJson == null) ? null : logJson.toString();
    }

    /**
     * Each constant fixes the moniker, client type, action, the payload key naming the file
     * action, and that key's value. It also holds a message that this file uses only in debug
     * logging.
     */
    enum AuditLogType {

        // payload params --> payload:{file, from, to, provider}
        FILE_UPLOAD("sl_file_upload", null, null, null, null, "File has been uploaded."),

        // payload params --> payload:{clienttype, cloudname, action, xenaction}
        XEN_NEW("sl_xen_file","external", "Created", "xenaction", "Encrypt", "Xen file has been created."),
        XEN_OPEN("sl_xen_file", "external","Accessed", "xenaction", "Decrypt", "Xen file has been decrypted(opened to view.)"),
        XEN_MODIFIED("sl_xen_file", "external","Modified", "xenaction", "Encrypt", "Xen file has been edited."),
        XEN_DELETED("sl_xen_file", "external","Deleted", "xenaction", "Deleted", "Xen file has been deleted."),

        // payload params --> payload:{clienttype, action, slaction}
        POD_NEW("sl_protected_file","external", "Created", "slaction", "New", "POD file has been created."),
        POD_OPEN("sl_protected_file", "external","Accessed", "slaction", "Open", "POD file has been opened to view."),
        POD_MODIFIED("sl_protected_file", "external","Modified", "slaction", "Updated", "POD file has been edited."),
        /**
         * Tampering and geo-blocked events share the action Accessed with POD_OPEN, so only the
         * slaction value tells them apart.
         */
        POD_DETECTED_TAMPERING("sl_protected_file", "external","Accessed", "slaction", "DetectedTampering", "Non recoverable xen tampering has been detected on POD file."),
        POD_REQUEST_KEY_ACCESS("sl_protected_file", "external","AttemptAccess", "slaction", "RequestAccess", "KeyId for a POD file has been requested."),
        POD_GEO_FENCING_BLOCKED("sl_protected_file", "external","Accessed", "slaction", "GeoBlocked", "POD file access has been blocked due to outside geo-fencing area.");

        private String mMonikor;
        private String mClientType;
        private String mAction;
        private String mFileActionKey;
        private String mFileActionVal;
        private String mLogMessage;

        AuditLogType(String monikor, String clientType, String action, String fileActionKey, String fileActionVal, String logMessage) {
            mMonikor = monikor;
            mClientType = clientType;
            mAction = action;
            mFileActionKey = fileActionKey;
            mFileActionVal = fileActionVal;
            mLogMessage = logMessage;
        }

        public String getMonikor() {
            return mMonikor;
        }

        public String getClientType() {
            return mClientType;
        }

        public String getAction() {
            return mAction;
        }

        public String getFileActionKey() {
            return mFileActionKey;
        }

        public String getFileActionVal() {
            return mFileActionVal;
        }

        public String getLogMessage() {
            return mLogMessage;
        }
    }

    /**
     * Mutable carrier filled by sendAuditLog and read by getAuditLogJson. Latitude and longitude
     * are boxed so null can mean no location, and provider is read only for upload events.
     */
    private static class AdditionalInfo {
        public long timeActionFrom;
        public long timeActionTo;
        public String keyId;
        public String filePath;
        public String fileName;
        public long fileSize;
        public String userName;
        public String provider;
        public Double latitude = null;
        public Double longitude = null;
    }

}
