/*
 * Serves many of the file browser activity's buttons through one listener class, with a type id
 * that picks the action. Types 0, 7, 8 and the default request storage or camera permission, each
 * with its own request code. Types 1 and 2 act on the current selection, 3 steps back out of a
 * screen, 4 and 5 drive the profile editor, and 6 advances the queued snackbars. The branches read
 * and write state held on the activity, such as itemsToDelete, tabViewPager and snackbarQueue, as
 * well as the shared FolderStack and AppSettings.instance.
 */
package app.base.ui;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.backup.EditProfileFragment;
import app.model.sync.FileEntry;
import app.settings.AppSettings;
import app.ui.files.ConfirmationPopupFragment;
import com.google.android.material.snackbar.Snackbar;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.procloud.R;
import com.squareup.otto.Bus;
import androidx.core.app.ActivityCompat;
import user.json.UserProfile;

import java.lang.ref.WeakReference;
import java.util.List;

public final class FileBrowserClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch. Values above 8 or below 0 run the default branch, which requests
     * the camera permission with code 69.
     */
    public final int type;
    public final FileBrowserActivity activity;

    public FileBrowserClickListener(FileBrowserActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                FileBrowserActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The code 83 is returned with the permission result, so the activity can tell
                // this request apart from the other storage request, which uses 76.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 83);
                return;
            }
            case 1: {
                FileBrowserActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                List<FileEntry> selected = activity.getSelectedItems();
                // A null selection means there is nothing to act on, so the click is ignored. An
                // empty list is still passed on.
                if (selected != null) {
                    activity.handleSelection(selected);
                }
                return;
            }
            case 2: {
                FileBrowserActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                List<FileEntry> selected = activity.getSelectedItems();
                if (selected != null) {
                    // The selection is stored on the activity so that the confirmation popup's
                    // answer can act on it later. No deletion happens in this branch.
                    activity.itemsToDelete = selected;
                    String message = activity.getString(R.string.are_you_sure_you_want_to_delete_the_selected_items);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.are_y\u2026elete_the_selected_items)");
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    final androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // The fade animations play both when the popup is added and when it is popped
                    // off the back stack.
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                    Boolean multiple = Boolean.TRUE;
                    // The tag lets other code find this particular popup by name through the
                    // fragment manager.
                    transaction.add(R.id.popupFragmentContainer, new ConfirmationPopupFragment(message, multiple),
                            "TAG_FRAGMENT_MULTIPLE_DELETE_CONFIRMATION");
                    // Putting the popup on the back stack lets the back button or a popBackStack
                    // call remove it.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                return;
            }
            case 3: {
                FileBrowserActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                ViewPager2 tabViewPager = activity.tabViewPager;
                // A null tabViewPager means the activity has not set it up yet. The Kotlin helper
                // throws UninitializedPropertyAccessException, so the throw null after it is never
                // reached.
                if (tabViewPager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tabViewPager");
                    throw null;
                }
                // Leaving a folder on the first tab also drops it from the folder stack
                if (tabViewPager.getCurrentItem() == 0 && activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FileBrowserActivity.BrowserFragment) {
                    // The empty check avoids the EmptyStackException that Stack.pop throws on an
                    // empty stack.
                    if (!FolderStack.folderStack.empty()) {
                        FolderStack.folderStack.pop();
                    }
                }
                // Pops the fragment back stack on every tab. On tabs other than the first,
                // FolderStack is left unchanged.
                activity.getSupportFragmentManager().popBackStack();
                return;
            }
            case 4: {
                androidx.fragment.app.FragmentActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.settingsFragmentContainer);
                EditProfileFragment profileFragment;
                // The click does nothing unless the profile editor is the fragment currently in
                // the settings container.
                if (fragment instanceof EditProfileFragment) {
                    profileFragment = (EditProfileFragment) fragment;
                } else {
                    profileFragment = null;
                }
                if (profileFragment != null) {
                    ViewGroup progressLayout = profileFragment.progressConstraintLayout;
                    if (progressLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("progressConstraintLayout");
                        throw null;
                    }
                    // Shows the progress overlay. Nothing in this branch hides it again.
                    progressLayout.setVisibility(View.VISIBLE);
                    // The update is posted as a UserProfile event on the shared Otto bus instead
                    // of being called directly, so whichever subscribers are registered handle it.
                    Bus eventBus = ServiceGlobals.mainBus;
                    EditText firstNameEditText = profileFragment.firstNameEditText;
                    if (firstNameEditText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("firstNameEditText");
                        throw null;
                    }
                    String firstNameText = firstNameEditText.getText().toString();
                    // An empty field is sent as null instead of an empty string: typed text passes
                    // through as it is, and a cleared field becomes null. Last name, title and
                    // phone follow the same rule.
                    String firstName = firstNameText.length() == 0 ? null : firstNameText;
                    EditText lastNameEditText = profileFragment.lastNameEditText;
                    if (lastNameEditText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("lastNameEditText");
                        throw null;
                    }
                    String lastNameText = lastNameEditText.getText().toString();
                    String lastName = lastNameText.length() == 0 ? null : lastNameText;
                    String imagePath = profileFragment.selectedImagePath;
                    String encodedImage;
                    // A picked picture is encoded; otherwise the editor's picture goes as it is (the
                    // stored one, or null after removal). This assumes selectedBitmap was set
                    // together with the path.
                    if (imagePath != null && imagePath.length() > 0) {
                        Bitmap bitmap = profileFragment.selectedBitmap;
                        Intrinsics.checkNotNull(bitmap);
                        encodedImage = profileFragment.encodeBitmap(bitmap);
                    } else {
                        encodedImage = profileFragment.getEncodedImage();
                    }
                    EditText titleEditText = profileFragment.titleEditText;
                    if (titleEditText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("titleEditText");
                        throw null;
                    }
                    String titleText = titleEditText.getText().toString();
                    String title = titleText.length() == 0 ? null : titleText;
                    EditText phoneEditText = profileFragment.phoneEditText;
                    if (phoneEditText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("phoneEditText");
                        throw null;
                    }
                    String phoneText = phoneEditText.getText().toString();
                    String phone = phoneText.length() == 0 ? null : phoneText;
                    AppSettings settings = AppSettings.instance;
                    // AppSettings.instance must be set before this click. Otherwise the Kotlin
                    // helper throws UninitializedPropertyAccessException.
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("instance");
                        throw null;
                    }
                    // The stored user mail serves as the user id of the posted profile.
                    String userId = settings.getUserMail();
                    // The argument order is user id, first name, last name, encoded image, title,
                    // phone.
                    eventBus.post(new UserProfile(userId, firstName, lastName, encodedImage, title, phone));
                }
                return;
            }
            case 5: {
                androidx.fragment.app.FragmentActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                AppSettings settings = AppSettings.instance;
                if (settings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("instance");
                    throw null;
                }
                String profilePicture = settings.getUserProfilePicture();
                // The editor opens with the stored profile picture.
                EditProfileFragment profileFragment = new EditProfileFragment(profilePicture);
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                final androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                // slide_left plays when the editor is added and slide_right when it is popped.
                // wait_anim fills the other two animation slots.
                transaction.setCustomAnimations(R.anim.slide_left, R.anim.wait_anim, R.anim.wait_anim, R.anim.slide_right);
                transaction.add(R.id.settingsFragmentContainer, profileFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return;
            }
            case 6: {
                FileBrowserActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Removes the snackbar at the head of the queue, then shows the next one, so
                // queued snackbars appear one at a time in arrival order.
                activity.snackbarQueue.poll();
                WeakReference<Snackbar> reference = activity.snackbarQueue.peek();
                // A null reference (empty queue) or a null from get (a snackbar already garbage
                // collected) ends the chain silently.
                if (reference != null) {
                    Snackbar snackbar = reference.get();
                    if (snackbar != null) {
                        snackbar.show();
                    }
                }
                return;
            }
            case 7: {
                FileBrowserActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Requests the same storage permission as type 0 but with code 76, so the
                // activity's result handler can route it differently.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 76);
                return;
            }
            case 8: {
                FileBrowserActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Requests the camera permission with code 75. The default branch requests the
                // same permission with code 69.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 75);
                return;
            }
            default: {
                FileBrowserActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 69);
                return;
            }
        }
    }
}
