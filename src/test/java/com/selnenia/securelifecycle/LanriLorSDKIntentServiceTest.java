/*
 * Checks that the SDK's clear-app-data action, delivered to the app's intent service, deletes a
 * file kept under the file manager's root path.
 */
package com.selnenia.securelifecycle;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.lanrilor.sdk.LanriLorSDKBaseIntentService;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.files.SLFileMgr;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class LanriLorSDKIntentServiceTest {

    @Test
    public void clearDataCommandFromTheAgentWipesTheContainer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File document = new File(SLFileMgr.getInstance(app).getRootPath(), "report.docx");
        FileUtils.writeStringToFile(document, "draft", StandardCharsets.UTF_8);

        // The reason travels as the enum constant's name string, not as the enum itself.
        Intent command = new Intent(LanriLorSDKBaseIntentService.ACTION_CLEAR_APP_DATA)
                .putExtra(LanriLorSDKBaseIntentService.EXTRA_REASON, ClearReasonCode.BREAK_MDM_COMMAND.name());
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(LanriLorSDKIntentService.class, command).create().startCommand(0, 1);

        // The wipe may finish after startCommand returns, so the test waits for the file to
        // disappear before asserting.
        CoreTestSupport.idleUntil(() -> !document.exists());
        assertFalse(document.exists());
    }
}
