package de.cyverix.app.common

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import com.squareup.picasso.Target

/**
 * A Picasso target for an image loaded as a view's background; subclasses set the bitmap, a view
 * whose image fails keeps what it shows.
 */
abstract class SimpleTarget(private val url: String, private val view: View) : Target {

    override fun onBitmapFailed(errorDrawable: Drawable?) {
        Log.w(TAG, "Could not load $url for view ${view.id}")
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        Log.v(TAG, "Loading $url")
    }

    companion object {
        private const val TAG = "MIKA-PRL-1782-SimpleTarget"
    }
}
