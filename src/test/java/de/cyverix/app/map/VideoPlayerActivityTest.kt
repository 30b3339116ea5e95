/*
 * Opens VideoPlayerActivity with a stream URL extra and checks the player lifecycle, the restoring
 * of saved state, and how long the controls stay visible in each orientation. The activity's
 * private fields player, playWhenReady and streamUrl are read by reflection, so renaming any of
 * them breaks these tests. open() only builds the controller, and each test chooses which
 * lifecycle steps to run.
 */
package de.cyverix.app.map

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest : StandInTest() {


    private fun open(url: String?): ActivityController<VideoPlayerActivity> = Robolectric.buildActivity(
        VideoPlayerActivity::class.java,
        Intent(app, VideoPlayerActivity::class.java).putExtra(AppConstants.INTENT_KEY_VIDEO_STREAM_URL, url)
    )

    /**
     * getDeclaredField throws if the field does not exist. The cast is unchecked, so a wrong T
     * fails only where the value is used.
     */
    private fun <T> field(activity: VideoPlayerActivity, name: String): T =
        @Suppress("UNCHECKED_CAST")
        (VideoPlayerActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T)

    @Test
    fun theStreamPlaysFromTheStandInAndPauseKeepsItsState() {
        val controller = open(streamUrl).setup()
        val activity = controller.get()
        val player = field<SimpleExoPlayer>(activity, "player")
        assertTrue(player.playWhenReady)
        // Requests for video segments of the meeting show that the stream is being fetched.
        eventually { api.requests.any { it.path.startsWith("/meetings/citymarathon26/video/segment") } }
        var ready = false
        player.addListener(object : Player.Listener {
            // ready stays true once STATE_READY has been seen, even if the state changes later.
            override fun onPlaybackStateChanged(state: Int) { ready = ready || state == Player.STATE_READY }
        })
        eventually { ready }

        // Play is turned off before pausing, so that the kept flag can be told apart from the
        // initial true.
        player.playWhenReady = false
        controller.pause()
        // Pausing clears player but keeps its playWhenReady in the field.
        assertNull(field<SimpleExoPlayer?>(activity, "player"))
        assertEquals(false, field<Boolean?>(activity, "playWhenReady"))

        controller.resume()
        // Resume builds a new player, which takes the kept false.
        assertFalse(field<SimpleExoPlayer>(activity, "player").playWhenReady)

        val state = Bundle()
        controller.pause().saveInstanceState(state)
        // The restored screen gets an empty URL, so streamUrl has to come from the saved state, as
        // does playWhenReady. A player is built again.
        val restored = open("").setup(state).get()
        assertEquals(streamUrl, field(restored, "streamUrl"))
        assertEquals(false, field<Boolean?>(restored, "playWhenReady"))
        assertNotNull(field<SimpleExoPlayer?>(restored, "player"))
    }

    @Test
    fun aBlankUrlOpensWithoutPlayer() {
        // A URL of a single space counts as blank: no player is built and the activity stays open.
        val activity = open(" ").setup().get()
        assertNull(field<SimpleExoPlayer?>(activity, "player"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun portraitKeepsTheControlsShown() {
        val activity = open(streamUrl).setup().get()
        // Two seconds of main looper time pass, longer than the one-second hide delay seen in
        // landscape.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.findViewById<PlayerView>(R.id.playerView).isControllerVisible)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeHidesTheControlsAfterASecond() {
        val activity = open(streamUrl).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(activity.findViewById<PlayerView>(R.id.playerView).isControllerVisible)
    }
}
