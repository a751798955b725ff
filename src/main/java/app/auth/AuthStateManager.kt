package app.auth

import android.content.Context
import android.content.SharedPreferences
import net.openid.appauth.AuthState
import org.json.JSONException
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps the OpenID AuthState of the signed-in user in its own preference file, so that tokens
 * survive a restart. One instance serves the whole process.
 */
class AuthStateManager private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    private val state = AtomicReference<AuthState>()

    /** The stored state, or a new unauthorized one when nothing is stored. */
    fun getCurrent(): AuthState {
        state.get()?.let { return it }
        val stored = prefs.getString(KEY_STATE, null)?.let {
            try {
                AuthState.jsonDeserialize(it)
            } catch (e: JSONException) {
                null
            }
        } ?: AuthState()
        return if (state.compareAndSet(null, stored)) stored else state.get()
    }

    /** Stores state and makes it the current one. */
    fun replace(state: AuthState): AuthState {
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply()
        this.state.set(state)
        return state
    }

    companion object {
        private const val STORE_NAME = "AuthState"
        private const val KEY_STATE = "state"

        @Volatile
        private var manager: AuthStateManager? = null

        @JvmStatic
        fun getInstance(context: Context): AuthStateManager =
            manager ?: synchronized(this) {
                manager ?: AuthStateManager(context.applicationContext).also { manager = it }
            }
    }
}
