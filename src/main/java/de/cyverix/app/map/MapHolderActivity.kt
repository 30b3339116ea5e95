package de.cyverix.app.map

import android.os.Bundle
import android.widget.TextView
import de.cyverix.app.R
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.MeetingBaseActivity

/** The map of a participant, titled with the participant's name */
class MapHolderActivity : MeetingBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_list)
        val participantId = intent.getStringExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID) ?: return
        splitResultRepository.getSplitResult(participantId).observe(this) {
            findViewById<TextView>(R.id.list_title).text = it?.displayName ?: participantId
        }
    }
}
