/*
 * Serves the SDK's group, user and permission data by calling network APIs, writing what they
 * return into the Room database, and answering reads from that database. Methods returning plain
 * lists do the network call and queries on the caller's thread, while the LiveData variants queue
 * the refresh on the network executor and return an observable query at once, which re-emits when
 * the refresh commits. getInstance builds a single shared repository only after SdkSession has an
 * app context. The constructor bridges three DAO LiveData streams into mediator fields, forwarding
 * values only once the database-created flag holds a value.
 */
package com.selnenia.ddgmobilesdk.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.selnenia.ddgmobilesdk.AppExecutors;
import com.selnenia.ddgmobilesdk.AppLogger;
import com.selnenia.ddgmobilesdk.ErrorEntity;
import com.selnenia.ddgmobilesdk.FetchGroupsApi;
import com.selnenia.ddgmobilesdk.FetchQueryPermissionApi;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddgmobilesdk.UpdatePermissionApi;
import com.selnenia.ddgmobilesdk.data.entity.GroupEntity;
import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.PermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.QueryResponseEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository class to get data from network or room based on the requirement
 */

public class DataRepository {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * repository.
     */
    private static volatile DataRepository sInstance;
    private final AppDatabase mDatabase;
    /**
     * A MediatorLiveData only observes its sources while it has an active observer itself, so
     * these fields receive no DAO values until something observes them.
     */
    private MediatorLiveData<List<GroupEntity>> observableGroups = new MediatorLiveData<List<GroupEntity>>();
    private MediatorLiveData<List<UserEntity>> observableUsers = new MediatorLiveData<List<UserEntity>>();
    private MediatorLiveData<List<PermissionEntity>> observablePermission = new MediatorLiveData<List<PermissionEntity>>();

    private DataRepository(final AppDatabase database) {
        mDatabase = database;
        observableGroups.addSource(mDatabase.groupDao().loadLiveAllGroups(), new Observer<List<GroupEntity>>() {
            @Override
            public void onChanged(List<GroupEntity> groupEntities) {
                // Values are dropped until getDatabaseCreated holds a non-null value; postValue
                // may be called from any thread, delivers on the main thread and keeps only the
                // latest of rapid posts.
                if (mDatabase.getDatabaseCreated().getValue() != null) {
                    observableGroups.postValue(groupEntities);
                }
            }
        });
        observableUsers.addSource(mDatabase.userDao().loadLiveDataAllUsers(), new Observer<List<UserEntity>>() {
            @Override
            public void onChanged(List<UserEntity> userEntities) {
                if (mDatabase.getDatabaseCreated().getValue() != null) {
                    observableUsers.postValue(userEntities);
                }
            }
        });

        observablePermission.addSource(mDatabase.permissionDao().loadAllPermission(), new Observer<List<PermissionEntity>>() {
            @Override
            public void onChanged(List<PermissionEntity> permissionEntities) {
                if (mDatabase.getDatabaseCreated().getValue() != null) {
                    observablePermission.postValue(permissionEntities);
                }
            }
        });
    }

