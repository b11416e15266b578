/*
 * Stand-in for the document engine's entry point: it keeps the SdkInterface that the host
 * registers, and the stand-in OfficeView works through it.
 */
package com.privenex.polarisoffice6.api;

import com.privenex.sdk.SdkInterface;

public class OfficeAPI {
    static SdkInterface sSdkInterface;

    public static void registerSdkInterface(SdkInterface si) {
        sSdkInterface = si;
    }
}
