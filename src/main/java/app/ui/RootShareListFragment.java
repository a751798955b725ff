/*
 * Hosts the root share list screen. It binds the search bar, the sort and filter controls, the
 * selection and view-mode toggles and the metadata, download and upload status bars, then forwards
 * user actions and sync events to the host activity. The host is cast to RootShareListener in
 * onAttach and held until onDetach, and all click, focus and query handlers plus both bus
 * subscribers call through that field. onCreateView binds the views and, on first creation only,
 * adds a ShareListFragment. Bus events reach the fragment only between onResume and onPause.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.base.ui.ShareListFragment;
import events.MetadataSyncFinishedEvent;
import events.MetadataSyncProgressEvent;

import com.fenrilix.clouddrive.service.MainThreadBus;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.procloud.R;

import com.squareup.otto.Subscribe;

import kotlin.jvm.internal.Intrinsics;

public final class RootShareListFragment extends Fragment
{
    /**
     * Taken from the global main-thread bus once at construction. The same instance is registered
     * and unregistered in onResume and onPause.
     */
    public final MainThreadBus eventBus;
    /**
     * Set in onAttach and cleared in onDetach(). Every use null-checks it, so events that arrive outside
     * that window are dropped.
     */
    public RootShareListener listener;
    public ConstraintLayout metadataStatusBarConstraintLayout;
    public TextView metadataTextView;
    public ConstraintLayout downloadStatusBarConstraintLayout;
    public TextView downloadTextView;
    public ProgressBar downloadProgressBar;
    public ConstraintLayout uploadStatusBarConstraintLayout;
    public TextView uploadTextView;
    public ProgressBar uploadProgressBar;
    public SearchView searchView;
    public TextView searchViewCancelTextView;
    public ConstraintLayout sortAndFilterConstraintLayout;
    public ConstraintLayout sortTapAreaConstraintLayout;
    public TextView sortCriteriaTextView;
    public ImageView sortOrderImageView;
    public ImageView viewModeImageView;
    public ImageView selectionModeImageView;
    public TextView selectAllTextView;

    public static final int defaultRequestCode = 0;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after
     * process death or a configuration change.
     */
    public RootShareListFragment() {
        super();
        this.eventBus = ServiceGlobals.mainBus;
    }

    /**
     * This getter and the ones below return the bound view or throw
     * UninitializedPropertyAccessException if onCreateView has not assigned it yet.
     */
    public final ConstraintLayout getDownloadStatusBarConstraintLayout() {
        ConstraintLayout constraintLayout = this.downloadStatusBarConstraintLayout;
        if (constraintLayout != null) {
            return constraintLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("downloadStatusBarConstraintLayout");
        throw null;
    }

    public final ConstraintLayout getMetadataStatusBarConstraintLayout() {
        ConstraintLayout constraintLayout = this.metadataStatusBarConstraintLayout;
        if (constraintLayout != null) {
            return constraintLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("metadataStatusBarConstraintLayout");
        throw null;
    }

    public final SearchView getSearchView() {
        SearchView searchView = this.searchView;
        if (searchView != null) {
            return searchView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("searchView");
        throw null;
    }

    public final TextView getSearchViewCancelTextView() {
        TextView textView = this.searchViewCancelTextView;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("searchViewCancelTextView");
        throw null;
    }

    public final TextView getSelectAllTextView() {
        TextView textView = this.selectAllTextView;
        if (textView != null) {
            return textView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("selectAllTextView");
        throw null;
    }

    public final ImageView getSelectionModeImageView() {
        ImageView imageView = this.selectionModeImageView;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("selectionModeImageView");
        throw null;
    }

    public final ConstraintLayout getSortAndFilterConstraintLayout() {
        ConstraintLayout constraintLayout = this.sortAndFilterConstraintLayout;
        if (constraintLayout != null) {
            return constraintLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sortAndFilterConstraintLayout");
        throw null;
    }

    public final ImageView getSortOrderImageView() {
        ImageView imageView = this.sortOrderImageView;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sortOrderImageView");
        throw null;
    }

    public final ConstraintLayout getUploadStatusBarConstraintLayout() {
        ConstraintLayout constraintLayout = this.uploadStatusBarConstraintLayout;
        if (constraintLayout != null) {
            return constraintLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("uploadStatusBarConstraintLayout");
        throw null;
    }

    public final ImageView getViewModeImageView() {
        ImageView imageView = this.viewModeImageView;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("viewModeImageView");
        throw null;
    }

    @Override
    public void onAttach(Context context) {
        // Throws if context is null, before any framework attach work runs.
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        try {
            // The host context must implement RootShareListener. Otherwise the cast fails and is
            // rethrown with a clearer message.
            this.listener = (RootShareListFragment.RootShareListener) context;
        }
        catch (ClassCastException e) {
            // Gives the context's toString followed by the fixed suffix, so the host class appears
            // in the crash message.
            String joinMessage = MessageHelper.joinMessage(context, " must implement RootShareListFragmentListener");
            throw new ClassCastException(joinMessage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself; true would attach it twice.
        View inflate = layoutInflater.inflate(R.layout.fragment_root_share_list, container, false);
        // Each checkNotNullExpressionValue below throws with its text if the layout lacks that id,
        // so a missing view fails here, not at first use.
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou\u2026e_list, container, false)");
        View findViewById = inflate.findViewById(R.id.mainHolder);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.mainHolder)");
        ConstraintLayout constraintLayout = (ConstraintLayout)findViewById;
        // Type 4 is LayoutTransition.CHANGING, which animates child moves and resizes that are not
        // adds or removes. mainHolder must have a LayoutTransition, since getLayoutTransition
        // returns null otherwise and this call would throw.
        constraintLayout.getLayoutTransition().enableTransitionType(4);
        View findViewById2 = inflate.findViewById(R.id.metadataStatusBarConstraintLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.m\u2026tatusBarConstraintLayout)");
        this.metadataStatusBarConstraintLayout = (ConstraintLayout)findViewById2;
        View findViewById3 = inflate.findViewById(R.id.metadataTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.metadataTextView)");
        this.metadataTextView = (TextView)findViewById3;
        View findViewById4 = inflate.findViewById(R.id.downloadStatusBarConstraintLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.d\u2026tatusBarConstraintLayout)");
        this.downloadStatusBarConstraintLayout = (ConstraintLayout)findViewById4;
        View findViewById5 = inflate.findViewById(R.id.downloadTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.downloadTextView)");
        this.downloadTextView = (TextView)findViewById5;
        View findViewById6 = inflate.findViewById(R.id.downloadProgressBar);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.downloadProgressBar)");
        this.downloadProgressBar = (ProgressBar)findViewById6;
        View findViewById7 = inflate.findViewById(R.id.uploadStatusBarConstraintLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.u\u2026tatusBarConstraintLayout)");
        this.uploadStatusBarConstraintLayout = (ConstraintLayout)findViewById7;
        // The upload status bar is the only control that does not go through the listener. Index 0
        // opens the upload queue directly.
        this.getUploadStatusBarConstraintLayout().setOnClickListener(new RootShareClickListener(this, 0));
        View findViewById8 = inflate.findViewById(R.id.uploadTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "view.findViewById(R.id.uploadTextView)");
        this.uploadTextView = (TextView)findViewById8;
        View findViewById9 = inflate.findViewById(R.id.uploadProgressBar);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "view.findViewById(R.id.uploadProgressBar)");
        this.uploadProgressBar = (ProgressBar)findViewById9;
        View findViewById10 = inflate.findViewById(R.id.fileBrowserSearchView);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "view.findViewById(R.id.fileBrowserSearchView)");
        this.searchView = (SearchView)findViewById10;
        View findViewById11 = inflate.findViewById(R.id.searchCancelTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "view.findViewById(R.id.searchCancelTextView)");
        this.searchViewCancelTextView = (TextView)findViewById11;
        View findViewById12 = inflate.findViewById(R.id.sortAndFilterConstraintLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById12, "view.findViewById(R.id.s\u2026ndFilterConstraintLayout)");
        this.sortAndFilterConstraintLayout = (ConstraintLayout)findViewById12;
        View findViewById13 = inflate.findViewById(R.id.sortTapAreaConstraintLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById13, "view.findViewById(R.id.s\u2026tTapAreaConstraintLayout)");
        this.sortTapAreaConstraintLayout = (ConstraintLayout)findViewById13;
        View findViewById14 = inflate.findViewById(R.id.sortCriteriaTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById14, "view.findViewById(R.id.sortCriteriaTextView)");
        this.sortCriteriaTextView = (TextView)findViewById14;
        View findViewById15 = inflate.findViewById(R.id.sortOrderImageView);
        Intrinsics.checkNotNullExpressionValue(findViewById15, "view.findViewById(R.id.sortOrderImageView)");
        this.sortOrderImageView = (ImageView)findViewById15;
        View findViewById16 = inflate.findViewById(R.id.viewModeImageView);
        Intrinsics.checkNotNullExpressionValue(findViewById16, "view.findViewById(R.id.viewModeImageView)");
        this.viewModeImageView = (ImageView)findViewById16;
        View findViewById17 = inflate.findViewById(R.id.selectionModeImageView);
        Intrinsics.checkNotNullExpressionValue(findViewById17, "view.findViewById(R.id.selectionModeImageView)");
        this.selectionModeImageView = (ImageView)findViewById17;
        View findViewById18 = inflate.findViewById(R.id.selectAllTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById18, "view.findViewById(R.id.selectAllTextView)");
        this.selectAllTextView = (TextView)findViewById18;
        // Called only after every view above is assigned, so the host may use the getters here.
        // Search, sort and selection listeners are not wired yet at this point.
        RootShareListener listener = this.listener;
        if (listener != null) {
            listener.onViewsBound();
        }
        // Both callbacks pass the search term on unchanged. Only onQueryTextSubmit returns true.
        this.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchTerm) {
                Intrinsics.checkNotNullParameter(searchTerm, "searchTerm");
                RootShareListener listener = RootShareListFragment.this.listener;
                if (listener != null) {
                    listener.onQueryTextSubmit(searchTerm);
                }
                // True tells SearchView the submit is handled, so it skips its default search
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchTerm) {
                Intrinsics.checkNotNullParameter(searchTerm, "searchTerm");
                RootShareListener listener = RootShareListFragment.this.listener;
                if (listener != null) {
                    listener.onQueryTextChange(searchTerm);
                }
                // False leaves SearchView's default handling for text changes in place.
                return false;
            }
        });
        // The fragment constructor makes this a type 0 handler that forwards every focus change to
        // the listener.
        this.getSearchView().setOnQueryTextFocusChangeListener(new RootShareFocusListener(this));
        this.getSearchViewCancelTextView().setOnClickListener(new RootShareClickListener(this, 1));
        // sortTapAreaConstraintLayout has no getter, so its not-null check is done inline.
        ConstraintLayout constraintLayout2 = this.sortTapAreaConstraintLayout;
        if (constraintLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sortTapAreaConstraintLayout");
            throw null;
        }
        constraintLayout2.setOnClickListener(new RootShareClickListener(this, 2));
        this.getSelectAllTextView().setOnClickListener(new RootShareClickListener(this, 3));
        this.getSelectionModeImageView().setOnClickListener(new RootShareClickListener(this, 4));
        // Index 5 falls to the click handler's default branch, the view-mode callback.
        this.getViewModeImageView().setOnClickListener(new RootShareClickListener(this, 5));
        // On recreation the fragment manager restores the child fragment, so adding it again would
        // stack a duplicate.
        if (savedInstanceState == null) {
            final Fragment shareListFragment = new ShareListFragment();
            // The child's arguments are the activity's launching extras, which are null if the
            // intent had none.
            shareListFragment.setArguments(this.requireActivity().getIntent().getExtras());
            // The activity's fragment manager is used, not the child fragment manager, so
            // fragmentContainer is looked up in the activity's view tree. commit only schedules
            // the add, so the lookup happens later, after this view is returned.
            final androidx.fragment.app.FragmentTransaction transaction = this.requireActivity().getSupportFragmentManager().beginTransaction();
            final int containerId = R.id.fragmentContainer;
            transaction.add(containerId, shareListFragment);
            transaction.commit();
        }
        return inflate;
    }

    @Override
    public void onDetach() {
        // Cleared before super so later bus events or clicks find null and do nothing instead of
        // calling a detached host.
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Unregistering here and registering in onResume keeps the bus registration balanced
        // across each resume and pause pair.
        this.eventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.eventBus.register(this);
    }

    @Subscribe
    public final void onMetadataSyncFinished(MetadataSyncFinishedEvent event) {
        RootShareListFragment.RootShareListener listener = this.listener;
        if (listener != null) {
            listener.onMetadataSyncStateChanged(false);
        }
    }

    @Subscribe
    public final void onMetadataSyncProgress(MetadataSyncProgressEvent event) {
        // Unlike the finished handler, a null event throws here.
        Intrinsics.checkNotNullParameter(event, "event");
        // Forwards the event's isActive flag as is.
        boolean isMetadataSyncActive = event.isActive;
        RootShareListFragment.RootShareListener listener = this.listener;
        if (listener != null) {
            listener.onMetadataSyncStateChanged(isMetadataSyncActive);
        }
    }

    /**
     * Implemented by the host activity. The calls come from the click handler (indices 1 to 5),
     * the focus handler, the query listener, onCreateView and the two bus subscribers.
     */
    public interface RootShareListener
    {
        /**
         * Receives true when the search field gains focus and false when it loses it.
         */
        void onSearchFocusChanged(boolean searchFocus);

        void onSelectionModeClicked();

        /**
         * Triggered by the search cancel text, index 1.
         */
        void onSearchCancelled();

        void onSelectAllClicked();

        void onViewModeClicked();

        void onQueryTextSubmit(String searchTerm);

        void onQueryTextChange(String searchTerm);

        /**
         * Called once per onCreateView, after every view field is assigned.
         */
        void onViewsBound();

        /**
         * Receives the progress event's flag as is, or false when sync finishes.
         */
        void onMetadataSyncStateChanged(boolean isActive);

        /**
         * Triggered by the sort tap area, index 2, not by the wider sort and filter layout.
         */
        void onSortTapped();
    }
}
