/*
 * Builds drawer entries as horizontal rows: a text label that takes the free width, and an
 * optional icon loaded asynchronously with Picasso. The setters return the builder for chaining,
 * and context must be set before build, because it is a lateinit property.
 */
package de.cyverix.app.navigation

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.squareup.picasso.Picasso
import de.cyverix.app.R
import de.cyverix.app.common.widget.MikaTextView

/** An entry of the navigation drawer: its text and icon, clickable */
object NavItem {

    class Builder {
        private lateinit var context: Context
        private var text: String = ""
        private var onClickListener: View.OnClickListener? = null
        private var iconUrl: String? = null
        private var showAfterText = false

        fun context(context: Context) = apply { this.context = context }

        fun text(text: String) = apply { this.text = text }

        fun onClickListener(onClickListener: View.OnClickListener?) = apply { this.onClickListener = onClickListener }

        fun iconUrl(iconUrl: String?) = apply { this.iconUrl = iconUrl }

        /** Puts the icon after the text instead of before it */
        fun showAfterText(showAfterText: Boolean) = apply { this.showAfterText = showAfterText }

        fun build(): View {
            val item = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setOnClickListener(onClickListener)
            }
            val label = MikaTextView(context).apply {
                text = this@Builder.text
                textSize = MikaTextView.SIZE_SP_MEDIUM.toFloat()
            }
            // A weight of 1 with zero width makes the label fill the space the icon leaves.
            item.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // A null or blank URL gives an entry with text only.
            if (!iconUrl.isNullOrBlank()) {
                val size = context.resources.getDimensionPixelSize(R.dimen.nav_icon_size)
                val icon = ImageView(context)
                // Index 1 places the icon after the label and index 0 before it.
                item.addView(icon, if (showAfterText) 1 else 0, LinearLayout.LayoutParams(size, size))
                Picasso.with(context).load(iconUrl).into(icon)
            }
            return item
        }
    }
}
