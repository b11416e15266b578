package com.selnenia.ddpsl.dghelper.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.selnenia.ddgmobilesdk.AppExecutors;
import com.selnenia.ddgmobilesdk.ErrorFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;

import java.util.List;

public class UserViewModel extends BaseViewModel {

    private final MediatorLiveData<List<UserPermissionEntity>> mObservableUserPermission;
    public UserViewModel(@NonNull Application application, List<SdkFileDescriptor> sdkFileDescriptorList) {
        super(application);

        mObservableUserPermission = new MediatorLiveData<List<UserPermissionEntity>>();
        // Stays null until the background load has attached its source, so
        // isExistingUser finds no match before then.
        mObservableUserPermission.setValue(null);

        // Load the shared users off the main thread, then attach the source on the main thread
        AppExecutors.getInstance().networkIO().execute(() -> {
            LiveData<List<UserPermissionEntity>> userPermission = sdkFileDescriptorList.get(0).getLiveSharedUsers(sdkFileDescriptorList);
            AppExecutors.getInstance().mainThread().execute(() -> {
                // MediatorLiveData.addSource must run on the main thread, which is why this step
                // is posted back from the network executor.
                mObservableUserPermission.addSource(userPermission,
                        mObservableUserPermission::setValue);
            });
        });

    }

    /**
     * Returns true when any loaded user name equals the given text. The test is a case-sensitive
     * exact match, so text that is only part of a stored name does not count. Returns false while
     * the list is unloaded or empty.
     */
    public boolean isExistingUser(String addingEmail){
         List<UserPermissionEntity> exitingEntries = mObservableUserPermission.getValue();
         if(exitingEntries!=null && exitingEntries.size() > 0){
             for (UserPermissionEntity userPermissionEntity : exitingEntries) {
                 if(userPermissionEntity.getUserName().equals(addingEmail)){
                     return true;
                 }
             }
         }
         return false;
    }

    /**
     * Expose the LiveData user permission query so the UI can observe it.
     */
    public LiveData<List<UserPermissionEntity>> getUserPermission() {
        return mObservableUserPermission;
    }

    /**
     * Unlike the no-argument getter, this hands back the SDK's LiveData directly, with no mediator
     * and no background thread.
     */
    public LiveData<List<UserPermissionEntity>> getUserPermission(List<SdkFileDescriptor> sdkFileDescriptorList) {
        return sdkFileDescriptorList.get(0).getLiveSharedUsers(sdkFileDescriptorList);
    }

    public List<UserPermissionEntity> fetchUsers(List<SdkFileDescriptor> sdkFileDescriptorList) {
        List<UserPermissionEntity> list = sdkFileDescriptorList.get(0).fetchUsers(sdkFileDescriptorList);
        return list;
    }

    /**
     * Returns the first error's message, or null when save reports no errors. Unlike
     * PermissionViewModel, save gets no descriptor list, and no error code is given special text.
     */
    public String modifyPermissions(List<String> users, List<UserPermissionEntity> removeUsers, List<GroupPermissionEntity> groupPermissionEntityList,  List<SdkFileDescriptor> sdkFileDescriptorList) {
        String errorMessage = null;
        SdkFileDescriptor.FilePermissionTransaction filePermissionTransaction = sdkFileDescriptorList.get(0).beginPermissionTransaction();

        filePermissionTransaction.addUsers(users);
        filePermissionTransaction.deleteUsers(removeUsers);
        filePermissionTransaction.modifyGroupPermissions(groupPermissionEntityList);

        List<ErrorFileDescriptor> errorFileDescriptorList = filePermissionTransaction.save();

        if(errorFileDescriptorList !=null && errorFileDescriptorList.size() > 0){
            // Handle errors
            ErrorFileDescriptor erroFileDescriptor = errorFileDescriptorList.get(0);
            errorMessage =  erroFileDescriptor.getErrorEntity().getErrorMessage();
        }
        return errorMessage;
    }

    /**
     * A creator is used to inject the file descriptors into the ViewModel
     */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final Application mApplication;

        private final List<SdkFileDescriptor> sdkFileDescriptorList;

        public Factory(@NonNull Application application, List<SdkFileDescriptor> sdkFileDescriptorList) {
            mApplication = application;
            this.sdkFileDescriptorList = sdkFileDescriptorList;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            return (T) new UserViewModel(mApplication, sdkFileDescriptorList);
        }
    }
}
