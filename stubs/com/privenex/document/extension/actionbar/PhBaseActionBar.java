/*
 * Stand-in for the document engine (the engine is not in this project): a document action bar made of plain views, with a file menu popup
 * (opened from the save button) and a title; menu picks go to the listener.
 */
package com.privenex.document.extension.actionbar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privenex.office.baseframe.EvBaseViewerFragment;
import com.privenex.polarisoffice6.R;

public class PhBaseActionBar implements View.OnClickListener {
    protected Activity mBaseActivity;
    protected EvBaseViewerFragment mBaseFragment;
    protected ActionBarDefine.onActionBarListener mActionBarMenuListener;
    protected LinearLayout mLlActionBar;
    protected ImageButton mIbViewLeftMenu, mIbFind, mIbFreeWrite, mIbViewRightMenu, mIbSave;
    protected TextView mTitle;
    protected ListView mFileMenuListView;
    protected View mFileMenuPopupView;
    protected PopupWindow mFileMenuPopupWindow;

    public PhBaseActionBar(EvBaseViewerFragment fragment, ActionBarDefine.onActionBarListener listener, String title) {
        mBaseFragment = fragment;
        mBaseActivity = fragment.getActivity();
        mActionBarMenuListener = listener;
        mLlActionBar = new LinearLayout(mBaseActivity);
        mIbViewLeftMenu = addButton(View.NO_ID);
        mTitle = new TextView(mBaseActivity);
        mLlActionBar.addView(mTitle);
        mIbSave = addButton(R.id.actionbar_save);
        mIbFind = addButton(View.NO_ID);
        mIbFreeWrite = addButton(View.NO_ID);
        mIbViewRightMenu = addButton(View.NO_ID);
        mFileMenuPopupView = new ListView(mBaseActivity);
        mFileMenuPopupView.setId(R.id.actionbar_file_listview);
        setTitle(title);
    }

    private ImageButton addButton(int id) {
        ImageButton button = new ImageButton(mBaseActivity);
        button.setId(id);
        button.setOnClickListener(this);
        mLlActionBar.addView(button);
        return button;
    }

    @Override
    public void onClick(View v) {
        if (v == mIbViewLeftMenu) {
            mBaseFragment.onBackPressed();
            return;
        }
        onCreateActionPopup(v);
        if (mFileMenuListView != null) {
            mFileMenuPopupWindow = new PopupWindow(mFileMenuPopupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mFileMenuPopupWindow.showAsDropDown(v);
        }
    }

    public void onCommand(ActionBarDefine.ActionBarCmd cmdID, Object... objCmd) {
        if (cmdID == ActionBarDefine.ActionBarCmd.UPDATE_ACTIONBAR_NAME)
            setTitle(String.valueOf(objCmd[0]));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /** The stand-in engine has no state that turns a menu item off. */
    public boolean checkPopoverItemEnable(int menuId) {
        return true;
    }

    public void onSlidingMenu(int menuId) {
        if (mActionBarMenuListener != null)
            mActionBarMenuListener.onActionBarEvent(menuId);
    }

    protected void setActionbarFileListView() {
    }

    protected void onCreateActionPopup(View v) {
    }

    protected PhViewActionBarMenu getActionBarMenu(View view) {
        return new PhViewActionBarMenu(mBaseActivity, view, mActionBarMenuListener);
    }
}
