// Shim for pdfbox-android: the SDK names the resource loader at its 1.8 place; the served 2.0 line
// has it in com.tom_roush.pdfbox.android. This hands the call on.
package com.tom_roush.pdfbox.util;

import android.content.Context;

public class PDFBoxResourceLoader {
    public static void init(Context context) {
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(context);
    }
}
