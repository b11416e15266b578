/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. A finished download.
 */
package com.box.androidsdk.content.models;

public class BoxDownload {
    private final long mContentLength;

    public BoxDownload(long contentLength) {
        mContentLength = contentLength;
    }

    public long getContentLength() {
        return mContentLength;
    }
}
