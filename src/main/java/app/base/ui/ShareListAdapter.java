/*
 * Binds a cursor of shares to rows that show each share's name, type icon, company and how much of
 * it has been downloaded. onBindViewHolder turns each cursor row into a folder FileEntry, records
 * in holdersByName which holder currently shows which share, and fills in the row. updateProgress
 * later uses that map to refresh the download figures of a single visible row without rebinding
 * it; shares with no bound row are skipped. Rows whose column 4 is zero are shown greyed out and
 * disabled, with a catch-up progress bar in place of the right-hand icon.
 */
package app.base.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.procloud.R;

import com.squareup.otto.Bus;
import app.events.dispatch.MediaFileManager;
import app.files.util.ManagedShareQueries;
import app.model.sync.FileEntry;
import app.model.sync.ShareInfo;
import app.settings.AppSettings;
import app.ui.CursorRecyclerAdapter;
import androidx.core.content.ContextCompat;
import resources.ResourceCompatUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.HashMap;
import java.util.Objects;

/**
 * Lists the shares together with their download progress.
 */
public final class ShareListAdapter extends CursorRecyclerAdapter {
    /**
     * Used for string and drawable lookups and for the share size queries.
     */
    public final Context context;

    /**
     * Maps a share's internal name to the holder last bound to it. onBindViewHolder keeps it
     * current across recycling, so updateProgress reaches the row that is actually showing that
     * share.
     */
    public final HashMap<String, ShareViewHolder> holdersByName;
    /**
     * The main bus from ServiceGlobals, taken once at construction.
     */
    public final Bus shareManager;

    /**
     * Two shared listeners, created once; each gives VirtualFileClickListener this adapter and a
     * code, 0 for the row and 1 for the right-hand icon.
     */
    public final View.OnClickListener itemClickListener;
    public final View.OnClickListener iconClickListener;
    /**
     * Catch-up progress for each share's internal name, read when binding a greyed row; a missing
     * entry shows as 0.
     */
    public final HashMap<String, Integer> progressByName;

    /**
     * Holds the views of one share row, looked up once when the row is inflated.
     */
    public static final class ShareViewHolder extends RecyclerView.ViewHolder {
        public final ConstraintLayout catchupLayout;
        public final ProgressBar catchupProgress;
        public final ConstraintLayout containerLayout;
        public final ConstraintLayout contentLayout;
        public final TextView companyText;
        public final TextView detailsText;
        public final ProgressBar downloadProgress;
        public final ConstraintLayout iconRight;
        public final TextView percentText;
        public final ImageView shareTypeImage;
        public final TextView shareNameText;
        public final View separatorLine;

        public ShareViewHolder(View view) {
            super(view);
            View containerView = view.findViewById(R.id.containerConstraintLayout);
            this.containerLayout = (ConstraintLayout) containerView;
            View catchupView = view.findViewById(R.id.catchupConstraintLayout);
            this.catchupLayout = (ConstraintLayout) catchupView;
            View catchupProgressView = view.findViewById(R.id.catchupProgressBar);
            this.catchupProgress = (ProgressBar) catchupProgressView;
            View shareTypeView = view.findViewById(R.id.shareTypeImageView);
            this.shareTypeImage = (ImageView) shareTypeView;
            View contentView = view.findViewById(R.id.content);
            this.contentLayout = (ConstraintLayout) contentView;
            View shareNameView = view.findViewById(R.id.shareNameTextView);
            this.shareNameText = (TextView) shareNameView;
            View companyView = view.findViewById(R.id.shareCompanyNameTextView);
            this.companyText = (TextView) companyView;
            View iconRightView = view.findViewById(R.id.iconRight);
            this.iconRight = (ConstraintLayout) iconRightView;
            View downloadProgressView = view.findViewById(R.id.downloadedProgressBar);
            this.downloadProgress = (ProgressBar) downloadProgressView;
            View percentView = view.findViewById(R.id.percentageTextView);
            this.percentText = (TextView) percentView;
            View detailsView = view.findViewById(R.id.downloadedDetailsTextView);
            this.detailsText = (TextView) detailsView;
            View separatorView = view.findViewById(R.id.separatorLineView);
            this.separatorLine = separatorView;
        }
    }

