/*
 * Lists every split of the participant with its time, refreshed when the split result changes.
 */
package de.cyverix.app.tracking.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.map.SwitchObserver

/** The participant's splits with the times reached */
class TrackingSplitsFragment : TrackingListFragment() {

    companion object {
        @JvmStatic
        fun onSplitResultDataChanged(fragment: TrackingSplitsFragment, data: SplitResultData?) {
            // A split with no name shows its key, and one without a time shows "-".
            fragment.showRows(data?.splits.orEmpty().map { (it.name ?: it.key) to (it.timeStr ?: "-") })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        super.onCreateView(inflater, container, savedInstanceState).also {
            loggedInSplitResultData.observe(viewLifecycleOwner, SwitchObserver(1, this))
        }
}
