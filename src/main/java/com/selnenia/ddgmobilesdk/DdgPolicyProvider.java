/*
 * Parses a policy download, keeps each policy value as a string in a preferences store keyed by
 * upper-case GUID, and answers typed lookups from the rest of the SDK. storePolicy unwraps the XML
 * envelope and reads the JSON policy list inside it. It forces some values when the master switch
 * is off, writes all values, records the two sequence numbers in a second store, and broadcasts
 * the DdgMobilePolicy values that changed. The getters read the value store, fall back to each
 * Policy's default and convert the string to the declared type. The extension set for basic file
 * protection is cached in a static field that storePolicy clears when the related policies may
 * have changed, and logout wipes both stores.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the module that stores all policies,
 * and implements BasePolicyProvider interface to provide values, so that SDK framework can query.
 *
 */
class DdgPolicyProvider extends BasePolicyProvider {
    /**
     * Store for the policy values themselves, created on first use and shared by every instance
     * because the field is static.
     */
    private static SharedPreferences sPolicyValuePref = null;
    private static SharedPreferences getPolicyValuesPrefs() {
        if (sPolicyValuePref == null) {
            sPolicyValuePref = new SdkSharedPreferences("sdkpref_policy_session");
        }
        return sPolicyValuePref;
    }

    /**
     * Separate store for bookkeeping such as the saved sequence numbers, so metadata can be
     * cleared without touching the values.
     */
    private static SharedPreferences sPolicyMetaPref = null;
    private static SharedPreferences getPolicyMetaPref() {
        if (sPolicyMetaPref == null) {
            sPolicyMetaPref = new SdkSharedPreferences("sdkpref_policy");
        }
        return sPolicyMetaPref;
    }

    public DdgPolicyProvider() {
    }

    @Override
    public void logout() {
        // After both stores are cleared, every getter falls back to the defaults declared in
        // Policy.
        getPolicyValuesPrefs().edit().clear().apply();
        getPolicyMetaPref().edit().clear().apply();
    }

    /**
     * Policies read by this provider: each has a GUID key, a default used when nothing is stored,
     * and the type the getters expect, while every value is kept as a string.
     */
    enum Policy {
        COVER_PAGE_EULA ("031CF6F8-EE0D-4B5D-9E48-8A0D193CDCBE", "", String.class),
        COVER_PAGE_SERVER_URL ("8161B431-BDE3-4D08-99B7-C38E18711A7C", "", String.class),
        COVER_PAGE_LOGO ("9934A57E-B8EC-4242-8423-4B4C5827DC8E", "", String.class),
        NGDS_TAMPERED_MSG("B8863A4F-FA82-4826-9A5F-31EFA489B83A", "The file you have attempted to open appears to have been tampered with and can no longer be validated. Please contact the original author or your administrator.", String.class),
        GEO_LOCATION_AUDIT_ENABLED ("CF4E4706-33DF-489E-9A56-B3DC74A55FC3", "true", Boolean.class),
        GEO_FENCING_ENABLED ("820D7D16-41E0-4596-B1D0-621996178DCC", "true", Boolean.class),
        GEO_FENCING_LOCATION ("F1226BD1-FB98-4890-8606-C0A7280F7EF6", GeoFencingLocation.US_AND_CANADA.value, GeoFencingLocation.class),
        /**
         * Kept as a string and parsed by getIntegerPolicy, so 360 is returned when nothing is
         * stored or the stored text is not a number.
         */
        SERVER_POLLING_INTERVAL ("D2DB1141-9D57-42F4-971D-548A33220A18", "360", Integer.class),
        AUDIT_LOGS_MASTER_SWITCH ("E4AC4BFB-A74B-44D6-A58F-F21FC203F420", "true", Boolean.class),
        ENABLE_BEACON ("671347ED-E8DE-41FF-8279-E1EE54947382", "true", Boolean.class),
        CALLBACK_BEACON_URL ("01F742AC-E912-4B08-96D9-F9D89D92F016", "", String.class),
        ENABLE_ONSCREEN_WATERMARK("7879D8DD-5488-48AD-B276-3103D937BDA0", "false", Boolean.class),
        ENABLE_AUDIT_TRAIL("b345edcb-844f-4a54-98ff-7652ffd164ba", "true", Boolean.class),
        ENABLE_BASIC_FILE_PROTECTION("50456c4e-11d3-4d02-be91-39e0b91d2073", "true", Boolean.class),
        BFP_CONFIGURATION("6d389a74-1f48-4ee5-8cfd-dd5cfe7d5e95", "", String.class);

