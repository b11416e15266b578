/*
 * Receives the platform's permission outcome: request code, permission names and grant results.
 */
package com.selnenia.ddpsl.permission;

public interface IActivityPermissionResult {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
