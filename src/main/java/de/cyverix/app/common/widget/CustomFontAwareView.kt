package de.cyverix.app.common.widget

import android.content.Context

/** A view that sets the app's font itself when it is created */
interface CustomFontAwareView {
    fun init(context: Context)
}
