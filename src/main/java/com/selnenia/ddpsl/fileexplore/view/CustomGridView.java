/*
 * GridView that grows to the full height of its rows: when its layout height is WRAP_CONTENT or it
 * has been set expandable, it is measured against a very large AT_MOST bound instead of the height
 * the parent offered.
 */
package com.selnenia.ddpsl.fileexplore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {
    private boolean mExpandable = false;
    
    public CustomGridView(Context context) {
        super(context);
    }
    
    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setExpandable(boolean expandable) {
        mExpandable = expandable;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits of the int, so the size is shifted down
        // one bit to stay clear of them; a full Integer.MAX_VALUE would spill into the mode bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, MeasureSpec.AT_MOST);
        // getLayoutParams() is read here, so the grid must already have layout params when it is
        // measured.
        super.onMeasure(widthMeasureSpec, getLayoutParams().height == LayoutParams.WRAP_CONTENT || mExpandable ? expandSpec : heightMeasureSpec);
    }
}
