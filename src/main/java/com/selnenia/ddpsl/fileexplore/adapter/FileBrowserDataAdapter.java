/*
 * Turns an unfiltered list of SLFile entries into RecyclerView rows with section headers, a footer
 * and selection state. update(newFiles) stores the raw list and keeps only the files accepted by
 * the composite filter, which holds any keyword filter. It then carries over the selection for
 * files still shown and calls createDataModel to rebuild the row list, with a header each time the
 * run switches between folders and files. Binding, getItemViewType and MarginDecoration all read
 * that row list. The MessageWarningListener must be set before the first update, because
 * createDataModel calls it without a null check.
 */
package com.selnenia.ddpsl.fileexplore.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.fileexplore.PicassoImageLoader;
import com.selnenia.ddpsl.fileexplore.Util;
import com.selnenia.ddpsl.fileexplore.filter.SLCompositeFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLFilter;
import com.selnenia.ddpsl.fileexplore.filter.SLKeywordFilter;
import com.selnenia.ddpsl.fileexplore.fragment.FileDataFragment;
import com.selnenia.ddpsl.fileexplore.model.UIConfiguration;
import com.selnenia.ddpsl.files.CustomImageView;
import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.utility.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public class FileBrowserDataAdapter extends RecyclerView.Adapter<FileBrowserDataAdapter.DataViewHolder> {
    private static final String TAG = FileBrowserDataAdapter.class.getName();

    /**
     * One row of the list: a header or footer carrying text, or a file row carrying an SLFile.
     * lastHeaderIndex is the list position of the header that opens the row's section.
     */
    public static class RowItem {
        private int itemType;
        private String headerText;
        private SLFile slFile;
        private int lastHeaderIndex;

        public RowItem(SLFile file, int viewType, int headerIndex) {
            this.itemType = viewType;
            this.slFile = file;
            this.lastHeaderIndex = headerIndex;
        }

        public RowItem(int viewType, String header, int headerIndex) {
            this.itemType = viewType;
            this.slFile = null;
            this.headerText = header;
            this.lastHeaderIndex = headerIndex;
        }

        /**
         * File rows are stored as VIEW_TYPE_ITEM. In grid mode, file objects report
         * VIEW_TYPE_GRID_FILE so they inflate the grid layout, while folders keep the list layout.
         */
        public int getItemType() {
            if (this.itemType == VIEW_TYPE_ITEM && UIConfiguration.getViewMode() == UIConfiguration.ViewMode.GRID_VIEW) {
                return this.slFile.isFileObject() ? VIEW_TYPE_GRID_FILE : VIEW_TYPE_ITEM;
            }
            return this.itemType;
        }
    }

    public interface OnFilenameSelectListener {
        /**
         * Called when a filename is selected/deselected by the user, in
         * multiple selection mode.
         */
        boolean onFileSelectDeselect(HashSet<SLFile> selectedFiles);
    }

    public interface MessageWarningListener {
        void showHideAlertMessage(String message, boolean showWarning);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the row list fall back to the header type.
        if (position > -1 && position < mRowItemList.size()) {
            return mRowItemList.get(position).getItemType();
        } else {
            return VIEW_TYPE_HEADER;
        }
    }

    /**
     * Row spacing, in dp scaled by sDpiToPixelConstant. For example, at 480 dpi the factor is 3.0,
     * so GRID_MODE_MARGIN gives 45 px and each side gets 22 px. topCell marks the first span-count
     * rows after a header. With a header at 3 and a span of 2, positions 4 and 5 give 1 and 2,
     * which are top cells; position 6 gives 3, which is not.
     */
    public class MarginDecoration extends RecyclerView.ItemDecoration {
        private static final int HEADER_MARGIN = 5;
        private static final int GRID_MODE_MARGIN = 15;
        private static final int LIST_MODE_MARGIN = 2;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            //Get the cell position
            int position = parent.getChildAdapterPosition(view);
            int column = (position - mRowItemList.get(position).lastHeaderIndex) % 2;
            boolean topCell = (position - mRowItemList.get(position).lastHeaderIndex <= getUiSpanCount());
            int margin;
            SLFile file = mRowItemList.get(position).slFile;
            if (file != null) {
                if (UIConfiguration.getViewMode() == UIConfiguration.ViewMode.GRID_VIEW) {
                    margin = (int) (sDpiToPixelConstant * GRID_MODE_MARGIN);
                    if (file.isFileObject()) {
                        outRect.set(margin / 2, topCell ? margin / 2 : 0, margin / 2, margin);
                    } else {
                        outRect.set(margin / 2, topCell ? margin / 2 : 0, margin / 2, margin / 2);
                    }
                } else {
                    margin = (int) (sDpiToPixelConstant * LIST_MODE_MARGIN);
                    outRect.set(0, 0, 0, margin);
                }
            } else {
                if (UIConfiguration.getViewMode() == UIConfiguration.ViewMode.GRID_VIEW) {
                    margin = (int) (sDpiToPixelConstant * HEADER_MARGIN);
                    outRect.set(0, margin, 0, margin);
                } else {
                    margin = (int) (sDpiToPixelConstant * LIST_MODE_MARGIN);
                    outRect.set(0, margin, 0, margin);
                }
            }
        }
    }

    private static final int MAX_COLUMN_WIDTH = 320;    // In dp
    /**
     * Highlight colours for keyword matches, read once from the application resources when the
     * class loads.
     */
    protected static final int sSearchBgColor =
            SecureLifecycleApp.getAppContext().getResources().getColor(R.color.searched_text_bg_color);
    protected static final int sSearchFgColor =
            SecureLifecycleApp.getAppContext().getResources().getColor(R.color.searched_text_fg_color);

    private LayoutInflater mInflater;
    protected Context mContext;

    /* All files (filtered) that we have in our model and display */
    private List<SLFile> mAllFiles;
    /* Saved list of files that are not filtered */
    private List<SLFile> mSavedFiles;

    /**
     * Files the user has selected. Whether it is empty changes how setIcon draws every row.
     */
    private HashSet<SLFile> mSelFiles = new HashSet<>();
    /**
     * Rows built by createDataModel. Adapter positions index this list, not mAllFiles.
     */
    private List<RowItem> mRowItemList = new ArrayList<>();
    /**
     * Once set by the first selection, plain clicks toggle selection instead of opening.
     * Deselecting everything does not clear it; only setSelectionMode(false) does.
     */
    private boolean mSelectionMode = false;

    protected FileDataFragment.ActionCallback mActionCallback = null;
    protected OnFilenameSelectListener mNameSelectListener = null;
    protected SLCompositeFilter mFileFilter = new SLCompositeFilter();
    protected SLKeywordFilter mKeywordFilter = null;
    private MarginDecoration mMarginDecor;
    private static float sDpiToPixelConstant = 1;

    static {
        // Converts dp to pixels: densityDpi / 160, so 320 dpi gives 2.0.
        sDpiToPixelConstant = SecureLifecycleApp.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * VIEW_TYPE_GRID_FILE is never stored in a RowItem; it only comes from RowItem.getItemType.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_GRID_FILE = 2;
    private static final int VIEW_TYPE_FOOTER = 3;
    /**
     * While false, remote rows lose their long-click, and remote files not available offline are
     * disabled.
     */
    private boolean mIsOnline = false;
    private TextSizeLoader mTextSizeLoader;
    private MessageWarningListener mWarningCallback = null;

    public FileBrowserDataAdapter(Context context) {
        super();
        // Falls back to the application context when none is given.
        if (context == null) {
            context = SecureLifecycleApp.getAppContext();
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mAllFiles = new ArrayList<SLFile>();
        mMarginDecor = new MarginDecoration();
        mTextSizeLoader = new TextSizeLoader(mContext);
    }

    public void setNetworkState(boolean isOnline) {
        mIsOnline = isOnline;
    }

    @Override
    public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                layoutId = R.layout.browser_data_list_item;
                break;
            case VIEW_TYPE_GRID_FILE:
                layoutId = R.layout.browser_data_grid_file_item;
                break;
            case VIEW_TYPE_HEADER:
                layoutId = R.layout.section_header;
                break;
            // Any type not matched above, including VIEW_TYPE_FOOTER, gets the footer layout.
            default:
                layoutId = R.layout.section_footer;
                break;
        }
        View v = mInflater.inflate(layoutId, parent, false);
        return new DataViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final DataViewHolder holder, int position) {
        final RowItem item = mRowItemList.get(position);
        // Branches on the stored itemType, so grid file rows also take this branch. getItemType
        // below only decides whether to set the background image.
        if (item.itemType == VIEW_TYPE_ITEM) {
           /* NOTE: Here we have to call clear explicitly on all the views being used */
            holder.mFileLockIcon.setVisibility(item.slFile.isXen() ? View.VISIBLE : View.GONE);
            holder.mFileFavIcon.setVisibility(item.slFile.isFileObject() && item.slFile.isFavorite() ? View.VISIBLE : View.GONE);
            setIcon(item.slFile, holder.mIcon);
            setText(item.slFile, holder);
            // Remote folders get their size from TextSizeLoader later, so the old text of a
            // recycled view is cleared first. Every other entry has its tag cleared and its size
            // set directly.
            if (item.slFile.isRemote() && !item.slFile.isFileObject()) {
                holder.mTextViewSize.setText("");
                mTextSizeLoader.loadTextSize(holder.mTextViewSize, item.slFile);
            } else {
                holder.mTextViewSize.setTag(null);
                holder.mTextViewSize.setText(item.slFile.getSize());
            }
            if (item.getItemType() == VIEW_TYPE_GRID_FILE) {
                // Shows a thumbnail through PicassoImageLoader when the type supports previews and
                // the file exists locally or is remote. Otherwise it shows the type's highlighted
                // icon.
                if (isPreviewAvailable(item.slFile) && isRemoteandNotlocal(item.slFile)) {
                    PicassoImageLoader.loadImage(holder.mIconBackground, item.slFile);
                } else {
                    holder.mIconBackground.setImageResource(item.slFile.getFileType().getHighlightedIcon());
                }
            }

            // The position is captured at bind time. Outside selection mode, a click on a file
            // goes to onFilenameClicked and a click on a folder to onFolderClicked. Nothing
            // happens when no callback is set.
            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectionMode) {
                        handleClickInSelectionMode(item.slFile, position);
                        return;
                    }
                    if (mActionCallback == null) {
                        return;
                    }
                    if(item.slFile.isFileObject()) {
                        mActionCallback.onFilenameClicked(item.slFile);
                        return;
                    }
                    mActionCallback.onFolderClicked(item.slFile);

                }
            });

            holder.mFileInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mActionCallback != null) {
                        mActionCallback.onFileInfoClicked(item.slFile);
                    }
                }
            });
            // Offline, remote rows get no long-click, and remote files not available offline are
            // greyed out and disabled. The other branches reset the enabled state and background,
            // because recycled holders may still carry the grey state.
            if(!mIsOnline && item.slFile.isRemote()) {
                holder.mLayout.setOnLongClickListener(null);
                if(item.slFile.isRemote() && item.slFile.isFileObject() && !item.slFile.isOffline()){
                    holder.mLayout.setEnabled(false);
                    holder.mLayout.setBackgroundColor(Color.LTGRAY);
                } else {
                    holder.mLayout.setEnabled(true);
                    holder.mLayout.setBackgroundColor(Color.WHITE);
                }
            } else {
                holder.mLayout.setEnabled(true);
                holder.mLayout.setBackgroundColor(Color.WHITE);
                holder.mLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        handleClickInSelectionMode(item.slFile, position);
                        return true;
                    }
                });
            }
        } else if (item.itemType == VIEW_TYPE_FOOTER){
            setFooterState(holder.mTextViewName);
        } else {
            holder.mTextViewName.setText(item.headerText);
        }
    }

    @Override
    public int getItemCount() {
        return mRowItemList.size();
    }

    /**
     * Example: mAllFiles = [folderA, folderB, file1] gives the rows header "folders" (0), folderA,
     * folderB, header "files" (3), file1 and a footer. Their lastHeaderIndex values are 0, 0, 0,
     * 3, 3 and 3. previousItem starts as null, so the first file always opens a section. The boxed
     * values come from Boolean.valueOf, which returns shared instances, so != compares the flags
     * correctly.
     */
    public void createDataModel() {
        mRowItemList.clear();
        Boolean previousItem = null;
        int lastHeaderIndex = -1;
        for (int i = 0; i < mAllFiles.size(); i++) {
            Boolean thisItem = mAllFiles.get(i).isFileObject();
            if(previousItem != thisItem) {
                lastHeaderIndex = mRowItemList.size();
                String title = mContext.getString(
                        mAllFiles.get(i).isFileObject() ? R.string.section_files : R.string.section_folders);
                mRowItemList.add(new RowItem(VIEW_TYPE_HEADER, title, lastHeaderIndex));
                previousItem = thisItem;
            }
            mRowItemList.add(new RowItem(mAllFiles.get(i), VIEW_TYPE_ITEM, lastHeaderIndex));
        }

        // The footer and the hidden warning apply only when at least one row was added.
        // mSavedFiles is read only in the empty case, so it must already be set by update.
        if (lastHeaderIndex != -1) { // it means there is atleast one file or one folder being displayed.
            mRowItemList.add(new RowItem(VIEW_TYPE_FOOTER, "", lastHeaderIndex));
            mWarningCallback.showHideAlertMessage(null, false);
        } else { // no file or no Folder displayed, Hence show warning to user as per case
            // The unfiltered list being empty means an empty folder. Otherwise an active keyword
            // filter means no search hit, and anything else means the filter removed everything.
            int warningMsgId = mSavedFiles.isEmpty() ? R.string.empty_folder_text :
                (mKeywordFilter != null ? R.string.file_frame_right_no_file_searched : R.string.empty_filter_text);
            mWarningCallback.showHideAlertMessage(mContext.getString(warningMsgId), true);
        }
    }

    public void setActionCallback(FileDataFragment.ActionCallback cb) {
        mActionCallback = cb;
    }

    public void setOnFilenameSelectListener(OnFilenameSelectListener cb) {
        mNameSelectListener = cb;
    }

    public void setMessageShowListener(MessageWarningListener cb) {
        mWarningCallback = cb;
    }

    /**
     * Three icon states: nothing selected gives the default icon; this file selected gives the
     * selected icon; other files selected gives the highlighted icon.
     */
    private void setIcon(SLFile file, CustomImageView imageView) {
        if (mSelFiles.isEmpty()) {
            imageView.setImageResource(file.getFileType().getDefaultIcon(), false);
        } else if (mSelFiles.contains(file)) {
            imageView.setImageResource(file.getFileType().getSelectedIcon(), false);
        } else {
            imageView.setImageResource(file.getFileType().getHighlightedIcon(), false);
        }
    }

    private void setText(SLFile file, DataViewHolder holder) {
        // Without a keyword filter, the name takes the file type's colour, and in grid mode a
        // file's separator does too. With a filter, a non-empty key is highlighted and an empty
        // key leaves the name plain and black.
        if (mKeywordFilter == null) {
            holder.mTextViewName.setTextColor(mContext.getResources().getColor(file.getFileType().getTextColor()));
            if(file.isFileObject()) {
                if (UIConfiguration.getViewMode() == UIConfiguration.ViewMode.GRID_VIEW) {
                    holder.separatorView.setBackgroundColor(mContext.getResources().getColor(file.getFileType().getTextColor()));
                }
                holder.mTextViewName.setText(Utils.getDisplayNameForXenFile(file.getFilename()));
            }
            else {
                holder.mTextViewName.setText(Util.getFolderNameForUI(file, mContext));
            }
        } else {
            String keyword = mKeywordFilter.getKey();
            String filename = file.isFileObject() ? Utils.getDisplayNameForXenFile(file.getFilename()) : Util.getFolderNameForUI(file, mContext);
            if(keyword.length() > 0) {
                highlightSearchedText(filename, keyword, holder);
            } else {
                holder.mTextViewName.setText(filename);
                holder.mTextViewName.setTextColor(Color.BLACK);
            }
        }
        // Selected names scroll as a marquee, which TextView runs only while the view is selected.
        // Unselected names take two end-ellipsized lines in grid mode and one middle-ellipsized
        // line in list mode.
        if (mSelFiles.contains(file)) {
            holder.mTextViewName.setSelected(true);
            holder.mTextViewName.setSingleLine(true);
            holder.mTextViewName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        } else {
            holder.mTextViewName.setSelected(false);
            if (UIConfiguration.getViewMode() == UIConfiguration.ViewMode.GRID_VIEW) {
                holder.mTextViewName.setSingleLine(false);
                holder.mTextViewName.setMaxLines(2);
                holder.mTextViewName.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                holder.mTextViewName.setSingleLine(true);
                holder.mTextViewName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
        }
    }

    /**
     * Splits the lowercased name on the keyword and walks the pieces. Each piece's length moves
     * the start, and the keyword length after it is highlighted. For "abcab" and "ab", the pieces
     * are "", "c" and "", so 0-2 and 3-5 are highlighted.
     */
    private void highlightSearchedText(String filename, String key, DataViewHolder holder) {
        String[] names;

        // A "." key is quoted as a literal. Any other key goes through Util.addEscapeToString and
        // is lowercased, so matching ignores case while the spans are placed on the original name.
        if(".".equals(key)) {
            names = filename.toLowerCase().split(Pattern.quote(key), -1);
        }
        else {
            names = filename.toLowerCase().split(Util.addEscapeToString(key).toLowerCase(), -1);
        }
        Spannable sp = new SpannableString(filename);
        int foregroundSpanStart = 0;
        int foregroundSpanEnd;
        int keysize = key.length();
        for (int row = 0; row < names.length; row++) {
            foregroundSpanStart = names[row].length() + foregroundSpanStart;
            foregroundSpanEnd = keysize + foregroundSpanStart;
            // Skips the piece after the last match, where the span would run past the end. For
            // "abcab", the final piece starts at 5 and would end at 7.
            if (foregroundSpanEnd <= filename.length()) {
                sp.setSpan(new ForegroundColorSpan(sSearchFgColor), foregroundSpanStart, foregroundSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new BackgroundColorSpan(sSearchBgColor), foregroundSpanStart, foregroundSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                foregroundSpanStart = foregroundSpanStart + key.length();
            }
        }
        // Highlights once more only when the keyword still fits after the last piece. Since every
        // piece is kept, the loop has already covered each match.
        foregroundSpanEnd = keysize + foregroundSpanStart;
        if (foregroundSpanEnd <= filename.length()) {
            sp.setSpan(new ForegroundColorSpan(sSearchFgColor), foregroundSpanStart, foregroundSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new BackgroundColorSpan(sSearchBgColor), foregroundSpanStart, foregroundSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.mTextViewName.setText(sp);
    }

    public boolean isKeywordSearchOn() {
        return (mKeywordFilter != null);
    }

    public boolean isFilterOn() {
        return (mFileFilter != null && !mFileFilter.isEmpty());
    }

    /**
     * A null key is ignored. The first call creates the keyword filter and adds it to the
     * composite filter; later calls only change its keyword. With doUpdate, the saved unfiltered
     * list is filtered again.
     */
    public void addOrUpdateKeywordFilter(String key, boolean doUpdate) {
        if (key == null) {
            return;
        }
        if (mKeywordFilter == null) {
            mKeywordFilter = new SLKeywordFilter();
            // Add the keyword filter to the composite filter
            mFileFilter.addFileFilter(mKeywordFilter);
        }
        mKeywordFilter.updateKeyword(key);
        if (doUpdate) {
            update(mSavedFiles);
        }
    }

    /**
     * Replaces every filter with f alone, or with none when f is null. The keyword filter is added
     * back so an active search survives.
     */
    public void setFileFilter(SLFilter f, boolean doUpdate) {
        mFileFilter.clear();
        if (f != null) {
            mFileFilter.addFileFilter(f);
        }
        if (mKeywordFilter != null) {
            mFileFilter.addFileFilter(mKeywordFilter);
        }
        if (doUpdate) {
            update(mSavedFiles);
        }
    }

    public void removeFileFilter(SLFilter f, boolean doUpdate) {
        mFileFilter.removeFileFilter(f);
        if (doUpdate) {
            update(mSavedFiles);
        }
    }

    /**
     * True only for headers; footers return false.
     */
    public boolean isHeader(int position) {
        return mRowItemList.get(position).itemType == VIEW_TYPE_HEADER;
    }

    /**
     * Get the total number of file objects we have after applying filters.
     */
    public int getCount() {
        return mAllFiles.size();
    }

    /**
     * Get all the currently selected files.
     */
    public List<SLFile> getSelected() {
        return new ArrayList<SLFile>(mSelFiles);
    }

    /**
     * Returns the adapter's own list, which the next update replaces with a new one.
     */
    public List<SLFile> getAllFiles() {
        return mAllFiles;
    }

    public MarginDecoration getMarginDecor(){
        return mMarginDecor;
    }

    /**
     * Before the first update(newFiles), mSavedFiles is null, so this returns without change.
     */
    public void update() {
        update(mSavedFiles);
    }
    /**
     * This does the most of the hard work of applying the filter to the input
     * list of files and generating the <code>mAllFiles</code>.
     *
     * @param newFiles unfiltered list of files
     */
    public void update(List<SLFile> newFiles) {
        // A null list is ignored and keeps the current state.
        if (newFiles == null) {
            return;
        }

        mSavedFiles = newFiles;
        mAllFiles = new ArrayList<SLFile>();
        // Save the selected files. We will restore them in the new list.
        HashSet<SLFile> currSelectedFiles = mSelFiles;
        // A selected file stays selected only if it is still in the new list and passes the
        // filters.
        mSelFiles = new HashSet<SLFile>();
        for (SLFile f : newFiles) {
            // An empty composite filter lets every file through.
            if (mFileFilter.isEmpty() || mFileFilter.isProperFile(f)) {
                mAllFiles.add(f);
                if (currSelectedFiles.contains(f)) {
                    mSelFiles.add(f);
                }
            }
        }
        createDataModel();

        // The listener hears of the new selection only when something was selected before, so it
        // learns about files that dropped out.
        if (mNameSelectListener != null && !currSelectedFiles.isEmpty()) {
            mNameSelectListener.onFileSelectDeselect(mSelFiles);
        }
        notifyDataSetChanged();
    }

    /**
     * Grid columns: screen width in dp divided by 320, rounded, with at least 2. For example, 411
     * dp gives round(1.28) = 1, raised to 2, and 1280 dp gives 4. List mode uses 1.
     */
    public int getUiSpanCount() {
        int columnCount;
        if (UIConfiguration.getViewMode() == UIConfiguration.ViewMode.GRID_VIEW) {
            final DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
            columnCount = Math.max(Math.round(dpWidth / MAX_COLUMN_WIDTH), 2);
        } else {
            columnCount = 1;
        }
        return columnCount;
    }

    /**
     * Toggles the file. When the selection goes from empty to non-empty or back, every row is
     * refreshed, because setIcon draws all rows differently in those states. Otherwise only the
     * clicked row is refreshed. Adding a file turns selection mode on.
     */
    private void handleClickInSelectionMode(SLFile file, int position) {
        boolean setAllItemChange = false;
        if (mSelFiles.contains(file)) {
            mSelFiles.remove(file);
            if(mSelFiles.isEmpty()) {
                setAllItemChange = true;
            }
        } else {
            if(mSelFiles.isEmpty()) {
                setAllItemChange = true;
            }
            mSelFiles.add(file);
            setSelectionMode(true);
        }
        if(setAllItemChange) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(position);
        }

        if (mNameSelectListener != null) {
            mNameSelectListener.onFileSelectDeselect(mSelFiles);
        }
    }

    public void deselectAll() {
        mSelFiles.clear();
        notifyDataSetChanged();
    }

    public void setFooterState(TextView textView) {
        textView.setText("");
        textView.setVisibility(View.VISIBLE);
    }

    public void selectAll() {
        mSelFiles.clear();
        mSelFiles.addAll(mAllFiles);
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean flag) {
        mSelectionMode = flag;
    }

    /**
     * Headers and footers bind only the name view. Grid file rows also bind the background image
     * and separator. Views not found for a type stay null.
     */
    public class DataViewHolder extends RecyclerView.ViewHolder {
        View mLayout;
        TextView mTextViewName;
        CustomImageView mIcon;
        TextView mTextViewSize;
        ImageView mFileInfo;
        ImageView mFileLockIcon;
        ImageView mFileFavIcon;
        ImageView mIconBackground;
        View separatorView;

        public DataViewHolder(View itemView, int viewType) {
            super(itemView);
            mTextViewName = (TextView) itemView.findViewById(R.id.file_item_filename);
            if(viewType != VIEW_TYPE_HEADER && viewType != VIEW_TYPE_FOOTER) {
                mIcon = (CustomImageView) itemView.findViewById(R.id.file_item_type);
                mTextViewSize = (TextView) itemView.findViewById(R.id.file_item_size);
                mLayout = itemView.findViewById(R.id.lay_list_item);
                mFileInfo = (ImageView)itemView.findViewById(R.id.file_item_info);
                if (viewType == VIEW_TYPE_GRID_FILE) {
                    mIconBackground = (ImageView) itemView.findViewById(R.id.file_item_type_bg);
                    separatorView = itemView.findViewById(R.id.file_item_separator);
                }
                mFileLockIcon = (ImageView) itemView.findViewById(R.id.file_item_lockIcon);
                mFileFavIcon = (ImageView) itemView.findViewById(R.id.file_item_favIcon);
            }
        }
    }

    /**
     * Google Drive files always count; other files only when they are one of the image or video
     * types listed.
     */
    public static boolean isPreviewAvailable(SLFile sl) {
        if (sl.isGoogleDriveFile()) {
            return true;
        }

        FileType fileType = sl.getFileType();

        if ((fileType == FileType.BMP)
                || (fileType == FileType.JPG)
                || (fileType == FileType.PNG)
                || (fileType == FileType.GIF)
                || (fileType == FileType.TIFF)
                || (fileType == FileType.MOV)
                || (fileType == FileType.MPP)
                || (fileType == FileType.MP4)
                || (fileType == FileType.AVI)) {
            return true;
        }

        return false;
    }

    /**
     * True when the file exists locally or is remote; false only for a missing local file.
     */
    private boolean isRemoteandNotlocal(SLFile file) {
        if (file.fileExists()) {
            return true;
        }
        else if (!file.fileExists() && file.isRemote()) {
            return true;
        }
        return false;
    }


}
