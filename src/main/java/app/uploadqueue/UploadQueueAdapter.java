/*
 * Shows the upload queue as a list and sends each row's upload progress to that row. The
 * fragment's loader supplies a cursor; onBindViewHolder moves to a row, builds a FileRecord from
 * columns 1 to 3 and fills the row. It then registers the row's holder with TransferProgress under
 * the file's internal name, and showUploadProgress and clearProgress update that row's bar and
 * percent text. EnqueueRunnable wraps one FileRecord and, when run, posts an UploadTask for it on
 * ServiceGlobals.syncBus.
 */
package app.uploadqueue;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import app.events.dispatch.MediaFileManager;
import app.filedb.FileRecord;
import app.ui.CursorRecyclerAdapter;
import app.ui.TransferProgress;
import app.ui.files.UploadItemClickListener;
import app.events.service.UploadTask;

import com.fenrilix.procloud.R;
import com.fenrilix.clouddrive.service.ServiceGlobals;

import java.util.Arrays;

import resources.ResourceCompatUtils;

/**
 * The cursor comes from the inherited field, which the owning fragment fills through swapCursor
 * when its loader finishes and sets to null when the loader resets.
 */
public final class UploadQueueAdapter extends CursorRecyclerAdapter {
    public final Context context;
    public final View.OnClickListener itemClickListener;

    public UploadQueueAdapter(Context context) {
        this.context = context;
        // A single listener instance serves every row, so it gets no per-row state; each row's
        // record travels as the tag of the view it is set on.
        itemClickListener = UploadItemClickListener.Companion.getUploadItemClick();
    }

