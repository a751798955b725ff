/*
 * Lets the user edit the profile picture, first name, last name, title and phone. The picture
 * comes in as a data URI through the constructor, and the text fields are filled from
 * AppSettings.userSettings. selectedBitmap and encodedImage hold the same picture: bindProfile
 * fills both from the URI, and setProfilePicture replaces both together. onCreateView must find
 * every view before bindProfile or setProfilePicture runs. Between onAttach and onDetach the
 * fragment is registered on mainBus, so a ProfileUpdatedEvent hides the progress layout and then
 * either stacks an error popup or pops the back stack.
 */
package app.backup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.imageview.ShapeableImageView
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.procloud.R
import java.io.ByteArrayOutputStream
import com.squareup.otto.Subscribe
import app.settings.AppSettings
import app.ui.CancelClickListener
import app.ui.files.ProfileErrorFragment
import app.responses.ProfileUpdatedEvent
import app.base.ui.FileBrowserClickListener
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity

/**
 * encodedImage is expected to be a "data:image/jpeg;base64,<payload>" string like toDataUri
 * builds. Null or empty means no picture.
 */
class EditProfileFragment(
    var encodedImage: String?
) : Fragment() {

    companion object {

        /**
         * Serves two uses: 0 as the byte offset for decodeByteArray, and 0 + 1 = 1 as the index of
         * the Base64 payload after splitting the URI on its comma.
         */
        private const val DEFAULT_INDEX = 0
    }

    private lateinit var profilePictureImageView: ShapeableImageView

    private lateinit var uploadPictureTextView: TextView

    /**
     * These editors are public and lateinit, and they are assigned only in onCreateView. Reading
     * any of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var firstNameEditText: EditText

    lateinit var lastNameEditText: EditText

    lateinit var titleEditText: EditText

    lateinit var phoneEditText: EditText

    /**
     * Hidden again by every ProfileUpdatedEvent, whether or not the event carries an error.
     */
    lateinit var progressConstraintLayout: ConstraintLayout

    /**
     * Holds the picture currently shown, or null while the placeholder is shown. bindProfile sets
     * it from encodedImage and setProfilePicture sets it directly.
     */
    @JvmField var selectedBitmap: Bitmap? = null

    /**
     * Set by the host when the user picks or takes a picture; the save click encodes selectedBitmap
     * only while this is non-empty.
     */
    @JvmField var selectedImagePath: String? = null

    /**
     * Compresses to JPEG at quality 100. Base64.DEFAULT wraps the output with line breaks, which
     * the DEFAULT decode in bindProfile accepts. The Base64 alphabet has no comma, so the result
     * holds exactly one comma, after the prefix; splitting it gives ["data:image/jpeg;base64",
     * payload].
     */
    private fun Bitmap.toDataUri(): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        val encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)
        return "data:image/jpeg;base64,$encoded"
    }

    /**
     * Public entry point to the private toDataUri extension, with the same output.
     */
    fun encodeBitmap(bitmap: Bitmap): String = bitmap.toDataUri()

    /**
     * Runs once from onCreateView, after every lateinit view is assigned. It shows the constructor
     * picture or the placeholder, then copies the four stored profile strings into the editors.
     */
    private fun bindProfile() {
        val settings = AppSettings.instance
        if (encodedImage?.isNotEmpty() == true) {
            // The part after the comma is the Base64 payload of the data URI
            val encodedImageArray = encodedImage?.split(",".toRegex())?.toTypedArray()
            // Requires a comma in encodedImage. A string without one splits into a single element,
            // and get(1) then throws.
            val decodedImage = Base64
                .decode(encodedImageArray?.get(DEFAULT_INDEX + 1), Base64.DEFAULT)
            // Offset 0 and the full length decode the whole payload. decodeByteArray returns null
            // for bytes it cannot read, which leaves selectedBitmap null as well.
            val bitmap = BitmapFactory.decodeByteArray(decodedImage, DEFAULT_INDEX, decodedImage.size)
            profilePictureImageView.setImageBitmap(bitmap)
            // The label text depends on whether a picture is present: "update" when one is, "add"
            // when one is not.
            uploadPictureTextView.text = getString(R.string.update_picture)
            selectedBitmap = bitmap
        } else {
            profilePictureImageView.setImageResource(R.drawable.ic_profile_placeholder)
            uploadPictureTextView.text = getString(R.string.add_picture)
            selectedBitmap = null
        }
        // Each of the four fields follows the same rule: only a non-empty stored value is shown,
        // and a missing or empty key both clear the editor. ProfileFragment reads the same keys.
        settings.userSettings.getString("USER_FIRST_NAME", null)?.let {
            if (it.isNotEmpty()) {
                firstNameEditText.setText(it)
            } else firstNameEditText.setText(null)
        } ?: run {
            firstNameEditText.setText(null)
        }
        settings.userSettings.getString("USER_LAST_NAME", null)?.let {
            if (it.isNotEmpty()) {
                lastNameEditText.setText(it)
            } else lastNameEditText.setText(null)
        } ?: run {
            lastNameEditText.setText(null)
        }
        settings.userSettings.getString("USER_TITLE", null)?.let {
            if (it.isNotEmpty()) {
                titleEditText.setText(it)
            } else titleEditText.setText(null)
        } ?: run {
            titleEditText.setText(null)
        }
        settings.userSettings.getString("USER_TELEPHONE", null)?.let {
            if (it.isNotEmpty()) {
                phoneEditText.setText(it)
            } else phoneEditText.setText(null)
        } ?: run {
            phoneEditText.setText(null)
        }
        // The listener receives the string held at binding time; setProfilePicture sets it anew.
        uploadPictureTextView.setOnClickListener(CancelClickListener(encodedImage))
    }

    /**
     * Keeps selectedBitmap and encodedImage in step, and a null bitmap clears both and shows the
     * placeholder, as for a profile without a picture. The image view is lateinit, so this must
     * not run before onCreateView.
     */
    fun setProfilePicture(bitmap: Bitmap?) {
        selectedBitmap = bitmap
        // Re-encodes at JPEG quality 100, so encodedImage becomes a new data URI rather than the
        // string passed to the constructor.
        encodedImage = bitmap?.toDataUri()
        if (bitmap != null) profilePictureImageView.setImageBitmap(bitmap) else profilePictureImageView.setImageResource(R.drawable.ic_profile_placeholder)
        uploadPictureTextView.text = getString(if (bitmap != null) R.string.update_picture else R.string.add_picture)
        uploadPictureTextView.setOnClickListener(CancelClickListener(encodedImage))
    }

    /**
     * Paired with the unregister call in onDetach. onUpdateUserProfileResponse has no direct callers and
     * is reached through mainBus.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        ServiceGlobals.mainBus.register(this@EditProfileFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false)
        profilePictureImageView = rootView.findViewById(R.id.profilePictureImageView)
        uploadPictureTextView = rootView.findViewById(R.id.uploadPictureTextView)
        firstNameEditText = rootView.findViewById(R.id.firstNameEditText)
        lastNameEditText = rootView.findViewById(R.id.lastNameEditText)
        titleEditText = rootView.findViewById(R.id.titleEditText)
        phoneEditText = rootView.findViewById(R.id.phoneEditText)
        progressConstraintLayout = rootView.findViewById(R.id.progressConstraintLayout)
        (activity as? FileBrowserActivity)?.let { rootView.findViewById<View>(R.id.saveTextView).setOnClickListener(FileBrowserClickListener(it, 4)) }
        // Must come after all the findViewById calls, because bindProfile writes to the lateinit
        // views.
        bindProfile()
        return rootView
    }

    override fun onDetach() {
        // Unregisters before super.onDetach, which mirrors the register that follows
        // super.onAttach.
        ServiceGlobals.mainBus.unregister(this@EditProfileFragment)
        super.onDetach()
    }

    @Subscribe
    @Suppress("UNUSED")
    fun onUpdateUserProfileResponse(evt: ProfileUpdatedEvent) {
        progressConstraintLayout.visibility = View.GONE
        if (evt.error != null) {
            val fragmentManager = parentFragmentManager
            val transaction = fragmentManager.beginTransaction()
            // The four animations are enter, exit, popEnter and popExit, so the popup fades both
            // on show and on back.
            transaction.setCustomAnimations(
                R.anim.fade_in,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.fade_out
            )
            transaction.add(
                R.id.popupFragmentContainer,
                ProfileErrorFragment(
                    errorTitle = getString(R.string.there_was_an_error_updating_your_profile),
                    errorMessage = getString(R.string.the_profile_information_you_have_entered_is_not_valid_please_fill_in_with_correct_information)
                )
            )
            transaction.addToBackStack(null)
            transaction.commit()
        } else {
            parentFragmentManager.popBackStack()
        }
    }
}
