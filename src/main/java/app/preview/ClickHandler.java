/*
 * Routes a click to one of five actions picked by the constructor used: opening a downloaded
 * thumbnail item, starting folder creation from the folder selector, reporting a picked file or
 * folder, reporting a picked share, or pushing the keep-downloaded-files settings screen. Each
 * constructor fixes kind together with owner, the object whose state the branch reads, and
 * argument, a second value the branch casts back. Because the three are set together, every cast
 * in onClick matches. The default branch serves kind 4.
 */
package app.preview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.backup.GeneralSettingsFragment;
import app.filedb.FileStore2;
import app.folderselector.FolderSelectFragment;
import app.folderselector.FolderSelectorBaseActivity;
import app.folderselector.SelectFolderAdapter;
import app.folderselector.ShareListAdapter;
import app.model.sync.FileEntry;
import app.settings.AppSettings;
import app.ui.files.KeepDownloadedFilesFragment;

import com.fenrilix.clouddrive.ui.folders.CreateFolderActivity;
import com.fenrilix.procloud.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/** Click listener shared by several lists and screens; the kind picks the action. */
public final class ClickHandler implements View.OnClickListener {
	/**
	 * Chooses the branch in onClick. It is set only by the constructors, 0 to 3 for the list and
	 * selector actions and 4 for the settings screen.
	 */
	public final int kind;
	/**
	 * owner is an adapter, activity or fragment. argument is the row holder, context or settings
	 * object that was passed with it. Their concrete types follow from kind.
	 */
	public final Object owner;
	public final Object argument;

