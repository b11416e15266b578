/*
 * Lets an implementer receive an activity result: request code, result code and returned intent.
 */
package com.selnenia.ddpsl.app;

import android.content.Intent;

public interface ActivityResultCallback {

    void processActivityResult(int requestCode, int resultCode, Intent data);
}
