package de.cyverix.app.map.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.MaterialShapeDrawable
import de.cyverix.app.common.AppUtils

/** A track group's button of the map options sheet: its image with the favourites count, the track colour bar, title and subtitle */
class TrackVisibilityButton(context: Context) : LinearLayoutCompat(context) {

    val poiButtonImage = ShapeableImageView(context)

    val poiButtonBar = View(context)

    val poiButtonTitle = TextView(context)

    val poiButtonSubtitle = TextView(context)

    /** The number of favourites on the group's tracks, shown over the image */
    val favoritesCircle = TextView(context)

    init {
        orientation = VERTICAL
        isClickable = true
        val frame = ConstraintLayout(context)
        frame.addView(poiButtonImage, ConstraintLayout.LayoutParams(AppUtils.convertDpToPixel(64), AppUtils.convertDpToPixel(48)))
        favoritesCircle.visibility = GONE
        favoritesCircle.gravity = Gravity.CENTER
        favoritesCircle.setTextColor(Color.WHITE)
        favoritesCircle.background = MaterialShapeDrawable().apply {
            setCornerSize(AppUtils.convertDpToPixel(10f))
            setTint(Color.RED)
        }
        frame.addView(favoritesCircle, ConstraintLayout.LayoutParams(AppUtils.convertDpToPixel(20), AppUtils.convertDpToPixel(20)).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        })
        addView(frame)
        addView(poiButtonBar, LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.convertDpToPixel(4)))
        addView(poiButtonTitle)
        addView(poiButtonSubtitle)
    }

    /** The background and frame shapes of [styles] for [active]; [colors] 3/2 colour the texts */
    fun setButtonStyle(styles: Map<String, MaterialShapeDrawable>, active: Boolean, colors: List<String>?) {
        val state = if (active) "active" else "inactive"
        background = styles[state + "Bg"]
        foreground = styles[state + "Fg"]
        if (colors != null) {
            val color = AppUtils.extractColor(colors, if (active) 3 else 2, Color.WHITE)
            poiButtonTitle.setTextColor(color)
            poiButtonSubtitle.setTextColor(color)
        }
    }

    /** Shows [amountFavorites] in the circle over the image */
    fun setFavoritesCircle(amountFavorites: Int) {
        favoritesCircle.text = amountFavorites.toString()
        favoritesCircle.visibility = VISIBLE
    }
}
