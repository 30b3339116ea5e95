/*
 * A full-width view one dp high, filled with the divider colour from the app resources.
 */
package de.cyverix.app.navigation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import de.cyverix.app.R
import de.cyverix.app.common.AppUtils

/** A thin line between groups of drawer entries */
class NavDivider(context: Context) : View(context) {

    init {
        setBackgroundColor(context.getColor(R.color.colorDivider))
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.convertDpToPixel(1))
    }
}
