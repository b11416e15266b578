/* Stand-in for the document engine (the engine is not in this project): the root layout that hands touches to the document fragment first. */
package com.privenex.common.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class OfficeRootFrameLayout extends FrameLayout {
    public interface OnDispatchTouchEvent {
        void onDispatchTouchEvent(MotionEvent event);
    }

    private OnDispatchTouchEvent mListener;

    public OfficeRootFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDispatchTouchEvent(OnDispatchTouchEvent listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mListener != null)
            mListener.onDispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
