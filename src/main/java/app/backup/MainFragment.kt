package app.backup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenrilix.procloud.R

/**
 * Settings menu. Its rows open the profile (0), the general settings page (1) and the backup page
 * (2); the last row logs out (3) through MenuClickListener.
 */
class MainFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings_menu, container, false)
        view.findViewById<View>(R.id.profileConstraintLayout).setOnClickListener(MenuClickListener(this, 0))
        view.findViewById<View>(R.id.generalSettingsConstraintLayout).setOnClickListener(MenuClickListener(this, 1))
        view.findViewById<View>(R.id.backupConstraintLayout).setOnClickListener(MenuClickListener(this, 2))
        view.findViewById<View>(R.id.logoutConstraintLayout).setOnClickListener(MenuClickListener(this, 3))
        return view
    }

    /**
     * Slides a settings page in over the menu; Back returns to the menu.
     */
    fun replaceFragment(fragment: Fragment) {
        val transaction = parentFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_left, R.anim.wait_anim, R.anim.wait_anim, R.anim.slide_right)
        transaction.add(R.id.settingsFragmentContainer, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }
}
