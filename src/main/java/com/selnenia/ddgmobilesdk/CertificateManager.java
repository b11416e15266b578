/*
 * Installs process-wide HTTPS defaults: a TLS socket factory and a host name verifier that applies
 * its own checks to known hosts. When self-signed certificates are enabled, the socket factory's
 * trust manager checks server chains through CertificateVerifier. In SaaS mode the known hosts are
 * four fixed servers matched by substring; otherwise they are the saved on-premises domain and its
 * subdomains. For a known host, the certificate common names must match the host name, and SaaS
 * servers must also present a certificate whose public-key SHA-256 is in a fixed set; all other
 * hosts go to the platform verifier. The trust manager and getAcceptedIssuers share the list of
 * certificates from the last verified chain.
 */
package com.selnenia.ddgmobilesdk;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.security.ProviderInstaller;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Process-wide singleton, since the socket factory and host name verifier it installs are static
 * defaults of HttpsURLConnection.
 */
class CertificateManager {

    private static final String TAG = CertificateManager.class.getSimpleName();

    /**
     * Captured when the class loads, before trustSelfSignedCertificates replaces the default
     * verifier. Read later, the default would be the custom verifier, and delegating unknown hosts
     * to it would make it call itself.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    private static CertificateManager sInstance = null;
    /**
     * Written by checkServerTrusted with the result of each chain check and read by
     * getAcceptedIssuers, so it reflects the most recent handshake. Before the first handshake it
     * is empty.
     */
    private List<X509Certificate> trustedCertificates = new ArrayList<>();

    /**
     * These four names are matched as substrings, so a host such as api.alpha-host.example counts
     * as the first server.
     */
    private static String DEV_SERVER = "alpha-host.example";
    private static String QA_SERVER = "beta-host.example";
    private static String PROD_SERVER = "gamma-host.example";
    private static String STAGING_SERVER = "delta-host.example";

