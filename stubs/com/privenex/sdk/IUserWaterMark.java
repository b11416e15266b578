/*
 * Stand-in for the document engine's watermark hook: the engine draws the returned drawable over
 * the document.
 */
package com.privenex.sdk;

import android.graphics.drawable.Drawable;

public interface IUserWaterMark {
    Drawable getWaterMarkDrawable(int scaleX, int scaleY);
}
