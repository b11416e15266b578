/*
 * Supplies the shared OnPrem parts of BaseAuthProvider, reading authenticated, expired and server
 * URL state from OnPremAuthSessionPersister, so every provider built on it sees whatever that
 * store last saved; subclasses supply the login UI and the remaining methods.
 */
package com.selnenia.ddgmobilesdk;

public abstract class OnPremDefaultAuthProvider implements BaseAuthProvider {
    private ServerConfiguration mServerConfiguration;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthenticated() {
        return OnPremAuthSessionPersister.isAuthenticated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExpired() {
        return OnPremAuthSessionPersister.isSessionExpired();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExpired(final boolean isExpired) {
        OnPremAuthSessionPersister.setSessionExpired(isExpired);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServerUrl() {
        return OnPremAuthSessionPersister.getDomain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerConfiguration getServerConfig() {
        // Built on the first call and cached, so later callers share the same default
        // configuration object.
        if (mServerConfiguration == null) {
            mServerConfiguration = ServerConfiguration.getDefaultConfig();
        }
        return mServerConfiguration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getAuthenticationConfig(final String serverUrl, final String serverKey) {
        // Always reports success with no data; no server call is made.
        return new Response(true, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUsername() {
        return null;
    }
}
