/*
 * A Material text view that applies the app font through AppUtils from whichever constructor runs,
 * with shared text-size constants in sp.
 */
package de.cyverix.app.common.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.textview.MaterialTextView

import de.cyverix.app.common.AppUtils

open class MikaTextView : MaterialTextView, CustomFontAwareView {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /**
     * These are plain sp numbers, so callers must pass them with an sp unit or convert them.
     */
    companion object {
        const val SIZE_SP_MICRO = 12
        const val SIZE_SP_SMALL = 14
        const val SIZE_SP_MEDIUM = 18
        const val SIZE_SP_LARGE = 22
    }

    /**
     * Final, so subclasses of this open class cannot replace the font setup that every constructor
     * calls.
     */
    final override fun init(context: Context) {
        AppUtils.initTextViewFont(context, this)
    }
}
