/*
 * Shows a dialog for saving a bookmark with a title, URL and folder. newInstance keeps the
 * activity and database interface in static fields and puts the initial values in the fragment
 * arguments. onCreateDialog fills the fields and stores a BookMarkDbEntry for the folder as the
 * tag of the folder TextView. Save reads the fields and that tag's folder id, then
 * InsertBookMarkTask writes the row in the background and shows a custom toast. setFolderData runs
 * GetFolderDetails to replace the tag with the stored folder, which changes where Save puts the
 * bookmark. A TextWatcher and onStart keep Save disabled while either field is empty.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ddpsl.R;

/**
 * Custom DialogFragment class for add to Bookmark popup dialog.
 */
public class AddToBookmarkDialog extends DialogFragment {

    private final String LOG_TAG = "AddToBookmarkDialog";

    /**
     * Static, so every instance shares the last values passed to newInstance, or those set in
     * onStart.
     */
    static Activity mActivity = null;
    static BookMarksDbInterface mBookmarkDbInterface = null;
    View mBookMarkView;

    EditText mTitle = null, mUrl = null;

    /**
     * Only the folder id and the three strings go into arguments, so they survive fragment
     * recreation. The static fields do not survive process recreation.
     */
    public static AddToBookmarkDialog newInstance(Activity activity, BookMarksDbInterface bookmarkDbInterface, int folderId, String folderTitle, String url, String bookMarkTitle) {

        mActivity = activity;
        mBookmarkDbInterface = bookmarkDbInterface;

        AddToBookmarkDialog frag = new AddToBookmarkDialog();

        Bundle args = new Bundle();
        args.putInt("FolderId", folderId);
        args.putString("FolderTitle", folderTitle);
        args.putString("BookmarkUrl", url);
        args.putString("BookmarkTitle", bookMarkTitle);
        frag.setArguments(args);

        return frag;
    }

    //Builds the dialog content.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int folderId = getArguments().getInt("FolderId");
        String folderTitle = getArguments().getString("FolderTitle");
        String bookmarkUrl = getArguments().getString("BookmarkUrl");
        String bookmarkTitle = getArguments().getString("BookmarkTitle");

        // Holds only the id and title. It is the tag the Save handler reads the folder id from.
        BookMarkDbEntry folderDetails = new BookMarkDbEntry();
        folderDetails.mId = folderId;
        folderDetails.mTitle = folderTitle;
        mBookMarkView = LayoutInflater.from(getActivity()).inflate(R.layout.add_bookmark, null);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mTitle = (EditText) mBookMarkView.findViewById(R.id.bookmark_title);
        mTitle.setText(bookmarkTitle);
        // Puts the cursor at the end of the prefilled text.
        mTitle.setSelection(mTitle.getText().length());
        mUrl = (EditText) mBookMarkView.findViewById(R.id.bookmark_url);
        mUrl.setText(bookmarkUrl);
        mUrl.setSelection(mUrl.getText().length());


        TextView viewFolder = (TextView) mBookMarkView.findViewById(R.id.bookmark_folder_name);
        viewFolder.setText(folderTitle);
        viewFolder.setTag(folderDetails);

