/*
 * Serves the permission groups for a set of file descriptors, both as observable data and as a
 * one-shot fetch. The constructor asks the first descriptor for a live group list and relays it
 * through a MediatorLiveData, so observers of getGroups first see null and then each list the
 * source emits. The share mode picks the argument: a single share passes the whole descriptor
 * list, and a multiple share passes null. The factory hands the application, list and mode to the
 * constructor. Every path reads index 0, so the list must hold at least one descriptor.
 */
package com.selnenia.ddpsl.dghelper.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;

import java.util.List;

public class GroupViewModel extends BaseViewModel {

    private final MediatorLiveData<List<GroupPermissionEntity>> mObservableGroups;
    private LiveData<Object> resource = new MediatorLiveData<>();

    public GroupViewModel(@NonNull Application application,List<SdkFileDescriptor> sdkFileDescriptorList, boolean is_multiple_file_share) {
        super(application);

        mObservableGroups = new MediatorLiveData<List<GroupPermissionEntity>>();
        // LiveData.setValue must run on the main thread, so this model has to be created there;
        // observers see null until the source delivers.
        mObservableGroups.setValue(null);

        LiveData<List<GroupPermissionEntity>> groups;
        // Both branches query the first descriptor; only the argument differs by mode.
        if(is_multiple_file_share){
            SdkFileDescriptor fileDescriptor = sdkFileDescriptorList.get(0);
            groups = fileDescriptor.getGroups(null);
        } else {
            SdkFileDescriptor fileDescriptor = sdkFileDescriptorList.get(0);
            groups = fileDescriptor.getGroups(sdkFileDescriptorList);
        }
        // Copies each value of the source into the mediator, which observes the source only while
        // it has active observers itself.
        mObservableGroups.addSource(groups,
                mObservableGroups::setValue);
    }

    public LiveData<List<GroupPermissionEntity>> getGroups() {
        return mObservableGroups;
    }

    /**
     * Direct-return counterpart of the constructor's query, with the flag read the same way: false
     * passes the whole list and true passes null.
     */
    public List<GroupPermissionEntity> fetchGroups(boolean is_multiple_file_share, List<SdkFileDescriptor> sdkFileDescriptorList) {
        if(!is_multiple_file_share){
            SdkFileDescriptor file = sdkFileDescriptorList.get(0);
            return file.fetchGroups(sdkFileDescriptorList);
        } else{
            SdkFileDescriptor file = sdkFileDescriptorList.get(0);
            return file.fetchGroups(null);
        }
    }

    /**
     * A creator is used to inject the file descriptors and the share mode into the ViewModel
     */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final Application mApplication;

        private final boolean isMultipleFileShare;

        private final List<SdkFileDescriptor> sdkFileDescriptorList;

        public Factory(@NonNull Application application, boolean is_multiple_file_share,  List<SdkFileDescriptor> sdkFileDescriptorList) {
            mApplication = application;
            isMultipleFileShare = is_multiple_file_share;
            this.sdkFileDescriptorList = sdkFileDescriptorList;
        }

        /**
         * Ignores modelClass and always returns a GroupViewModel built from the stored values.
         */
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            return (T) new GroupViewModel(mApplication, sdkFileDescriptorList, isMultipleFileShare);
        }
    }
}
