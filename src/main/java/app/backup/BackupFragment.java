/*
 * Runs the backup settings screen, which shows either a prompt to pick a folder or the chosen
 * folder's path with a remove option, plus switches for importing images and videos. onCreateView
 * binds the views into the public fields that the click listeners and onActivityResult later read,
 * and it starts a BackupPathTask when a folder is already stored. A picked folder comes back
 * through onActivityResult, which saves it, starts the same task and posts an ImportImagesRequest.
 * The task resolves the path off the main thread and then swaps which of the two layouts is
 * visible.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.events.ui.ImportImagesRequest;
import app.filedb.FileStore2;
import app.files.util.ManagedShareQueries;
import app.model.sync.FileEntry;
import app.settings.AppSettings;
import app.ui.ViewInflater;

import kotlin.jvm.internal.Intrinsics;

import com.fenrilix.clouddrive.provider.CloudDriveDbHelper;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.procloud.R;

import androidx.core.util.Pair;

import java.lang.ref.WeakReference;

/**
 * <p>Settings screen for the backup folder and the file types to import.</p>
 *
 */
public final class BackupFragment extends Fragment {


	public static final int FLAG_NONE = 0;
	/**
	 * These view fields stay null until onCreateView assigns them; BackupClickListener and
	 * onActivityResult throw if they are still null.
	 */
	public TextView selectFolderTextView;
	public TextView selectedBackupTextView;
	public ConstraintLayout selectBackupFolderLayout;
	public ConstraintLayout selectedBackupLayout;

	/**
	 * -1 is Activity.RESULT_OK; a cancelled picker, missing data or another request code leaves
	 * the stored folder unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((resultCode == -1) && (data != null)) {
			if (requestCode == 998) {
				String result = data.getStringExtra("RESULT__SELECTED_FOLDER");
				AppSettings appSettings = AppSettings.instance;
				if (appSettings == null) {
					Intrinsics.throwUninitializedPropertyAccessException("instance");
					throw null;
				}
				// The folder is saved before its path is shown, so a later onCreateView finds it
				// even if this task never finishes.
				appSettings.setImportFolder(result);
				Context applicationContext = requireActivity().getApplicationContext();
				// Weak references keep the running task from holding the context and the views
				// alive after the screen is gone.
				WeakReference<Context> weakReference = new WeakReference<>(applicationContext);
				TextView selectedBackupTextView = this.selectedBackupTextView;
				if (selectedBackupTextView != null) {
					WeakReference<TextView> weakReference2 = new WeakReference<>(selectedBackupTextView);
					ConstraintLayout selectBackupFolderLayout = this.selectBackupFolderLayout;
					if (selectBackupFolderLayout != null) {
						WeakReference<View> weakReference3 = new WeakReference<>((View) selectBackupFolderLayout);
						ConstraintLayout selectedBackupLayout = this.selectedBackupLayout;
						if (selectedBackupLayout != null) {
							WeakReference<View> weakReference4 = new WeakReference<>((View) selectedBackupLayout);
							new BackupPathTask(weakReference, result, weakReference2, weakReference3, weakReference4).execute();
						} else {
							Intrinsics.throwUninitializedPropertyAccessException("selectedBackupConstraintLayout");
							throw null;
						}
					} else {
						Intrinsics.throwUninitializedPropertyAccessException("selectBackupFolderConstraintLayout");

						throw null;
					}
				} else {
					Intrinsics.throwUninitializedPropertyAccessException("selectedBackupTextView");

					throw null;
				}

				// Posted right after the task starts, so the import request does not wait for the
				// path to appear.
				ServiceGlobals.mainBus.post(new ImportImagesRequest());
			}
		}
	}


	/**
	 * Builds the display path of the selected backup folder in the background and shows it.
	 */
	public static final class BackupPathTask extends AsyncTask {
		/**
		 * Any of these references may be cleared by the time the task runs; doInBackground
		 * requires the context, while onPostExecute tolerates missing views.
		 */
		public final WeakReference<Context> contextRef;
		/**
		 * Internal name of the chosen folder, where the upward walk starts.
		 */
		public final String folderId;
		public final WeakReference<TextView> selectedTextRef;
		public final WeakReference<View> selectBackupLayoutRef;
		public final WeakReference<View> selectedLayoutRef;


		public BackupPathTask(WeakReference<Context> contextRef, String folderId, WeakReference<TextView> selectedTextRef, WeakReference<View> selectBackupLayoutRef, WeakReference<View> selectedLayoutRef) {
			this.contextRef = contextRef;
			this.folderId = folderId;
			this.selectedTextRef = selectedTextRef;
			this.selectBackupLayoutRef = selectBackupLayoutRef;
			this.selectedLayoutRef = selectedLayoutRef;
		}