    public static DataRepository getInstance() {
        if (sInstance == null) {
            synchronized (DataRepository.class) {
                if (sInstance == null) {
                    // Without an app context nothing is built and null is returned; sInstance
                    // stays null, so a later call after session setup will create the instance.
                    if(SdkSession.getAppContext() == null){
                        AppLogger.errorLog(DataRepository.class.getSimpleName(),
                                "Request to initialize SDK session first");
                    } else{
                        sInstance = new DataRepository(
                                AppDatabase.getInstance(SdkSession.getAppContext(), AppExecutors.getInstance()));
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * To return user permission list for the given keys
     *
     * @param keys
     * @return
     */

    public List<UserPermissionEntity> getUserForKey(List<String> keys) {
        // Each call uses a new API object, and its success and response are read right after
        // fetchQueryPermission returns.
        FetchQueryPermissionApi fetchQueryPermissionApi = new FetchQueryPermissionApi();
        fetchQueryPermissionApi.fetchQueryPermission(keys);
        if (fetchQueryPermissionApi.isSuccess()) {
            QueryResponseEntity queryResponseEntity = fetchQueryPermissionApi.getQueryResponseEntity();
            if (queryResponseEntity != null) {
                // Old permission rows for these keys are removed first so server-side removals
                // disappear locally; users and groups are inserted before permissions because
                // enforced foreign keys require the referenced rows to exist.
                mDatabase.permissionDao().deleteAllPermissionForKeys(keys.toArray(new String[keys.size()]));
                mDatabase.userDao().insertAll(queryResponseEntity.getUserEntity());
                mDatabase.groupDao().insertAll(queryResponseEntity.getGroupEntities());
                mDatabase.permissionDao().insertAll(queryResponseEntity.getPermissionEntityList());
            }
        }
        // Runs whether or not the fetch succeeded, so a failed or empty response still returns
        // whatever is cached for the keys.
        return mDatabase.userPermissionDao().loadUserPermissionForKey(keys.toArray(new String[keys.size()]));
    }

    /**
     * To return live data for shared users
     *
     * @param keys
     * @return
     */

    public LiveData<List<UserPermissionEntity>> getLiveSharedUsers(List<String> keys) {
        // The refresh runs on the network executor and this method returns immediately; observers
        // get the cached rows first and a new emission after the transaction commits.
        AppExecutors.getInstance().networkIO().execute(() -> {
            FetchQueryPermissionApi fetchQueryPermissionApi = new FetchQueryPermissionApi();
            fetchQueryPermissionApi.fetchQueryPermission(keys);
            if (fetchQueryPermissionApi.isSuccess()) {
                QueryResponseEntity queryResponseEntity = fetchQueryPermissionApi.getQueryResponseEntity();
                if (queryResponseEntity != null) {
                    // The three inserts commit together so observers see one change; unlike
                    // getUserForKey, existing permissions for the keys are not deleted first.
                    mDatabase.runInTransaction(() -> {
                    mDatabase.userDao().insertAll(queryResponseEntity.getUserEntity());
                    mDatabase.groupDao().insertAll(queryResponseEntity.getGroupEntities());
                    mDatabase.permissionDao().insertAll(queryResponseEntity.getPermissionEntityList());
                    });
                }
            }
        });
        // Only the first key is observed; an empty list throws IndexOutOfBoundsException here,
        // after the background fetch has already been queued.
        return mDatabase.userPermissionDao().loadLiveUserPermissionForKey(keys.get(0));
    }

    /**
     * Should be called asynchronously
     * To fetch all group details and persist into database with the group permission
     *
     * @param keys matching keys for which the groups to needs to be displayed
     */

    public List<GroupPermissionEntity> fetchGroups(List<String> keys) {
        FetchGroupsApi fetchGroupsApi = new FetchGroupsApi();
        fetchGroupsApi.fetchGroups();
        if (fetchGroupsApi.isSuccess()) {
            // Permissions for the keys are read before groups are deleted, because the cascade
            // removes every permission tied to a deleted group; null keys yield an empty list, so
            // nothing is restored.
            List<PermissionEntity> permissionEntities = keys != null ? mDatabase.permissionDao().groupsForKeys(keys.toArray(new String[keys.size()])) : new ArrayList<>();
            mDatabase.groupDao().deleteAll();
            if (fetchGroupsApi.getGroupList() != null && fetchGroupsApi.getGroupList().size() > 0) {
                mDatabase.groupDao().insertAll(fetchGroupsApi.getGroupList().toArray(new GroupEntity[fetchGroupsApi.getGroupList().size()]));
                List<PermissionEntity> existingPermissionEntityList = new ArrayList<>();
                for (int i = 0; i < fetchGroupsApi.getGroupList().size(); i++) {
                    for (int j = 0; j < permissionEntities.size(); j++) {
                        // Case-insensitive match; a null gId never matches. With 3 groups and 4
                        // saved permissions this makes 12 comparisons, and a permission whose
                        // group is not in the new list is dropped.
                        if (fetchGroupsApi.getGroupList().get(i).getId().equalsIgnoreCase(permissionEntities.get(j).getGId())) {
                            existingPermissionEntityList.add(permissionEntities.get(j));
                        }
                    }
                }
                // Reinserting the saved rows keeps their original permissionId values.
                mDatabase.permissionDao().insertAll(existingPermissionEntityList.toArray(new PermissionEntity[existingPermissionEntityList.size()]));
            }
        }
        // Null or empty keys give an empty list, even though the group table was still refreshed.
        if (keys != null && keys.size() > 0) {
            return mDatabase.groupPermissionDao().loadGroupPermissionForKey(keys.toArray(new String[keys.size()]));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Fetches the groups in the background;
     * the real time updates will be posted to the observers listening via live data
     *
     * @param keys
     */

    public LiveData<List<GroupPermissionEntity>> getAllGroups(List<String> keys) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            FetchGroupsApi fetchGroupsApi = new FetchGroupsApi();
            fetchGroupsApi.fetchGroups();
            // Same refresh as fetchGroups, but inside one transaction so the delete and the
            // restore commit together and observers never see groups without their permissions.
            if (fetchGroupsApi.isSuccess()) mDatabase.runInTransaction(() -> {
                List<PermissionEntity> permissionEntities = keys != null ? mDatabase.permissionDao().groupsForKeys(keys.toArray(new String[keys.size()])) : new ArrayList<>();
                mDatabase.groupDao().deleteAll();
                if (fetchGroupsApi.getGroupList() != null && fetchGroupsApi.getGroupList().size() > 0) {
                    mDatabase.groupDao().insertAll(fetchGroupsApi.getGroupList().toArray(new GroupEntity[fetchGroupsApi.getGroupList().size()]));
                    List<PermissionEntity> existingPermissionEntityList = new ArrayList<>();
                    for (int i = 0; i < fetchGroupsApi.getGroupList().size(); i++) {
                        for (int j = 0; j < permissionEntities.size(); j++) {
                            if (fetchGroupsApi.getGroupList().get(i).getId().equalsIgnoreCase(permissionEntities.get(j).getGId())) {
                                existingPermissionEntityList.add(permissionEntities.get(j));
                            }
                        }
                    }
                    mDatabase.permissionDao().insertAll(existingPermissionEntityList.toArray(new PermissionEntity[existingPermissionEntityList.size()]));
                }
            });

        });
        if (keys != null && keys.size() > 0) {
            return mDatabase.groupPermissionDao().loadLiveGroupPermissionForKey(keys.toArray(new String[keys.size()]));
        } else {
            // With no keys the no-argument query overload is observed instead.
            return mDatabase.groupPermissionDao().loadLiveGroupPermissionForKey();
        }


    }

    public boolean isGroup(String groupId) {
        // Checks the local database only; no network call is made.
        if (mDatabase.groupDao().loadGroup(groupId) != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Should be called asynchronously
     * To update group and user permission
     *
     * @param addUserPermissionList
     * @param addGroupPermissionList
     * @param deleteUserIds
     * @param deleteGroupIds
     * @return
     */

    public List<ErrorEntity> updatePermissions(List<String> addUserPermissionList, List<UserPermissionEntity> addGroupPermissionList, List<GroupPermissionEntity> deleteUserIds, List<String> deleteGroupIds) {
        UpdatePermissionApi updatePermissionApi = new UpdatePermissionApi();
        List<String> deleteUserList = new ArrayList<>();
        // User ids taken from the second argument's entries are sent to the API as its second list
        // and later used as the users whose local permissions are removed.
        for (UserPermissionEntity userPermissionEntity : addGroupPermissionList) {
            deleteUserList.add(userPermissionEntity.getUserId());
        }
        updatePermissionApi.updatePermissions(addUserPermissionList, deleteUserList, deleteUserIds, deleteGroupIds);
        // Local changes are applied only after a successful API call; deletions run before
        // inserts, so a permission both removed and re-added ends up as the server's row.
        if (updatePermissionApi.isSuccess()) {
            try {
                // Each step has its own try so an exception in one, logged only by its stack
                // trace, does not stop the rest; the fourth argument's strings serve as the key
                // array in both deletions.
                mDatabase.permissionDao().deletePermissionForUsersAndKey(deleteGroupIds.toArray(new String[deleteGroupIds.size()]), deleteUserList.toArray(new String[deleteUserList.size()]));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            try {
                mDatabase.permissionDao().deleteAllGroupPermissionForKey(deleteGroupIds.toArray(new String[deleteGroupIds.size()]));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            try {
                mDatabase.userDao().insertAll(updatePermissionApi.getUserEntityList().toArray(new UserEntity[updatePermissionApi.getUserEntityList().size()]));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            try {
                mDatabase.permissionDao().insertAll(updatePermissionApi.getPermissionEntityList().toArray(new PermissionEntity[updatePermissionApi.getPermissionEntityList().size()]));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        // Errors are returned in both the success and failure cases.
        return updatePermissionApi.getErrors();
    }
}
