/*
 * Shows one row per cursor row, turning each row into a FileEntry through FileStore2 and drawing
 * its name, a type icon and a rounded background that depends on the row's position. Files get an
 * icon that MediaFileManager picks from their public name, while folders get one of two folder
 * icons depending on whether FileStore2 reports a local copy. Each holder is given a ClickHandler
 * built from the adapter and that holder.
 */
package app.folderselector;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrilix.procloud.R;

import java.util.Objects;

import app.events.dispatch.MediaFileManager;
import app.filedb.FileStore2;
import app.model.sync.FileEntry;
import app.preview.ClickHandler;
import app.ui.CursorRecyclerAdapter;

/**
 * Lists a folder's entries from a cursor; a tap opens a folder or picks a file.
 */
public final class SelectFolderAdapter extends CursorRecyclerAdapter {
    /**
     * Used to load the background drawables and passed to FileStore2 when checking a folder for a
     * local copy.
     */
    public final Context context;
    /**
     * Receives file and folder choices; null until the owner assigns it.
     */
    public Listener listener;

    public SelectFolderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        final Cursor cursor = this.cursor;
        // A null cursor gives an empty list instead of an error.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int cursorPosition) {
        return cursorPosition;
    }

    @Override
    public int getItemViewType(int cursorPosition) {
        // Each position is its own view type, so RecyclerView never hands a holder created for one
        // row to a different row.
        return cursorPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View inflated = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_folder_item, parent, false);

        return new FolderViewHolder(inflated);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Cursor cursor = this.cursor;

        if (cursor != null) {
            // Background rules by row count: a lone row is fully rounded with no separator;
            // otherwise row 0 gets a rounded top, the last row a rounded bottom with its separator
            // hidden, and middle rows keep the layout's own background. With 3 rows: row 0 top,
            // row 1 default, row 2 bottom.
            if (cursor.getCount() == 1) {
                final FolderViewHolder folderVHs =  (FolderViewHolder)holder;
                folderVHs.containerLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.rounded_white_section));
                folderVHs.separatorLineView.setVisibility(View.INVISIBLE);
            } else {
                if (position == 0) {
                    ((FolderViewHolder)holder).containerLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.rounded_top_view));
                } else if (position == cursor.getCount() - 1) {
                    ((FolderViewHolder)holder).containerLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.rounded_bottom_view));
                    ((FolderViewHolder)holder).separatorLineView.setVisibility(View.INVISIBLE);
                }
            }

            // readItem reads the cursor's current row, so the cursor must be moved to this
            // position first.
            cursor.moveToPosition(position);

            final FileStore2 fileStore = FileStore2.instance;
            final FileEntry fileEntry = fileStore.readItem(cursor);
            ((FolderViewHolder)holder).nameView.setText(fileEntry.getPublicName());

            // Files are dimmed to 60%; a tap on one offers to replace it (onFileSelected).
            if (fileEntry.isFile()) {
                ((FolderViewHolder)holder).containerLayout.setEnabled(false);
                ((FolderViewHolder)holder).containerLayout.setAlpha(0.6f);
            }

            if (fileEntry.isFile()) {
                final ImageView typeIcon = ((FolderViewHolder)holder).typeIcon;
                final MediaFileManager mediaFileManager = MediaFileManager.instance;
                final String publicName = fileEntry.getPublicName();
                // A file with no public name throws NullPointerException here instead of getting a
                // default icon.
                Objects.requireNonNull(publicName);
                typeIcon.setImageResource(mediaFileManager.getIconRes(publicName));
            } else {
                // A folder that FileStore2 reports as having a local copy gets the sub-share
                // folder icon; every other folder gets the plain folder icon.
                if (fileStore.hasLocalCopy(context, fileEntry)) {
                    final ImageView typeIcon = ((FolderViewHolder)holder).typeIcon;
                    typeIcon.setImageResource(R.drawable.ic_subshare_folder_item);
                } else {
                    final ImageView typeIcon = ((FolderViewHolder)holder).typeIcon;
                    typeIcon.setImageResource(R.drawable.ic_folder_item);
                }
            }
        }
    }

    /**
     * Callbacks for a chosen row, one for files and one for folders.
     */
    public interface Listener {
        void onFileSelected(FileEntry fileEntry);

        void onFolderSelected(FileEntry fileEntry);
    }

    public final class FolderViewHolder extends RecyclerView.ViewHolder {
        public static final int NONE = 0;

        public final ConstraintLayout containerLayout;
        public final TextView nameView;
        public final ImageView typeIcon;
        public final View separatorLineView;

        public FolderViewHolder(View view) {
            super(view);

            // Holders are never reused, because binding only ever disables, dims or hides and
            // never restores enabled state, full opacity or separator visibility, so a reused
            // holder would keep another row's look.
            setIsRecyclable(false);

            View findViewById = view.findViewById(R.id.containerConstraintLayout);
            containerLayout = (ConstraintLayout) findViewById;

            View findViewById2 = view.findViewById(R.id.fileNameTextView);
            nameView = (TextView) findViewById2;

            View findViewById3 = view.findViewById(R.id.fileTypeImageView);
            typeIcon = (ImageView) findViewById3;

            View findViewById4 = view.findViewById(R.id.separatorLineView);
            separatorLineView = (View) findViewById4;

            // One ClickHandler per holder, given both this adapter and the holder.
            view.setOnClickListener(new ClickHandler(SelectFolderAdapter.this, this));
        }
    }
}