		/**
		 * Builds the path by following parent links from the folder up to the share that contains
		 * it, prepending ' / ' and each folder's public name at every step. For a folder C inside
		 * B inside a share named Docs, the walk yields ' / B / C', and prepending the share name
		 * gives 'Docs / B / C'. Returns null when nothing was collected.
		 */
		@Override
		public Object doInBackground(Object[] objects) {
			String startShareId;
			String rootShareId;
			Intrinsics.checkNotNullParameter(objects, "objects");
			String subsharePid = "";

			Context context = (Context) this.contextRef.get();
			String folderId = this.folderId;

			String shareName;
			StringBuilder path = new StringBuilder();
			// Fails if the context has already been collected, since every lookup below needs it.
			Intrinsics.checkNotNull(context);
			startShareId = ManagedShareQueries.resolveShareId(context, folderId);
			Intrinsics.checkNotNull(startShareId);
			shareName = ManagedShareQueries.getShareName(context, startShareId);
			// A null share name means the folder lies in a sub-share; the code then finds the
			// sub-share's entry and records its parent id, where the walk jumps when it meets a
			// folder that has no entry.
			if (shareName == null) {
				Intrinsics.checkNotNull(folderId);
				rootShareId = ManagedShareQueries.resolveRootShareId(context, startShareId, folderId);
				SQLiteOpenHelper da = CloudDriveDbHelper.companion.getInstance(context);
				Intrinsics.checkNotNull(da);
				SQLiteDatabase db = da.getReadableDatabase();
				Intrinsics.checkNotNullExpressionValue(db, "db");
				Pair<String, String> subshareInternalNameAndParentShare = ManagedShareQueries.findSubShareInfo(db, rootShareId);
				FileStore2 fileStore = FileStore2.instance;
				Intrinsics.checkNotNull(subshareInternalNameAndParentShare);
				Object internalName = subshareInternalNameAndParentShare.first;
				Intrinsics.checkNotNullExpressionValue(internalName, "subshareInternalNameAndParentShare!!.first");
				FileEntry entry = fileStore.findByInternalName(context, (String) internalName);
				Intrinsics.checkNotNull(entry);
				subsharePid = entry.getParentId();
				Intrinsics.checkNotNull(subsharePid);
			}

			// Walk up from the folder to the share, prepending each folder name.
			while (!Intrinsics.areEqual(folderId, startShareId)) {
				FileStore2 fileStore = FileStore2.instance;
				Intrinsics.checkNotNull(folderId);
				FileEntry entry = fileStore.findByInternalName(context, folderId);
				// An entry whose parent id equals its own id ends the walk, which keeps the loop
				// from repeating forever on the same folder.
				if (entry != null) {
					path.insert(0, Intrinsics.stringPlus(" / ", entry.getPublicName()));
					if (!Intrinsics.areEqual(folderId, entry.getParentId())) {
						folderId = entry.getParentId();
						continue;
					}
				} else if (!Intrinsics.areEqual(folderId, subsharePid)) {
					// A folder with no entry makes the walk continue from subsharePid; reaching
					// subsharePid with no entry ends it. When the share has a name, subsharePid is
					// still empty.
					folderId = subsharePid;
					continue;
				}
				break;
			}
			// Only a named share gets its name in front, so a sub-share path begins with ' / '.
			if (shareName != null) {
				path.insert(0, ManagedShareQueries.getShareName(context, startShareId));
			}
			return path.length() == 0 ? null : path.toString();
		}

		@Override
		public void onPostExecute(Object o) {
			String path = (String)o;
			TextView selectedTextView = (TextView) this.selectedTextRef.get();
			// Nothing is updated when the text view has been collected, including the layout
			// visibility.
			if (selectedTextView != null) {
				// An empty or null path falls back to the select-folder prompt, or to no text if
				// the context is also gone.
				if (TextUtils.isEmpty(path)) {
					path = null;
					Context resolved3 = (Context) this.contextRef.get();
					if (resolved3 != null) {
						path = resolved3.getString(R.string.select_folder);
					}
				}
				selectedTextView.setText((CharSequence) path);

				View noResolved2 = (View) this.selectBackupLayoutRef.get();
				if (noResolved2 != null) {
					// Hides the select-folder layout (8 is View.GONE) and shows the
					// selected-folder layout (0 is View.VISIBLE).
					noResolved2.setVisibility(8);
				}
				View noResolved3 = (View) this.selectedLayoutRef.get();
				if (noResolved3 != null) {
					noResolved3.setVisibility(0);
				}
			}
		}
	}

