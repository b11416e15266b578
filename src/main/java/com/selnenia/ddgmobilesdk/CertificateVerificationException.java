/*
 * Checked exception that carries a message and, optionally, the cause of a certificate
 * verification failure.
 */
package com.selnenia.ddgmobilesdk;

/**
 * Custom exception class for certificate verification
 *
 */
class CertificateVerificationException extends Exception
{
    public CertificateVerificationException( String message, Throwable throwable )
    {
        super( message, throwable );
    }

    public CertificateVerificationException( String message )
    {
        super(message);
    }
}
