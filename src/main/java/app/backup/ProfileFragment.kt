/*
 * Shows the user's profile and settings page: the picture, name, title and phone from AppSettings,
 * the company, a crash-reporting switch, the pin code rows and the app version. Tapping the name,
 * title or phone adds an EditProfileFragment on top, passing it the stored picture. Because that
 * editor is added rather than swapped in, this fragment stays attached and registered on mainBus.
 * A successful ProfileUpdatedEvent therefore rebinds the user info here while the editor pops
 * itself. Two pin layouts are kept so that exactly one is visible: onCreateView and
 * onActivityResult set them from isPinEnabled, and the pin callbacks flip them directly.
 */
package app.backup

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.imageview.ShapeableImageView
import com.fenrilix.procloud.R
import app.settings.AppSettings
import app.responses.ProfileUpdatedEvent
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.squareup.otto.Subscribe
import app.events.dispatch.TargetNames
import app.base.ui.FileBrowserClickListener
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity

class ProfileFragment : Fragment() {

    private lateinit var profilePictureImageView: ShapeableImageView

    private lateinit var fullNameTextView: TextView

    private lateinit var fullNameEditImageView: ImageView

    private lateinit var titleTextView: TextView

    private lateinit var titleEditImageView: ImageView

    private lateinit var phoneTextView: TextView

    private lateinit var phoneEditImageView: ImageView

    private lateinit var reportsTextView: TextView

    private lateinit var crashReportsConstraintLayout: ConstraintLayout

    private lateinit var crashReportsSwitch: SwitchCompat

    private lateinit var activatePincodeTextView: TextView

    private lateinit var changePincodeTextView: TextView

    private lateinit var deactivatePincodeTextView: TextView

    private lateinit var activatedPincodeConstraintLayout: ConstraintLayout

    private lateinit var activatePincodeConstraintLayout: ConstraintLayout

    private lateinit var companyTextView: TextView

    companion object {

        /**
         * Used as the byte offset 0 and, plus one, as index 1 of the split data URI, the same as
         * in EditProfileFragment.
         */
        const val DEFAULT_INDEX = 0
    }