    @Override
    public int getItemCount() {
        Cursor cursor = this.cursor;
        // With no cursor, either before the first load or after a reset swapped in null, the list
        // reports zero rows and never binds.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UploadItemViewHolder itemHolder = (UploadItemViewHolder) holder;
        Intrinsics.checkNotNullParameter(itemHolder, "holder");
        Cursor cursor = this.cursor;
        if (cursor != null) {
            // Rounded corners on the first and last rows, a separator below every row but the last
            if (cursor.getCount() == 1) {
                // A lone row gets rounded corners on every side and no separator. With three rows,
                // position 0 gets the rounded top and a separator, position 1 the plain white
                // background and a separator, and position 2 the rounded bottom and no separator.
                itemHolder.containerLayout.setBackground(ResourceCompatUtils.getDrawable(context, R.drawable.rounded_white_section));
                itemHolder.separatorView.setVisibility(View.GONE);
            } else if (position == 0) {
                itemHolder.containerLayout.setBackground(ResourceCompatUtils.getDrawable(context, R.drawable.rounded_top_view));
                itemHolder.separatorView.setVisibility(View.VISIBLE);
            } else if (position > 0 && position < cursor.getCount() - 1) {
                itemHolder.containerLayout.setBackground(ResourceCompatUtils.getDrawable(context, R.color.white));
                itemHolder.separatorView.setVisibility(View.VISIBLE);
            } else if (position == cursor.getCount() - 1) {
                itemHolder.containerLayout.setBackground(ResourceCompatUtils.getDrawable(context, R.drawable.rounded_bottom_view));
                itemHolder.separatorView.setVisibility(View.GONE);
            }
            // The background is chosen from position and count alone, so the cursor only has to be
            // moved before the columns are read.
            cursor.moveToPosition(position);
            // Indexes 1, 2 and 3 match internal_name, public_name and file_size in the fragment's
            // PROJECTION; column 0, _id, is not read here.
            String internalName = cursor.getString(1);
            String publicName = cursor.getString(2);
            long fileSize = cursor.getLong(3);
            Intrinsics.checkNotNullExpressionValue(internalName, "internalName");
            Intrinsics.checkNotNullExpressionValue(publicName, "publicName");
            FileRecord record = new FileRecord(internalName, publicName, fileSize);
            // The record is stored as the tag of the view that carries the shared click listener,
            // so it is the only thing on that view that identifies this row.
            itemHolder.rightIconLayout.setTag(record);
            itemHolder.rightIconLayout.setOnClickListener(itemClickListener);
            itemHolder.fileTypeIcon.setImageResource(MediaFileManager.instance.getIconRes(record.publicName));
            itemHolder.fileSizeView.setText(MediaFileManager.instance.formatSize(record.fileSize));
            itemHolder.fileNameView.setText(record.publicName);
            TextView textView = itemHolder.progressText;
            // Holders are recycled, so the text is reset to "0%" on every bind; otherwise a
            // previous file's percentage would stay on screen.
            String format = String.format("%d%%", Arrays.copyOf(new Object[]{0}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
            textView.setText(format);
            // The internal name, not the display name, is the key under which this holder receives
            // progress callbacks.
            TransferProgress.instance.register(internalName, itemHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View itemView = inflater.inflate(R.layout.upload_queue_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(itemView, "inflater.inflate(R.layou\u2026ueue_item, parent, false)");
        return new UploadItemViewHolder(itemView);
    }

    /**
     * Looks up the row's views once per holder, and each lookup is null-checked, so a layout
     * missing one of these ids fails when the holder is created. As a TransferProgress.Listener it
     * reacts only to upload progress and to clearing; the finished, error and download callbacks
     * leave the row unchanged.
     */
    public static final class UploadItemViewHolder extends RecyclerView.ViewHolder implements TransferProgress.Listener {
        public final ConstraintLayout containerLayout;
        public final ImageView fileTypeIcon;
        public final ConstraintLayout rightIconLayout;
        public final ProgressBar progressBar;
        public final TextView progressText;
        public final TextView fileNameView;
        public final TextView fileSizeView;
        public final View separatorView;

        public UploadItemViewHolder(View v) {
            super(v);
            View containerView = v.findViewById(R.id.containerConstraintLayout);
            Intrinsics.checkNotNullExpressionValue(containerView, "v.findViewById(R.id.containerConstraintLayout)");
            this.containerLayout = (ConstraintLayout) containerView;
            View fileTypeView = v.findViewById(R.id.fileTypeImageView);
            Intrinsics.checkNotNullExpressionValue(fileTypeView, "v.findViewById(R.id.fileTypeImageView)");
            this.fileTypeIcon = (ImageView) fileTypeView;
            View iconRightView = v.findViewById(R.id.iconRight);
            Intrinsics.checkNotNullExpressionValue(iconRightView, "v.findViewById(R.id.iconRight)");
            this.rightIconLayout = (ConstraintLayout) iconRightView;
            View progressBarView = v.findViewById(R.id.progressBar);
            Intrinsics.checkNotNullExpressionValue(progressBarView, "v.findViewById(R.id.progressBar)");
            this.progressBar = (ProgressBar) progressBarView;
            View progressTextView = v.findViewById(R.id.progressTextView);
            Intrinsics.checkNotNullExpressionValue(progressTextView, "v.findViewById(R.id.progressTextView)");
            this.progressText = (TextView) progressTextView;
            View fileNameTextView = v.findViewById(R.id.fileNameTextView);
            Intrinsics.checkNotNullExpressionValue(fileNameTextView, "v.findViewById(R.id.fileNameTextView)");
            this.fileNameView = (TextView) fileNameTextView;
            View fileSizeTextView = v.findViewById(R.id.fileSizeTextView);
            Intrinsics.checkNotNullExpressionValue(fileSizeTextView, "v.findViewById(R.id.fileSizeTextView)");
            this.fileSizeView = (TextView) fileSizeTextView;
            View separatorLineView = v.findViewById(R.id.separatorLineView);
            Intrinsics.checkNotNullExpressionValue(separatorLineView, "v.findViewById(R.id.separatorLineView)");
            this.separatorView = separatorLineView;
        }

        @Override
        public ProgressBar getProgressBar() {
            return this.progressBar;
        }

        @Override
        public void showUploadFinished() {
        }

        public void onError(int errorCode, boolean activeUpload) {
        }

        @Override
        public void showDownloadProgress(int progress, boolean activeDownload) {
        }

        @Override
        public void showUploadProgress(int progress, boolean activeUpload) {
            // The bar is made visible on the first progress call. For a progress of 42, the bar is
            // set to 42 and the text reads "42%".
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressBar.setProgress(progress);
            TextView textView = this.progressText;
            String format = String.format("%d%%", Arrays.copyOf(new Object[]{Integer.valueOf(progress)}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
            textView.setText(format);
        }

        @Override
        public void clearProgress() {
            // Clearing resets the value and the text to zero but leaves the bar's visibility as
            // the last progress call set it.
            this.progressBar.setProgress(0);
            TextView textView = this.progressText;
            String format = String.format("%d%%", Arrays.copyOf(new Object[]{0}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
            textView.setText(format);
        }
    }

    public static final class EnqueueRunnable implements Runnable {
        public final FileRecord item;

        public EnqueueRunnable(FileRecord item) {
            this.item = item;
        }

        @Override
        public void run() {
            ServiceGlobals.syncBus.post(new UploadTask(item));
        }
    }
}
