package com.selnenia.ddpsl.fileexplore.model;

import android.graphics.drawable.Drawable;

/**
 * Menu Items contains information such as
 * image and text to be displayed.
 */
public interface IMenuItems {

    /**
     * String resource id of the label shown for the item.
     */
    int getNameResId();

    Drawable getImageDrawable();

    void setSelected(boolean selected);

    boolean getSelected();

    boolean getEnabled();

}
