/*
 * Base screen for picking a folder: a share-list fragment sits at the bottom of one fragment
 * container, and each opened folder is added above it as a FolderSelectFragment on the back stack.
 * Folders are pushed from openSubFolder, from a returned activity result, or at startup from
 * FolderStack, and onBackStackChanged then sets the title and buttons from whichever fragment is
 * on top. Typing in the search view restarts one cursor loader, and onLoadFinished either puts the
 * top fragment's own list back or swaps in the shared suggestionAdapter. Subclasses supply the
 * default text, the button label and the folder callbacks.
 */
package app.folderselector

import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.base.ui.ClickListeners
import app.base.ui.SearchResultsAdapter
import app.base.ui.FolderStack
import app.filedb.FileStore2
import app.preview.ClickHandler
import app.ui.BaseActivity
import app.ui.RootShareFocusListener
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.ui.acceptfiles.PickFolderActivity
import com.fenrilix.procloud.R

/**
 * Subclasses must implement onFolderListReady and onFolderChosen, and may override getDefaultText
 * and getSelectFolderLabel; the default text is copied into every folder fragment's arguments.
 */
abstract class FolderSelectorBaseActivity : BaseActivity(),
        LoaderManager.LoaderCallbacks<Cursor>, FragmentManager.OnBackStackChangedListener, ShareSelectionListener {

    lateinit var backConstraintLayout: ConstraintLayout
    lateinit var currentFolderNameTextView: TextView

    lateinit var searchView: SearchView
    lateinit var searchViewCancelTextView: TextView

    lateinit var selectFolderButton: Button
    lateinit var createNewFolderButton: Button
    lateinit var mainHolder: ConstraintLayout
    lateinit var progressConstraintLayout: ConstraintLayout
    lateinit var suggestionAdapter: SearchResultsAdapter

    /**
     * Read by updateButtons to show the progress overlay, and carried across recreation through
     * onSaveInstanceState.
     */
    var loadingInProgress: Boolean = false
    /**
     * Starts true, so search results put the fragments' own adapters back until the first
     * non-empty query is typed.
     */
    var searchCleared: Boolean = true

    @JvmField
    val fragments = ArrayList<Fragment>()

    companion object {
        const val NONE = 0
    }

    open fun getDefaultText(): String {
        return ""
    }

    open fun getSelectFolderLabel(): Int {
        return R.string.select_folder
    }

    abstract fun onFolderListReady()

    abstract fun onFolderChosen(parentId: String, shareId: String, fileName: String)

    override fun onSelectionConfirmed(shareId: String, parentId: String, internalName: String, fileName: String) {

    }

    /**
     * Only id 1394 builds a real query; a null bundle or any other id returns a CursorLoader with
     * no URI or selection.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        return when (i) {
            1394 -> {
                if (bundle == null) return CursorLoader(this)

                var searchTerm = bundle.getString("EXTRA_SEARCH_TERM")!!
                // Splitting on a single space keeps empty words: "a  b" gives ["a", "", "b"], and
                // the empty word becomes "%%", which matches any name.
                val terms = searchTerm.split(Regex(" ")).toTypedArray()
                // The first LIKE clause and the attributes test are fixed, so a query with one
                // word still binds exactly one argument.
                searchTerm =
                        "public_name LIKE ? AND attributes & 16 = 16"

                // one LIKE clause per search word, folders only
                for (j in terms.indices) {
                    terms[j] = "%" + terms[j] + "%"

                    if (j > 0) {
                        searchTerm += " AND public_name LIKE ?"
                    }
                }

                // Rows with attribute bit 16 set sort first, then by public_name ignoring case.
                CursorLoader(this, ProviderContract.FilesUris.filesUriAlt, FileStore2.columns,
                        searchTerm, terms,
                        "(attributes & 16 == 16) DESC,public_name COLLATE NOCASE ASC")
            }
            else -> {
                CursorLoader(this)
            }
        }
    }

    /**
     * Runs after every push or pop, including those queued in onCreate, so the title always
     * follows the fragment now on top of the container.
     */
    override fun onBackStackChanged() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

        if (fragment is ShareSelectFragment) {
            backConstraintLayout.visibility = View.INVISIBLE
            backConstraintLayout.isEnabled = false

            currentFolderNameTextView.text = getString(R.string.share_list)
        } else {
            backConstraintLayout.visibility = View.VISIBLE
            backConstraintLayout.isEnabled = true
            // The title comes from the same EXTRAS_FILE_NAME argument that every push in this
            // class sets.
            currentFolderNameTextView.text = (fragment as FolderSelectFragment?)!!.requireArguments().getString("EXTRAS_FILE_NAME")
        }

        // The button states depend on the new top fragment, so they are recomputed after each
        // change.
        updateButtons(loadingInProgress)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result that carries EXTRAS_INTERNAL_NAME opens a folder; any other
        // result leaves the stack as it is.
        if (requestCode == 991 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("EXTRAS_INTERNAL_NAME")) {
                val internalName = data.getStringExtra("EXTRAS_INTERNAL_NAME")
                val publicName = data.getStringExtra("EXTRAS_FILE_NAME")
                val shareId = data.getStringExtra("EXTRAS_SHARE_ID")
                val ft = supportFragmentManager.beginTransaction()
                val fileBrowserFragment = FolderSelectFragment()
                val args = Bundle()
                args.putString("EXTRAS_FILE_NAME", publicName)
                args.putString("EXTRAS_SHARE_ID", shareId)
                // The returned internal name is used as the parent id of the new folder level.
                args.putString("EXTRAS_PARENT_ID", internalName)
                args.putString("EXTRA_DEFAULT_TEXT", getDefaultText())

                fileBrowserFragment.arguments = args

                // The enter animation slides the new level in, and the pop animation slides it out
                // when back is pressed.
                ft.setCustomAnimations(
                        R.anim.slide_left,
                        R.anim.wait_anim,
                        R.anim.wait_anim,
                        R.anim.slide_right)

                ft.add(R.id.fragmentContainer, fileBrowserFragment)
                // Each level gets its own back-stack entry, so back removes one folder at a time.
                ft.addToBackStack(null)
                ft.commit()

                currentFolderNameTextView.text = publicName
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // Status bar colour and light icons are set before super.onCreate; the guard limits the
        // calls to API 23 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.statusBarColor = getColor(R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        super.onCreate(bundle)
        setContentView(R.layout.activity_folder_selector)

        mainHolder = findViewById(R.id.mainHolder)
        progressConstraintLayout = findViewById(R.id.progressConstraintLayout)
        // Giving the overlay a click listener makes it clickable, so taps on it go to that
        // listener rather than to the views underneath.
        progressConstraintLayout.setOnClickListener(ClickListeners.PROFILE_NOOP)

        backConstraintLayout = findViewById(R.id.backConstraintLayout)
        backConstraintLayout.setOnClickListener(ActionClickListener(this, 0))

        // One adapter is shared by all fragments, and onLoadFinished places it on whichever list
        // is on top.
        suggestionAdapter = SearchResultsAdapter(this)

        searchView = findViewById(R.id.fileBrowserSearchView)
        searchViewCancelTextView = findViewById(R.id.searchCancelTextView)
        searchViewCancelTextView.setOnClickListener(ActionClickListener(this, 1))

        searchView.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {

            override fun onQueryTextChange(searchTerm: String): Boolean {
                val args = Bundle()
                args.putString("EXTRA_SEARCH_TERM", searchTerm)
                // restartLoader drops the previous query, so only results for the latest text
                // arrive in onLoadFinished.
                LoaderManager.getInstance(this@FolderSelectorBaseActivity).restartLoader(1394, args, this@FolderSelectorBaseActivity)
                // An empty query switches the lists back to their own adapters when its results
                // arrive.
                searchCleared = searchTerm.isEmpty()
                return true
            }

            override fun onQueryTextSubmit(searchTerm: String): Boolean {
                val args = Bundle()
                args.putString("EXTRA_SEARCH_TERM", searchTerm)
                LoaderManager.getInstance(this@FolderSelectorBaseActivity).restartLoader(1394, args, this@FolderSelectorBaseActivity)
                // Returning false leaves the default submit handling to the search view.
                return false
            }
        })

        searchView.setOnQueryTextFocusChangeListener(RootShareFocusListener(this))

        currentFolderNameTextView = findViewById(R.id.titleTextView)

        findViewById<View>(R.id.cancelButton).setOnClickListener(
                ActionClickListener(this, 2))

        selectFolderButton = findViewById(R.id.selectFolderButton)
        selectFolderButton.setText(getSelectFolderLabel())
        selectFolderButton.setOnClickListener(
                ActionClickListener(this, 3))

        val context = applicationContext
        createNewFolderButton = findViewById(R.id.createNewFolderButton)
        createNewFolderButton.setOnClickListener(ClickHandler(this, context))

        val fragmentManager = supportFragmentManager
        // The listener is registered before the startup transactions below, so it also fires once
        // they are committed.
        fragmentManager.addOnBackStackChangedListener(this)

        // Fragments are only created on a first start; after recreation the fragment manager
        // restores the stack and only the title and loading flag are read back.
        if (bundle == null) {
            val shareFragment = ShareSelectFragment()
            val ft1 = fragmentManager.beginTransaction()
            // The share list is added without a back-stack entry, so it is the bottom level that
            // back cannot pop.
            ft1.add(R.id.fragmentContainer, shareFragment)
            ft1.commit()

            var hasShare = false
            var shareTitle = getString(R.string.share_list)

            // reopen the previously opened folders on top of the share list
            if (this is PickFolderActivity) {
                if (!FolderStack.folderStack.isEmpty()) {
                    hasShare = true

                    // Each stored folder becomes its own transaction and back-stack entry, in list
                    // order, so the last one ends up on top.
                    for (fileStore in FolderStack.folderStack) {
                        val ft2 = fragmentManager.beginTransaction()
                        val fileBrowserFragment = FolderSelectFragment()
                        val args = Bundle()
                        args.putString("EXTRAS_FILE_NAME", fileStore.publicName)
                        args.putString("EXTRAS_SHARE_ID", fileStore.shareId)
                        args.putString(
                                "EXTRAS_PARENT_ID",
                                if (fileStore.fileHash != null) fileStore.fileHash else fileStore.internalName)
                        args.putString("EXTRA_DEFAULT_TEXT", getDefaultText())

                        fileBrowserFragment.arguments = args

                        ft2.setCustomAnimations(
                                R.anim.slide_left,
                                R.anim.wait_anim,
                                R.anim.wait_anim,
                                R.anim.slide_right)

                        ft2.add(R.id.fragmentContainer, fileBrowserFragment)
                        ft2.addToBackStack(null)
                        ft2.commit()

                        // Overwritten on each pass, so the title ends as the name of the last
                        // folder in the stack.
                        shareTitle = fileStore.publicName!!
                    }
                }

            }

            currentFolderNameTextView.text = shareTitle
            // With no stored folders only the share list shows, so both action buttons stay
            // hidden.
            selectFolderButton.visibility = if (hasShare) View.VISIBLE else View.GONE
            createNewFolderButton.visibility = if (hasShare) View.VISIBLE else View.GONE
        } else {
            // These keys match the ones written in onSaveInstanceState.
            loadingInProgress = bundle.getBoolean("EXTRA_LOADING_IN_PROGRESS", false)
            currentFolderNameTextView.text = bundle.getString("EXTRA_SELECTED_FOLDER_NAME")
            updateButtons(loadingInProgress)
        }


    }

    /**
     * Clears the shared adapter's cursor so it does not keep using a cursor the loader has
     * released.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        when (loader.id) {
            1394 -> suggestionAdapter.swapCursor(null)
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        when (loader.id) {
            1394 -> {
                // The adapter takes the new cursor before deciding which list shows it.
                suggestionAdapter.swapCursor(data)

                // searchCleared is set only in onQueryTextChange, so results from onQueryTextSubmit
                // keep whichever mode was last decided there.
                if (searchCleared) {
                    val activeFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

                    if (activeFragment is ShareSelectFragment) {
                        // attachAdapter is called on either fragment type so its list shows its
                        // own content again instead of search results.
                        activeFragment.attachAdapter()
                    }

                    if (activeFragment is FolderSelectFragment) {
                        activeFragment.attachAdapter()
                    }
                } else {
                    val activeFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

                    if (activeFragment is FolderSelectFragment) {
                        val adapter = activeFragment.recyclerView.adapter

                        // This is a type check, not an identity check. Any SearchResultsAdapter
                        // already on the list is kept, and the empty view is only set when the
                        // adapter is first swapped in.
                        if (adapter !is SearchResultsAdapter) {
                            activeFragment.recyclerView.adapter = suggestionAdapter
                            activeFragment.recyclerView.setEmptyView(activeFragment.emptySearchLayout)
                        }
                    }

                    if (activeFragment is ShareSelectFragment) {
                        val adapter = activeFragment.recyclerView.adapter

                        if (adapter !is SearchResultsAdapter) {
                            activeFragment.recyclerView.adapter = suggestionAdapter
                            activeFragment.recyclerView.setEmptyView(activeFragment.emptySearchLayout)
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the title text and loading flag that onCreate reads back when the activity is
     * recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("EXTRA_LOADING_IN_PROGRESS", loadingInProgress)
        outState.putString("EXTRA_SELECTED_FOLDER_NAME", currentFolderNameTextView.text.toString())
    }

    /**
     * Pushes one folder level with the same arguments and animations as the other pushes; the
     * title is then set by onBackStackChanged.
     */
    override fun openSubFolder(shareId: String, parentId: String, fileName: String) {
        val fileBrowserFragment = FolderSelectFragment()
        val args = Bundle()
        args.putString("EXTRAS_FILE_NAME", fileName)
        args.putString("EXTRAS_SHARE_ID", shareId)
        args.putString("EXTRAS_PARENT_ID", parentId)
        args.putString("EXTRA_DEFAULT_TEXT", getDefaultText())
        fileBrowserFragment.arguments = args

        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(
                R.anim.slide_left,
                R.anim.wait_anim,
                R.anim.wait_anim,
                R.anim.slide_right)
        ft.add(R.id.fragmentContainer, fileBrowserFragment)
        ft.addToBackStack(null)
        ft.commit()
    }

    /**
     * Example: with a FolderSelectFragment on top and loading false, the select and create buttons
     * are both shown; with the share list on top, both are hidden whatever the flag.
     */
    fun updateButtons(loading: Boolean) {
        val fdr = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

        if (fdr != null) {
            if (fdr is FolderSelectFragment) {
                selectFolderButton.visibility = if (loading) View.GONE else View.VISIBLE
                // The overlay follows the loadingInProgress field, not the loading argument.
                progressConstraintLayout.visibility = if (loadingInProgress) View.VISIBLE else View.GONE
            } else {
                selectFolderButton.visibility = View.GONE
                progressConstraintLayout.visibility = if (loadingInProgress) View.VISIBLE else View.GONE
            }

            val selectState = selectFolderButton.visibility == View.VISIBLE

            // the create button is shown together with the select button
            createNewFolderButton.visibility = if (selectState) View.VISIBLE else View.GONE
        } else {
            // With no fragment in the container the create button keeps whatever visibility it
            // already had.
            selectFolderButton.visibility = View.GONE
            progressConstraintLayout.visibility = View.GONE
        }
    }
}
