/*
 * Shows the user's shares from the cursor that ShareSelectFragment loads, reading columns by the
 * indices in ShareSelectFragment.SharesCursorColumns. For each row it builds a folder FileEntry
 * and sets a rounded or plain background by position, a main or sub-share icon, download progress
 * from ManagedShareQueries, and an optional company name. Rows whose downloaded column is positive
 * stay clickable through a fresh ClickHandler. All other rows are dimmed and lose their click
 * listener, so only the positive rows can be picked.
 */
package app.folderselector;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrilix.procloud.R;

import app.events.dispatch.MediaFileManager;
import app.files.util.ManagedShareQueries;
import app.model.sync.FileEntry;
import app.preview.ClickHandler;
import app.settings.AppSettings;
import app.ui.CursorRecyclerAdapter;

public final class ShareListAdapter extends CursorRecyclerAdapter {
    public final Context context;
    /**
     * Set to ShareSelectFragment, which forwards onShareSelected to its host; that fragment sets
     * it back to null when its view is destroyed.
     */
    public Listener listener;

    public ShareListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        final Cursor cursor = this.cursor;
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int cursorPosition) {
        return cursorPosition;
    }

    @Override
    public int getItemViewType(int cursorPosition) {
        // Each position is its own view type, so a holder is only ever rebound to the row it was
        // created for.
        return cursorPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates share_item; the holder constructor looks up all of its views once.
        final View inflated = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_item, parent, false);

        return new ShareViewHolder(inflated);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Cursor cursor = this.cursor;

        if (cursor != null) {
            // Layout by row count: a lone row is fully rounded with no separator. Otherwise row 0
            // is rounded on top, inner rows are plain white, and the last row is rounded at the
            // bottom without a separator; each branch sets both background and separator. With 4
            // rows: row 0 top, rows 1 and 2 white, row 3 bottom.
            if (cursor.getCount() == 1) {
                final ShareViewHolder shareVHs =  (ShareViewHolder)holder;
                shareVHs.containerLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.rounded_white_section));
                shareVHs.separatorView.setVisibility(View.GONE);
            } else {
                if (position == 0) {
                    ((ShareViewHolder)holder).containerLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.rounded_top_view));
                    ((ShareViewHolder)holder).separatorView.setVisibility(View.VISIBLE);

                } else if (position > 0 && position < cursor.getCount() - 1) {
                    ((ShareViewHolder)holder).containerLayout.setBackground(AppCompatResources.getDrawable(context, R.color.white));
                    ((ShareViewHolder)holder).separatorView.setVisibility(View.VISIBLE);
                } else if (position == cursor.getCount() - 1) {
                    ((ShareViewHolder)holder).containerLayout.setBackground(AppCompatResources.getDrawable(context, R.drawable.rounded_bottom_view));
                    ((ShareViewHolder)holder).separatorView.setVisibility(View.GONE);
                }
            }

            // Every getString and getInt below reads the current row, so the move must come first.
            cursor.moveToPosition(position);

            // The FileEntry represents the share as a folder: share_id fills both the internal
            // name and the share id, the subshare internal name goes into the file hash field, and
            // the attributes value is fixed. It becomes the tag of both the row and the options
            // icon.
            final FileEntry fileEntry = new FileEntry();
            fileEntry.setInternalName(cursor.getString(ShareSelectFragment.SharesCursorColumns.shareInternalName));
            fileEntry.setPublicName(cursor.getString(ShareSelectFragment.SharesCursorColumns.shareName));
            fileEntry.setAttributes(16);
            fileEntry.setShareId(cursor.getString(ShareSelectFragment.SharesCursorColumns.shareInternalName));
            fileEntry.setParentId(cursor.getString(ShareSelectFragment.SharesCursorColumns.shareParentId));
            fileEntry.setFile(false);
            // Any nonzero sync value counts as synced, and the downloaded flag is set by any
            // positive value in the downloaded column.
            fileEntry.setSync(cursor.getInt(ShareSelectFragment.SharesCursorColumns.syncFlag) != 0);
            fileEntry.setFileHash(cursor.getString(ShareSelectFragment.SharesCursorColumns.subshareInternalName));
            fileEntry.setDownloaded(cursor.getInt(ShareSelectFragment.SharesCursorColumns.downloaded) > 0);
            fileEntry.setCompany(cursor.getString(ShareSelectFragment.SharesCursorColumns.companyName));

            ((ShareViewHolder)holder).nameView.setText(fileEntry.getPublicName());
            ((ShareViewHolder)holder).optionsIcon.setVisibility(View.INVISIBLE);
            ((ShareViewHolder)holder).itemView.setTag(fileEntry);
            // share_type 1 marks a sub-share with a tinted icon; every other value shows the main
            // share icon untinted.
            final boolean isSubShare = (cursor.getInt(ShareSelectFragment.SharesCursorColumns.shareType) == 1);

            if (isSubShare) {
                ((ShareViewHolder)holder).typeIcon.setImageResource(R.drawable.ic_sub_share);

                final Drawable drawable = ((ShareViewHolder)holder).typeIcon.getDrawable();
                // Wrapping through DrawableCompat lets the branded_main tint apply across platform
                // versions.
                DrawableCompat.wrap(drawable).setTint(ContextCompat
                        .getColor(context, R.color.branded_main));
            } else {
                ((ShareViewHolder)holder).typeIcon.setImageResource(R.drawable.ic_main_share);
            }

            final String internalName = fileEntry.getShareId();
            // A NULL share_id leaves the details text, percentage text and progress bar untouched.
            if (internalName != null) {

                // The share's downloaded size and its total size from ManagedShareQueries are both
                // formatted for the details line, which reads as downloaded of total.
                final long sizeDownloaded = ManagedShareQueries.computeDownloadedSize(context, internalName);
                // update progress view
                final String downloadedSpaceStr = MediaFileManager.instance.formatSize(sizeDownloaded);
                final long shareDownloadedSize = ManagedShareQueries.getShareDownloadedSize(context, internalName);
                final String shareSizeStr = MediaFileManager.instance.formatSize(shareDownloadedSize);

                final String itemDownloadedSpaceStr = context.getString(
                        R.string.share_item_downloaded_space, downloadedSpaceStr, shareSizeStr);

                ((ShareViewHolder)holder).detailsView.setText(itemDownloadedSpaceStr);

                // A total of zero or less skips the division, resets the bar to 0 and leaves the
                // percentage text as it was.
                if (shareDownloadedSize > 0) {
                    // Integer percentage, truncated: 250 of 1000 gives 25 and 999 of 1000 gives
                    // 99; the same value feeds the label and the progress bar.
                    final long percent =  (sizeDownloaded * 100) / shareDownloadedSize;
                    final String downloadedPercentStr = context.getString(
                            R.string.share_item_downloaded_percent, (int)percent);
                    ((ShareViewHolder)holder).percentView.setText(downloadedPercentStr);
                    ((ShareViewHolder)holder).progressBar.setProgress((int)percent);
                } else {
                    ((ShareViewHolder)holder).progressBar.setProgress(0);
                }
            }

            final AppSettings instance = AppSettings.instance;

            // The company name is shown only when user settings record more than one company; a
            // missing count reads as 0 and hides it.
            int companyCounterValue = instance.getUserSettings().getInt("USER_COMPANIES_COUNT", 0);

            if (companyCounterValue > 1) {
                final TextView texView = ((ShareViewHolder)holder).companyView;
                texView.setText(fileEntry.getCompany());
                texView.setVisibility(View.VISIBLE);
            } else {
                ((ShareViewHolder)holder).companyView.setVisibility(View.GONE);
            }

            ((ShareViewHolder)holder).optionsIcon.setTag(fileEntry);
            // Rows with a positive value in the downloaded column are enabled at full opacity and
            // get their click listener back. Others are dimmed to 60% and lose their click listener.
            final boolean isRestricted = cursor.getInt(ShareSelectFragment.SharesCursorColumns.downloaded) > 0;

            if (isRestricted) {
                ((ShareViewHolder)holder).containerLayout.setEnabled(true);
                ((ShareViewHolder)holder).containerLayout.setAlpha(1f);
            } else {
                ((ShareViewHolder)holder).containerLayout.setEnabled(false);
                ((ShareViewHolder)holder).containerLayout.setAlpha(0.6f);
            }

            // The listener is set again on each bind, replacing the one the holder constructor
            // installed, so whether a row is clickable follows the current cursor data.
            if (!isRestricted) {
                ((ShareViewHolder)holder).itemView.setOnClickListener(null);
            } else {
                ((ShareViewHolder)holder).itemView.setOnClickListener(new ClickHandler(this, (ShareViewHolder) holder));
            }
        }
    }

    /**
     * Receives the share id, parent id and name of a picked share.
     */
    public interface Listener {
        void onShareSelected(String shareId, String parentId, String shareName);
    }

    /**
     * Views of one share row, found by id once per holder.
     */
    public final class ShareViewHolder extends RecyclerView.ViewHolder {
        public static final int NONE = 0;

        public final ConstraintLayout containerLayout;
        public final ImageView typeIcon;
        public final TextView nameView;
        public final TextView companyView;
        public final ImageView optionsIcon;
        public final ProgressBar progressBar;
        public final TextView percentView;
        public final TextView detailsView;
        public final View separatorView;

        public ShareViewHolder(View view) {
            super(view);

             View findViewById = view.findViewById(R.id.containerConstraintLayout);
             containerLayout = (ConstraintLayout) findViewById;

             View findViewById2 = view.findViewById(R.id.shareTypeImageView);
             typeIcon = (ImageView) findViewById2;

             View findViewById3 = view.findViewById(R.id.shareNameTextView);
             nameView = (TextView) findViewById3;

             View findViewById4 = view.findViewById(R.id.shareCompanyNameTextView);
             companyView = (TextView) findViewById4;

             View findViewById5 = view.findViewById(R.id.optionsImageView);
             optionsIcon = (ImageView) findViewById5;

             View findViewById6 = view.findViewById(R.id.downloadedProgressBar);
             progressBar = (ProgressBar) findViewById6;

             View findViewById7 = view.findViewById(R.id.percentageTextView);
             percentView = (TextView) findViewById7;

             View findViewById8 = view.findViewById(R.id.downloadedDetailsTextView);
             detailsView = (TextView) findViewById8;

             View findViewById9 = view.findViewById(R.id.separatorLineView);
             separatorView = (View) findViewById9;

             // Default click handler, which onBindViewHolder later replaces or removes.
             view.setOnClickListener(new ClickHandler(ShareListAdapter.this, this));
        }
    }
}
