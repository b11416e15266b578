/*
 * Lists group permission entries and shows a check mark for any group whose access level is set
 * and not NONE. Tapping a row flips that entry between NONE and FULL in place. setValues keeps the
 * caller's list as the live list and snapshots a clone of each entity.
 * getModifiedGroupPermissionEntityList then compares the live list with that snapshot. It returns
 * the whole live list when any group's level changed and null when none did.
 */
package com.selnenia.ddpsl.dghelper.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;
import com.selnenia.ddpsl.dghelper.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupListViewHolder> {

    private List<GroupPermissionEntity> groupPermissionEntityList;
    private List<GroupPermissionEntity> originalGroupPermissionEntityList;

    /**
     * Entities are paired by groupId, ignoring case, and the method returns on the first
     * difference. Examples: original null and new NONE counts as unchanged; original null and new
     * FULL is changed; original FULL and new full is unchanged; original NONE and new null is
     * changed. The result is null if setValues was never called.
     */
    public List<GroupPermissionEntity> getModifiedGroupPermissionEntityList() {
        if (originalGroupPermissionEntityList != null) {
            for (GroupPermissionEntity originalEntity : originalGroupPermissionEntityList) {
                for (GroupPermissionEntity newEntity : groupPermissionEntityList) {
                    if (originalEntity.getGroupId().equalsIgnoreCase(newEntity.getGroupId())) {
                        if ((originalEntity.getAccessLevel() == null && newEntity.getAccessLevel() != null && !newEntity.getAccessLevel().equalsIgnoreCase("NONE")) ||
                                (originalEntity.getAccessLevel() != null && newEntity.getAccessLevel() == null) ||
                                (originalEntity.getAccessLevel() != null && newEntity.getAccessLevel() != null && !originalEntity.getAccessLevel().equalsIgnoreCase(newEntity.getAccessLevel()))) {
                            return groupPermissionEntityList;
                        }
                    }
                }
            }
        }
        return null;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the row position set in onBindViewHolder and is parsed back from its
            // string form.
            int idx = Integer.parseInt(view.getTag() + "");
            toggleSelection(idx);
        }
    };

    public void setValues(List<GroupPermissionEntity> groupPermissionEntityList) {
        this.groupPermissionEntityList = groupPermissionEntityList;
        originalGroupPermissionEntityList = new ArrayList<>();
        // toggleSelection mutates these same entity objects, so only the clones keep the original
        // levels. An entity whose clone throws is missing from the snapshot and is never compared.
        for(GroupPermissionEntity entity : groupPermissionEntityList) {
            try {
                originalGroupPermissionEntityList.add(entity.clone());
            } catch (CloneNotSupportedException e) {
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public GroupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
        return new GroupListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GroupListViewHolder holder, int position) {
        GroupPermissionEntity groupPermissionEntity = groupPermissionEntityList.get(position);

        // A null level, an empty level and NONE all show the row unchecked.
        if (!TextUtils.isEmpty(groupPermissionEntity.getAccessLevel()) && !groupPermissionEntity.getAccessLevel().equalsIgnoreCase("NONE")) {
            holder.checkedGroupView.setVisibility(View.VISIBLE);
        } else {
            holder.checkedGroupView.setVisibility(View.GONE);
        }

        holder.groupNameTextView.setText(groupPermissionEntity.getGroupName());
        // The tag is reset on every bind because a recycled holder can move to a new position.
        holder.view.setTag(position);
        holder.view.setOnClickListener(clickListener);

    }

    public void toggleSelection(int pos) {
        GroupPermissionEntity groupPermissionEntity = groupPermissionEntityList.get(pos);

        // Any non-empty level other than NONE, such as READ, becomes NONE. A null, empty or NONE
        // level becomes FULL.
        if (!TextUtils.isEmpty(groupPermissionEntity.getAccessLevel()) && !groupPermissionEntity.getAccessLevel().equalsIgnoreCase("NONE")) {
            groupPermissionEntity.setAccessLevel("NONE");
        } else {
            groupPermissionEntity.setAccessLevel("FULL");
        }
        // The entity is the same object already in the list. notifyItemChanged then redraws only
        // this row.
        groupPermissionEntityList.set(pos, groupPermissionEntity);
        notifyItemChanged(pos);

    }




    @Override
    public int getItemCount() {
        // Returns 0 until setValues supplies a list.
        if (groupPermissionEntityList != null)
            return groupPermissionEntityList.size();
        else return 0;
    }


    public static class GroupListViewHolder extends RecyclerView.ViewHolder {
        public TextView groupNameTextView;
        public View view;
        public View checkedGroupView;


        public GroupListViewHolder(View view) {
            super(view);
            this.view = view;
            groupNameTextView = (TextView) view.findViewById(R.id.group_name_textview);
            checkedGroupView = view.findViewById(R.id.check_group);
        }
    }
}
