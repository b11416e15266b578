/*
 * Hosts the share screen for one or more files. It reads the file list from its arguments and
 * shows the joined file names. A ViewPager holds a user tab and, for users who are not external, a
 * group tab. Saving, from the menu or through saveModifications, gathers pending user additions,
 * user deletions and group changes from the child tabs and asks for confirmation. It then applies
 * them on the network executor and reports on the main thread, closing the activity on success or
 * on partial success across several files.
 */
package com.selnenia.ddpsl.dghelper.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.ddgmobilesdk.AppExecutors;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.dghelper.R;
import com.selnenia.ddpsl.dghelper.view.SlidingTabLayout;
import com.selnenia.ddpsl.dghelper.viewmodel.PermissionViewModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class ShareScreenFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the descriptor list and onCreateView reads it back.
     */
    private static final String BASE_FILE_KEY = "BASE_FILE_KEY";

    private List<SdkFileDescriptor> sdkFileDescriptorList;
    private TextView fileNameTextView;
    private ViewPager viewPager;
    private PermissionViewModel permissionViewModel;
    private FloatingActionButton createButton;
    private CoordinatorLayout coordinatorLayout;
    private SharedUserListFragment sharedUserListFragment;
    private SharedGroupListFragment sharedGroupListFragment;

    public interface ModifyCancelCallback {
        public void cancel();
    }

    /**
     * Only page 0, the user tab, reacts to a click; on the group page the page listener hides the
     * button.
     */
    private View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (viewPager.getCurrentItem() == 0) {
                if (sharedUserListFragment != null) {
                    sharedUserListFragment.addUser();
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the save action never appears.
        setHasOptionsMenu(true);

    }

    /**
     * The list is cast to ArrayList before being stored, so callers must pass an ArrayList of
     * descriptors or null.
     */
    public static ShareScreenFragment newInstance(List<SdkFileDescriptor> sdkFileDescriptors)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(BASE_FILE_KEY, (ArrayList<? extends Parcelable>) sdkFileDescriptors);

        ShareScreenFragment fragment = new ShareScreenFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without the key the list stays null, giving an empty file name and a share that is not
        // treated as multi-file.
        if (getArguments() != null && getArguments().containsKey(BASE_FILE_KEY)) {
            sdkFileDescriptorList = getArguments().getParcelableArrayList(BASE_FILE_KEY);
        }

        // Scoped to this fragment, so the same view model instance is returned when the fragment
        // is recreated on a configuration change.
        permissionViewModel = ViewModelProviders.of(this, new PermissionViewModel.Factory(
                getActivity().getApplication())).get(PermissionViewModel.class);

        coordinatorLayout = (CoordinatorLayout) inflater.inflate(R.layout.share_screen_fragment, container, false);
        // initUI builds the child tabs from sdkFileDescriptorList, so the list must be read before
        // this call.
        initUI(coordinatorLayout);
        return coordinatorLayout;
    }

    @Override
    public String getTitle() {
        return getString(R.string.filemanager_share);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rewrites the file name each time the screen comes back into view.
        setValues();
    }

    private void initUI(View rootView) {
        fileNameTextView = (TextView) rootView.findViewById(R.id.file_name_textview);
        createButton = (FloatingActionButton) rootView.findViewById(R.id.create);
        createButton.setOnClickListener(createClickListener);

        // More than one descriptor counts as a multi-file share: two files give true, while one
        // file or a null list give false.
        boolean isMultiFileShare = sdkFileDescriptorList != null && sdkFileDescriptorList.size() > 1;
        boolean isExternalUser = SdkSession.isExternalUser();
        sharedUserListFragment = SharedUserListFragment.newInstance(sdkFileDescriptorList, isMultiFileShare, isExternalUser);
        // External users get no group tab, so sharedGroupListFragment stays null for them,
        // matching the adapter's count of 1.
        if(!isExternalUser)
            sharedGroupListFragment = SharedGroupListFragment.newInstance(sdkFileDescriptorList, isMultiFileShare);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The child fragment manager nests the tab fragments under this one and ties them to its
        // lifecycle.
        viewPager.setAdapter(new SharePagerAdapter(getChildFragmentManager()));


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The button is shown only on the user tab, the one page where its click does
                // anything.
                if (position == 0) {
                    createButton.setVisibility(View.VISIBLE);
                } else {
                    createButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        SlidingTabLayout tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        // The tab strip takes its titles and selection from the pager's adapter.
        tabLayout.setViewPager(viewPager);
    }

    private void setValues() {
        fileNameTextView.setText(getDisplayName());
    }

    /**
     * Joins the read file names with commas and drops the trailing comma. For example, a.txt and
     * b.txt give "a.txt,b.txt", and a null or empty list gives "".
     */
    private String getDisplayName() {
        String displayName = "";
        if (sdkFileDescriptorList != null) {
            for (SdkFileDescriptor entity : sdkFileDescriptorList) {
                displayName += entity.getReadFileName() + ",";

            }
            if (!displayName.isEmpty()) {
                displayName = displayName.substring(0, displayName.length() - 1);
            }
        }

        return displayName;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu path passes no callback, so cancelling the confirmation has no further effect;
        // super still runs for every item.
        if (item.getItemId() == R.id.action_save) {
            saveModifications(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when something is pending and the confirmation dialog was shown. The
     * callback runs only if the user cancels that dialog.
     */
    public boolean saveModifications(final ModifyCancelCallback modifyCancelCallback) {
        if (sharedUserListFragment != null) {

            List<String> emailAddresses = sharedUserListFragment.getUsersForAddition();
            List<UserPermissionEntity> userPermissionEntityList = sharedUserListFragment.getDeletedUsers();
            List<GroupPermissionEntity> groupPermissionEntityList = null;
            if (sharedGroupListFragment != null)
                groupPermissionEntityList = sharedGroupListFragment.getModifiedGroupPermissionEntityList();

            // Any non-empty list of additions, deletions or group changes triggers the dialog;
            // null and empty lists both count as no change.
            if (((emailAddresses != null && emailAddresses.size() > 0) || (userPermissionEntityList != null && userPermissionEntityList.size() > 0)) || (groupPermissionEntityList != null && groupPermissionEntityList.size() > 0)) {
                showModificationDialog(emailAddresses, userPermissionEntityList, groupPermissionEntityList, modifyCancelCallback);
                return true;
            }
        }
        return false;
    }

    private void showModificationDialog(final List<String> emailAddresses, final List<UserPermissionEntity> userPermissionEntityList,
                                        final List<GroupPermissionEntity> groupPermissionEntityList,
                                        final ModifyCancelCallback modifyCancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.modification_dialog_title);
        // Not cancelable, so back or an outside touch cannot dismiss it; the user must pick save
        // or cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // When offline nothing is sent; the pending changes are left in the tabs.
                if (!SLAppState.isOnline()) {
                    Toast.makeText(getContext(), R.string.no_network_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgressDialog("Saving changes...");
                // modifyPermissions runs off the main thread. An empty or null returned string is
                // treated as success and anything else as an error message.
                AppExecutors.getInstance().networkIO().submit(()-> {
                    String errMsg = permissionViewModel.modifyPermissions(emailAddresses, userPermissionEntityList,
                            groupPermissionEntityList, sdkFileDescriptorList);
                    AppExecutors.getInstance().mainThread().execute(()-> {
                        closeProgressDialog();
                        // The fragment may have been detached while the request ran; the progress
                        // dialog is still closed, but without a context no toast is shown.
                        if (getContext() == null) {
                            return;
                        }
                        if (!TextUtils.isEmpty(errMsg)) {
                            // With one file the error text is shown and the screen stays open.
                            // With several files a partial-success message is shown and the
                            // activity closes. With a null list an error shows nothing.
                            if (sdkFileDescriptorList != null && sdkFileDescriptorList.size() == 1) {
                                Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                            } else if(sdkFileDescriptorList != null && sdkFileDescriptorList.size() > 1) {
                                Toast.makeText(getContext(), R.string.partial_modification_success, Toast.LENGTH_SHORT).show();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        } else {
                            // On success the toast and finish happen only while the activity is
                            // still attached.
                            if (getActivity() != null) {
                                Toast.makeText(getContext(), R.string.modification_successful, Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            }
                        }
                    });
                });
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Hands control back to the caller that asked to save, for example so it can carry
                // on leaving the screen.
                dialog.cancel();
                if (modifyCancelCallback != null) {
                    modifyCancelCallback.cancel();
                }
            }
        });

        builder.create().show();
    }


    /**
     * Page 0 is the user tab and page 1 the group tab. The page count drops to 1 for external
     * users, so the null group fragment is never requested.
     */
    class SharePagerAdapter extends FragmentPagerAdapter {

        SharePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return sharedUserListFragment;

            return sharedGroupListFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager may hand back fragments it restored, so keep the fields on those.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
                sharedUserListFragment = (SharedUserListFragment) fragment;
            else
                sharedGroupListFragment = (SharedGroupListFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with initUI, which creates the group fragment only for users who are not
            // external.
            if (SdkSession.isExternalUser())
                return 1;
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position other than 0 is titled as the group tab.
            if (position == 0) {
                return  getResources().getString(R.string.share_tab_user);
            }
            return  getResources().getString(R.string.share_tab_group);
        }
    }

}
