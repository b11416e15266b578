// Stand-in for the LanriLor MDM agent's client SDK (a host program, not served by a registry):
// the agent's status as the app receives it; the app reads nothing from it.
package com.lanrilor.sdk.profile;

public class AnchorAppStatus {
}
