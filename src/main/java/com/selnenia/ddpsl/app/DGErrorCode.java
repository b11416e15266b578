/*
 * Ties each user-facing error case to the string resource of its message. Callers read that id
 * back through getMsgResId.
 */
package com.selnenia.ddpsl.app;

import com.selnenia.ddpsl.R;

public enum  DGErrorCode {
    UNABLE_TO_PLAY_AUDIO(R.string.file_browser_audio_not_played),
    UNABLE_TO_PLAY_VIDEO(R.string.file_browser_video_not_played),
    UNABLE_TO_OPEN_FILE_IN_BROWSER(R.string.file_browse_file_not_opened_web_browser);

    /**
     * Set once by the constructor from the matching constant.
     */
    private int mMsgResId;

    DGErrorCode(int msgResId) {
        mMsgResId = msgResId;
    }

    public int getMsgResId() {
        return mMsgResId;
    }
}
