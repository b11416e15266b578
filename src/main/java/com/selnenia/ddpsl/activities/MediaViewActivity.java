package com.selnenia.ddpsl.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selnenia.ddpsl.app.SLAppLauncher;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;

/**
 * The media viewer (SLAppLauncher.ACTION_OPEN_MEDIA_VIEW): plays the decrypted temporary copy of a
 * video or audio file, given as a Uri in SLAppLauncher.Extra_Path, with the platform's controls,
 * and shows its name (SLAppLauncher.FILE_NAME) as the title. It shows container content, so it
 * stays behind the PIN as the app's other screens.
 */
public class MediaViewActivity extends SecureLifecycleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        setupActionBar();
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI((Uri) getIntent().getParcelableExtra(SLAppLauncher.Extra_Path));
        videoView.start();
    }

    @Override
    public void setupActionBar() {
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle(getIntent().getStringExtra(SLAppLauncher.FILE_NAME));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
