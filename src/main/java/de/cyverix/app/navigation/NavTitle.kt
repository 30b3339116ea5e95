/*
 * Builds the large, bold text view that heads the navigation drawer. Set the context and text on a
 * Builder, then call build; build throws an uninitialised-lateinit error if no context was set.
 */
package de.cyverix.app.navigation

import android.content.Context
import android.graphics.Typeface
import android.view.View
import de.cyverix.app.common.widget.MikaTextView

/** The title on top of the navigation drawer */
object NavTitle {

    class Builder {
        private lateinit var context: Context
        private var text: String = ""

        fun context(context: Context) = apply { this.context = context }

        fun text(text: String) = apply { this.text = text }

        fun build(): View = MikaTextView(context).apply {
            text = this@Builder.text
            textSize = MikaTextView.SIZE_SP_LARGE.toFloat()
            // Keeps the view's current typeface family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
        }
    }
}
