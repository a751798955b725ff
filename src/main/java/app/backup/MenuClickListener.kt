/*
 * Handles a tap on a main-menu entry, choosing the action by the index fixed at construction.
 * Indexes 0, 1 and 2 replace the owning MainFragment's content with the profile, general settings
 * and backup screens, and any other index asks to log out. The logout popup appears only while the
 * active network reports a connection; offline, a short toast is shown instead.
 */
package app.backup

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Toast
import app.base.ui.LogoutPopupFragment
import com.fenrilix.procloud.R

class MenuClickListener(val owner: MainFragment, val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (index) {
            0 -> {
                owner.replaceFragment(ProfileFragment())
            }
            1 -> {
                owner.replaceFragment(GeneralSettingsFragment())
            }
            2 -> {
                owner.replaceFragment(BackupFragment())
            }
            else -> {
                val connectivityMgr = owner.requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityMgr.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnected) {
                    val transaction = owner.parentFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    // The popup is added over the current screen rather than replacing it, and it
                    // goes on the back stack so Back removes it.
                    transaction.add(R.id.popupFragmentContainer, LogoutPopupFragment())
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    Toast.makeText(owner.requireActivity(), R.string.logging_out_while_offline_isn_t_possible, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