	/**
	 * Assigns every view field before it builds a BackupPathTask, whose constructor arguments come
	 * from those fields; the switch listeners receive the settings directly.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = ViewInflater.inflate(inflater, "inflater", R.layout.fragment_backup, container, false,
				"inflater.inflate(R.layou\u2026backup, container, false)");

		AppSettings appSettings = AppSettings.instance;
		if (appSettings == null) {
			Intrinsics.throwUninitializedPropertyAccessException("instance");
			throw null;
		}

		View online_heading = view.findViewById(R.id.selectBackupFolderConstraintLayout);
		Intrinsics.checkNotNullExpressionValue(online_heading, "view.findViewById(R.id.s\u2026upFolderConstraintLayout)");
		this.selectBackupFolderLayout = (ConstraintLayout) online_heading;
		View selected_backup_folder = view.findViewById(R.id.selectedBackupConstraintLayout);
		Intrinsics.checkNotNullExpressionValue(selected_backup_folder, "view.findViewById(R.id.s\u2026edBackupConstraintLayout)");
		this.selectedBackupLayout = (ConstraintLayout) selected_backup_folder;
		View select_folder = view.findViewById(R.id.selectBackupFolderTextView);
		Intrinsics.checkNotNullExpressionValue(select_folder, "view.findViewById(R.id.selectBackupFolderTextView)");
		this.selectFolderTextView = (TextView) select_folder;
		// Action 0 opens the folder picker; the remove text below uses action 1, which clears the
		// folder.
		selectFolderTextView.setOnClickListener(new BackupClickListener(this, 0));
		View selected_backup_path = view.findViewById(R.id.selectedBackupTextView);
		Intrinsics.checkNotNullExpressionValue(selected_backup_path, "view.findViewById(R.id.selectedBackupTextView)");
		selectedBackupTextView = ((TextView) selected_backup_path);
		View findViewById = view.findViewById(R.id.removeBackupTextView);
		Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.removeBackupTextView)");
		TextView removeBackupFolderTextView = (TextView) findViewById;

		removeBackupFolderTextView.setOnClickListener(new BackupClickListener(this, 1));

		// A stored folder starts the path task, which later shows the selected layout; with no
		// folder, only the prompt text is set and both layouts keep the visibility given in the
		// layout file.
		String importFolder = appSettings.getImportFolder();
		if (importFolder != null) {
			Context applicationContext = requireActivity().getApplicationContext();
			WeakReference<Context> weakReference2 = new WeakReference<Context>(applicationContext);
			TextView selectedBackupTextView = this.selectedBackupTextView;
			if (selectedBackupTextView != null) {
				WeakReference<TextView> weakReference3 = new WeakReference<>(selectedBackupTextView);
				ConstraintLayout selectBackupFolderConstraintLayout = this.selectBackupFolderLayout;
				if (selectBackupFolderConstraintLayout != null) {
					WeakReference<View> weakReference4 = new WeakReference<>((View) selectBackupFolderConstraintLayout);
					ConstraintLayout selectedBackupConstraintLayout = this.selectedBackupLayout;
					if (selectedBackupConstraintLayout != null) {
						WeakReference<View> weakReference5 = new WeakReference<>((View) selectedBackupConstraintLayout);
						new BackupPathTask(weakReference2, importFolder, weakReference3, weakReference4, weakReference5).execute();
					} else {
						Intrinsics.throwUninitializedPropertyAccessException("selectedBackupConstraintLayout");

						throw null;
					}
				} else {
					Intrinsics.throwUninitializedPropertyAccessException("selectBackupFolderConstraintLayout");

					throw null;
				}
			} else {
				Intrinsics.throwUninitializedPropertyAccessException("selectedBackupTextView");

				throw null;
			}
		} else {
			TextView selectBackupFolderTextView = this.selectFolderTextView;
			if (selectBackupFolderTextView != null) {
				selectBackupFolderTextView.setText(R.string.select_folder);
			} else {
				Intrinsics.throwUninitializedPropertyAccessException("selectFolderTextView");

				throw null;
			}
		}

		// Bit 1 of the file-type mask stands for images and bit 2 for videos; a mask of 2 shows
		// images off and videos on.
		boolean importImagesEnabled = (appSettings.getImportFileTypes() & 1) != 0;
		boolean importVideosEnabled = (appSettings.getImportFileTypes() & 2) != 0;

		View importImages = view.findViewById(R.id.backupImagesSwitch);
		Intrinsics.checkNotNullExpressionValue(importImages, "view.findViewById(R.id.backupImagesSwitch)");
		SwitchCompat importPhotoSwitch = (SwitchCompat) importImages;
		importImages = view.findViewById(R.id.backupVideosSwitch);
		Intrinsics.checkNotNullExpressionValue(importImages, "view.findViewById(R.id.backupVideosSwitch)");
		SwitchCompat importVideosSwitch = (SwitchCompat) importImages;
		// The switches are set before their listeners are attached, so this initial state is not
		// written back to settings.
		importPhotoSwitch.setChecked(importImagesEnabled);
		importVideosSwitch.setChecked(importVideosEnabled);
		importPhotoSwitch.setOnCheckedChangeListener(new BackupCheckListener(appSettings, 0));
		importVideosSwitch.setOnCheckedChangeListener(new BackupCheckListener(appSettings, 1));
		return view;
	}
}
