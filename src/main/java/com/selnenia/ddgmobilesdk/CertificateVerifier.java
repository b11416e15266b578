package com.selnenia.ddgmobilesdk;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks a server chain where self-signed servers are allowed: every certificate is in its
 * validity period, is signed by the next one (the last one by itself), and is not revoked by the
 * OCSP responder that it names.
 */
class CertificateVerifier {

    List<X509Certificate> verifyCertificate(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Empty certificate chain");
        }
        List<X509Certificate> trusted = new ArrayList<>();
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            X509Certificate issuer = (i + 1 < chain.length) ? chain[i + 1] : cert;
            cert.checkValidity();
            try {
                cert.verify(issuer.getPublicKey());
                if (issuer != cert && OCSPVerifier.getOCSPDistributionPoints(cert) != null) {
                    OCSPVerifier.verifyCertificateOCSP(cert, issuer);
                }
            } catch (Exception e) {
                throw new CertificateException("Certificate not trusted: " + cert.getSubjectX500Principal(), e);
            }
            trusted.add(cert);
        }
        return trusted;
    }
}
