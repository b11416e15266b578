/*
 * Stand-in for the document engine's hook for host activities: the engine asks for an intent
 * before Save, Save as and PDF export and starts it for a result.
 */
package com.privenex.sdk;

import android.content.Intent;

public interface IUserCustomActivity {
    /** Sent between activities by ordinal. */
    enum CUSTOM_TYPE { SAVE, SAVEAS, PDFEXPORT }

    Intent getCustomActivity(CUSTOM_TYPE type);
}
