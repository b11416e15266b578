/*
 * Draws a file-type icon, optionally with a lock badge, by inflating a small layout off-screen,
 * rendering it into a Bitmap and painting that bitmap in onDraw. setImageResource updates the
 * inflated icon and lock views and marks the cached bitmap stale. The next onDraw rebuilds the
 * bitmap only when it is stale, so repeated draws reuse the same one.
 */
package com.selnenia.ddpsl.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selnenia.ddpsl.R;

/**
 * Custom view that draws a file icon with an optional lock image overlay.
 */

public class CustomImageView extends View {
    private static final String TAG = CustomImageView.class.getSimpleName();
    
    private ImageView mIcon;
    private ImageView mLock;
    private View mView;
    private boolean mShowLock;
    private Bitmap mBitmap = null;
    /**
     * Starts true so the first onDraw builds the bitmap; it is cleared only after a successful
     * rebuild.
     */
    private boolean mResourceChanged = true;
    
    public CustomImageView(Context context) {
        this(context, null);
    }
    
    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (mView != null && mResourceChanged) {
                mBitmap = getBitmapFromView(mView);
                mResourceChanged = false;
            }
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } catch(OutOfMemoryError e) {
            Log.e(TAG, "Caught OutOfMemory error: " + e.toString());
            System.gc();
        }
    }
    
    private void init(Context context) {
        mView = View.inflate(context, R.layout.custom_imageview, null);
        mIcon = (ImageView) mView.findViewById(R.id.file_item_type);
        mLock = (ImageView) mView.findViewById(R.id.file_manager_lock_image);
    }
    
    public void setImageResource(int resId, boolean showLock) {
        mResourceChanged = true;
        mIcon.setImageResource(resId);
        // Stores the lock flag so the one-argument overload can reuse it on later calls.
        setLockVisible(showLock);
        mLock.setVisibility(showLock ? View.VISIBLE : View.GONE);
        requestLayout();
        invalidate();
    }
    
    /**
     * Keeps whichever lock state the previous two-argument call chose.
     */
    public void setImageResource(int resId) {
        setImageResource(resId, mShowLock);
    }
    
    public void setLockVisible(boolean showLock) {
        mShowLock = showLock;
    }
    
    /**
     * measure(0, 0) passes UNSPECIFIED specs so the view takes its natural size; it is then laid
     * out and drawn into an ARGB_8888 bitmap of exactly that size, and a zero measured width or
     * height makes createBitmap throw.
     */
    public static Bitmap getBitmapFromView(View view) {
        view.measure(0, 0);
        final Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return returnedBitmap;
    }
    
}
