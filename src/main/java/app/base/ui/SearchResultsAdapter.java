/*
 * Shows search results from a cursor as a grouped list of file and folder rows, each with its name
 * and its path from the share root. The attribute column of each row picks the view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder styles the row by its
 * position before handing the FileEntry read from the cursor to the holder's bind. A click on a
 * row posts a FileActionEvent for its entry on the main bus.
 */
package app.base.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.procloud.R;

import java.util.Objects;

import events.FileActionEvent;
import app.events.dispatch.MediaFileManager;
import app.filedb.FileStore2;
import app.files.util.ManagedShareQueries;
import app.model.sync.FileEntry;
import app.ui.CursorRecyclerAdapter;
import resources.ResourceCompatUtils;

public final class SearchResultsAdapter extends CursorRecyclerAdapter {
    /**
     * Used for resource lookups and for the share and file store queries made while binding.
     */
    public final Context context;

    /**
     * Common holder for both row kinds; subclasses call super.bind and then set their own type
     * icon.
     */
    public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The last entry bound to this holder, read by onClick; it is null until the first bind.
         */
        public FileEntry file;
        public final ConstraintLayout containerLayout;
        public final View separatorLine;
        public final TextView nameText;
        public final TextView pathText;

        public BaseItemViewHolder(View view) {
            super(view);
            View containerView = view.findViewById(R.id.containerConstraintLayout);
            this.containerLayout = (ConstraintLayout) containerView;
            View separatorView = view.findViewById(R.id.separatorLineView);
            this.separatorLine = separatorView;
            View nameView = view.findViewById(R.id.fileNameTextView);
            this.nameText = (TextView) nameView;
            View pathView = view.findViewById(R.id.filePathTextView);
            this.pathText = (TextView) pathView;
        }

