/*
 * Holds one group for data-bound views and gives back its name. The group sits in an
 * ObservableField, so a new group set through the constructor or setGroup reaches bound views. The
 * nested factory carries the application and the group into the constructor, which lets a
 * ViewModelProvider build this model with that extra argument.
 */
package com.selnenia.ddpsl.dghelper.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.selnenia.ddgmobilesdk.data.entity.GroupEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserEntity;

import java.util.List;

public class GroupDetailViewModel extends BaseViewModel {

    private final LiveData<GroupEntity> mObservableGroup = null;
    private final LiveData<List<UserEntity>> groupMembers = null;
    /**
     * Public so layouts can bind to it directly; it is empty until the constructor stores the
     * group it was given.
     */
    public ObservableField<GroupEntity> group = new ObservableField<>();

    public GroupDetailViewModel(Application application, GroupEntity groupEntity) {
        super(application);
        this.group.set(groupEntity);
    }

    public LiveData<List<UserEntity>> getGroupMembers() { return groupMembers; }
    public LiveData<GroupEntity> getObservableGroup() { return mObservableGroup; }

    public void setGroup(GroupEntity group) {
        this.group.set(group);
    }

    /**
     * Gives the empty string instead of null when no group is held, so a bound text shows blank; a
     * group named "Team" gives "Team".
     */
    public String groupName() {
        if (group != null && group.get() != null) {
            return group.get().getName();
        }
        return "";
    }

    public void deleteGroupMembers(UserEntity member){ }

    /**
     * A creator is used to inject the group into the ViewModel
     */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        private final Application mApplication;

        private final GroupEntity groupEntity;

        public Factory(@NonNull Application application, GroupEntity groupEntity) {
            mApplication = application;
            this.groupEntity = groupEntity;
        }

        /**
         * Ignores modelClass and always builds a GroupDetailViewModel, so this factory should only
         * be asked for that type.
         */
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            return (T) new GroupDetailViewModel(mApplication, groupEntity);
        }
    }
}