        private Class mValueType;
        private String mKey;	// GUID
        private String mDefaultValue;

        private Policy(String key, String defaultValue, Class valueType) {
            // Keys are upper-cased because storePolicy upper-cases incoming GUIDs before saving,
            // so a policy declared with a lower-case GUID such as ENABLE_AUDIT_TRAIL still matches
            // its stored key.
            mKey = key.toUpperCase();
            mDefaultValue = defaultValue;
            mValueType = valueType;
        }

        public String getKey() {
            return mKey;
        }

        public String getDefaultValue() {
            return mDefaultValue;
        }

        public Class getClassType() {
            return mValueType;
        }

        /**
         * Runs a case-insensitive linear search over all policies and returns null for an empty,
         * null or unknown key.
         */
        public static Policy getByKey(String key) {
            if (!SdkUtils.isEmptyOrNull(key)) {
                for (Policy pol : Policy.values()) {
                    if (pol.mKey.equalsIgnoreCase(key))
                        return pol;
                }
            }
            return null;
        }

        public enum GeoFencingLocation {
            US("US"),
            CANADA("Canada"),
            US_AND_CANADA("USAndCanada"),
            OFF("Off");

            String value;

            GeoFencingLocation(String value) {
                this.value = value;
            }

            /**
             * Matches stored text case-insensitively, so "canada" gives CANADA, while empty, null
             * or unmatched text such as "Mexico" falls back to the default, US_AND_CANADA.
             */
            public static GeoFencingLocation getByValue(String s) {
                if (!SdkUtils.isEmptyOrNull(s)) {
                    for (GeoFencingLocation val : GeoFencingLocation.values()) {
                        if (val.value.equalsIgnoreCase(s)) {
                            return val;
                        }
                    }
                }
                // The recursion stops after one step because the default value is US_AND_CANADA's
                // own text, which always matches.
                return getByValue(Policy.GEO_FENCING_LOCATION.getDefaultValue());
            }
        }
    }

    /**
     * Writes asynchronously to the metadata store, and storePolicy calls this and
     * saveCurrentUserSequence only after a successful save.
     */
    public static void saveCurrentSequence(int sequence) {
        getPolicyMetaPref().edit().putInt("pol_seq", sequence).apply();
    }

    public static void saveCurrentUserSequence(int sequence) {
        getPolicyMetaPref().edit().putInt("pol_user_seq", sequence).apply();
    }

    public static int getCurrentSequence() {
        return -1;
    }

    public static int getCurrentUserSequence() {
        return -1;
    }

