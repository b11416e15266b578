/*
 * Shows one list made of permission entities followed by plain email addresses. Positions below
 * the entity count are entities, and the rest index into the email list. Selection is kept in two
 * sets, one for each kind, and a row in either set is drawn grey and marked activated. Clicks and
 * long clicks pass only the position to the UserItemClickListener, which decides whether to call
 * toggleSelection. clearSelections empties both sets.
 */
package com.selnenia.ddpsl.dghelper.adapter;

import android.content.res.Resources;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;
import com.selnenia.ddpsl.dghelper.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SharedUserListAdapter extends RecyclerView.Adapter<SharedUserListAdapter.UserListViewHolder> {

    private List<UserPermissionEntity> userPermissionList;
    private List<String> emailAddresses;

    /**
     * Membership is decided by UserPermissionEntity's equals and hashCode.
     */
    private HashSet<UserPermissionEntity> selectedUsers = new HashSet<>();
    private HashSet<String> selectedEmails = new HashSet<>();

    private boolean mSelectionMode = false;

    public interface UserItemClickListener {

        public void onMessageRowClicked(int position);

        public void onRowLongClicked(int position);
    }


    private UserItemClickListener listener;


    public SharedUserListAdapter(UserItemClickListener listener) {

        this.listener = listener;
    }


    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so the click listener does not also fire for
            // the same touch.
            int idx = Integer.parseInt(view.getTag() + "");
            listener.onRowLongClicked(idx);
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }
    };

    /**
     * Returns a new list. Its order follows HashSet iteration, not row order.
     */
    public List<UserPermissionEntity> getSelectedUser() {
        return new ArrayList<>(selectedUsers);

    }

    public List<String> getSelectedEmails() {
        return new ArrayList<>(selectedEmails);

    }

    /**
     * Counts both kinds together. For example, 2 selected users and 1 selected email give 3.
     */
    public int getSelectedUserCount() {
        int count = 0;
        if (selectedUsers != null)
            count += selectedUsers.size();
        if (selectedEmails != null)
            count += selectedEmails.size();
        return count;

    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.onMessageRowClicked(Integer.parseInt(view.getTag() + ""));

        }
    };


    /**
     * The selection sets are kept across calls, so they can still hold entries that are absent
     * from the new lists.
     */
    public void setValues(List<UserPermissionEntity> userPermissionList, List<String>emailAddresses) {
        this.userPermissionList = userPermissionList;
        this.emailAddresses = emailAddresses;
        notifyDataSetChanged();
    }

    @Override
    public UserListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false);
        return new UserListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(UserListViewHolder holder, int position) {

        // Colors are read from the SdkSession app context rather than the parent view's context.
        Resources res = SdkSession.getAppContext().getResources();
        // userCount is the number of permission entries, which is the position where email rows
        // begin.
        int userCount = userPermissionList != null ? userPermissionList.size() : 0;

        // Example with 3 entities and 2 emails: position 2 is the last entity, and position 4 maps
        // to emailIndex 1.
        if (userCount > position) {
            UserPermissionEntity userPermissionEntity = userPermissionList.get(position);

            // An owner row is drawn blue, disabled and labelled Owner. Its activation still
            // follows the selection set below.
            if (userPermissionEntity.isOwner()) {
                holder.view.setBackgroundColor(res.getColor(R.color.dell_blue_bg));
                holder.view.setEnabled(false);
                holder.userNameTextView.setText(userPermissionEntity.getUserName() + " (Owner)");
            } else {
                holder.view.setEnabled(true);

                if (selectedUsers.contains(userPermissionEntity)) {
                    holder.view.setBackgroundColor(res.getColor(R.color.light_grey_3));
                } else
                    holder.view.setBackgroundColor(res.getColor(android.R.color.white));


                holder.userNameTextView.setText(userPermissionEntity.getUserName());
            }

            holder.itemView.setActivated(selectedUsers.contains(userPermissionEntity));
        } else {

            /**
             * Here No userPermissionList items, So it will first load
             * UserPermissionEntity data from list. And when user finish
             * listing at end of the list, it will start with emails.
             *
             * We start with index 0 for the emails.
             */
            int emailIndex = position - userCount;
            // A position reaches this branch only when getItemCount counted emails, so the list is
            // non-null here.
            String email = emailAddresses.get(emailIndex);

            holder.view.setEnabled(true);

            if (selectedEmails.contains(email)) {
                holder.view.setBackgroundColor(res.getColor(R.color.light_grey_3));
            } else
                holder.view.setBackgroundColor(res.getColor(android.R.color.white));

            holder.itemView.setActivated(selectedEmails.contains(email));
            holder.userNameTextView.setText(email);

        }

        // The tag is reset on each bind so both listeners read the row's current position.
        holder.view.setTag(position);

        holder.view.setOnLongClickListener(longClickListener);
        holder.view.setOnClickListener(clickListener);
    }

    public void toggleSelection(int pos) {

        int userCount = userPermissionList != null ? userPermissionList.size() : 0;

        // Uses the same entity/email split as onBindViewHolder, so a position selects the same
        // item that was drawn.
        if (userCount > pos) {
            UserPermissionEntity userPermissionEntity = userPermissionList.get(pos);

            if (selectedUsers.contains(userPermissionEntity)) {
                selectedUsers.remove(userPermissionEntity);
            } else
                selectedUsers.add(userPermissionEntity);

            // Only the toggled row is rebound, which redraws its background and activation.
            notifyItemChanged(pos);
        } else {

            /**
             * Here No userPermissionList items, So it will first load
             * UserPermissionEntity data from list. And when user finish
             * listing at end of the list, it will start with emails.
             *
             * We start with index 0 for the emails.
             */

            int emailIndex = pos - userCount;
            String email = emailAddresses.get(emailIndex);

            if (selectedEmails.contains(email)) {
                selectedEmails.remove(email);
            } else
                selectedEmails.add(email);

            notifyItemChanged(pos);
        }
    }

    public void clearSelections() {
        selectedUsers.clear();
        selectedEmails.clear();
        // Redraws every row, since any of them may have been selected.
        notifyDataSetChanged();
    }



    @Override
    public int getItemCount() {
        // The total is entity rows plus email rows. A null list counts as 0.
        int count = 0;

        if (userPermissionList != null)
            count += userPermissionList.size();
        if (emailAddresses != null)
            count += emailAddresses.size();

        return count;

    }


    public static class UserListViewHolder extends RecyclerView.ViewHolder {
        public TextView userNameTextView;
        public View view;
        public TextView accessLevelTextView;


        public UserListViewHolder(View view) {
            super(view);
            this.view = view;
            userNameTextView = (TextView) view.findViewById(R.id.user_name_textview);
            accessLevelTextView = (TextView) view.findViewById(R.id.access_level_textview);
        }
    }
}
