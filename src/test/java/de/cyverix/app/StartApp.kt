/*
 * Drives the app from its launcher through the meeting list, the splash and the home screen,
 * printing each screen's texts and saving a picture of home. It reuses StandInTest's start and
 * wait helpers, so it runs against the local API server set up there. NATIVE graphics mode is what
 * lets the window draw real pixels into the bitmap.
 */
package de.cyverix.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.cyverix.app.home.HomeActivity
import de.cyverix.app.home.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, Robolectric, against the stand-ins, chooses the first meeting of the
 * list and prints what the screens hold; the home screen's window goes to target/start/home.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : StandInTest() {

    /**
     * Collects the texts depth-first in child order; views that are neither a TextView nor a
     * ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}: ${texts(activity.window.decorView)}")
    }

    @Test
    fun start() {
        val list = startApp()
        // More than one child means meeting rows have arrived after the first child, so child 1 is
        // the first meeting that gets clicked.
        eventually { list.findViewById<ViewGroup>(R.id.list_content).childCount > 1 }
        show(list)
        list.findViewById<ViewGroup>(R.id.list_content).getChildAt(1).performClick()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, nextStarted(list)).setup().get()
        val home = Robolectric.buildActivity(HomeActivity::class.java, nextStarted(splash)).setup().get()
        show(home)

        // The decor view is measured and laid out at exactly 1080 by 1920, the bitmap's size, so
        // it has bounds to draw into.
        val window = home.window.decorView
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        window.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // mkdirs creates target/start when it is missing; PNG is lossless, so the quality of 100
        // changes nothing.
        val png = File("target/start/home.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window: ${png.absolutePath}")
    }
}