	@Override
	public final void onClick(View view) {
		int currentKind = kind;
		FileEntry item = null;
		switch (currentKind) {
			case 0:
				{
					ThumbnailAdapter adapter = (ThumbnailAdapter) owner;
					RecyclerView.ViewHolder holder = (ThumbnailAdapter.ThumbnailHolder) argument;
					Intrinsics.checkNotNullParameter(adapter, "this$0");
					Intrinsics.checkNotNullParameter(holder, "this$1");
					// Position of the holder in its own adapter, -1 when unbound. Then items.get(-1)
					// throws, and the catch turns that into a null item.
					int position = holder.getBindingAdapterPosition();
					// Nothing happens unless the adapter has a click listener. With one, a
					// downloaded item is remembered by internal name, opened, and every row is
					// rebound. A missing item (no list, position -1 or past the end) only triggers
					// a rebind. An item not yet downloaded is ignored.
					if (adapter.clickListener != null) {
						List<FileEntry> items = adapter.items;
						if (items != null) {
							try {
								item = items.get(position);
							} catch (IndexOutOfBoundsException e) {
								item = null;
							}
						}
						if ((item != null) && item.getDownloaded()) {
							adapter.selectedInternalName = item.getInternalName();
							adapter.clickListener.openFile(item);
							adapter.notifyDataSetChanged();
						}
						else if (item == null) {
							adapter.notifyDataSetChanged();
						}
					}
					return;
				}
			case 1:
				{
					FolderSelectorBaseActivity activity = (FolderSelectorBaseActivity) owner;
					Context context = (Context) argument;
					Intrinsics.checkNotNullParameter(activity, "this$0");
					// Acts only while the container shows a FolderSelectFragment. The new folder
					// is placed under that fragment's current folder and share.
					Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
					if (fragment instanceof FolderSelectFragment) {
						FolderSelectFragment selectFragment = (FolderSelectFragment) fragment;
						String parentId = selectFragment.getCurrentFolderId();
						String shareId = selectFragment.getShareId();
						Intent intent = new Intent(context, CreateFolderActivity.class);
						intent.putExtra("EXTRAS_PARENT_ID", parentId);
						intent.putExtra("EXTRAS_SHARE_ID", shareId);
						// The result comes back to the activity's onActivityResult under request
						// code 991.
						activity.startActivityForResult(intent, 991);
					}
					return;
				}
			case 2:
				{
					SelectFolderAdapter adapter = (SelectFolderAdapter) owner;
					RecyclerView.ViewHolder holder = (SelectFolderAdapter.FolderViewHolder) argument;
					Intrinsics.checkNotNullParameter(adapter, "this$0");
					Intrinsics.checkNotNullParameter(holder, "this$1");
					Cursor cursor = adapter.cursor;
					if (cursor != null) {
						// Moves the adapter's shared cursor to the clicked row before the row is
						// read.
						cursor.moveToPosition(holder.getAbsoluteAdapterPosition());
						FileEntry selected = FileStore2.instance.readItem(cursor);
						if (adapter.listener != null) {
							// Files and folders go to separate listener callbacks.
							if (selected.isFile()) {
								SelectFolderAdapter.Listener listener = adapter.listener;
								if (listener != null) {
									listener.onFileSelected(selected);
								}
							} else {
								SelectFolderAdapter.Listener listener = adapter.listener;
								if (listener != null) {
									listener.onFolderSelected(selected);
								}
							}
						}
					}
					return;
				}
			case 3:
				{
					ShareListAdapter adapter = (ShareListAdapter) owner;
					RecyclerView.ViewHolder holder = (ShareListAdapter.ShareViewHolder) argument;
					Intrinsics.checkNotNullParameter(adapter, "this$0");
					Intrinsics.checkNotNullParameter(holder, "this$1");
					Cursor cursor = adapter.cursor;
					if (cursor != null) {
						cursor.moveToPosition(holder.getAbsoluteAdapterPosition());
						// Columns are read by index: 2 is the share id, 1 its name and 6 the
						// parent id. When column 6 is null, the share id is passed as the parent
						// as well.
						String shareId = cursor.getString(2);
						String shareName = cursor.getString(1);
						String parentId = cursor.getString(6);
						if (parentId == null) {
							parentId = shareId;
						}
						ShareListAdapter.Listener listener = adapter.listener;
						if (listener != null) {
							// These checks run only when a listener exists. They throw if the id
							// or name column was null.
							Intrinsics.checkNotNullExpressionValue(shareId, "selectedShareId");
							Intrinsics.checkNotNullExpressionValue(parentId, "parentId");
							Intrinsics.checkNotNullExpressionValue(shareName, "selectedShareName");
							listener.onShareSelected(shareId, parentId, shareName);
						}
					}
					return;
				}
			default:
				{
					Fragment fragment = (GeneralSettingsFragment) owner;
					AppSettings settings = (AppSettings) argument;
					Intrinsics.checkNotNullParameter(fragment, "this$0");
					Intrinsics.checkNotNullParameter(settings, "$settings");
					FragmentManager manager = fragment.getParentFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					// The order is enter, exit, popEnter, popExit. The new screen slides in with
					// slide_left and leaves with slide_right on Back, while the screen underneath
					// uses wait_anim.
					transaction.setCustomAnimations(R.anim.slide_left, R.anim.wait_anim, R.anim.wait_anim, R.anim.slide_right);
					// Using add rather than replace keeps the settings fragment underneath. The
					// back stack entry lets Back remove the new screen.
					transaction.add(R.id.settingsFragmentContainer,
							new KeepDownloadedFilesFragment(R.array.keep_downloaded_files_options_array,
									settings.getKeepDownloadedFiles()));
					transaction.addToBackStack(null);
					transaction.commit();
					return;
				}
		}
	}

	public ClickHandler(ThumbnailAdapter adapter, ThumbnailAdapter.ThumbnailHolder holder) {
		kind = 0;
		owner = adapter;
		argument = holder;
	}

	public ClickHandler(FolderSelectorBaseActivity activity, Context context) {
		kind = 1;
		owner = activity;
		argument = context;
	}

	public ClickHandler(SelectFolderAdapter adapter, SelectFolderAdapter.FolderViewHolder holder) {
		kind = 2;
		owner = adapter;
		argument = holder;
	}

	public ClickHandler(ShareListAdapter adapter, ShareListAdapter.ShareViewHolder holder) {
		kind = 3;
		owner = adapter;
		argument = holder;
	}

	public ClickHandler(GeneralSettingsFragment fragment, AppSettings settings) {
		kind = 4;
		owner = fragment;
		argument = settings;
	}
}
