/*
 * Lists, for each split that has a time, how long the section since the previous timed split took.
 */
package de.cyverix.app.tracking.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.cyverix.app.audioexperience.LiveDataObserver
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.dom.SplitResultData

/** The time each section between two reached splits took */
class TrackingDiffFragment : TrackingListFragment() {

    companion object {
        @JvmStatic
        fun onSplitResultChanged(fragment: TrackingDiffFragment, data: SplitResultData?) {
            // Seconds at the last timed split; starting at 0 makes the first row the time since
            // the start. With times 0:10:00 and 0:21:30 the seconds are 600 and 1290, so the rows
            // show 600 and 690 seconds, formatted; splits without a time are skipped.
            var previous = 0L
            fragment.showRows(data?.splits.orEmpty().filter { !it.timeStr.isNullOrBlank() }.map { split ->
                val time = seconds(split.timeStr)
                (split.name.orEmpty() to AppUtils.convertSecondsToTimeString(time - previous)).also { previous = time }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        super.onCreateView(inflater, container, savedInstanceState).also {
            loggedInSplitResultData.observe(viewLifecycleOwner, LiveDataObserver(4, this))
        }
}
