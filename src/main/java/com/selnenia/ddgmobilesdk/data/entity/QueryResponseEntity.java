/*
 * Snapshots user, group and permission lists into arrays when constructed and hands those same
 * arrays back through its getters.
 */
package com.selnenia.ddgmobilesdk.data.entity;

import java.util.List;

public class QueryResponseEntity {

    private UserEntity[] userEntities;
    private GroupEntity[] groupEntities;
    private PermissionEntity[] permissionEntities;

    /**
     * Each list must be non-null; later changes to a list do not reach its array, though the
     * elements themselves are shared.
     */
    public QueryResponseEntity(List<UserEntity> userEntities, List<GroupEntity> groupEntities, List<PermissionEntity> permissionEntityList) {
        this.userEntities = userEntities.toArray(new UserEntity[userEntities.size()]);
        this.groupEntities = groupEntities.toArray(new GroupEntity[groupEntities.size()]);
        this.permissionEntities = permissionEntityList.toArray(new PermissionEntity[permissionEntityList.size()]);
    }


    public UserEntity[] getUserEntity() {
        return userEntities;
    }

    public GroupEntity[] getGroupEntities() {
        return groupEntities;
    }

    public PermissionEntity[] getPermissionEntityList() {
        return permissionEntities;
    }

}
