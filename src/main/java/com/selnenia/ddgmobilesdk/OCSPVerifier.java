/*
 * Checks a client certificate's revocation status with the OCSP responder named in its authority
 * information access extension, and reports every failure as a CertificateVerificationException.
 * verifyCertificateOCSP runs a fixed sequence: find the responder URI, build a one-certificate
 * request with a time-based nonce, POST it over HTTP, check the response status code, then check
 * the body's signature, nonce, certificate ID, status and freshness. The issuing CA certificate is
 * used twice: once to compute the certificate ID in the request, and once to verify the response
 * signature, either directly or through a delegated responder certificate it signed. All methods
 * are static and share no mutable state.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

class OCSPVerifier {

    private static final String TAG = OCSPVerifier.class.getSimpleName();

    /**
     * Access-method identifier matched against the first element of each entry in the authority
     * information access sequence.
     */
    private static final ASN1ObjectIdentifier OCSP_RESPONDER_OID =
            new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1").intern();

    /**
     * Returns normally only when the responder reports the client certificate as good, in a
     * current response signed by the CA or by a responder the CA delegated to; otherwise it
     * throws.
     */
    public static void verifyCertificateOCSP(final X509Certificate client, final X509Certificate ca)
            throws CertificateVerificationException, CertificateParsingException, OCSPException,
            IOException {
        try {

            // A null URI means the certificate has no usable responder location, so no request is
            // sent.
            final URI ocspUri = OCSPVerifier.getOCSPDistributionPoints(client);
            if (null == ocspUri) {
                throw new IllegalStateException(
                        "The CA/certificate doesn't have an OCSP responder");
            }

            // The request is built first so that its nonce and certificate ID can be compared with
            // the response later.
            final OCSPReq ocspReq = OCSPVerifier.getOCSPRequest(client, ca);

            // The five seconds apply separately to connecting and to reading, so the whole
            // exchange can take longer.
            final OCSPResp ocspRes =
                    OCSPVerifier.request(ocspUri, ocspReq, 5, TimeUnit.SECONDS);

            // The status code must be successful before the body is read, because only a
            // successful response carries a basic response object.
            OCSPVerifier.verifyRespStatus(ocspRes);

            OCSPVerifier.verifyRespContent(ocspRes, ocspReq, ca);

        } catch (final Exception ex) {
            // A CertificateVerificationException keeps its own message. Any other exception,
            // including the IllegalStateException above, becomes a generic one naming the client's
            // subject.
            if (ex instanceof CertificateVerificationException) {
                throw (CertificateVerificationException) ex;
            } else {
                throw new CertificateVerificationException(
                        "Can not verify OCSP for certificate: " + client.getSubjectX500Principal());
            }
        }
    }

    /**
     * Accepts only status 0. Every other value throws, with a message for each known code and a
     * generic message carrying the number for anything else, such as 4.
     */
    private static void verifyRespStatus(OCSPResp ocspRes)
            throws OCSPException, CertificateVerificationException {

        final int status = ocspRes.getStatus();
        Log.d(OCSPVerifier.class.getSimpleName(), "OCSP response code ::" + status);

        // OCSP response status values as defined by RFC 2560
        switch (status) {

            case 0:
                if (null == ocspRes || ocspRes.getStatus() != 0) {
                    throw new CertificateVerificationException("OCSP response unsuccessfull! ");
                }
                break;
            case 1:
                throw new CertificateVerificationException(
                        "Your request did not fit the RFC 2560 syntax!");

            case 5:
                throw new CertificateVerificationException("Your request was not signed!");

            case 3:
                throw new CertificateVerificationException(
                        "The server was too busy to answer you!");

            case 2:
                throw new CertificateVerificationException(
                        "An internal error occured in the OCSP Server!");

            case 6:
                throw new CertificateVerificationException(
                        "The server could not authenticate you!");

            default:
                throw new CertificateVerificationException(
                        "Unknown OCSPResponse status code! " + status);
        }
    }

    /**
     * Checks, in order, the response type, the signature, the nonce, and then the entry for the
     * requested certificate. It throws unless a matching entry reports GOOD and is not past its
     * next-update time.
     */
    private static void verifyRespContent(final OCSPResp ocspRes, final OCSPReq ocspReq,
            final X509Certificate ca) throws Exception {
        final Object respObject = ocspRes.getResponseObject();
        if (!(respObject instanceof BasicOCSPResp)) {
            throw new CertificateVerificationException("OCSP response is not a basic response");
        }
        final BasicOCSPResp basicResp = (BasicOCSPResp) respObject;
        if (!isSignedByIssuer(basicResp, ca)) {
            throw new CertificateVerificationException("OCSP response signature is not valid");
        }
        // A response without a nonce is accepted. A response nonce is accepted only when the
        // request also had one with identical encoded bytes.
        final Extension respNonce = basicResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        final Extension reqNonce = ocspReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (respNonce != null && (reqNonce == null
                || !respNonce.getExtnValue().equals(reqNonce.getExtnValue()))) {
            throw new CertificateVerificationException("OCSP response nonce does not match");
        }
        // getOCSPRequest adds exactly one request, so the first entry is the certificate to look
        // up.
        final CertificateID certId = ocspReq.getRequestList()[0].getCertID();
        // The first entry whose certificate ID equals the requested one decides the outcome.
        // Entries for other certificates are ignored.
        for (final SingleResp singleResp : basicResp.getResponses()) {
            if (certId.equals(singleResp.getCertID())) {
                if (singleResp.getCertStatus() != CertificateStatus.GOOD) {
                    throw new CertificateVerificationException(
                            "OCSP status of the certificate is not good");
                }
                final Date nextUpdate = singleResp.getNextUpdate();
                // A missing next-update time gives no expiry, so only a time already in the past
                // fails.
                if (nextUpdate != null && nextUpdate.before(new Date())) {
                    throw new CertificateVerificationException("OCSP response is out of date");
                }
                return;
            }
        }
        throw new CertificateVerificationException("OCSP response has no status for the certificate");
    }

    /**
     * Tries the CA key on the response first. It then accepts an embedded certificate that is
     * valid now, has the OCSP-signing extended key usage, is signed by the CA, and itself verifies
     * the response. The same BC-backed builder serves both checks.
     */
    private static boolean isSignedByIssuer(final BasicOCSPResp basicResp,
            final X509Certificate ca) throws Exception {
        final JcaContentVerifierProviderBuilder builder =
                new JcaContentVerifierProviderBuilder().setProvider("BC");
        final ContentVerifierProvider caVerifier = builder.build(ca.getPublicKey());
        // An OCSPException here is logged and treated as a failed check, so delegated responders
        // are still tried.
        try {
            if (basicResp.isSignatureValid(caVerifier)) {
                return true;
            }
        } catch (final OCSPException e) {
            Log.d(TAG, "OCSP response not signed by issuer key: " + e);
        }
        for (final X509CertificateHolder responder : basicResp.getCerts()) {
            if (!responder.hasExtensions() || !responder.isValidOn(new Date())) {
                continue;
            }
            final ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
            // The conditions short-circuit from left to right, so signatures are checked only for
            // certificates that carry the OCSP-signing purpose.
            if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                    && responder.isSignatureValid(caVerifier)
                    && basicResp.isSignatureValid(builder.build(responder))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Identifies the certificate by a SHA-1 based certificate ID made from the issuer certificate
     * and the client's serial number, and attaches a nonce extension.
     */
    public static OCSPReq getOCSPRequest(final X509Certificate client, final X509Certificate ca)
            throws OCSPException {
        final BigInteger serialNumber = client.getSerialNumber();

        DigestCalculatorProvider digCalcProv = null;
        try {
            digCalcProv =
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

        } catch (final OperatorCreationException e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "Exception caught:  " + e);
        }

        CertificateID certId = null;
        try {
            certId =
                    new CertificateID(digCalcProv.get(CertificateID.HASH_SHA1),
                            new X509CertificateHolder(ca.getEncoded()), serialNumber);
        } catch (final OperatorCreationException e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "Exception caught:  " + e);
        } catch (final OCSPException e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "Exception caught:  " + e);
        } catch (final IOException e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "Exception caught:  " + e);
        } catch (final CertificateEncodingException e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "Exception caught:  " + e);
        }

        final OCSPReqBuilder ocspReqBuilder = new OCSPReqBuilder();
        ocspReqBuilder.addRequest(certId);
        // The nonce is the current time in milliseconds in toByteArray's big-endian
        // two's-complement form. For example, 1000 would become the two bytes 0x03 0xE8.
        final BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
        // Marked non-critical, so a responder may ignore it. verifyRespContent compares this value
        // with the response's nonce.
        final Extension[] extensions =
                {new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
                        new DEROctetString(nonce.toByteArray()))};
        ocspReqBuilder.setRequestExtensions(new Extensions(extensions));
        return ocspReqBuilder.build();
    }

    /**
     * POSTs the DER-encoded request and parses the reply as an OCSP response. It throws
     * IOException on transport failure, on a status other than 200, or on a different content
     * type. The finally block disconnects in every case.
     */
    public static OCSPResp request(final URI uri, final OCSPReq request, final long timeout,
            final TimeUnit timeoutUnit) throws IOException {
        final byte[] ocspReqData = request.getEncoded();
        final HttpURLConnection http = (HttpURLConnection) uri.toURL().openConnection();

        try {
            // Both timeouts get the same converted value, for example 5000 ms for five seconds.
            // The cast is there because the setters take int milliseconds.
            http.setConnectTimeout((int) timeoutUnit.toMillis(timeout));
            http.setReadTimeout((int) timeoutUnit.toMillis(timeout));

            http.setDoOutput(true);
            http.setDoInput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("host", uri.getHost());
            http.setRequestProperty("content-type", "application/ocsp-request");
            http.setRequestProperty("accept", "application/ocsp-response");
            http.setRequestProperty("content-length", String.valueOf(ocspReqData.length));

            final OutputStream out = http.getOutputStream();
            try {
                out.write(ocspReqData);
                out.flush();

            } finally {
                out.close();
            }

            final InputStream in = http.getInputStream();
            try {
                final int status = http.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Unexpected status-code=" + status);
                }

                // The media type is compared whole and without regard to case, so a value with
                // parameters appended would not match.
                final String contentType = http.getContentType();
                if (!contentType.equalsIgnoreCase("application/ocsp-response")) {
                    throw new IOException("Unexpected content-type=" + contentType);
                }

                int contentLength = http.getContentLength();
                // An unknown length (-1) becomes Integer.MAX_VALUE, so the loop below reads until
                // end of stream.
                if (contentLength == -1) {
                    contentLength = Integer.MAX_VALUE;
                }

                final ByteArrayOutputStream ocspRespData = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        ocspRespData.write(buffer, 0, read);
                        // Stops once the declared length is reached. With a length of 100 and a
                        // first read of 100 bytes, the loop ends without another read.
                        if (ocspRespData.size() >= contentLength) {
                            break;
                        }
                    }
                } finally {
                    ocspRespData.close();
                }

                return new OCSPResp(ocspRespData.toByteArray());

            } finally {
                in.close();
            }

        } finally {
            http.disconnect();
        }
    }

    /**
     * Returns null when the authority information access extension is absent, is not a sequence,
     * has no responder entry whose location is a tagged object, or uses a location tag other than
     * URI.
     */
    public static URI getOCSPDistributionPoints(final X509Certificate cert)
            throws CertificateParsingException, IOException {
        URI uri = null;
        final byte[] extValue = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (null == extValue) {
            return null;
        }

        // getExtensionValue returns the value wrapped in an OCTET STRING, and fromExtensionValue
        // unwraps it to the inner ASN.1 structure.
        final ASN1Primitive extObj = X509ExtensionUtil.fromExtensionValue(extValue);
        if (!(extObj instanceof DLSequence)) {
            return null;
        }

        final DERTaggedObject ocspObj = findObject((DLSequence) extObj, OCSP_RESPONDER_OID,
                DERTaggedObject.class);
        if (null == ocspObj) {
            return null;
        }

        if (ocspObj.getTagNo() != GeneralName.uniformResourceIdentifier) {
            return null;
        }

        // The URI GeneralName is an implicitly tagged IA5String, decoded whatever its length form.
        final String ocspURL = DERIA5String.getInstance(ocspObj, false).getString();
        Log.d(OCSPVerifier.class.getSimpleName(), "OCSP url ::" + ocspURL);

        // URI.create throws IllegalArgumentException for a malformed URL, and
        // verifyCertificateOCSP turns that into a CertificateVerificationException.
        uri = URI.create(ocspURL);
        return uri;
    }

    /**
     * Treats each two-element sequence as an identifier followed by a value, and returns the first
     * value whose identifier equals id and which is an instance of type. Entries of other shapes
     * are skipped, and so is a matching entry whose value has the wrong type, so a later match can
     * still be found.
     */
    private static <T> T findObject(final DLSequence seq, final ASN1ObjectIdentifier id,
            final Class<T> type) {
        for (final ASN1Encodable e : seq) {
            if (!(e instanceof DLSequence)) {
                continue;
            }
            final DLSequence obj = (DLSequence) e;
            if (obj.size() != 2) {
                continue;
            }

            final ASN1Encodable objId = obj.getObjectAt(0);
            final ASN1Encodable objVal = obj.getObjectAt(1);
            if (objId.equals(id)) {
                if (type.isInstance(objVal)) {
                    return type.cast(objVal);
                }
            }
        }
        return null;
    }
}
