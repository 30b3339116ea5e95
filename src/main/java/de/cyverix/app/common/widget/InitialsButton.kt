/*
 * Draws a progress ring around a centred text badge. The initials setter writes the text, and both
 * progress setters end in a clamped fraction and a redraw. onDraw paints the inherited text first
 * and then the arc on top.
 */
package de.cyverix.app.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import de.cyverix.app.common.AppUtils

/**
 * A round badge with a participant's initials, ringed by an arc that shows the share of the race
 * already run.
 */
class InitialsButton : MikaTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var participantId: String? = null

    var eventKey: String? = null

    var initials: String? = null
        set(value) {
            field = value
            // The shown text follows every assignment, null included.
            text = value
        }

    /** From 0 (start) to 1 (finish) */
    var progress: Float = 0f
        set(value) {
            // Clamping keeps the arc between nothing and one full turn. invalidate makes onDraw
            // run again with the new value.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = AppUtils.convertDpToPixel(3f)
    }

    init {
        gravity = Gravity.CENTER
    }

    /**
     * For example, 5 of 20 km gives 0.25, a 90° quarter ring. A total of zero or less gives 0
     * instead of dividing by it.
     */
    fun setProgress(distance: Double, totalDistance: Double) {
        progress = if (totalDistance > 0) (distance / totalDistance).toFloat() else 0f
    }

    fun setProgressColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Insetting by half the stroke keeps the 3dp ring inside the view's bounds. The arc starts
        // at -90°, the top, and sweeps clockwise.
        val inset = progressPaint.strokeWidth / 2
        canvas.drawArc(RectF(inset, inset, width - inset, height - inset), -90f, 360f * progress, false, progressPaint)
    }
}
