/*
 * Exercises the launcher and FileBrowserActivity on data the sync has stored: one user with a
 * Projects share holding a Plans folder of two text files. Most tests build the browser with
 * openBrowser, which waits for the share list, then tap rows by their shown name; list(), name()
 * and position() read whichever fragment sits in the container, so they work on the share list and
 * on folder pages alike. settle and waitFor poll until asynchronous loading and binding have
 * caught up, and the static FolderStack, cleared in setUp, tracks how deep the browser has gone.
 * Other tests cover sort, search, selection, back, pull to refresh, the metadata and upload bars,
 * and view-holder reuse.
 */
package com.fenrilix.clouddrive.ui.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.service.PincodeLockCallbacks;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.Screens;
import com.fenrilix.clouddrive.ui.login.SplashScreenActivity;
import com.fenrilix.clouddrive.ui.upload.queue.UploadQueueActivity;
import com.fenrilix.procloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import app.base.ui.FileListAdapter;
import app.base.ui.SearchResultsAdapter;
import app.base.ui.FolderListFragment;
import app.base.ui.FolderStack;
import app.base.ui.ShareListAdapter;
import app.base.ui.ShareListFragment;
import app.events.MetadataShareSyncProgressEvent;
import app.events.status.ImportUploadEvent;
import app.fileimport.FileImporter;
import app.fileimport.UploadManager;
import app.model.sync.FileEntry;
import app.preview.listener.ThumbnailAdapter;