        public void bind(FileEntry fileEntry, int i) {
            this.file = fileEntry;
            // Tag 2 marks the row view, and onClick acts only on views that carry that tag.
            this.itemView.setTag(2);
            this.itemView.setOnClickListener(this);
            this.nameText.setText(fileEntry.getPublicName());
            TextView textView = this.pathText;
            Context adapterContext = SearchResultsAdapter.this.context;
            String internalName = fileEntry.getInternalName();
            StringBuilder sb = new StringBuilder();
            // Path text is built only when the entry belongs to a share and is found in the file
            // store; otherwise sb stays empty and the path is set to null.
            String resolveShareId = ManagedShareQueries.resolveShareId(adapterContext, internalName);
            if (resolveShareId != null) {
                FileStore2 fileStore2 = FileStore2.instance;
                FileEntry findByInternalName = fileStore2.findByInternalName(adapterContext, internalName);
                if (findByInternalName != null) {
                    // Walk up the parents until the share root, building "Share / Folder / ..." text
                    String parentId = findByInternalName.getParentId();
                    while (true) {
                        // The walk stops when it reaches the share root, when a parent is missing
                        // from the store, or when a parent lists itself as its own parent, which
                        // would otherwise loop forever. Example: an entry inside folder A, which
                        // sits directly in share S named Docs, gives "Docs / A", while an entry
                        // directly in S gives just "Docs".
                        if (Objects.equals(parentId, resolveShareId)) {
                            break;
                        }
                        FileEntry parent = FileStore2.instance.findByInternalName(adapterContext, parentId);
                        if (parent == null) {
                            break;
                        }
                        sb.insert(0, " / " + parent.getPublicName());
                        if (Objects.equals(parentId, parent.getParentId())) {
                            break;
                        }
                        parentId = parent.getParentId();
                    }
                    sb.insert(0, ManagedShareQueries.getShareName(adapterContext, resolveShareId));
                }
            }
            // An empty builder means there is no share path; the text is then cleared so that a
            // recycled row does not keep the previous path.
            String path = sb.length() == 0 ? null : sb.toString();
            textView.setText(path);
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            Object tag = view.getTag();
            if ((tag instanceof Integer) && 2 == ((Number) tag).intValue()) {
                FileEntry fileEntry = this.file;
                // No event is posted from a holder that has not been bound yet.
                if (fileEntry != null) {
                    FileActionEvent event = new FileActionEvent(fileEntry);
                    ServiceGlobals.mainBus.post(event);
                }
            }
        }
    }

    public SearchResultsAdapter(Context context) {
        this.context = context;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        Cursor cursor = this.cursor;
        // A null cursor shows an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int i) {
        Cursor cursor = this.cursor;
        if (cursor == null || cursor.isClosed()) {
            return 0;
        }
        cursor.moveToPosition(i);
        // Bit 16 of column 3 marks a folder. Attributes of 16 give type 0 and the folder layout,
        // while 32 gives 16 & 32 = 0 and type 1, a file row. A null or closed cursor also yields
        // type 0.
        int viewType = (cursor.getInt(3) & 16) != 16 ? 1 : 0;
        return viewType;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        BaseItemViewHolder baseItemViewHolder = (BaseItemViewHolder) viewHolder;
        Cursor cursor = this.cursor;
        if (cursor != null) {
            cursor.moveToPosition(i);
            // The background depends on the row's place in the group. A single row is rounded on
            // all sides with no separator, the first row is rounded at the top, middle rows are
            // plain white, and the last row is rounded at the bottom with its separator hidden.
            // For 3 rows, positions 0, 1 and 2 get top, white and bottom.
            if (cursor.getCount() == 1) {
                ConstraintLayout constraintLayout = baseItemViewHolder.containerLayout;
                Drawable drawable = ResourceCompatUtils.getDrawable(this.context, R.drawable.rounded_white_section);
                constraintLayout.setBackground(drawable);
                View view = baseItemViewHolder.separatorLine;
                // 8 is View.GONE and 0 is View.VISIBLE.
                view.setVisibility(8);
            } else if (i == 0) {
                ConstraintLayout constraintLayout = baseItemViewHolder.containerLayout;
                Drawable drawable = ResourceCompatUtils.getDrawable(this.context, R.drawable.rounded_top_view);
                constraintLayout.setBackground(drawable);
                View view = baseItemViewHolder.separatorLine;
                view.setVisibility(0);
            } else if (i > 0 && i < cursor.getCount() - 1) {
                ConstraintLayout constraintLayout = baseItemViewHolder.containerLayout;
                Drawable drawable = ResourceCompatUtils.getDrawable(this.context, R.color.white);
                constraintLayout.setBackground(drawable);
                View view = baseItemViewHolder.separatorLine;
                view.setVisibility(0);
            } else if (i == cursor.getCount() - 1) {
                ConstraintLayout constraintLayout = baseItemViewHolder.containerLayout;
                Drawable drawable = ResourceCompatUtils.getDrawable(this.context, R.drawable.rounded_bottom_view);
                constraintLayout.setBackground(drawable);
                View view = baseItemViewHolder.separatorLine;
                view.setVisibility(8);
            }
            // The cursor was moved to row i above, so the entry is read with the cursor at that
            // row.
            baseItemViewHolder.bind(FileStore2.instance.readItem(cursor), i);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Type 1 from getItemViewType means a file; every other type, including the 0 returned for
        // a null cursor, gets the folder layout.
        if (i == 1) {
            View fileView = inflater.inflate(R.layout.search_file_item, viewGroup, false);
            return new FileViewHolder(fileView);
        }
        View folderView = inflater.inflate(R.layout.search_folder_item, viewGroup, false);
        return new FolderViewHolder(folderView);
    }

    public final class FileViewHolder extends BaseItemViewHolder {
        public ImageView typeImage;

        public FileViewHolder(View view) {
            super(view);
            View typeView = view.findViewById(R.id.fileTypeImageView);
            this.typeImage = (ImageView) typeView;
        }

        @Override // app.base.ui.SearchResultsAdapter.BaseItemViewHolder
        public void bind(FileEntry fileEntry, int i) {
            super.bind(fileEntry, i);
            ImageView imageView = this.typeImage;
            MediaFileManager mediaFileManager = MediaFileManager.instance;
            String publicName = fileEntry.getPublicName();
            // The icon is looked up by the public name, not the internal name.
            imageView.setImageResource(mediaFileManager.getIconRes(publicName));
        }
    }

    public final class FolderViewHolder extends BaseItemViewHolder {
        public ImageView typeImage;

        public FolderViewHolder(View view) {
            super(view);
            View typeView = view.findViewById(R.id.fileTypeImageView);
            this.typeImage = (ImageView) typeView;
        }

        @Override // app.base.ui.SearchResultsAdapter.BaseItemViewHolder
        public void bind(FileEntry fileEntry, int i) {
            super.bind(fileEntry, i);
            Context adapterContext = SearchResultsAdapter.this.context;
            int isSubShare = 0;
            if (!fileEntry.isFile()) {
                String internalName = fileEntry.getInternalName();
                // A folder whose internal name matches a sub-share gets the sub-share icon; files
                // and entries with a null name get the plain folder icon.
                if (!(internalName == null || ManagedShareQueries.findShareBySubShareName(adapterContext, internalName) == null)) {
                    isSubShare = 1;
                }
            }
            if (isSubShare != 0) {
                this.typeImage.setImageResource(R.drawable.ic_subshare_folder_item);
            } else {
                this.typeImage.setImageResource(R.drawable.ic_folder_item);
            }
        }
    }
}