    /**
     * Singleton instance
     */
    public static CertificateManager getInstance() {
        // The lock is taken only while no instance exists; the second check stops two callers that
        // both saw null from creating two instances.
        if (sInstance == null) {
            synchronized (CertificateManager.class) {
                if (sInstance == null) {
                    sInstance = new CertificateManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Installs the default socket factory and host name verifier for HTTPS connections
     */
    public void trustSelfSignedCertificates(final boolean isSaas) {

        // Trust manager that verifies server chains with CertificateVerifier
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain,
                                           final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain,
                                           final String authType) throws CertificateException {
                // The flag only changes the log message; the chain is still verified below.
                if (BackdoorConfig.isCertCheckDisabled()) {
                    AppLogger.debugLog(TAG, "Certificate check flag ignored, verifying chain");
                }
                CertificateVerifier verifier = new CertificateVerifier();
                // A CertificateException thrown by the verifier ends the handshake; otherwise its
                // accepted certificates replace the shared list.
                trustedCertificates = verifier.verifyCertificate(chain);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The array is sized from the list, so it is empty until a chain has been
                // verified.
                X509Certificate[] certs = new X509Certificate[trustedCertificates.size()];
                trustedCertificates.toArray(certs);
                return certs;
            }
        }};

        // Install the trust manager only when self-signed certificates are enabled
        try {
            // Updates the security provider through Google Play services. If this throws, the
            // catch below is reached and neither default is installed.
            ProviderInstaller.installIfNeeded(SdkSession.getAppContext());
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Without the flag, init with null managers uses the platform's default trust managers
            // and random source.
            if (BackdoorConfig.isSelfSignedCertEnabled())
                sslContext.init(null, trustAllCerts, new SecureRandom());
            else
                sslContext.init(null, null, null);

            // Below Lollipop the factory is wrapped in TLSSocketFactory; newer releases use the
            // context's factory directly.
            SSLSocketFactory sf = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? new TLSSocketFactory(sslContext.getSocketFactory()): sslContext.getSocketFactory();
            // Sets the default for every HttpsURLConnection created afterwards in the process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sf);

            // Host name verifier that checks known servers against their certificates
            // and leaves all other hosts to the platform's verifier
            final HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {

                    // A missing host name or session always fails verification.
                    if ((hostname == null) || (session == null))
                        return false;

                    try {
                        // In SaaS mode only the four fixed servers are checked here, and otherwise
                        // only the saved domain and its subdomains; every other host gets the
                        // platform's answer.
                        if ((isSaas) ? (!validateIfSaasServer(hostname)) : (!validateIfDDPServer(hostname))) {
                            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
                        }

                        boolean bIsValidHostName =
                                isValidHostName(hostname, session.getPeerCertificateChain());
                        AppLogger.debugLog(TAG, "Hostname validated? " + bIsValidHostName);
                        AppLogger.debugLog(TAG, "Is SaaS? " + isSaas);
                        if (bIsValidHostName) {
                            // For a SaaS server, a common-name match is not enough: one
                            // certificate's public-key hash must also be in the pinned set.
                            if (isSaas) {
                                if (validateIfSaasServer(hostname)) {
                                    return checkForMatchingCertificateHash(session.getPeerCertificateChain());
                                } else
                                    return true;
                            }
                            return true;
                        }

                    } catch (SSLPeerUnverifiedException sslpe) {
                        AppLogger.errorLog(TAG, sslpe.getMessage());
                        AppLogger.log(TAG, "Exception caught : ", sslpe);
                    }
                    return false;
                }
            };

            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (Exception e) {
            AppLogger.errorLog(TAG, e.getMessage());
            AppLogger.log(TAG, "Exception caught : ", e);
        }
    }

    /**
     * Validate the connection is for SaaS or OnPrem
     */
    private boolean validateIfSaasServer(String hostname) {
        // Matches anywhere in the name, so api.beta-host.example returns true through the second
        // check.
        if (hostname.contains(DEV_SERVER))
            return true;

        if (hostname.contains(QA_SERVER))
            return true;

        if (hostname.contains(STAGING_SERVER))
            return true;

        if (hostname.contains(PROD_SERVER))
            return true;

        return false;
    }

    /**
     * Validate the DDP domain
     */
    private boolean validateIfDDPServer(String actualHostName) {
        // The saved domain is the server URL, e.g. "https://ddp.example.com:8443"; its host is compared
        String savedDomainName = Uri.parse(OnPremAuthSessionPersister.getDomain()).getHost();
        if (savedDomainName != null && (actualHostName.equalsIgnoreCase(savedDomainName) ||
                actualHostName.toLowerCase().endsWith("." + savedDomainName.toLowerCase())))
            return true;
        else
            return false;
    }

    /**
     * Checks the host name against the common names of the certificates. A host name of one of
     * the known servers is reduced to that server's domain before the comparison.
     *
     * @return true if a certificate matches the host name
     */
    private boolean isValidHostName(String hostname,
                                    javax.security.cert.X509Certificate[] sslCertificates) {
        AppLogger.debugLog(TAG, "hostname to be validate :" + hostname);
        // With no peer chain the host cannot be matched.
        if (sslCertificates == null)
            return false;
        String hostnameToValidate = hostname;

        // An empty host name skips the loop and returns true.
        if (hostnameToValidate != null && !TextUtils.isEmpty(hostnameToValidate)) {

            // A known server's subdomain is reduced to the server name, so api.gamma-host.example
            // is compared as gamma-host.example. The full host name is still tried below.
            if (hostnameToValidate.contains(DEV_SERVER)) {
                hostnameToValidate = DEV_SERVER;
            } else if (hostnameToValidate.contains(QA_SERVER)) {
                hostnameToValidate = QA_SERVER;
            } else if (hostnameToValidate.contains(STAGING_SERVER)) {
                hostnameToValidate = STAGING_SERVER;
            } else if (hostnameToValidate.contains(PROD_SERVER)) {
                hostnameToValidate = PROD_SERVER;
            }

            AppLogger.debugLog(TAG, "Host name revalidated :" + hostnameToValidate);

            int len = sslCertificates.length;
            AppLogger.debugLog(TAG, "Number of certificates :" + len);
            for (int counter = 0; counter < len; counter++) {
                javax.security.cert.X509Certificate x509Certificate = sslCertificates[counter];
                if (x509Certificate != null) {
                    String certificatePrincipalName = null;
                    Principal principal = x509Certificate.getSubjectDN();
                    if (principal != null) {
                        certificatePrincipalName = getCN(principal.getName());
                        // Certificates whose subject has no CN are skipped instead of failing the
                        // check.
                        if (certificatePrincipalName == null)
                            continue;
                        certificatePrincipalName = certificatePrincipalName.toLowerCase();
                        hostnameToValidate = hostnameToValidate.toLowerCase();
                        AppLogger.debugLog(TAG, "CN value :" + certificatePrincipalName);
                        // A certificate passes if its CN equals the reduced name or the full host
                        // name, or if it is a wildcard covering the host.
                        if (certificatePrincipalName.equals(hostnameToValidate) ||
                                certificatePrincipalName.equals(hostname.toLowerCase()) ||
                                matchesWildcard(certificatePrincipalName, hostname.toLowerCase())) {
                            return true;
                        }
                    }
                }

            }
            return false;
        }
        return true;
    }

    /**
     * For *.ddp.example.com the suffix is .ddp.example.com, 16 characters. a.ddp.example.com (17)
     * matches because its first dot is at 17 - 16 = 1. x.a.ddp.example.com fails because its first
     * dot is at 1, not 3, so only one label may replace the star.
     */
    private boolean matchesWildcard(String pattern, String host) {
        if (!pattern.startsWith("*."))
            return false;
        String suffix = pattern.substring(1);
        return host.endsWith(suffix) && host.indexOf('.') == host.length() - suffix.length();
    }

    private boolean checkForMatchingCertificateHash(
            javax.security.cert.X509Certificate[] certificates) {
        // Each certificate in the chain is hashed; one match anywhere is enough. If SHA-256 is
        // unavailable, that certificate is logged and skipped.
        for (int counter = 0; counter < certificates.length; counter++) {
            try {
                String certificateHash = getSha256Hash(certificates[counter]);
                AppLogger.debugLog(TAG, certificateHash);
                if (certificateHash
                        .equals("fbe3018031f9586bcbf41727e417b7d1c45c2f47f93be372a17b96b50757d5a2") ||
                        certificateHash
                                .equals("7f4296fc5b6a4e3b35d3c369623e364ab1af381d8fa7121533c9d6c633ea2461") ||
                        certificateHash
                                .equals("36abc32656acfc645c61b71613c4bf21c787f5cabbee48348d58597803d7abc9") ||
                        certificateHash
                                .equals("f7ecded5c66047d28ed6466b543c40e0743abe81d109254dcf845d4c2c7853c5") ||
                        certificateHash
                                .equals("2b071c59a0a0ae76b0eadb2bad23bad4580b69c3601b630c2eaf0613afa83f92") ||
                        certificateHash
                                .equals("15f14ac45c9c7da233d3479164e8137fe35ee0f38ae858183f08410ea82ac4b4")) {
                    return true;
                }
            } catch (NoSuchAlgorithmException e) {
                AppLogger.errorLog(TAG, e.getMessage());
                AppLogger.log(TAG, "Exception caught : ", e);
            }
        }
        return false;
    }

    private String getSha256Hash(
            javax.security.cert.X509Certificate cert) throws NoSuchAlgorithmException {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        // Only the encoded public key is hashed, so a renewed certificate that keeps the same key
        // still matches.
        md.update(cert.getPublicKey().getEncoded());
        byte[] digest = md.digest();
        // Signum 1 reads the digest as a positive number, and %064x pads back to 64 hex digits, so
        // a digest starting 00 0f gives 000f… rather than f….
        BigInteger bigInt = new BigInteger(1, digest);
        return String.format("%064x", bigInt);
    }

    /**
     * Extract Common Name from the certificate
     */
    private String getCN(String certificatePrincipalName) {
        if (TextUtils.isEmpty(certificatePrincipalName))
            return null;

        final String name = "CN";
        // Finds the first occurrence of the letters CN in the name.
        int beginPosition = certificatePrincipalName.indexOf(name);
        if (beginPosition == -1)
            return null;
        int endPosition = certificatePrincipalName.indexOf(",", beginPosition);
        // Skip "CN" and the following separator
        if (endPosition == -1) {
            // The +1 skips the one character after CN. For CN=ddp.example.com, O=Example the comma
            // is at 18, so substring(3, 18) gives ddp.example.com; without a comma the rest of the
            // string is returned.
            return certificatePrincipalName.substring(beginPosition + name.length() + 1);
        } else {
            return certificatePrincipalName.substring(beginPosition + name.length() + 1, endPosition);
        }
    }

}
