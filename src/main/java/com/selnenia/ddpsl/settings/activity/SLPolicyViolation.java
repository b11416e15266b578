/*
 * Shows a policy violation screen whose text depends on an integer launch-type extra and disables
 * back navigation. On first creation only, it sends the container wipe event after a delay,
 * whatever the launch type.
 */
package com.selnenia.ddpsl.settings.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLConstants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This activity is used internally by the SL SDK implementation.  
 * Application should not use this class.
 *
 */

public class SLPolicyViolation extends AppCompatActivity {
    /**
     * Read with getIntExtra and a default of 0; a missing extra matches no type below, so the
     * layout's default texts stay.
     */
    public static final String EXTRA_LAUNCH_TYPE = "launch_type";
    public static final int POLICY_VIOLATION_TYPE_JAILBROKEN = 1;
    public static final int POLICY_VIOLATION_TYPE_MAX_TIME_OUT = 2;
    public static final int POLICY_REMOTE_WIPE = 3;
    public static final int POLICY_VIOLATION_TYPE_LOCK = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disable any screen capture of the activity
        if (!SLConstants.SLDebug) {
            // When SLDebug is true the flag is not added, so screen capture stays possible in
            // debug builds.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.policyviolation_activity_main);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        TextView policyViolationMsg = (TextView) findViewById(R.id.policy_violation_msg);

        TextView policyViolationTypeMsg = (TextView) findViewById(R.id.policy_violation_specific);
        
        TextView pinChangeErrorMsg = (TextView) findViewById(R.id.policy_violation_visible);

        Intent intent = getIntent();
        if (intent != null) {
            int type = intent.getIntExtra(EXTRA_LAUNCH_TYPE, 0);
            // Only the jailbroken case also reveals the extra message view, and only remote wipe
            // replaces the main message as well as the specific one.
            if (type == POLICY_VIOLATION_TYPE_JAILBROKEN) {
               policyViolationTypeMsg.setText(R.string.policy_violation_jailbroken);
               pinChangeErrorMsg.setVisibility(View.VISIBLE);
            } else if (type == POLICY_VIOLATION_TYPE_MAX_TIME_OUT) {
               policyViolationTypeMsg.setText(R.string.policy_violation_max_time_out);
            } else if (type == POLICY_REMOTE_WIPE) {
               policyViolationMsg.setText(R.string.policy_violation_remote_wipe);
               policyViolationTypeMsg.setText(R.string.policy_violation_remote_wipe_msg);
            } else if (type == POLICY_VIOLATION_TYPE_LOCK) {
               policyViolationTypeMsg.setText(R.string.policy_violation_lock_out);
            }          
        }
        
        // The container wipe event is sent 5000 ms (5 seconds) after the screen is first created,
        // whatever the violation type. It is sent from the Timer's own thread, not the UI thread.
        if (savedInstanceState == null) {
            // Because it is scheduled only when savedInstanceState is null, a recreated activity,
            // for example after rotation, does not send the wipe event a second time.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SLAppState.getInstance().sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_WIPE_CONTAINER);
                    // Cancelling inside run ends the Timer's thread after its single run.
                    timer.cancel();
                }
            }, 5000);
        }
    }

    @Override
    public void onBackPressed() {
        // Disables back button
    }

    

}
