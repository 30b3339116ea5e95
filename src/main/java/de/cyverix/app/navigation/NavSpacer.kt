/*
 * A full-width empty view 16 dp high, used only for vertical room.
 */
package de.cyverix.app.navigation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import de.cyverix.app.common.AppUtils

/** Empty room below a divider */
class NavSpacer(context: Context) : View(context) {

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.convertDpToPixel(16))
    }
}
