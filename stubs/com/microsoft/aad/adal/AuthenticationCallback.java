// Stand-in for ADAL (Azure AD sign-in library, not served by a registry): only what the SDK calls.
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exception);
}
