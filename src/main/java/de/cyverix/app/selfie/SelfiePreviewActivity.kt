/*
 * Draws the photo from the previous step inside a coloured border, lets the user pick the border
 * colour and show or hide the result text, then saves it. frameColor and showResult are the shared
 * state: the frame swatches and the photo tap change them and call showFramed, which redraws the
 * whole bitmap through framed. Going on writes a fresh framed PNG to the cache and passes its path
 * to SelfieShareActivity.
 */
package de.cyverix.app.selfie

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.cyverix.app.R
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.map.SwitchClickListener
import java.io.File

/** The photo in a frame chosen from the module's frame colours, with or without the participant's result */
class SelfiePreviewActivity : MeetingBaseActivity() {

    companion object {
        /** A tap on the photo shows or hides the result on it */
        @JvmStatic
        fun onPreviewViewClick(activity: SelfiePreviewActivity, v: View) {
            activity.showResult = !activity.showResult
            activity.showFramed()
        }

        /** Stores the framed photo and goes on to share it */
        @JvmStatic
        fun onSelfiePreviewClick(activity: SelfiePreviewActivity, v: View) {
            val file = File(activity.cacheDir, "selfie_framed.png")
            // framed() draws a new bitmap, so the file gets the current colour and result choice.
            // It overwrites the previous file.
            file.outputStream().use { activity.framed().compress(Bitmap.CompressFormat.PNG, 100, it) }
            activity.startActivity(Intent(activity, SelfieShareActivity::class.java)
                .putExtra(AppConstants.INTENT_KEY_MODULE_NAME, activity.moduleName)
                .putExtra(SelfieActivity.INTENT_KEY_PHOTO, file.path))
        }
    }

    private lateinit var photo: Bitmap

    /**
     * Public so SliderAdapter can set it. onCreate sets it to the first module colour, or white.
     */
    var frameColor = Color.WHITE

    private var showResult = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_selfie)
        photo = BitmapFactory.decodeFile(intent.getStringExtra(SelfieActivity.INTENT_KEY_PHOTO))
        // Each module colour string is converted with white as its fallback. With no module or no
        // colours the list is empty: no swatches show and the frame stays white.
        val frames = (moduleName?.let { meetingConfig?.getModuleByName(it)?.colors } ?: emptyList()).map { AppUtils.convertCSSToAndroidColor(it, Color.WHITE) }
        frameColor = frames.firstOrNull() ?: Color.WHITE
        findViewById<RecyclerView>(R.id.selfie_frames).apply {
            layoutManager = LinearLayoutManager(this@SelfiePreviewActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = SliderAdapter(this@SelfiePreviewActivity, frames)
        }
        findViewById<View>(R.id.selfie_image).setOnClickListener(SwitchClickListener(1, this))
        findViewById<TextView>(R.id.selfie_button).apply {
            setText(R.string.selfie_next)
            setOnClickListener(ClickHandlerRouter(6, this@SelfiePreviewActivity))
        }
        showFramed()
    }

    fun showFramed() {
        findViewById<ImageView>(R.id.selfie_image).setImageBitmap(framed())
    }

    /** The photo inside a border of the frame colour, the result written on the border below */
    fun framed(): Bitmap {
        // The border is a tenth of the longer side, in whole pixels. A 1080x1440 photo gets 144
        // px, giving a 1368x1728 bitmap.
        val border = maxOf(photo.width, photo.height) / 10
        val framed = Bitmap.createBitmap(photo.width + 2 * border, photo.height + 2 * border, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(framed)
        canvas.drawColor(frameColor)
        canvas.drawBitmap(photo, border.toFloat(), border.toFloat(), null)
        if (showResult) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Black text on light frames (luminance above 0.5) and white on dark ones; a white
                // frame gets black text.
                color = if (Color.luminance(frameColor) > 0.5f) Color.BLACK else Color.WHITE
                // The text is 0.7 of the border high, with its baseline 0.2 of the border above
                // the bottom edge, so it sits in the bottom strip. A 144 px border gives 100.8 px
                // text with its baseline 28.8 px up.
                textSize = border * 0.7f
            }
            // The text starts at the left border's inner edge; with no result extra, nothing
            // visible is drawn.
            canvas.drawText(intent.getStringExtra(SelfieActivity.INTENT_KEY_RESULT) ?: "", border.toFloat(), framed.height - border * 0.2f, paint)
        }
        return framed
    }
}