    /**
     * Called from onCreateView and again after each successful profile update. userProfilePicture
     * must have the "prefix,payload" shape, since index 1 of the split is decoded as Base64.
     */
    private fun bindUserInfo() {
        val settings = AppSettings.instance
        if (settings.userProfilePicture?.isNotEmpty() == true) {
            // The part after the comma is the Base64 payload of the data URI
            val encodedImageArray = settings.userProfilePicture?.split(",".toRegex())?.toTypedArray()
            val decodedImage = Base64
                .decode(encodedImageArray?.get(DEFAULT_INDEX + 1), Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(decodedImage, DEFAULT_INDEX, decodedImage.size)
            profilePictureImageView.setImageBitmap(bitmap)
        } else {
            profilePictureImageView.setImageResource(R.drawable.ic_profile_placeholder)
        }
        val me = this
        val firstName = settings.userSettings.getString("USER_FIRST_NAME", null)
        val lastName = settings.userSettings.getString("USER_LAST_NAME", null)
        // Either half being non-empty is enough to show the formatted full name in black with the
        // edit icon. Only when both are missing or empty does the blue "add" prompt appear with
        // the icon hidden.
        if (firstName?.isNotEmpty() == true || lastName?.isNotEmpty() == true) {
            fullNameTextView.text = me.getString(R.string.displayed_first_name, firstName, lastName)
            fullNameTextView.setTextColor(me.resources.getColor(R.color.black))
            fullNameEditImageView.visibility = View.VISIBLE
        } else {
            fullNameTextView.text = me.getString(R.string.add_full_name)
            fullNameTextView.setTextColor(me.resources.getColor(R.color.blue700))
            fullNameEditImageView.visibility = View.GONE
        }
        // Title and phone treat a missing key and an empty value the same way: blue prompt text
        // with the edit icon gone.
        settings.userSettings.getString("USER_TITLE", null)?.let {
            if (it.isNotEmpty()) {
                titleTextView.text = it
                titleTextView.setTextColor(me.resources.getColor(R.color.black))
                titleEditImageView.visibility = View.VISIBLE
            } else {
                titleTextView.text = me.getString(R.string.add_title)
                titleTextView.setTextColor(me.resources.getColor(R.color.blue700))
                titleEditImageView.visibility = View.GONE
            }
        } ?: run {
            titleTextView.text = me.getString(R.string.add_title)
            titleTextView.setTextColor(me.resources.getColor(R.color.blue700))
            titleEditImageView.visibility = View.GONE
        }
        settings.userSettings.getString("USER_TELEPHONE", null)?.let {
            if (it.isNotEmpty()) {
                phoneTextView.text = it
                phoneTextView.setTextColor(me.resources.getColor(R.color.black))
                phoneEditImageView.visibility = View.VISIBLE
            } else {
                phoneTextView.text = me.getString(R.string.add_phone)
                phoneTextView.setTextColor(me.resources.getColor(R.color.blue700))
                phoneEditImageView.visibility = View.GONE
            }
        } ?: run {
            phoneTextView.text = me.getString(R.string.add_phone)
            phoneTextView.setTextColor(me.resources.getColor(R.color.blue700))
            phoneEditImageView.visibility = View.GONE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered from attach to detach, not only while the view exists, so updates still
        // arrive while the editor covers this page.
        ServiceGlobals.mainBus.register(this)
    }

    override fun onDetach() {
        ServiceGlobals.mainBus.unregister(this)
        super.onDetach()
    }

    /** A saved profile shows here when the editor on top of this page closes. */
    @Subscribe
    fun onProfileUpdated(evt: ProfileUpdatedEvent) {
        // Errors are ignored here because the editor shows its own error popup and keeps the
        // user's input.
        if (evt.error == null) bindUserInfo()
    }

    @Suppress("unused")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val settings = AppSettings.instance
        val pinEnabled = settings.isPinEnabled
        // Only these two request codes resync the pin rows. Both rows are recomputed from a fresh
        // read of isPinEnabled, so one is VISIBLE and the other GONE.
        if (requestCode == 128 ||
            requestCode == 749) {
            activatedPincodeConstraintLayout.visibility = if (pinEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }
            activatePincodeConstraintLayout.visibility = if (pinEnabled) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    /**
     * Shared by the name, title and phone tap areas. The edit screen opens with the stored
     * picture, so a save that does not touch the picture keeps it.
     */
    private val tapListener = View.OnClickListener {
        // parentFragmentManager is read when the tap happens, not when the property is initialised
        // during construction, before any manager is attached.
        parentFragmentManager.beginTransaction().run {
            setCustomAnimations(
                R.anim.fade_in,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.fade_out
            )
            // add() keeps this fragment under the editor. The editor starts with the stored
            // picture, so a save that leaves the picture alone does not drop it.
            add(R.id.settingsFragmentContainer, EditProfileFragment(encodedImage = AppSettings.instance.userProfilePicture))
            addToBackStack(null)
        }.commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_profile, container, false)
        val settings = AppSettings.instance
        profilePictureImageView = rootView.findViewById(R.id.profilePictureImageView)
        (activity as? FileBrowserActivity)?.let { profilePictureImageView.setOnClickListener(FileBrowserClickListener(it, 5)) }
        fullNameTextView = rootView.findViewById(R.id.fullNameValueTextView)
        fullNameEditImageView = rootView.findViewById(R.id.fullNameEditImageView)
        rootView.findViewById<ConstraintLayout>(R.id.fullNameTapArea).apply {
            setOnClickListener(tapListener)
        }
        titleTextView = rootView.findViewById(R.id.titleValueTextView)
        titleEditImageView = rootView.findViewById(R.id.titleEditImageView)
        rootView.findViewById<ConstraintLayout>(R.id.titleTapArea).apply {
            setOnClickListener(tapListener)
        }
        phoneTextView = rootView.findViewById(R.id.phoneValueTextView)
        phoneEditImageView = rootView.findViewById(R.id.phoneEditImageView)
        rootView.findViewById<ConstraintLayout>(R.id.phoneTapArea).apply {
            setOnClickListener(tapListener)
        }
        reportsTextView = rootView.findViewById(R.id.reportsTextView)
        crashReportsConstraintLayout = rootView.findViewById(R.id.crashReportsConstraintLayout)
        crashReportsSwitch = rootView.findViewById(R.id.reportsSwitch)
        changePincodeTextView = rootView.findViewById(R.id.changePincodeTextView)
        deactivatePincodeTextView = rootView.findViewById(R.id.deactivatePincodeTextView)
        activatedPincodeConstraintLayout = rootView.findViewById(R.id.activatedPincodeConstraintLayout)
        activatePincodeConstraintLayout = rootView.findViewById(R.id.activatePincodeConstraintLayout)
        activatePincodeTextView = rootView.findViewById(R.id.activatePincodeTextView)
        companyTextView = rootView.findViewById(R.id.companyValueTextField)
        bindUserInfo()
        // let runs even for a null value because there is no ?. before it. TextView treats null
        // text as empty, so a missing company shows as blank.
        settings.userSettings.getString("USER_COMPANY", null).let { value ->
            companyTextView.text = value
        }
        // Crash reporting settings are only shown for the businessdrive target
        val businessDrive = TargetNames.businessTargets.contains("businessdrive")
        if (businessDrive) {
            // The switch starts from IS_CRASH_REPORTING_ENABLED, which defaults to false. The
            // listener is attached only after isChecked is set, so this initial state does not
            // trigger it.
            crashReportsSwitch.isChecked = settings.crashReportPreferences
                .getBoolean("IS_CRASH_REPORTING_ENABLED", false)
            val clickListener = BackupCheckListener(settings, 2)
            crashReportsSwitch.setOnCheckedChangeListener(clickListener)
        } else {
            reportsTextView.visibility = View.GONE
            crashReportsConstraintLayout.visibility = View.GONE
        }
        // Set up pincode texts and visible constraints
        val pinEnabled = settings.isPinEnabled
        // Pin actions only act when the host is FileBrowserActivity, and otherwise the tap does nothing.
        // Each callback flips both rows together so they never show at once.
        activatePincodeTextView.setOnClickListener {
            val act = activity
            if (act is FileBrowserActivity) {
                act.showCreatePinScreen {
                    activatedPincodeConstraintLayout.visibility = View.VISIBLE
                    activatePincodeConstraintLayout.visibility = View.GONE
                    act.setPinDisabled(false)
                }
            }
        }
        // isPinEnabled is read once here. Later changes come from the pin callbacks, which set
        // visibility directly without rereading the setting.
        activatedPincodeConstraintLayout.visibility = if (pinEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }
        activatePincodeConstraintLayout.visibility = if (pinEnabled) {
            View.GONE
        } else {
            View.VISIBLE
        }
        changePincodeTextView.setOnClickListener {
            val act = activity
            if (act is FileBrowserActivity) {
                act.showChangePinScreen {
                    activatedPincodeConstraintLayout.visibility = View.VISIBLE
                    activatePincodeConstraintLayout.visibility = View.GONE
                    act.setPinDisabled(false)
                }
            }
        }
        deactivatePincodeTextView.setOnClickListener {
            val act = activity
            if (act is FileBrowserActivity) {
                act.disablePin {
                    activatedPincodeConstraintLayout.visibility = View.GONE
                    activatePincodeConstraintLayout.visibility = View.VISIBLE
                    act.setPinDisabled(true)
                }
            }
        }
        rootView.findViewById<TextView>(R.id.appVersionValueTextField).apply {
            text = try {
                // Falls back to "0.0" both when versionName is null and when the package lookup
                // throws NameNotFoundException.
                requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0).versionName ?: "0.0"
            } catch (ex: PackageManager.NameNotFoundException) {
                ex.printStackTrace()
                "0.0"
            }
        }
        return rootView
    }
}
