// Stand-in for ADAL (Azure AD sign-in library, not served by a registry): only what the SDK calls.
package com.microsoft.aad.adal;

/**
 * Whether the sign-in page is always shown or only when no cached token serves.
 */
public enum PromptBehavior {
    Auto,
    Always
}
