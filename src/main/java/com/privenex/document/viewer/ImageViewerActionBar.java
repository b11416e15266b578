/*
 * Runs the action bar for the image viewer. The constructor adjusts which title-bar buttons show.
 * The file-menu popup is built from a four-row icon/label table, filtered by configuration flags
 * into three parallel lists (icons, labels, enabled) that feed one adapter. Clicks are matched
 * back to a table row by the displayed label text. The popup list is only rebuilt when the save
 * button is the view that triggers it.
 */
package com.privenex.document.viewer;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privenex.document.extension.actionbar.ActionBarDefine;
import com.privenex.document.extension.actionbar.PhBaseActionBar;
import com.privenex.document.extension.actionbar.PhEditActionBarMenu;
import com.privenex.document.extension.actionbar.PhViewActionBarMenu;
import com.privenex.office.baseframe.EvBaseViewerFragment;
import com.privenex.polarisoffice6.R;
import com.privenex.polarisoffice6.common.ActionbarFileMenuAdapter;
import com.privenex.porting.B2BConfig;
import com.privenex.util.FileUtils;

import java.util.ArrayList;

public class ImageViewerActionBar extends PhBaseActionBar {

    /**
     * Each row is {drawable icon, string label}. The row indexes 0..3 are used both when filtering
     * the menu and when matching clicks, so rows must not be reordered without updating both
     * places.
     */
    private final int[][] mCmViewerFileMenu = {
            { R.drawable.filemenu_ico_close_selector, R.string.no_string_empty },
            { R.drawable.filemenu_ico_share_selector, R.string.cm_btn_send },
            { R.drawable.filemenu_ico_info_selector, R.string.cm_information },
            { R.drawable.filemenu_ico_exit_selector, R.string.bc_tooltip_close } };

    public ImageViewerActionBar(EvBaseViewerFragment baseFragment, ActionBarDefine.onActionBarListener listener, String docTitleName) {
        super(baseFragment, listener, docTitleName);
        mIbViewLeftMenu.setImageResource(R.drawable.title_ico_edit_image_selector);

        // When the flag is set, this second setImageResource replaces the edit icon set just
        // above, so the left button shows a back icon.
        if(B2BConfig.USE_LeftMenuAsExit()) {
            mIbViewLeftMenu.setImageResource(R.drawable.title_ico_back);
        }

        mIbFind.setVisibility(View.GONE);
        mIbFreeWrite.setVisibility(View.GONE);

        mLlActionBar.requestLayout();
        mIbViewRightMenu.setVisibility(View.GONE);
    }

    /**
     * UPDATE_ACTIONBAR_NAME expects objCmd[0] to be a path String and shows only its file name as
     * the title; every other command goes to the base class.
     */
    @Override
    public void onCommand(ActionBarDefine.ActionBarCmd cmdID, Object... objCmd) {
        switch (cmdID) {
            case UPDATE_ACTIONBAR_NAME:
                setTitle(FileUtils.getFileName((String) objCmd[0]));
                break;
            default:
                super.onCommand(cmdID, objCmd);
                break;
        }
    }

    @Override
    protected void setActionbarFileListView() {
        final ArrayList<Integer> iconIds = new ArrayList<Integer>();
        final ArrayList<String> labels = new ArrayList<String>();
        final ArrayList<Boolean> enabled = new ArrayList<Boolean>();

        // Rows 0 and 3 are always added, rows 1 and 2 only when their flags allow. For example,
        // with sending off and the info menu on, the list holds three entries: row 0, info, exit.
        for (int i = 0; i < mCmViewerFileMenu.length; i++) {
            if (i == 0) {
                iconIds.add(mCmViewerFileMenu[i][0]);
                labels.add(mBaseActivity.getResources().getString(mCmViewerFileMenu[i][1]));
            } else if (i == 1 && B2BConfig.USE_SendDocument() && B2BConfig.COMPANY != B2BConfig.COMPANY_LIST.LANRILOR_OFFICE) {
                iconIds.add(mCmViewerFileMenu[i][0]);
                labels.add(mBaseActivity.getResources().getString(mCmViewerFileMenu[i][1]));
            } else if (i == 2 && B2BConfig.USE_InfoMenu()) {
                iconIds.add(mCmViewerFileMenu[i][0]);
                labels.add(mBaseActivity.getResources().getString(mCmViewerFileMenu[i][1]));
            } else if (i == 3) {
                iconIds.add(mCmViewerFileMenu[i][0]);
                labels.add(mBaseActivity.getResources().getString(mCmViewerFileMenu[i][1]));
            }
        }

        // These checks repeat the row conditions above in the same order, so enabled.get(position)
        // lines up with adapter position; changing one condition without the other shifts every
        // later flag onto the wrong row.
        enabled.add(true); // 닫기
        if (B2BConfig.USE_SendDocument() && B2BConfig.COMPANY != B2BConfig.COMPANY_LIST.LANRILOR_OFFICE)
            enabled.add(checkPopoverItemEnable(326)); // 공유
        if (B2BConfig.USE_InfoMenu())
            enabled.add(true); // 정보
        enabled.add(true); // 앱 종료

        mFileMenuListView = (ListView) mFileMenuPopupView.findViewById(R.id.actionbar_file_listview);
        // A transparent divider with zero height and no fading edge makes the list draw as one
        // continuous block.
        mFileMenuListView.setDivider(new ColorDrawable(0));
        mFileMenuListView.setDividerHeight(0);
        mFileMenuListView.setFadingEdgeLength(0);
        final ActionbarFileMenuAdapter adapter = new ActionbarFileMenuAdapter(mBaseActivity, iconIds, labels, enabled);
        mFileMenuListView.setAdapter(adapter);
        mFileMenuListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row is identified by its visible text, compared case-insensitively
                // against each table label, not by position.
                String itemName = mFileMenuListView.getItemAtPosition(position).toString();

                // A disabled row returns before dismissing, so the popup stays open and nothing
                // runs.
                if (!enabled.get(position))
                    return;

                if (mFileMenuPopupWindow != null)
                    mFileMenuPopupWindow.dismiss();

                if (itemName.equalsIgnoreCase(mBaseActivity.getResources().getString(mCmViewerFileMenu[0][1]))) {
                    // close item: nothing to do beyond dismissing the popup
                } else if (itemName.equalsIgnoreCase(mBaseActivity.getResources().getString(mCmViewerFileMenu[1][1]))) {
                    onSlidingMenu(326); // share
                } else if (itemName.equalsIgnoreCase(mBaseActivity.getResources().getString(mCmViewerFileMenu[2][1]))) {
                    onSlidingMenu(87); // info
                } else if (itemName.equalsIgnoreCase(mBaseActivity.getResources().getString(mCmViewerFileMenu[3][1]))) {
                    // Exit reuses the fragment's back-press handling rather than closing anything
                    // directly.
                    mBaseFragment.onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onCreateActionPopup(View v) {
        // Only the view whose id is actionbar_save rebuilds the file list; every other view is
        // ignored.
        if (v.getId() != R.id.actionbar_save) return;

        setActionbarFileListView();
    }

    @Override
    protected PhViewActionBarMenu getActionBarMenu(View view) {
        // The menu is a PhEditActionBarMenu wired to mActionBarMenuListener.
        return new PhEditActionBarMenu(mBaseActivity, view, mActionBarMenuListener);
    }
}
