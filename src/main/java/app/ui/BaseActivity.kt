/*
 * Base activity that registers itself as the application's current activity while resumed and
 * shows or hides the status bar according to orientation. onResume sets the registration. onPause
 * and onDestroy clear it, but only if this activity is still the registered one. The system bars
 * are set when the activity is created and again on each configuration change.
 */
package app.ui

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import com.fenrilix.clouddrive.CloudDriveApplication
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    var app: CloudDriveApplication? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateSystemBars(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This cast throws ClassCastException if the application context is not a
        // CloudDriveApplication.
        app = applicationContext as CloudDriveApplication
        updateSystemBars(resources.configuration)
    }

    override fun onDestroy() {
        unregisterFromApp()
        super.onDestroy()
    }

    override fun onPause() {
        unregisterFromApp()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // register
        if (app != null) {
            app!!.currentActivity = this
        }
    }

    fun unregisterFromApp() {
        // The identity check keeps another activity's registration intact. onDestroy can run after
        // a different activity has already registered in its onResume, and clearing
        // unconditionally would erase that registration.
        if (this == app?.currentActivity) {
            app?.currentActivity = null
        }
    }

    fun updateSystemBars(configuration: Configuration) {
        // Landscape hides the status bar, and every other orientation shows it. API level 30 and
        // above uses the insets controller, while older releases set systemUiVisibility flags.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(WindowInsets.Type.statusBars())
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.show(WindowInsets.Type.statusBars())
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }
}
