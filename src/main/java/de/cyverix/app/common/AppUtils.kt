package de.cyverix.app.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import de.cyverix.app.common.dom.SplitResult
import java.util.Locale

/**
 * Helpers for units, colours, texts and views shared by the screens.
 */
object AppUtils {

    /** The font family of every Mika text view and button */
    private const val FONT_FAMILY = "sans-serif-condensed"

    fun convertDpToPixel(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    fun convertDpToPixel(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /** Keeps the view's bold or italic style. */
    fun initTextViewFont(context: Context, textView: TextView) {
        textView.typeface = Typeface.create(FONT_FAMILY, textView.typeface?.style ?: Typeface.NORMAL)
    }

    /** 3725 seconds give "01:02:05". */
    fun formatRaceTime(seconds: Long): CharSequence =
        String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)

    /** 330 seconds give "5:30", 3725 seconds "1:02:05". */
    fun convertSecondsToTimeString(seconds: Long): String =
        if (seconds >= 3600) formatRaceTime(seconds).toString().trimStart('0')
        else String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)

    fun getContextAsActivity(view: View): Activity? {
        var context: Context? = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    /** An asset URL of the config, or an empty string when there is none. */
    @JvmStatic
    fun getImageUrl(url: String?): String = url?.trim() ?: ""

    /** Hands [onChange] the first value only. */
    fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, onChange: (T) -> Unit) {
        liveData.observe(owner, object : Observer<T> {
            override fun onChanged(value: T) {
                liveData.removeObserver(this)
                onChange(value)
            }
        })
    }

    /** The colour at [index] of a config's CSS colour list. */
    fun extractColor(colors: List<String>?, index: Int, default: Int): Int =
        colors?.getOrNull(index)?.let { convertCSSToAndroidColor(it, default) } ?: default

    /** [hex] is "RRGGBB" or "AARRGGBB", without "#". */
    fun convertToAndroidColor(hex: String, default: Int): Int = convertCSSToAndroidColor("#$hex", default)

    fun convertCSSToAndroidColor(css: String, default: Int): Int =
        try {
            Color.parseColor(css.trim())
        } catch (e: IllegalArgumentException) {
            default
        }

    /** Puts each argument in place of the next "%@" of a config text. */
    fun formatString(text: String, vararg args: Any?): String =
        args.fold(text) { result, arg -> result.replaceFirst("%@", arg.toString()) }

    fun getSharingLink(baseUrl: String, meetingId: String, loginId: String, suffix: String): String =
        "${baseUrl}meetings/$meetingId/results/$loginId$suffix"

    /** 1536 gives "1.5 KiB". */
    fun humanReadableByteCountBin(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < 5) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %ciB", value, " KMGTP"[unit])
    }

    /** The length of the event's course: the distance of its last split */
    fun calculateTrackLengthKM(splitResult: SplitResult?): Double = splitResult?.splits?.maxOfOrNull { it.km } ?: 0.0

    /** A round shape filled with a gradient from [startColor] to [endColor]. */
    fun getRoundBackground(startColor: Int, endColor: Int): Drawable =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(startColor, endColor)).apply {
            cornerRadius = convertDpToPixel(100f)
        }

    fun getEventLabelBackground(color: Int, cornerRadius: Float, borderColor: Int, borderWidth: Float): Drawable =
        GradientDrawable().apply {
            setColor(color)
            this.cornerRadius = convertDpToPixel(cornerRadius)
            setStroke(convertDpToPixel(borderWidth).toInt(), borderColor)
        }
}
