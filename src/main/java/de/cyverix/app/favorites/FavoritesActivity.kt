package de.cyverix.app.favorites

import android.os.Bundle
import android.widget.TextView
import de.cyverix.app.R
import de.cyverix.app.common.MeetingBaseActivity

/** The favourites of the meeting, titled with its module's caption */
class FavoritesActivity : MeetingBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_list)
        val module = moduleName?.let { meetingConfig?.getModuleByName(it) }
        findViewById<TextView>(R.id.list_title).text = getI18nString(module?.captionTile, moduleName ?: "")
    }
}
