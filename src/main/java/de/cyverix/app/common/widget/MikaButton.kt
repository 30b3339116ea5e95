/*
 * Gives a Material button the app's shared look. Each constructor calls init, which sets the
 * stroke width and equal padding from dimension resources, turns off all-caps text and the press
 * animator, applies the app font through AppUtils, and turns on uniform text autosizing.
 */
package de.cyverix.app.common.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.google.android.material.button.MaterialButton

import de.cyverix.app.R
import de.cyverix.app.common.AppUtils

class MikaButton : MaterialButton, CustomFontAwareView {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    override fun init(context: Context) {
        strokeWidth = AppUtils.convertDpToPixel(resources.getDimension(R.dimen.button_stroke_width).toInt())
        val paddingPx = AppUtils.convertDpToPixel(resources.getDimension(R.dimen.button_padding).toInt())
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        isAllCaps = false
        // Null removes the elevation animations that a Material button runs when it is pressed.
        stateListAnimator = null
        AppUtils.initTextViewFont(context, this)
        // Both branches ask for uniform autosizing with default limits: from API 27 up through
        // TextViewCompat, below that through the view's own method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        } else {
            setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        }
    }
}
