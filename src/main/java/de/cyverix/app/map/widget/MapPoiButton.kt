package de.cyverix.app.map.widget

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.MaterialShapeDrawable
import de.cyverix.app.common.AppUtils

/** A button of the map options sheet: an icon above its caption, styled active or inactive */
class MapPoiButton(context: Context) : LinearLayoutCompat(context) {

    val poiButtonImage = ShapeableImageView(context)

    val poiButtonText = TextView(context)

    init {
        orientation = VERTICAL
        isClickable = true
        val pad = AppUtils.convertDpToPixel(6)
        setPadding(pad, pad, pad, pad)
        addView(poiButtonImage, LayoutParams(AppUtils.convertDpToPixel(48), AppUtils.convertDpToPixel(48)))
        addView(poiButtonText)
    }

    /** The background and frame shapes of [styles] ("activeBg", "inactiveFg", ...) for [active]; [colors] 3/2 colour the caption */
    fun setButtonStyle(styles: Map<String, MaterialShapeDrawable>, active: Boolean, colors: List<String>?) {
        val state = if (active) "active" else "inactive"
        background = styles[state + "Bg"]
        foreground = styles[state + "Fg"]
        if (colors != null) poiButtonText.setTextColor(AppUtils.extractColor(colors, if (active) 3 else 2, Color.WHITE))
    }
}