    public ShareListAdapter(Context context) {
        this.context = context;
        this.shareManager = ServiceGlobals.mainBus;
        this.holdersByName = new HashMap<>();
        this.progressByName = new HashMap<>();
        this.itemClickListener = new VirtualFileClickListener(this, 0);
        this.iconClickListener = new VirtualFileClickListener(this, 1);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        Cursor cursor = this.cursor;
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ShareViewHolder shareViewHolder = (ShareViewHolder) viewHolder;
        Cursor cursor = this.cursor;
        if (cursor != null) {
            cursor.moveToPosition(i);
            // As in SearchResultsAdapter, the background follows the row's place in the group. A
            // single row is fully rounded with no separator; otherwise rows get a rounded top,
            // plain white in the middle, or a rounded bottom with the separator hidden.
            if (cursor.getCount() == 1) {
                ConstraintLayout constraintLayout = shareViewHolder.containerLayout;
                Drawable drawable = ResourceCompatUtils.getDrawable(this.context, R.drawable.rounded_white_section);
                constraintLayout.setBackground(drawable);
                View view = shareViewHolder.separatorLine;
                view.setVisibility(8);
            } else if (i == 0) {
                ConstraintLayout constraintLayout = shareViewHolder.containerLayout;
                Drawable drawable = ResourceCompatUtils.getDrawable(this.context, R.drawable.rounded_top_view);
                constraintLayout.setBackground(drawable);
                View view = shareViewHolder.separatorLine;
                view.setVisibility(0);
            } else if (i > 0 && i < cursor.getCount() - 1) {
                ConstraintLayout constraintLayout = shareViewHolder.containerLayout;
                Drawable drawable = ResourceCompatUtils.getDrawable(this.context, R.color.white);
                constraintLayout.setBackground(drawable);
                View view = shareViewHolder.separatorLine;
                view.setVisibility(0);
            } else if (i == cursor.getCount() - 1) {
                ConstraintLayout constraintLayout = shareViewHolder.containerLayout;
                Drawable drawable = ResourceCompatUtils.getDrawable(this.context, R.drawable.rounded_bottom_view);
                constraintLayout.setBackground(drawable);
                View view = shareViewHolder.separatorLine;
                view.setVisibility(8);
            }
            // Column 2 serves as both the internal name and the share id, column 1 is the display
            // name, column 8 the parent and column 9 the company. Attributes of 16 and isFile
            // false mark the entry as a folder.
            FileEntry fileEntry = new FileEntry();
            fileEntry.setInternalName(cursor.getString(2));
            fileEntry.setPublicName(cursor.getString(1));
            fileEntry.setAttributes(16);
            fileEntry.setShareId(cursor.getString(2));
            fileEntry.setParentId(cursor.getString(8));
            fileEntry.setFile(false);
            boolean sync = true;
            // Any non-zero value in column 3 counts as synced, and a column 7 value above zero
            // marks the share as downloaded.
            if (cursor.getInt(3) == 0) {
                sync = false;
            }
            fileEntry.setSync(sync);
            fileEntry.setFileHash(cursor.getString(6));
            fileEntry.setDownloaded(cursor.getInt(7) > 0);
            fileEntry.setCompany(cursor.getString(9));
            // A recycled holder may still be registered under the share it showed before
            FileEntry previous = (FileEntry) shareViewHolder.itemView.getTag();
            // Removed only when the name differs and the entry is still this holder's. For the same
            // share, the put below replaces the entry.
            if (!(previous == null || Objects.equals(fileEntry.getInternalName(), previous.getInternalName())) && this.holdersByName.get(previous.getInternalName()) == shareViewHolder) {
                this.holdersByName.remove(previous.getInternalName());
            }
            this.holdersByName.put(fileEntry.getInternalName(), shareViewHolder);
            // A non-zero column 4 shows the normal row: catch-up bar gone, icons visible, full
            // opacity and clickable. A zero shows the catch-up bar with the stored progress, hides
            // the type icon, halves the content's opacity and removes the row's click listener and
            // enabled state. Both branches set visibility, opacity, listener and enabled state, so
            // a recycled holder keeps none of these from its previous share.
            if (cursor.getInt(4) != 0) {
                shareViewHolder.catchupLayout.setVisibility(8);
                shareViewHolder.iconRight.setVisibility(0);
                shareViewHolder.shareTypeImage.setVisibility(0);
                shareViewHolder.contentLayout.setAlpha(1.0f);
                shareViewHolder.itemView.setOnClickListener(this.itemClickListener);
                shareViewHolder.itemView.setEnabled(true);
            } else {
                shareViewHolder.catchupLayout.setVisibility(0);
                ProgressBar progressBar = shareViewHolder.catchupProgress;
                Integer progress = this.progressByName.get(fileEntry.getInternalName());
                progressBar.setProgress(progress == null ? 0 : progress.intValue());
                // 4 is View.INVISIBLE, so the right-hand icon keeps its space while it is hidden.
                shareViewHolder.iconRight.setVisibility(4);
                shareViewHolder.shareTypeImage.setVisibility(8);
                shareViewHolder.contentLayout.setAlpha(0.5f);
                shareViewHolder.itemView.setOnClickListener(null);
                shareViewHolder.itemView.setEnabled(false);
            }
            shareViewHolder.shareNameText.setText(fileEntry.getPublicName());
            // The next bind of this holder reads this tag back to find the share it showed before.
            shareViewHolder.itemView.setTag(fileEntry);
            // The icon listener is set on every row, including greyed rows whose row click was
            // removed.
            shareViewHolder.iconRight.setOnClickListener(this.iconClickListener);
            shareViewHolder.iconRight.setTag(fileEntry);
            // A column 5 value of 1 marks a sub-share, whose icon is also tinted with the brand
            // colour; the main-share icon is left untinted.
            if (cursor.getInt(5) == 1) {
                shareViewHolder.shareTypeImage.setImageResource(R.drawable.ic_sub_share);
                DrawableCompat.wrap(shareViewHolder.shareTypeImage.getDrawable()).setTint(ContextCompat.getColor(this.context, R.color.branded_main));
            } else {
                shareViewHolder.shareTypeImage.setImageResource(R.drawable.ic_main_share);
            }
            String shareId = fileEntry.getShareId();
            if (shareId != null) {
                // Shows the downloaded size over the share's total along with the percentage,
                // always using the finished-download drawable here; updateProgress later picks
                // between the two drawables by percent. Example: 512 of 2048 bytes gives 512 * 100
                // / 2048 = 25 percent. Multiplying in long before dividing keeps the fraction from
                // truncating to 0.
                long computeDownloadedSize = ManagedShareQueries.computeDownloadedSize(this.context, shareId);
                String formatSize = MediaFileManager.instance.formatSize(computeDownloadedSize);
                long shareDownloadedSize = ManagedShareQueries.getShareDownloadedSize(this.context, shareId);
                shareViewHolder.detailsText.setText(this.context.getString(R.string.share_item_downloaded_space, formatSize, MediaFileManager.instance.formatSize(shareDownloadedSize)));
                shareViewHolder.downloadProgress.setProgressDrawable(ResourceCompatUtils.getDrawable(this.context, R.drawable.share_downloaded_progress));
                if (shareDownloadedSize > 0) {
                    int percent = (int) ((computeDownloadedSize * 100) / shareDownloadedSize);
                    shareViewHolder.percentText.setText(this.context.getString(R.string.share_item_downloaded_percent, Integer.valueOf(percent)));
                    shareViewHolder.downloadProgress.setProgress(percent);
                } else {
                    // A total of 0 skips the division and shows 0 percent.
                    shareViewHolder.percentText.setText(this.context.getString(R.string.share_item_downloaded_percent, Integer.valueOf(0)));
                    shareViewHolder.downloadProgress.setProgress(0);
                }
            }
            // The company line appears only when the user settings record more than one company; a
            // missing setting counts as 0 and hides it.
            int companiesCount = AppSettings.instance.getUserSettings().getInt("USER_COMPANIES_COUNT", 0);
            if (companiesCount > 1) {
                shareViewHolder.companyText.setText(fileEntry.getCompany());
                shareViewHolder.companyText.setVisibility(0);
                return;
            }
            shareViewHolder.companyText.setVisibility(8);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every row uses the same share_item layout, so getItemViewType is not overridden.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.share_item, viewGroup, false);
        return new ShareViewHolder(view);
    }

