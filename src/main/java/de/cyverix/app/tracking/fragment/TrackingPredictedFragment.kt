/*
 * Shows every split: reached ones with their real time, the rest with a time forecast from the
 * average pace up to the last timed split.
 */
package de.cyverix.app.tracking.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.favorites.MultiLiveDataObserver

/** The times at the splits not reached yet, forecast from the pace so far */
class TrackingPredictedFragment : TrackingListFragment() {

    companion object {
        @JvmStatic
        fun onSplitResultChanged(fragment: TrackingPredictedFragment, data: SplitResultData?) {
            val last = data?.lastTimedSplit
            // Average seconds per kilometre at the last timed split: 3000 s at 10 km gives 300, so
            // a split at 20 km is forecast at 6000 s; with no timed split, unreached rows show
            // "-".
            val secondsPerKm = last?.let { seconds(it.timeStr) / it.km }
            fragment.showRows(data?.splits.orEmpty().map { split ->
                split.name.orEmpty() to (split.timeStr
                    ?: secondsPerKm?.let { AppUtils.convertSecondsToTimeString((it * split.km).toLong()) } ?: "-")
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        super.onCreateView(inflater, container, savedInstanceState).also {
            loggedInSplitResultData.observe(viewLifecycleOwner, MultiLiveDataObserver(5, this))
        }
}
