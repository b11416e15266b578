/*
 * Applies one batch of permission changes to a set of files and turns the outcome into a message
 * for the user. modifyPermissions opens a transaction on the first descriptor, queues the users to
 * add, the users to remove and the group permission edits, then saves it against the whole
 * descriptor list. The first error returned picks the message, and a null result means the save
 * reported no error. The factory only passes the application in.
 */
package com.selnenia.ddpsl.dghelper.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.selnenia.ddgmobilesdk.ErrorFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;
import com.selnenia.ddpsl.dghelper.R;

import java.util.List;

public class PermissionViewModel extends BaseViewModel {

    public PermissionViewModel(@NonNull Application application) {
        super(application);
    }

    public String modifyPermissions(List<String> users, List<UserPermissionEntity> removeUsers, List<GroupPermissionEntity> groupPermissionEntityList,  List<SdkFileDescriptor> sdkFileDescriptorList) {
        String errorMessage = null;
        // The transaction is opened on the first descriptor, so the list must not be empty.
        SdkFileDescriptor.FilePermissionTransaction filePermissionTransaction = sdkFileDescriptorList.get(0).beginPermissionTransaction();

        // All three change sets are queued before save, so they go through in one save call.
        filePermissionTransaction.addUsers(users);
        filePermissionTransaction.deleteUsers(removeUsers);
        filePermissionTransaction.modifyGroupPermissions(groupPermissionEntityList);

        List<ErrorFileDescriptor> errorFileDescriptorList = filePermissionTransaction.save(sdkFileDescriptorList);

        // Only the first error is looked at; a null or empty error list leaves the message null.
        if(errorFileDescriptorList !=null && errorFileDescriptorList.size() > 0){
            // Handle errors
            ErrorFileDescriptor erroFileDescriptor = errorFileDescriptorList.get(0);
            if(erroFileDescriptor !=null){
                // Error codes 50009 and 50052 both map to the localized blacklisted-user text; for
                // example code 50052 returns R.string.blacklisted_user, not the server message.
                if(erroFileDescriptor.getErrorEntity().getErrorCode() == 50009||
                        erroFileDescriptor.getErrorEntity().getErrorCode() == 50052) {
                    // blacklisting users error
                    errorMessage = getApplication().getResources().getString(R.string.blacklisted_user);
                } else {
                    // Any other code passes through the message carried by the error entity.
                    errorMessage =  erroFileDescriptor.getErrorEntity().getErrorMessage();
                }
            }
        }
        // Callers read null as success, which also covers a first error entry that is null.
        return errorMessage;
    }

    /**
     * A creator is used to inject the application into the ViewModel
     */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final Application mApplication;

        public Factory(@NonNull Application application) {
            mApplication = application;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            return (T) new PermissionViewModel(mApplication);
        }
    }
}
