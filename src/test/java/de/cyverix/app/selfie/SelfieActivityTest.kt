/*
 * Follows a photo from the drawer's Photos entry through the selfie, preview and share activities.
 * Each screen is built from the intent that the screen before it started, because Robolectric only
 * records started activities. The camera result comes back as a bitmap in the "data" extra, and a
 * dialog is confirmed. The test checks the preview's frame colour before and after the frame at
 * position 1 is picked. The share screen must end in a chooser that wraps a PNG send intent whose
 * stream is a content URI.
 */
package de.cyverix.app.selfie

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SelfieActivityTest : StandInTest() {

    /**
     * Flattens the text of every TextView below the view, depth first, so a drawer entry can be
     * matched by its whole list of texts.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aPhotoFromTheCameraGoesFramedWithTheResultToTheShareIntent() {
        app.meetingId = "citymarathon26"
        val home = startApp() as HomeActivity
        // Setting a login id gives the selfie screen a participant, and the test waits for that
        // participant's result to be shown.
        app.meetingPrefs!!.loginId = "1001"
        val nav = home.navLayout!!
        (0 until nav.childCount).map { nav.getChildAt(it) }.first { texts(it) == listOf("Photos") }.performClick()
        val selfie = Robolectric.buildActivity(SelfieActivity::class.java, nextStarted(home)).setup().get()
        eventually { selfie.findViewById<TextView>(R.id.selfie_result).text == "Anna Berg 3:03:40" }

        selfie.findViewById<View>(R.id.selfie_button).performClick()
        // The button starts an activity for a result; the shadow returns the recorded request so
        // that the result can be delivered for the same intent.
        val camera = shadowOf(selfie).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.action)
        // A plain 40 by 30 bitmap is returned as the camera's image in the "data" extra.
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        shadowOf(selfie).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val preview = Robolectric.buildActivity(SelfiePreviewActivity::class.java, nextStarted(selfie)).setup().get()
        // The preview starts with one frame colour and must switch colour when the frame at
        // adapter position 1 is clicked.
        assertEquals(Color.parseColor("#FFC107"), preview.frameColor)
        val frames = preview.findViewById<RecyclerView>(R.id.selfie_frames)
        // Without a measure and layout pass, the RecyclerView has no bound view holders, and
        // findViewHolderForAdapterPosition would return null.
        frames.measure(0, 0)
        frames.layout(0, 0, 1000, 200)
        frames.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(Color.parseColor("#1A237E"), preview.frameColor)
        preview.findViewById<View>(R.id.selfie_button).performClick()

        val share = Robolectric.buildActivity(SelfieShareActivity::class.java, nextStarted(preview)).setup().get()
        // The share button is clicked only after it has become enabled.
        eventually { share.findViewById<View>(R.id.selfie_button).isEnabled }
        share.findViewById<View>(R.id.selfie_button).performClick()
        val chooser = nextStarted(share)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        // The image is passed as a content URI and not as a file path.
        assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
    }
}