    /**
     * The name is tried first as a sub-share name and then as a share id; in both cases the row is
     * looked up by the matching share's id.
     */
    public final void updateProgress(String name) {
        ShareInfo share = ManagedShareQueries.findShareBySubShareName(this.context, name);
        if (share == null) {
            share = ManagedShareQueries.findShareById(this.context, name);
        }
        if (share != null) {
            String shareId = share.getShareId();
            if (shareId != null) {
                ShareViewHolder shareViewHolder = this.holdersByName.get(shareId);
                // A share with no currently bound row is skipped, and its figures are computed
                // afresh when it is next bound.
                if (shareViewHolder != null) {
                    long computeDownloadedSize = ManagedShareQueries.computeDownloadedSize(this.context, shareId);
                    String formatSize = MediaFileManager.instance.formatSize(computeDownloadedSize);
                    long shareDownloadedSize = ManagedShareQueries.getShareDownloadedSize(this.context, shareId);
                    String formattedTotal = MediaFileManager.instance.formatSize(shareDownloadedSize);
                    if (shareDownloadedSize > 0) {
                        int percent = (int) ((computeDownloadedSize * 100) / shareDownloadedSize);
                        shareViewHolder.percentText.setText(this.context.getString(R.string.share_item_downloaded_percent, Integer.valueOf(percent)));
                        shareViewHolder.downloadProgress.setProgress(percent);
                        // Exactly 100 percent switches to the finished drawable and the downloaded
                        // text; anything lower uses the downloading drawable and text. Example:
                        // 2047 of 2048 bytes gives 204700 / 2048 = 99, so the share still counts
                        // as downloading.
                        if (percent == 100) {
                            shareViewHolder.downloadProgress.setProgressDrawable(ResourceCompatUtils.getDrawable(this.context, R.drawable.share_downloaded_progress));
                            shareViewHolder.detailsText.setText(this.context.getString(R.string.share_item_downloaded_space, formatSize, formattedTotal));
                            return;
                        }
                        shareViewHolder.downloadProgress.setProgressDrawable(ResourceCompatUtils.getDrawable(this.context, R.drawable.share_downloading_progress));
                        shareViewHolder.detailsText.setText(this.context.getString(R.string.share_item_downloading_space, formatSize, formattedTotal));
                        return;
                    }
                    // A zero total only resets the bar; the percentage and details texts keep
                    // their previous values.
                    shareViewHolder.downloadProgress.setProgress(0);
                }
            }
        }
    }
}
