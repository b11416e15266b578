package com.selnenia.ddpsl.fileexplore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.files.SLFile;

import java.util.List;

public class FolderDialogAdapter extends ArrayAdapter<SLFile> {

    private Context mContext;

    public FolderDialogAdapter(Context context, List<SLFile> filesList) {
        super(context, R.layout.row_move_copy_folder, filesList);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            // If there's no view to re-use, inflate a brand new view for row
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_move_copy_folder, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.folderName = (TextView) convertView.findViewById(R.id.folder_name);
            // Cache the viewHolder object inside the fresh view
            convertView.setTag(viewHolder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (ViewHolder) convertView.getTag();

        }
        // Get the data item from the position
        SLFile slFile = getItem(position);

        // The row's file is kept on the holder so it stays matched to the row when views are
        // recycled.
        viewHolder.file = slFile;
        // The folder name is built with the adapter's context, not the parent's.
        String name = Util.getFolderNameForUI(slFile, mContext);
        // Populate the data from the data object via the viewHolder object
        // into the template view.
        viewHolder.folderName.setText(name);
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * This replaces the whole list. With ArrayAdapter's default notify-on-change, both clear and
     * addAll refresh attached views.
     */
    public void clearAndUpdateData(List<SLFile> updatedFileList) {
        this.clear();
        this.addAll(updatedFileList);
    }

    /**
     * This is cached in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView folderName;
        SLFile file;
    }
}
