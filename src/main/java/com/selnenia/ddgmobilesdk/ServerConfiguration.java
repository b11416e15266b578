/*
 * Holds the three provider classes, for policy, API and keys, that are used to reach the servers;
 * getDefaultConfig supplies the stock set.
 */
package com.selnenia.ddgmobilesdk;

/**
 * this class provides server configuration for different
 * PolicyServer, ApiServer, KeyServer <br>
 */
class ServerConfiguration {

    private Class<? extends BasePolicyProvider> mBasePolicyProviderClass;
    private Class<? extends BaseApiProvider> mBaseApiProviderClass;
    private Class<? extends BaseKeyProvider> mBaseKeyProviderClass;

    /**
     * Leaves all three classes null, so isValid returns false until the other constructor is used.
     */
    public ServerConfiguration() {

    }

    public ServerConfiguration(Class<? extends BasePolicyProvider> baseProvider, Class<? extends BaseApiProvider> apiProvider, Class<? extends BaseKeyProvider> keyProvider) {
        this.mBasePolicyProviderClass = baseProvider;
        this.mBaseApiProviderClass = apiProvider;
        this.mBaseKeyProviderClass = keyProvider;
    }

    public Class<? extends BasePolicyProvider> getBasePolicyProviderClass() {
        return mBasePolicyProviderClass;
    }

    public Class<? extends BaseApiProvider> getBaseApiProviderClass() {
        return mBaseApiProviderClass;
    }

    public Class<? extends BaseKeyProvider> getBaseKeyProviderClass() {
        return mBaseKeyProviderClass;
    }

    /**
     * True only when all three provider classes are set; a null in any one of them fails the
     * check.
     */
    public boolean isValid() {
        return (
                mBasePolicyProviderClass != null &&
                mBaseApiProviderClass != null &&
                mBaseKeyProviderClass != null);
    }

    public static ServerConfiguration getDefaultConfig() {
        return new ServerConfiguration(DdgPolicyProvider.class, OnPremApiProvider.class, OnPremKeyProvider.class);
    }
}
