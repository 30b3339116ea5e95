/*
 * Loads the framed photo from the path in its intent and shares it through the system chooser. The
 * file is decoded on the IO dispatcher and the bitmap is set back on the main thread. loaded
 * becomes true only if decoding worked, and onStateChanged enables the share button by such a
 * value, so sharing waits for the photo.
 */
package de.cyverix.app.selfie

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import de.cyverix.app.R
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.favorites.FavoritesLiveDataObserver
import de.cyverix.app.map.SwitchClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Shares the framed photo */
class SelfieShareActivity : MeetingBaseActivity() {

    companion object {
        /** Hands the framed photo to the app the user picks */
        @JvmStatic
        fun onShareViewClick(activity: SelfieShareActivity, v: View) {
            // The authority must match a FileProvider declared for the app, and the file must lie
            // in one of its configured roots, or getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(activity, "de.cyverix.app.fileprovider", activity.photo)
            // The read grant lets the chosen app open the content URI.
            val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.selfie_share)))
        }

        /** The photo shows, and can be shared, once it is loaded */
        @JvmStatic
        fun onStateChanged(activity: SelfieShareActivity, loaded: Boolean) {
            activity.findViewById<View>(R.id.selfie_button).isEnabled = loaded
        }
    }

    /**
     * Read from the intent on each access; the !! throws if the path extra is absent.
     */
    private val photo: File
        get() = File(intent.getStringExtra(SelfieActivity.INTENT_KEY_PHOTO)!!)

    private val loaded = MutableLiveData(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initNavigationDrawer(R.layout.activity_selfie)
        findViewById<TextView>(R.id.selfie_button).apply {
            setText(R.string.selfie_share)
            setOnClickListener(SwitchClickListener(2, this@SelfieShareActivity))
        }
        loaded.observe(this, FavoritesLiveDataObserver(2, this))
        lifecycleScope.launch {
            // Decoding a large PNG is kept off the main thread; setImageBitmap then runs back on
            // the main thread.
            val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(photo.path) }
            findViewById<ImageView>(R.id.selfie_image).setImageBitmap(bitmap)
            // decodeFile returns null for a missing or unreadable file, which leaves loaded false.
            loaded.value = bitmap != null
        }
    }
}
