/*
 * Stand-in for the document engine (the engine is not in this project): the base of the engine's viewer fragments. It runs the subclass's set-up
 * steps in order and keeps the parts they make; it renders nothing.
 */
package com.privenex.office.baseframe;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.privenex.common.event.OfficeRootFrameLayout;
import com.privenex.document.baseframe.DocumentFragment;
import com.privenex.document.baseframe.gesture.PhGestureEditCtrl;
import com.privenex.document.extension.actionbar.ActionBarDefine;
import com.privenex.document.extension.actionbar.PhBaseActionBar;
import com.privenex.document.function.PhDocViewExtFunction;
import com.privenex.document.function.print.PrintHelper;
import com.privenex.office.PhDocViewExtInfo;
import com.privenex.office.docview.EvBaseView;
import com.privenex.office.evengine.EvInterface;
import com.privenex.polarisoffice6.common.InlineMenu.MainInlineMenu;

public class EvBaseViewerFragment extends DocumentFragment
        implements OfficeRootFrameLayout.OnDispatchTouchEvent, ActionBarDefine.onActionBarListener {
    protected View mSurfaceView;
    protected EvBaseView mView;
    protected PhDocViewExtInfo mDocInfo;
    protected PhDocViewExtFunction mDocFunction;
    protected PhGestureEditCtrl mGestureCtrl;
    protected PrintHelper mPrintHelper;
    protected PhBaseActionBar mActionBar;
    protected EvInterface mEvInterface = EvInterface.getInterface();
    protected boolean mIsTotalLoadComplete;
    protected MainInlineMenu mViewerInlineMenu;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onCreateBase();
        onCreateExtension();
        setEngineListener();
        onSyncEngineBitmap();
    }

    @Override
    public void onDestroy() {
        setEngineClearListener();
        super.onDestroy();
    }

    protected void onCreateBase() {
    }

    protected void onCreateExtension() {
    }

    public void setEngineListener() {
    }

    protected void setEngineClearListener() {
    }

    protected void onSyncEngineBitmap() {
    }

    protected boolean shouldSave() {
        return !isViewMode();
    }

    @Override
    public void onActionBarEvent(int menuId) {
    }

    public void OnReadEmbedChart(int nIndex, int dwScrWidth, int dwScrHeight, boolean rsv) {
    }

    public int onActivityMsgProc(int nMessageID, int wParam, int lParam, int lParam2, int rsv, Object object) {
        return 0;
    }

    public boolean isViewMode() {
        return false;
    }

    public MainInlineMenu getInlineMenu() {
        return mViewerInlineMenu;
    }

    @Override
    public void onDispatchTouchEvent(MotionEvent event) {
    }
}
