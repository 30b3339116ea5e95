/*
 * Takes a photo with the camera and hands it on to SelfiePreviewActivity, together with the
 * participant's result text. A tap launches the camera. Its callback keeps the bitmap in photo,
 * shows it and asks whether to use it. Using it writes photo to a PNG in the cache directory and
 * passes the file path, the module name and the result view's current text in the intent. The
 * result view is filled from the logged-in participant's split result LiveData.
 */
package de.cyverix.app.selfie

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import de.cyverix.app.R
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.favorites.MultiLiveDataObserver
import de.cyverix.app.news.DialogActionClickListener
import java.io.File

/** Photo sharing: a photo from the camera, with the logged-in participant's result to print on it */
class SelfieActivity : MeetingBaseActivity() {

    companion object {
        const val INTENT_KEY_PHOTO = "photo"
        const val INTENT_KEY_RESULT = "result"

        /** Takes a photo with the camera */
        @JvmStatic
        fun onSelfieClick(activity: SelfieActivity, v: View) {
            // TakePicturePreview takes no input, hence null. It returns a small bitmap, or null
            // when the capture is cancelled.
            activity.camera.launch(null)
        }

        /** Uses the photo taken, on to its frame, or takes another */
        @JvmStatic
        fun onSelfieDialogClick(activity: SelfieActivity, dialog: DialogInterface, which: Int) {
            // Any answer other than the positive button opens the camera again.
            if (which != DialogInterface.BUTTON_POSITIVE) return onSelfieClick(activity, activity.findViewById(R.id.selfie_button))
            // Each use overwrites the same cache file. Quality 100 is ignored, because PNG is
            // lossless.
            val file = File(activity.cacheDir, "selfie.png")
            file.outputStream().use { activity.photo!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The result is taken as currently displayed, so it is an empty string until the split
            // result has arrived.
            activity.startActivity(Intent(activity, SelfiePreviewActivity::class.java)
                .putExtra(AppConstants.INTENT_KEY_MODULE_NAME, activity.moduleName)
                .putExtra(INTENT_KEY_PHOTO, file.path)
                .putExtra(INTENT_KEY_RESULT, activity.findViewById<TextView>(R.id.selfie_result).text.toString()))
        }

        /** The participant's name and latest time, which the photo can show */
        @JvmStatic
        fun onSplitResultChanged(activity: SelfieActivity, data: SplitResultData?) {
            // Shows the name with the net finish time, or with the last timed split's time if
            // there is no finish time, e.g. display name plus "1:02:03". With neither time, trim
            // drops the trailing space; null data clears the text.
            activity.findViewById<TextView>(R.id.selfie_result).text =
                data?.let { "${it.displayName} ${it.finishTimeNet ?: it.lastTimedSplit?.timeStr ?: ""}".trim() }
        }
    }

    private var photo: Bitmap? = null

    /**
     * A cancelled capture returns null and leaves the earlier photo and screen as they were.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        photo = bitmap ?: return@registerForActivityResult
        findViewById<ImageView>(R.id.selfie_image).setImageBitmap(bitmap)
        val listener = DialogActionClickListener(this, 1)
        AlertDialog.Builder(this).setMessage(R.string.selfie_use_question)
            .setPositiveButton(R.string.selfie_use, listener).setNegativeButton(R.string.selfie_retake, listener).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_selfie)
        val module = moduleName?.let { meetingConfig?.getModuleByName(it) }
        findViewById<TextView>(R.id.list_title).text = getI18nString(module?.captionTile, moduleName ?: "")
        findViewById<TextView>(R.id.selfie_button).apply {
            setText(R.string.selfie_take)
            setOnClickListener(ClickHandlerRouter(5, this@SelfieActivity))
        }
        // Without a login there is no result to observe, and the result view stays empty.
        loginId?.let { id ->
            mikaApplication.requestSplitCalls(id)
            splitResultRepository.getSplitResult(id).observe(this, MultiLiveDataObserver(3, this))
        }
    }
}
