/* Stand-in for the document engine (the engine is not in this project): the surface the engine draws pages on; this one stays blank. */
package com.privenex.office.docview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class EvBaseView extends View {
    public EvBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
