package com.fenrilix.clouddrive.ui.folders

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.base.ui.CreateFolderClickListener
import app.base.ui.FileNameFilter
import app.events.dispatch.TaskExecutor
import app.events.model.ResultOrError
import app.model.sync.FileEntry
import app.ui.BaseActivity
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.procloud.R
import com.squareup.otto.Subscribe
import events.SingleRequest

/**
 * "New folder" screen. Started for result with EXTRAS_PARENT_ID and EXTRAS_SHARE_ID; on success it
 * returns EXTRAS_INTERNAL_NAME, EXTRAS_FILE_NAME and EXTRAS_SHARE_ID of the created folder.
 */
class CreateFolderActivity : BaseActivity() {

    lateinit var folderNameEditText: EditText
    lateinit var errorMessageTextView: TextView

    // Name of the folder whose creation was requested and not answered yet.
    private var pendingFolderName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // As on the other screens, the status bar is set up before BaseActivity adjusts it.
        window.statusBarColor = getColor(R.color.coolGray100)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_folder)
        folderNameEditText = findViewById(R.id.folderNameEditText)
        errorMessageTextView = findViewById(R.id.errorMessageTextView)
        folderNameEditText.filters = arrayOf(FileNameFilter.INSTANCE, InputFilter.LengthFilter(255))
        findViewById<View>(R.id.saveTextView).setOnClickListener(CreateFolderClickListener(this, 0))
        findViewById<View>(R.id.cancelButton).setOnClickListener(CreateFolderClickListener(this, 1))
        ServiceGlobals.mainBus.register(this)
    }

    override fun onDestroy() {
        ServiceGlobals.mainBus.unregister(this)
        super.onDestroy()
    }

    /**
     * Posts a create-folder request (kind 2) for a new folder entry under parentId; the answer
     * comes back as ResultOrError on the main bus.
     */
    fun createFolder(parentId: String?, folderName: String) {
        val folder = FileEntry()
        folder.shareId = intent.getStringExtra("EXTRAS_SHARE_ID")
        folder.parentId = parentId
        folder.publicName = folderName
        // Attribute bit 16 marks a folder.
        folder.attributes = 16
        pendingFolderName = folderName
        errorMessageTextView.visibility = View.GONE
        TaskExecutor.execute(Runnable { ServiceGlobals.syncBus.post(SingleRequest(folder, 2)) })
    }

    @Subscribe
    fun onCreateFolderResponse(response: ResultOrError) {
        val folderName = pendingFolderName ?: return
        val folder = response.result?.virtualFile
        if (response.throwable != null || folder == null) {
            pendingFolderName = null
            errorMessageTextView.visibility = View.VISIBLE
            errorMessageTextView.setText(R.string.communication_failed)
            return
        }
        // Other create responses (uploads) are not ours.
        if (folder.publicName != folderName) {
            return
        }
        pendingFolderName = null
        val data = Intent()
        data.putExtra("EXTRAS_INTERNAL_NAME", folder.internalName)
        data.putExtra("EXTRAS_FILE_NAME", folder.publicName)
        data.putExtra("EXTRAS_SHARE_ID", intent.getStringExtra("EXTRAS_SHARE_ID"))
        setResult(RESULT_OK, data)
        finish()
    }
}
