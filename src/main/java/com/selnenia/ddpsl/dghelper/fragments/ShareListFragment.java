/*
 * Base for the share tabs: holds the descriptors being shared and routes refresh to each
 * subclass's setValues.
 */
package com.selnenia.ddpsl.dghelper.fragments;

import com.selnenia.ddgmobilesdk.SdkFileDescriptor;

import java.util.List;

public abstract class ShareListFragment extends BaseFragment {

    protected List<SdkFileDescriptor> sdkFileDescriptorList;

    public void refresh() {
        setValues();
    }

    protected abstract void setValues();
}
