/*
 * Shows a sort-options sheet with name, date and file-type rows over a tappable overlay. The row
 * whose layout tag matches selectedTag is drawn selected, with an arrow for the current direction.
 * Each row and the overlay get an OptionClickListener that reports taps to the host. The host must
 * implement SortOptionsListener, is captured in onAttach and is dropped in onDetach.
 */
package app.fileoptions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.base.ui.DismissListener;
import com.fenrilix.procloud.R;
import app.ui.MessageHelper;
import app.ui.ViewInflater;

public final class SortOptionsFragment extends Fragment {

    /**
     * This is the current direction of the selected option and is fixed for the instance, so a tap
     * only reports a direction and never changes it here.
     */
    public final boolean ascending;
    public ConstraintLayout dateLayout;
    public ImageView dateOrderImage;
    public ConstraintLayout fileTypeLayout;
    public ImageView fileTypeOrderImage;
    public SortOptionsListener listener;
    public ConstraintLayout nameLayout;
    public ImageView nameOrderImage;
    /**
     * This value is matched against each row layout's tag parsed as an integer; a value that
     * matches no tag leaves every row unselected.
     */
    public final int selectedTag;

    /**
     * It extends DismissListener so that one host object receives both the overlay's dismiss call
     * and the sort choices.
     */
    public interface SortOptionsListener extends DismissListener {

        void onSortOptionSelected(int option, boolean ascending);
    }

    public SortOptionsFragment(int selectedTag, boolean ascending) {
        this.selectedTag = selectedTag;
        this.ascending = ascending;
    }

    /** Used when the sheet is recreated: the browser starts again sorted by name, ascending. */
    public SortOptionsFragment() {
        this(0, true);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context itself must be the listener; any other context fails attachment with a
        // ClassCastException whose message is built from the context.
        try {
            this.listener = (SortOptionsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    MessageHelper.joinMessage(context, " must implement SortOptionsFragmentListener")
            );
        }
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View view = ViewInflater.inflate(layoutInflater, "inflater", R.layout.fragment_sort_options,
                viewGroup, false, "inflater.inflate(R.layou…ptions, container, false)");

        view.findViewById(R.id.overlayConstraintLayout)
                .setOnClickListener(new OptionClickListener(this, 0));

        // The order images are looked up before the layouts because each highlight block below
        // sets an image.
        View nameOrderView = view.findViewById(R.id.nameSortOrderImageView);
        this.nameOrderImage = (ImageView) nameOrderView;

        View dateOrderView = view.findViewById(R.id.dateSortOrderImageView);
        this.dateOrderImage = (ImageView) dateOrderView;

        View fileTypeOrderView = view.findViewById(R.id.fileTypeSortOrderImageView);
        this.fileTypeOrderImage = (ImageView) fileTypeOrderView;

        View nameLayoutView = view.findViewById(R.id.nameConstraintLayout);
        this.nameLayout = (ConstraintLayout) nameLayoutView;


        // Example: with a selectedTag of 0 and ascending false, a name row tagged "0" gets the
        // down arrow, becomes visible and takes the selected background. Unmatched rows keep
        // whatever the layout file gives them.
        if (Integer.parseInt(nameLayout.getTag().toString()) == selectedTag) {
            if (ascending) {
                nameOrderImage.setImageResource(R.drawable.ic_up_arrow);
            } else {
                nameOrderImage.setImageResource(R.drawable.ic_down_arrow);
            }

            nameOrderImage.setVisibility(View.VISIBLE);
            // requireContext succeeds here because the fragment is attached while it creates its
            // view.
            nameLayout.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.rounded_selected_sort_option));

        }

        // Indices 1, 2 and 3 pick the name, date and file-type branches of OptionClickListener.
        nameLayout.setOnClickListener(new OptionClickListener(this, 1));


        View dateLayoutView = view.findViewById(R.id.dateConstraintLayout);
        this.dateLayout = (ConstraintLayout) dateLayoutView;

        if (Integer.parseInt(dateLayout.getTag().toString()) == selectedTag) {
            if (ascending) {
                dateOrderImage.setImageResource(R.drawable.ic_up_arrow);
            } else {
                dateOrderImage.setImageResource(R.drawable.ic_down_arrow);
            }

            dateOrderImage.setVisibility(View.VISIBLE);
            dateLayout.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.rounded_selected_sort_option));
        }

        dateLayout.setOnClickListener(new OptionClickListener(this, 2));
        View fileTypeLayoutView = view.findViewById(R.id.fileTypeConstraintLayout);
        this.fileTypeLayout = (ConstraintLayout) fileTypeLayoutView;

        if (Integer.parseInt(fileTypeLayout.getTag().toString()) == selectedTag) {
            if (ascending) {
                fileTypeOrderImage.setImageResource(R.drawable.ic_up_arrow);
            } else {
                fileTypeOrderImage.setImageResource(R.drawable.ic_down_arrow);
            }

            fileTypeOrderImage.setVisibility(View.VISIBLE);
            fileTypeLayout.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.rounded_selected_sort_option));
        }
        fileTypeLayout.setOnClickListener(new OptionClickListener(this, 3));

        return view;

    }


    @Override
    public void onDetach() {
        // Clearing the listener before the super call means any later tap finds null and does
        // nothing, and the fragment no longer references the host.
        listener = null;
        super.onDetach();
    }
}
