package com.selnenia.ddgmobilesdk;

/**
 * The Azure AD token endpoint refused a request or gave no usable answer.
 */
class AdAuthenticationException extends Exception {
    AdAuthenticationException() {
        super();
    }

    AdAuthenticationException(String message) {
        super(message);
    }
}
