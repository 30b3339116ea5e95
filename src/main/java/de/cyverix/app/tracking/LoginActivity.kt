/*
 * Logs a participant in to the meeting's tracking with a code. The login tap reads the trimmed
 * code and fetches a JsonObject through the API client on the IO dispatcher; back on the main
 * thread, a null result shows the error. On success it stores the participant id and the code in
 * the meeting prefs, opens LoginRelayActivity with the display name and finishes.
 */
package de.cyverix.app.tracking

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.map.fragments.ViewClickDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The login to the meeting's tracking with the participant's code */
class LoginActivity : MeetingBaseActivity() {

    companion object {
        /** Logs in with the code entered; the API checks it against the meeting's participants */
        @JvmStatic
        fun onLoginClick(activity: LoginActivity, v: View) {
            // Without a meeting id, the tap does nothing.
            val meetingId = activity.meetingId ?: return
            val code = activity.findViewById<EditText>(R.id.login_code).text.toString().trim()
            activity.lifecycleScope.launch {
                // The coroutine runs in lifecycleScope, so if the screen is destroyed during the
                // request it is cancelled and nothing is stored.
                val login = withContext(Dispatchers.IO) {
                    activity.mikaApplication.fetch<JsonObject>(
                        activity.mikaApplication.component.apiClient().login(meetingId, code), JsonObject::class.java)
                }
                // Any null result shows the error, and a later success hides it again.
                activity.findViewById<TextView>(R.id.login_error).isVisible = login == null
                if (login == null) return@launch
                // id_participant must be present: get returns null for a missing member, and
                // asString on that throws a NullPointerException.
                activity.meetingPrefsRepository.setLogin(meetingId, login["id_participant"].asString, recordLocator = code)
                // display_name may be missing, in which case the safe call passes null.
                activity.startActivity(Intent(activity, LoginRelayActivity::class.java)
                    .putExtra(AppConstants.INTENT_KEY_MODULE_NAME, activity.moduleName)
                    .putExtra(LoginRelayActivity.INTENT_KEY_DISPLAY_NAME, login["display_name"]?.asString))
                // Finishing removes the login from the back stack, so going back from the relay
                // does not return here.
                activity.finish()
            }
        }

        /** Shows or hides where the code is found */
        @JvmStatic
        fun onLoginViewClick(activity: LoginActivity, v: View) {
            // Switches between visible and gone.
            activity.findViewById<View>(R.id.login_help_text).apply { isVisible = !isVisible }
        }

        /** Closes the login */
        @JvmStatic
        fun onLoginDialogClick(activity: AppCompatActivity, v: View) {
            // Takes any AppCompatActivity, not only LoginActivity.
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_login)
        val module = moduleName?.let { meetingConfig?.getModuleByName(it) }
        findViewById<TextView>(R.id.list_title).text = getI18nString(module?.captionTile, moduleName ?: "")
        findViewById<View>(R.id.login_button).setOnClickListener(AudioExperienceClickRouter(8, this))
        findViewById<View>(R.id.login_help).setOnClickListener(ViewClickDispatcher(1, this))
        findViewById<View>(R.id.login_cancel).setOnClickListener(ClickHandlerRouter(10, this))
    }
}
