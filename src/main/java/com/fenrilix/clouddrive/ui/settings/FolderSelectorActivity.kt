/*
 * Lets the user pick a folder and hands its share, folder and name back to the caller as result
 * extras. Bus registration follows resume and pause, so folder events are handled only while the
 * screen is in the foreground.
 */
package com.fenrilix.clouddrive.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.folderselector.FolderSelectorBaseActivity
import events.FileActionEvent
import com.fenrilix.clouddrive.service.MainThreadBus
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.procloud.R
import com.squareup.otto.Subscribe

class FolderSelectorActivity : FolderSelectorBaseActivity() {
	val service: MainThreadBus = ServiceGlobals.mainBus
	override fun onFolderChosen(share: String, folder: String, name: String) {
		val result = Intent()
		result.putExtra("RESULT__SELECTED_SHARE", share)
		result.putExtra("RESULT__SELECTED_FOLDER", folder)
		result.putExtra("RESULT__SELECTED_NAME", name)
		setResult(Activity.RESULT_OK, result)
		finish()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		findViewById<TextView>(R.id.actionTextView).setText(R.string.select_backup_folder)
	}

	override fun getDefaultText(): String {
		return getString(R.string.import_files_to_this_folder)
	}

	override fun onFolderListReady() {
		// Once the folder list is ready the screen closes with RESULT_CANCELED and no extras.
		setResult(Activity.RESULT_CANCELED)
		finish()
	}
	override fun onPause() {
		service.unregister(this)
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		// Registering after super.onResume pairs with the unregister in onPause.
		service.register(this)
	}

	@Subscribe
	fun onSearchSuggestionItemClickedEvent(event: FileActionEvent) {
		val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

		if (currentFragment != null) {
			// Only folders open. The current fragment is pushed before navigating, and the
			// non-null assertions throw if any of the three names is null.
			if (!event.file.isFile) {
				fragments.add(currentFragment)
				openSubFolder(event.file.shareId!!, event.file.internalName!!, event.file.publicName!!)
			}
		}
	}
}