/** The launcher and the file browser on the shares and files that the sync stored (J1, J6, J34–J39). */
public class FileBrowserTest extends CloudTestCase {
    private static final String USER = "bea@example.com";
    private FileBrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        startServers();
        FolderStack.folderStack.clear();
        cloud.user(USER);
        // When the user already has two or more shares the seed is skipped, so a repeated setUp
        // does not add another Projects share.
        if (cloud.sharesOf(USER).size() < 2) {
            String share = cloud.share(USER, "Projects");
            String folder = cloud.add(share, share, "Plans", null, USER);
            // The files are added in reverse name order; the default list shows a-budget.txt first
            // and the name sort puts b-notes.txt first, so each order is visible.
            cloud.add(share, folder, "b-notes.txt", "notes".getBytes("UTF-8"), USER);
            cloud.add(share, folder, "a-budget.txt", "budget".getBytes("UTF-8"), USER);
        }
        signIn(USER, cloud.domain());
        record();
        syncAll();
    }

    private Fragment page() {
        return browser.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private RecyclerView list() {
        Fragment page = page();
        // The share list exposes its list as recycler and a folder page as recyclerView, so the
        // field is chosen by the page's type.
        return page instanceof ShareListFragment ? ((ShareListFragment) page).recycler : ((FolderListFragment) page).recyclerView;
    }

    private void waitForRows(int count) throws InterruptedException {
        // Waiting for the last row's holder as well means name() returns a value for every
        // position, not just the count.
        settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == count
                && list().findViewHolderForAdapterPosition(count - 1) != null);
    }

    /** The name shown in a row of a share or file list, or null while the row is not laid out. */
    private String name(int position) {
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(position);
        if (row == null) {
            return null;
        }
        android.widget.TextView name = row.itemView.findViewById(page() instanceof ShareListFragment ? R.id.shareNameTextView : R.id.fileNameTextView);
        return name.getText().toString();
    }

    private int position(String name) throws InterruptedException {
        // A one-element array lets the lambda record the index; it stays -1 only if no row ever
        // matched.
        int[] found = {-1};
        settle(() -> {
            // The adapter is checked on every pass because the page, and with it the list, can
            // change between polls.
            for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getItemCount(); i++) {
                if (name.equals(name(i))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void tap(String name) throws InterruptedException {
        list().findViewHolderForAdapterPosition(position(name)).itemView.performClick();
        // The condition is always true, so this call is used only for the settling it does before
        // checking, letting the tap's navigation take effect.
        settle(() -> true);
    }

    /** Opens the share, then its folder. */
    private void openFolder() throws InterruptedException {
        tap("Projects");
        settle(() -> page() instanceof FolderListFragment);
        tap("Plans");
        // After the share and its folder the FolderStack holds two entries, as the view-mode test
        // asserts.
        waitForRows(2);
    }

    /**
     * A pull to refresh on the page shown: its spinner turns and its refresh listener runs, as at
     * the end of the gesture (Robolectric draws no frames to end the gesture's animation).
     */
    private SwipeRefreshLayout pull() throws Exception {
        SwipeRefreshLayout swipe = page().requireView().findViewById(R.id.swipeContainer);
        // The listener is private; setRefreshing(true) alone only turns the spinner and never
        // calls it, so it is read by reflection and invoked.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    private void openBrowser() throws InterruptedException {
        browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        settle(() -> page() instanceof ShareListFragment);
    }

    @Test
    public void startUpWiresTheAppAndTheLauncherOpensTheBrowser() {
        // Start-up must place the domain auth interceptor first among OkHttp's network
        // interceptors.
        assertTrue(app.okHttpClient.networkInterceptors().get(0) instanceof com.fenrilix.clouddrive.CloudDriveApplication.DomainAuthInterceptor);
        assertNotNull(PincodeLockCallbacks.instance);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A signed-in user passes straight from the splash screen to the browser.
        assertEquals(FileBrowserActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aShareThenAFolderListTheirFilesInBothViewModes() throws Exception {
        openBrowser();
        openFolder();
        assertEquals("a-budget.txt", name(0));
        assertEquals(2, FolderStack.folderStack.size());

        // Each call toggles the view mode, so the second call returns to the list adapter.
        browser.onViewModeClicked();
        settle(() -> list().getAdapter() instanceof ThumbnailAdapter && list().getAdapter().getItemCount() == 2);
        browser.onViewModeClicked();
        settle(() -> list().getAdapter() instanceof FileListAdapter);
        waitForRows(2);
    }

    @Test
    public void sortSearchSelectionAndBack() throws Exception {
        openBrowser();
        openFolder();

        browser.onSortTapped();
        // The sort panel is inflated on demand; tapping its name row reverses the order.
        settle(() -> browser.findViewById(R.id.nameConstraintLayout) != null);
        browser.findViewById(R.id.nameConstraintLayout).performClick();
        settle(() -> list().findViewHolderForAdapterPosition(0) != null && "b-notes.txt".equals(name(0)));

        // A long click enters selection mode with the pressed row selected.
        list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        settle(() -> browser.findViewById(R.id.selectionActionsLayout).getVisibility() == View.VISIBLE);
        assertEquals("b-notes.txt", browser.getSelectedItems().get(0).getPublicName());

        // A query matching nothing shows the empty-search view; cancelling restores the file list
        // adapter.
        browser.onQueryTextChange("no such name");
        FolderListFragment folder = (FolderListFragment) page();
        settle(() -> folder.emptySearchConstraintLayout.getVisibility() == View.VISIBLE);
        browser.onSearchCancelled();
        settle(() -> list().getAdapter() instanceof FileListAdapter);

        // Each back press pops one level: first to the share (stack size 1), then to the share
        // list with an empty stack.
        browser.onBackPressed();
        settle(() -> FolderStack.folderStack.size() == 1);
        browser.onBackPressed();
        settle(() -> page() instanceof ShareListFragment && FolderStack.folderStack.isEmpty());
    }

    @Test
    public void theMetadataBarHidesAfterASync() throws Exception {
        // The only domain does not answer: the sync ends with no share's progress before its end.
        signIn(USER, "other.test:1");
        openBrowser();
        SwipeRefreshLayout swipe = pull();
        // The spinner must stop even though the sync failed, before the metadata bar is expected
        // to hide.
        settle(() -> !swipe.isRefreshing());
        settle(() -> browser.findViewById(R.id.metadataStatusBarConstraintLayout).getVisibility() == View.GONE);
    }

    @Test
    public void theUploadBarShowsWhileUploadingAndOpensTheQueue() throws Exception {
        // Events already recorded are skipped, so only the runs after the browser opens are
        // checked.
        int imports = sync.events.size();
        openBrowser();
        // The run after the browser's own sync finds the queue empty.
        waitFor(() -> sync.events.subList(imports, sync.events.size()).stream().anyMatch(e -> e instanceof ImportUploadEvent)
                && !UploadManager.Companion.getUploading().get());
        String myFiles = cloud.sharesOf(USER).get(0);
        // The file is queued into the user's first share with the share root as its parent.
        FileImporter.importBytes(app, "queued".getBytes("UTF-8"), "queued-" + System.nanoTime() + ".txt", myFiles, myFiles);
        View bar = browser.findViewById(R.id.uploadStatusBarConstraintLayout);
        // While the test holds the stand-in, its answers wait: the upload keeps running.
        synchronized (cloud) {
            ServiceGlobals.syncBus.post(new ImportUploadEvent());
            settle(() -> bar.getVisibility() == View.VISIBLE);
            Screens.lastStarted();
            bar.performClick();
            assertEquals(UploadQueueActivity.class.getName(), Screens.lastStarted().getComponent().getClassName());
        }
        // Once the block releases the server, the upload finishes and the bar hides again.
        settle(() -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void aShareDoesNotListItself() throws Exception {
        openBrowser();
        tap("Projects");
        // position waits until the Plans row appears, so the share's list is loaded before every
        // row is checked.
        position("Plans");
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            assertNotEquals("Projects", name(i));
        }
    }

    @Test
    public void aPullInAFolderBringsAChangeMadeOnTheStandIn() throws Exception {
        openBrowser();
        tap("Projects");
        FolderListFragment folder = (FolderListFragment) page();
        String added = "pulled-" + System.nanoTime() + ".txt";
        // Waiting until the server sees the browser listening on the share ensures the push below
        // reaches it and is turned away, not merely missed.
        waitFor(() -> cloud.listening(folder.getShareId(), USER));
        // The hub's push of the change is turned away, so only the pull can bring it.
        FileBrowserActivity.shareSyncBlocked = true;
        try {
            cloud.add(folder.getShareId(), folder.getShareId(), added, new byte[1], USER);
            // Pushes are waited out before unblocking, so none slips through once the flag is
            // cleared; the finally keeps the static flag from blocking later tests.
            waitOutPushes();
        } finally {
            FileBrowserActivity.shareSyncBlocked = false;
        }
        SwipeRefreshLayout swipe = pull();
        // position polls until the added file's row appears, which here only the pull can bring.
        position(added);
        settle(() -> !swipe.isRefreshing());
    }

    @Test
    public void selectAllOutsideSelectionModeSelectsEveryItem() throws Exception {
        openBrowser();
        openFolder();
        // Select all from outside selection mode enters it and selects both files, and the counter
        // shows 2.
        browser.findViewById(R.id.selectAllTextView).performClick();
        settle(() -> browser.findViewById(R.id.selectionActionsLayout).getVisibility() == View.VISIBLE);
        assertEquals(2, browser.getSelectedItems().size());
        assertEquals("2", ((TextView) browser.findViewById(R.id.numberOfSelectedItemsTextView)).getText().toString());
    }

    @Test
    public void aSearchRowShowsItsOwnItemAfterTheTypeOfAnotherRowWasAsked() throws Exception {
        openBrowser();
        openFolder();
        browser.onQueryTextChange(".txt");
        settle(() -> list().getAdapter() instanceof SearchResultsAdapter && list().findViewHolderForAdapterPosition(1) != null);
        RecyclerView.Adapter adapter = list().getAdapter();
        // As a prefetch asks the type of a later row before the first row is bound again.
        adapter.getItemViewType(adapter.getItemCount() - 1);
        adapter.bindViewHolder(list().findViewHolderForAdapterPosition(0), 0);
        // Row 0 must show its own item even though the adapter last looked up the type of the
        // final row.
        assertEquals("a-budget.txt", name(0));
    }

    @Test
    public void aShareRowKeepsItsProgressAfterItsOldHolderShowsAnotherShare() throws Exception {
        openBrowser();
        settle(() -> list().findViewHolderForAdapterPosition(1) != null);
        RecyclerView.Adapter adapter = list().getAdapter();
        ShareListAdapter.ShareViewHolder first = (ShareListAdapter.ShareViewHolder) list().findViewHolderForAdapterPosition(0);
        ShareListAdapter.ShareViewHolder second = (ShareListAdapter.ShareViewHolder) list().findViewHolderForAdapterPosition(1);
        // Each share holder's tag is the FileEntry it shows, so this is the first row's share id.
        String share = ((FileEntry) first.itemView.getTag()).getInternalName();
        // The second holder takes the first row's share, then the first holder the second row's.
        adapter.bindViewHolder(second, 0);
        adapter.bindViewHolder(first, 1);
        ServiceGlobals.mainBus.post(new MetadataShareSyncProgressEvent(share, 40));
        settle(() -> true);
        // The progress for the first row's share must reach the holder that now shows it, the
        // second one, not the holder that showed it before.
        assertEquals(40, second.catchupProgress.getProgress());
    }
}