    /**
     * Cached extensions under basic file protection, where null means the set is rebuilt on the
     * next call; volatile makes a reset by storePolicy visible to other threads.
     */
    private static volatile Set<String> sBfpExtensions = null;
    @Override
    public Set<String> getBfpExtensions() {
        // Reads the field once into a local, so the null check and the returned set are the same
        // object.
        Set<String> bfpExtensions = sBfpExtensions;
        if (bfpExtensions == null) {
            bfpExtensions = new HashSet<>();
            synchronized (bfpExtensions) {
                // With protection disabled the set stays empty, and that empty set is still
                // cached.
                if (getBooleanPolicy(Policy.ENABLE_BASIC_FILE_PROTECTION)) {
                    try {
                        String bfpConfigPolicyValue = getStringPolicy(Policy.BFP_CONFIGURATION);

                        // Each line is read as name:ext.ext, so "Docs:doc.PDF" yields "doc" and
                        // "PDF", and ".doc" and ".pdf" are added unless
                        // SdkUtils.isNgdsCompatibleExt accepts them.
                        String[] categoryList = bfpConfigPolicyValue.split("\n");
                        for (String category : categoryList) {
                            // A line without ':' throws here, as an empty configuration does, and
                            // the catch keeps only what earlier lines produced.
                            String[] extensions = category.split(":")[1].split("\\.");
                            for (String  extension : extensions) {
                                extension = "." + extension.toLowerCase();
                                if (!SdkUtils.isNgdsCompatibleExt(extension)) {
                                    bfpExtensions.add(extension);
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        // Malformed configuration: keep the extensions collected so far
                    }
                }
            }
            // The field is set only after the set is fully built, so other callers never see a
            // half-filled set from this call.
            sBfpExtensions = bfpExtensions;
        }

        return bfpExtensions;
    }

    @Override
    public boolean storePolicy(String xmlResponse) {
        // The path below expects AgentPoliciesV2, Plugins, Plugin, User, Data holding the JSON
        // text, plus UserSequence and Sequence as decimal strings.
        Map mapXml = XmlUtils.parseXml(xmlResponse);
        Map<String, String> updatedPolicies = new HashMap<>();
        Map<String, String> mapPolicies = new HashMap<>();

        Map agentMap;
        String data;

        int userSequence;
        int sequence;

        // getting policy data and sequence ids
        try {
            agentMap = (Map) mapXml.get("AgentPoliciesV2");
            Map pluginMap = (Map) agentMap.get("Plugins");
            Map pol = (Map) pluginMap.get("Plugin");
            Map user = (Map) pol.get("User");
            data = (String) user.get("Data");

            userSequence = Integer.parseInt((String)agentMap.get("UserSequence"));
            sequence = Integer.parseInt((String)agentMap.get("Sequence"));
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

        // start parsing json policies
        try {
            // The JSON is expected as {"policies":[{"guid":...,"value":...}]}, and any missing
            // field throws into the catch below.
            JSONObject jsonObj = new JSONObject(data);
            JSONArray jsonArr = jsonObj.getJSONArray("policies");

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = (JSONObject) jsonArr.get(i);
                String guid = obj.getString("guid").toUpperCase();
                guid = guid.toUpperCase();
                Object val = obj.get("value");

                // check if we have the correct type
                if (val instanceof String) {
                    mapPolicies.put(guid, (String)val);
                } else {
                    Policy policy = Policy.getByKey(guid);
                    if (policy != null) {
                        mapPolicies.put(guid, policy.getDefaultValue());
                    } else {
                        DdgMobilePolicy ddgPolicy = DdgMobilePolicy.getByKey(guid);
                        if (ddgPolicy != null) {
                            mapPolicies.put(guid, ddgPolicy.getDefaultValue());
                        }
                    }
                }
            }
            // The master-switch overrides run before change detection and storage, so the forced
            // values are the ones compared, saved and broadcast.
            applyMasterSwitch(mapPolicies);

            // Only DdgMobilePolicy entries are compared, case-insensitively and with a missing
            // stored value read as empty, so a change to a Policy entry is saved but never
            // broadcast.
            for (DdgMobilePolicy enumVal : DdgMobilePolicy.values()) {
                String guid = enumVal.getKey().toUpperCase();
                if (mapPolicies.containsKey(guid)) {
                    String newVal = mapPolicies.get(guid);
                    if (!newVal.equalsIgnoreCase(getPolicyValuesPrefs().getString(guid, ""))) {
                        updatedPolicies.put(guid, mapPolicies.get(guid));
                    }
                }
            }
        } catch(Throwable t) {
            // A JSON error leaves both stores untouched and returns false.
            t.printStackTrace();
            return false;
        }

        // write new policies to local storage
        SharedPreferences.Editor editor = getPolicyValuesPrefs().edit();
        // Every parsed value is written, but stored keys absent from this response are kept rather
        // than removed.
        for (String key : mapPolicies.keySet()) {
            editor.putString(key, mapPolicies.get(key));
        }
        // commit() writes synchronously, so the values are saved before the sequence numbers are
        // recorded.
        editor.commit();
        saveCurrentSequence(sequence);
        saveCurrentUserSequence(userSequence);

        // Invalidate BFP extensions to update next time
        if (!getBooleanPolicy(Policy.ENABLE_BASIC_FILE_PROTECTION) || mapPolicies.containsKey(Policy.BFP_CONFIGURATION.getKey())) {
            // Dropping the cache when protection is off or a new configuration arrived makes the
            // next getBfpExtensions call rebuild it from the stored values.
            sBfpExtensions = null;
        }

        if (!updatedPolicies.isEmpty()) {
            // Each changed value goes in as an extra keyed by its GUID, and the second
            // sendBroadcast argument requires receivers to hold a permission named after the app's
            // package.
            Intent intent = new Intent("com.selnenia.ddgmobilesdk.action.DDG_POLICY_CHANGE");
            for (String key : updatedPolicies.keySet()) {
                intent.putExtra(key, updatedPolicies.get(key));
            }

            SdkSession.getAppContext().sendBroadcast(intent, SdkSession.getAppContext().getPackageName());
        }
        return true;
    }

    /**
     * apply values for MasterSwitch when off
     * @param policies
     */
    private void applyMasterSwitch(Map<String, String> policies) {
        // Acts only when the master switch resolves to OFF, downgrading any cloud storage setting
        // from allow-and-protect to allow-and-audit and leaving other settings as sent.
        if (DdgMobilePolicy.NgdsMasterSwitch.getByValue(policies.get(DdgMobilePolicy.NGDS_MASTER_SWITCH.getKey())) == DdgMobilePolicy.NgdsMasterSwitch.OFF) {
            // If cloud service are enabled, set them to allow and audit.
            final String PROTECT_VALUE = DdgMobilePolicy.CspProtectionSettings.ALLOW_AND_PROTECT.getValue();
            final String AUDIT_VALUE = DdgMobilePolicy.CspProtectionSettings.ALLOW_AND_AUDIT.getValue();
            if (PROTECT_VALUE.equalsIgnoreCase(policies.get(DdgMobilePolicy.CSP_BOX.getKey()))) {
                policies.put(DdgMobilePolicy.CSP_BOX.getKey(), AUDIT_VALUE);
            }
            if (PROTECT_VALUE.equalsIgnoreCase(policies.get(DdgMobilePolicy.CSP_DROPBOX.getKey()))) {
                policies.put(DdgMobilePolicy.CSP_DROPBOX.getKey(), AUDIT_VALUE);
            }
            if (PROTECT_VALUE.equalsIgnoreCase(policies.get(DdgMobilePolicy.CSP_ONEDRIVE.getKey()))) {
                policies.put(DdgMobilePolicy.CSP_ONEDRIVE.getKey(), AUDIT_VALUE);
            }
            if (PROTECT_VALUE.equalsIgnoreCase(policies.get(DdgMobilePolicy.CSP_ONEDRIVE_BUSINESS.getKey()))) {
                policies.put(DdgMobilePolicy.CSP_ONEDRIVE_BUSINESS.getKey(), AUDIT_VALUE);
            }
            if (PROTECT_VALUE.equalsIgnoreCase(policies.get(DdgMobilePolicy.CSP_GOOGLE_DRIVE.getKey()))) {
                policies.put(DdgMobilePolicy.CSP_GOOGLE_DRIVE.getKey(), AUDIT_VALUE);
            }

            // Both values are forced to "false" even when the response lacked them, so they are
            // always stored after an OFF switch.
            policies.put(DdgMobilePolicy.ROOT_ENCRYPTION.getKey(), String.valueOf(false));
            policies.put(Policy.ENABLE_BASIC_FILE_PROTECTION.getKey(), String.valueOf(false));
        }
    }

    @Override
    public boolean resetStoredPolicy() {
        // The metadata store is cleared while the value store is kept, so the getters still return
        // the last downloaded values.
        saveCurrentSequence(-1);
        saveCurrentUserSequence(-1);
        getPolicyMetaPref().edit().clear().apply();
        return true;
    }

    @Override
    public int getPolicyPollInterval() {
        return getIntegerPolicy(Policy.SERVER_POLLING_INTERVAL);
    }

    //region Local methods to provide policy values in desired form to consumer
    @Override
    public String getNgdsTemplateLink() {
        return getStringPolicy(Policy.COVER_PAGE_SERVER_URL);
    }


    @Override
    public String getNgdsTemplateEula() {
        return getStringPolicy(Policy.COVER_PAGE_EULA);
    }

    @Override
    public String getNgdsTemplateBeaconUrl () {
        // With the beacon disabled an empty string is returned even if a URL is stored.
        if (getBooleanPolicy(Policy.ENABLE_BEACON)) {
            return getStringPolicy(Policy.CALLBACK_BEACON_URL);
        } else {
            return "";
        }
    }

    @Override
    public String getNgdsTemplateLogo () {
        return getStringPolicy(Policy.COVER_PAGE_LOGO);
    }

    @Override
    public String getNgdsTamperedMessage () {
        return getStringPolicy(Policy.NGDS_TAMPERED_MSG);
    }

    @Override
    public boolean isAuditLogMasterSwitchOn() {
        return getBooleanPolicy(Policy.AUDIT_LOGS_MASTER_SWITCH);
    }

    @Override
    public boolean isAuditTrailEnabled() {
        return getBooleanPolicy(Policy.ENABLE_AUDIT_TRAIL);
    }

    @Override
    public boolean isOnScreenWatermarkEnabled() {
        return getBooleanPolicy(Policy.ENABLE_ONSCREEN_WATERMARK);
    }

    @Override
    public boolean isGeoLocationAuditOn() {
        return getBooleanPolicy(Policy.GEO_LOCATION_AUDIT_ENABLED);
    }

    @Override
    public Object getGeoFencingSettings() {
        // Returns OFF when fencing is disabled, otherwise the stored location, with unknown text
        // falling back to US_AND_CANADA.
        if (getBooleanPolicy(Policy.GEO_FENCING_ENABLED)) {
            return Policy.GeoFencingLocation.getByValue(getStringPolicy(Policy.GEO_FENCING_LOCATION));
        } else {
            return Policy.GeoFencingLocation.OFF;
        }
    }
    //endregion

    //region local policy access implementation
    String getPrefString(String key, String defVal) {
        return getPolicyValuesPrefs().getString(key, defVal);
    }

    boolean getBooleanPolicy(Policy policy) {
        // Only Boolean-typed policies are read, and a null or other-typed policy gives false;
        // Boolean.parseBoolean turns any text other than a case-insensitive "true" into false.
        if (policy != null && policy.getClassType().equals(Boolean.class)) {
            return Boolean.parseBoolean(getPolicyValuesPrefs().getString(policy.getKey(), policy.getDefaultValue()));
        }
        return false;
    }

    String getStringPolicy(Policy policy) {
        if (policy == null) return "";

        String retVal = getPolicyValuesPrefs().getString(policy.getKey(), policy.getDefaultValue());
        // A stored null falls back to the default, and a null policy gives an empty string.
        if (retVal == null) retVal = policy.getDefaultValue();
        return retVal;
    }

    int getIntegerPolicy(Policy policy) {
        // A null or non-Integer policy gives -1, and stored text that is not a number falls back
        // to the parsed default.
        if (policy != null && policy.getClassType().equals(Integer.class)) {
            String temp = getPolicyValuesPrefs().getString(policy.getKey(), policy.getDefaultValue());
            try {
                return Integer.parseInt(temp);
            } catch(NumberFormatException nfe) {
                return Integer.parseInt(policy.getDefaultValue());
            }
        }
        return -1;
    }
    //endregion
}