        builder.setView(mBookMarkView);
        // Not cancelable, so back presses and outside touches do not close the dialog and only the
        // two buttons do.
        builder.setCancelable(false)
                // Add action buttons
                .setTitle(getString(R.string.add_to_bookmark))
                .setPositiveButton(getString(R.string.save_bookmark), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Event for save bookmark button.
                        EditText editTitle = (EditText) mBookMarkView.findViewById(R.id.bookmark_title);
                        String titleText = editTitle.getText().toString();
                        EditText editUrl = (EditText) mBookMarkView.findViewById(R.id.bookmark_url);
                        String urlText = editUrl.getText().toString();
                        TextView tView = (TextView) mBookMarkView.findViewById(R.id.bookmark_folder_name);
                        // The folder id comes from the tag, not from the arguments, so a later
                        // GetFolderDetails result changes the target folder.
                        BookMarkDbEntry entry = (BookMarkDbEntry) tView.getTag();
                        Log.i(LOG_TAG, "Title:::::"+titleText);
                        doPositiveClick(titleText, urlText, entry.mId);
                    }
                })
                .setNegativeButton(getString(R.string.cancel_save_bookmark), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Event for cancel button.
                    }
                });
        // Create the AlertDialog object and return it
        final AlertDialog lDialog = builder.create();
        // Asks for the soft keyboard to be shown when the dialog window appears.
        lDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        //This is to disable "Save Bookmark" button when EditText of title or URL field is empty.
        TextWatcher box = new TextWatcher() {

            public void afterTextChanged(Editable editable) {

                // If the field just edited is empty, Save is disabled at once. Otherwise both
                // fields are checked. For example, title "News" with an empty URL keeps Save
                // disabled.
                if (editable.toString().length() == 0) {
                    //Disable positive button
                    lDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    if (!mTitle.getText().toString().equalsIgnoreCase("") && !mUrl.getText().toString().equalsIgnoreCase("")) {
                        //Enable positive button
                        lDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        lDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        };
        // One watcher serves both fields, which is why it rereads both EditTexts rather than
        // relying only on the edited text.
        mUrl.addTextChangedListener(box);
        mTitle.addTextChangedListener(box);
        return lDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // After the process is recreated the static fields are gone: they are set again from the
        // restored activity, so Save still works.
        if (mBookmarkDbInterface == null || mActivity == null) {
            mActivity = getActivity();
            mBookmarkDbInterface = new BookMarksDbInterface(mActivity.getContentResolver());
        }

        // By the time super.onStart returns, the dialog has been shown and its buttons exist, so
        // getButton works here.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            String titleText = ((EditText) mBookMarkView.findViewById(R.id.bookmark_title)).getText().toString();
            String urlText = ((EditText) mBookMarkView.findViewById(R.id.bookmark_url)).getText().toString();
            //This if condition is to disable "Save Bookmark" button when EditText of title or URL field is empty.
            if (titleText.equalsIgnoreCase("") || urlText.equalsIgnoreCase("")) {
                Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
            }
        }
    }

    public void setFolderData(int folderId, BookMarksDbInterface bmdi) {

        String[] params = {"Bookmarks"};
        (new GetFolderDetails(folderId, bmdi)).execute(params);

    }

    public void doPositiveClick(String titleText, String urlText, int folderId) {
        // Save the bookmark in the background
        Log.i("FragmentAlertDialog", "Positive click!");
        String[] params = {"Bookmarks"};
        (new InsertBookMarkTask(titleText, urlText, folderId)).execute(params);
    }

    public class InsertBookMarkTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Inside the task these strings shadow the dialog's EditText fields of the same names.
         */
        private String mTitle = null;
        private String mUrl = null;
        private int mFolderId = 0;

        public InsertBookMarkTask(String title, String url, int folderId) {
            mTitle = title;
            mUrl = url;
            mFolderId = folderId;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Uses the static database interface, which onStart fills in if it was lost.
            mBookmarkDbInterface.insertBookMark(mTitle, mUrl, mFolderId, 0);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The static activity is used here because the dialog has already been dismissed by
            // the button click when this runs.
            LayoutInflater inflater = mActivity.getLayoutInflater();

            View Viewlayout = inflater.inflate(R.layout.my_customtoast,
                    (ViewGroup) mActivity.findViewById(R.id.toastlayout));

            ImageView image = (ImageView) Viewlayout.findViewById(R.id.img);
            image.setImageResource(R.drawable.ic_browser_check);


            // set a message
            TextView text = (TextView) Viewlayout.findViewById(R.id.txtvdisplay);
            text.setText(mActivity.getString(R.string.webbrowser_bookmark_saved));

            // Toast...
            Toast toast = new Toast(mActivity);
            toast.setDuration(Toast.LENGTH_LONG);
            // Centered vertically and shifted 100 pixels down.
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 100);
            toast.setView(Viewlayout);
            toast.show();
        }
    }

    /**
     * Async task for loading the folder details from the Bookmark database
     */
    public class GetFolderDetails extends AsyncTask<String, Integer, BookMarkDbEntry> {

        private ProgressDialog mProgressDialog;
        /**
         * This per-task interface is the one passed to setFolderData, not the dialog's static one.
         */
        private BookMarksDbInterface mBookmarkDbInterface = null;
        private int mFolderId = 0;

        public GetFolderDetails(int folderId, BookMarksDbInterface bmdi) {
            mFolderId = folderId;
            mBookmarkDbInterface = bmdi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show ProgressDialog
            mProgressDialog = new ProgressDialog(AddToBookmarkDialog.this.getActivity());
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected BookMarkDbEntry doInBackground(String... params) {
            BookMarkDbEntry entry = mBookmarkDbInterface.getFolderDetails(mFolderId);
            return entry;
        }

        @Override
        protected void onPostExecute(BookMarkDbEntry result) {
            super.onPostExecute(result);
            TextView viewFolder = (TextView) mBookMarkView.findViewById(R.id.bookmark_folder_name);
            // Replaces both the shown name and the tag, so Save uses the loaded folder's id.
            viewFolder.setText(result.mTitle);
            viewFolder.setTag(result);

            if (mProgressDialog.isShowing()) {
                //Hide Progress bar
                mProgressDialog.dismiss();
            }
        }

    }
}
