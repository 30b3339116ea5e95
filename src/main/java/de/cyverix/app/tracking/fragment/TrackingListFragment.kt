/*
 * Base for the tracking lists: inflates a shared layout and fills it with one text row per name
 * and value pair.
 */
package de.cyverix.app.tracking.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import de.cyverix.app.R

/** A tracking part that shows its values as rows of name and value */
open class TrackingListFragment : TrackingBaseFragment() {

    /**
     * seconds multiplies the total by 60 before adding each colon part: "1:02:03" gives
     * (1*60+2)*60+3 = 3723; a part that is not a number counts as 0, and a null time gives 0.
     */
    companion object {
        /** The seconds of an "H:MM:SS" time */
        fun seconds(time: String?): Long =
            time.orEmpty().split(":").fold(0L) { seconds, part -> seconds * 60 + (part.toLongOrNull() ?: 0) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tracking_list, container, false)

    fun showRows(rows: List<Pair<String, String>>) {
        // Before the view exists, or if its root is not a LinearLayout, the rows are dropped;
        // otherwise the old rows are removed, so each call replaces the list.
        val list = view as? LinearLayout ?: return
        list.removeAllViews()
        for ((name, value) in rows) {
            list.addView(TextView(context).apply { text = "$name   $value"; textSize = 18f })
        }
    }
}
