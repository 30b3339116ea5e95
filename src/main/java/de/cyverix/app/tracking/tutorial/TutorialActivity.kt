/*
 * Shows the tutorial in a pager, one page per entry of a string array. When the user finishes or
 * skips, it turns the tutorial off for this meeting and opens the tracking screen in its place.
 */
package de.cyverix.app.tracking.tutorial

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import de.cyverix.app.R
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.tracking.TrackingActivity

/** The tutorial of the tracking, page by page; shown until it is finished or skipped once */
class TutorialActivity : MeetingBaseActivity() {

    lateinit var pager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_tutorial)
        val pages = resources.getStringArray(R.array.tutorial_pages)
        pager = findViewById(R.id.tutorial_pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = pages.size

            // Each page gets its position and the page count, so it can tell whether it is the
            // last.
            override fun createFragment(position: Int): Fragment = TutorialPagerFragment.newInstance(position, pages.size)
        }
    }

    /** Turns the tutorial off for this meeting and opens the tracking */
    fun finishTutorial() {
        // Needs a meeting id; the !! throws without one.
        meetingPrefsRepository.disableTutorial(meetingId!!)
        startActivity(Intent(this, TrackingActivity::class.java)
            .putExtra(AppConstants.INTENT_KEY_MODULE_NAME, moduleName)
            .putExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID, loginId))
        // Finishing takes the tutorial off the back stack, so going back from tracking does not
        // return to it.
        finish()
    }
}
