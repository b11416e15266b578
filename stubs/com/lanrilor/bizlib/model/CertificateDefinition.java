// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// only what the project's code needs.
package com.lanrilor.bizlib.model;

/**
 * A certificate that the agent hands to the app.
 */
public class CertificateDefinition {
}
