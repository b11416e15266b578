package com.selnenia.ddgmobilesdk;

import java.util.Set;

/**
 * Stores the policies that the server sends and answers the SDK's questions about them.
 */
abstract class BasePolicyProvider {

    public abstract void logout();

    /**
     * Parses and stores the server's policy document. False if it can't be parsed.
     */
    public abstract boolean storePolicy(String xmlResponse);

    public abstract boolean resetStoredPolicy();

    /**
     * Minutes between policy polls.
     */
    public abstract int getPolicyPollInterval();

    public abstract Set<String> getBfpExtensions();

    public abstract String getNgdsTemplateLink();

    public abstract String getNgdsTemplateEula();

    public abstract String getNgdsTemplateBeaconUrl();

    public abstract String getNgdsTemplateLogo();

    public abstract String getNgdsTamperedMessage();

    public abstract boolean isAuditLogMasterSwitchOn();

    public abstract boolean isAuditTrailEnabled();

    public abstract boolean isOnScreenWatermarkEnabled();

    public abstract boolean isGeoLocationAuditOn();

    public abstract Object getGeoFencingSettings();
}
