/* Stand-in for the document engine (the engine is not in this project): its listener types. */
package com.privenex.office.evengine;

import android.graphics.Bitmap;

public interface EvListener {
    interface ThumbnailListener {
        Bitmap GetThumbnailBitmap(int nPageNum, int w, int h);

        void OnDrawThumbnailBitmap(int nActiveSheetIndex);

        void OnDrawGetPageThumbnail(int nPageIndex);
    }
}
