/*
 * Walks the meeting screens: the meeting list, the splash, the home tiles and the drawer,
 * including removing a meeting and asking about favourite pushes. startHome sets the meeting id
 * before the app starts, so the launcher leads to that meeting's home. entry finds a drawer row by
 * its exact texts. Push tests wait until AWSUtils has a credentials provider, then read the SNS
 * server's subscriptions, topics and endpoints to see what the app subscribed.
 */
package de.cyverix.app.home

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.cyverix.app.R
import de.cyverix.app.StandInTest
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.data.MeetingPrefData
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.favorites.FavoritesActivity
import de.cyverix.app.meetings.MeetingListActivity
import de.cyverix.app.push.AWSUtils
import de.cyverix.app.tracking.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MeetingScreensTest : StandInTest() {

    /**
     * Texts in depth-first child order, which the list and drawer comparisons depend on.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun entry(activity: MeetingBaseActivity, text: String): View {
        val nav = activity.navLayout!!
        // A row matches only when its texts are exactly the one caption, so a row with further
        // text is skipped; first throws if nothing matches.
        return (0 until nav.childCount).map { nav.getChildAt(it) }.first { texts(it) == listOf(text) }
    }

    private fun startHome(): HomeActivity {
        app.meetingId = "citymarathon26"
        return startApp() as HomeActivity
    }

    @Test
    fun withoutMeetingTheListOpensAndChoosingOneLeadsToItsHome() {
        val list = startApp() as MeetingListActivity
        // Child 0 is the Events heading, so child 2 below is the second meeting.
        eventually { texts(list.findViewById(R.id.list_content)) == listOf("Events", "City Marathon 2026", "Alpen Trail 2026") }

        list.findViewById<ViewGroup>(R.id.list_content).getChildAt(2).performClick()
        // Choosing a meeting sets the meeting id at once, before the splash opens.
        assertEquals("alpentrail26", app.meetingId)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, nextStarted(list)).setup().get()
        val home = Robolectric.buildActivity(HomeActivity::class.java, nextStarted(splash)).setup().get()
        assertEquals(listOf("Alpen Trail 2026", "My race", "Ranking"), texts(home.findViewById(R.id.list_content)))
        // Opening a meeting's home records its last visit.
        eventually { InjectorUtils.getMeetingPrefsRepository(app).getPrefsByMeetingId("alpentrail26")?.lastVisited != null }
    }

    @Test
    fun visitedMeetingsAreMyEventsNewestFirstUntilRemoved() {
        // Visiting citymarathon26 and then alpentrail26 gives two recent meetings, the later one
        // first.
        startHome()
        app.meetingId = "alpentrail26"
        var home = startApp() as HomeActivity
        eventually { InjectorUtils.getMeetingPrefsRepository(app).getRecentMeetingIds(2).size == 2 }
        entry(home, "My events").performClick()
        var list = Robolectric.buildActivity(MeetingListActivity::class.java, nextStarted(home)).setup().get()
        val content = { texts(list.findViewById(R.id.list_content)) }
        eventually { content() == listOf("Events", "My events", "Alpen Trail 2026", "City Marathon 2026") }

        list.findViewById<ViewGroup>(R.id.list_content).getChildAt(2).performClick()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, nextStarted(list)).setup().get()
        home = Robolectric.buildActivity(HomeActivity::class.java, nextStarted(splash)).setup().get()
        // After removal, Alpen Trail falls behind City Marathon in the list.
        entry(home, "Remove from my events").performClick()
        list = Robolectric.buildActivity(MeetingListActivity::class.java, nextStarted(home)).setup().get()
        eventually { content() == listOf("Events", "My events", "City Marathon 2026", "Alpen Trail 2026") }
    }

    @Test
    fun aMeetingThatFailsToLoadCanBeDroppedForTheList() {
        // Loading this id fails, so the splash shows the meeting_error alert.
        app.meetingId = "nomeeting"
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        eventually { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(splash.getString(R.string.meeting_error), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())

        // The negative button drops the meeting: the meeting list opens and the meeting id is
        // cleared.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(MeetingListActivity::class.java.name, nextStarted(splash).component!!.className)
        assertNull(app.meetingId)
    }

    @Test
    fun theDrawerListsTheConfigsEntriesAndEachOpensItsScreen() {
        val home = startHome()
        // The drawer's entries come from the meeting config, in this order.
        assertEquals(listOf("City Marathon 2026", "My events", "Remove from my events", "Home",
            "My race", "Favourites", "Leaderboard", "News", "Community", "Race info", "Photos", "Settings", "About"), texts(home.navLayout!!))
        val homeIcon = (entry(home, "Home") as ViewGroup).getChildAt(0) as android.widget.ImageView
        // The Home icon counts as loaded once it is a bitmap drawable.
        eventually { homeIcon.drawable is android.graphics.drawable.BitmapDrawable }

        entry(home, "Favourites").performClick()
        val favorites = shadowOf(home).nextStartedActivity
        assertEquals(FavoritesActivity::class.java.name, favorites.component!!.className)
        assertEquals("favorites", favorites.getStringExtra(AppConstants.INTENT_KEY_MODULE_NAME))
        // With no login set, My race leads to the login screen.
        entry(home, "My race").performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Community opens an external view intent for the meeting's social page.
        entry(home, "Community").performClick()
        val social = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, social.action)
        assertEquals("https://social.example.org/citymarathon", social.dataString)

        // Race info starts a WebView screen that loads the race page from the API server.
        entry(home, "Race info").performClick()
        val info = shadowOf(home).nextStartedActivity
        val web = Robolectric.buildActivity(de.cyverix.app.webview.WebViewActivity::class.java, info).setup().get()
        val page = shadowOf(web.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl
        assertEquals(api.baseUrl + "meetings/citymarathon26/news/race/1.html", page)
        // the WebView sends no API key
        assertEquals(200, io { (java.net.URL(page).openConnection() as java.net.HttpURLConnection).responseCode })
        // The web screen has the same drawer, and its Home entry returns to the home screen.
        entry(web, "Home").performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(web).nextStartedActivity.component!!.className)

        // Home tile 2 opens the favourites screen as well.
        home.findViewById<ViewGroup>(R.id.list_content).getChildAt(2).performClick()
        assertEquals(FavoritesActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // My events clears the meeting id while opening the list.
        entry(home, "My events").performClick()
        assertEquals(MeetingListActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertNull(app.meetingId)
    }

    @Test
    fun removingAMeetingWithNothingStoredLeavesSilently() {
        val home = startHome()
        // With nothing stored for the meeting, removal asks no question and no prefs row is left.
        entry(home, "Remove from my events").performClick()

        assertEquals(MeetingListActivity::class.java.name, nextStarted(home).component!!.className)
        assertNull(app.meetingId)
        assertNull(io { InjectorUtils.getMeetingPrefsRepository(app).getPrefsByMeetingId("citymarathon26") })
    }

    @Test
    fun aTextModulesTileShowsItsText() {
        val home = startHome()
        val tiles = home.findViewById<ViewGroup>(R.id.list_content)
        (0 until tiles.childCount).map { tiles.getChildAt(it) }.first { texts(it) == listOf("Race rules") }.performClick()
        // Tapping the Race rules tile shows the module's text in an alert.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Stay on the marked course and keep your start number visible.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun removingAMeetingWithStoredDataAsksAndThenDeletesIt() {
        val home = startHome()
        // A login, a favourite and a push subscription for that favourite are stored, so removal
        // has data to ask about.
        app.meetingPrefs!!.loginId = "1001"
        home.favoritesRepository.storeFavorite(FavoriteData("citymarathon26", "1002", "Ben Kraus", "BK", null, "mar"))
        // The subscription is made only after AWSUtils has its credentials provider.
        eventually { home.favoritesRepository.countForMeetingId("citymarathon26") == 1 && AWSUtils.credentialsProvider != null }
        home.notificationsRepository!!.subscribeFavorite("citymarathon26", "1002")
        eventually { sns.subscriptions.size == 1 }

        entry(home, "Remove from my events").performClick()
        eventually { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming deletes the favourites and removes both the SNS subscriptions and the
        // endpoints.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertEquals(MeetingListActivity::class.java.name, nextStarted(home).component!!.className)
        eventually { home.favoritesRepository.countForMeetingId("citymarathon26") == 0 }
        eventually { sns.subscriptions.isEmpty() && sns.endpoints.isEmpty() }
    }

    @Test
    fun afterNoToThePushQuestionANewFavoriteIsNotSubscribed() {
        val home = startHome()
        eventually { AWSUtils.credentialsProvider != null }
        // The first favourite for the meeting asks whether to push, and No stores favoritesPush as
        // false.
        home.addFavorite(FavoriteData("citymarathon26", "1002", "Ben Kraus", "BK", null, "mar"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        eventually { home.meetingPrefsRepository.getPrefsByMeetingId("citymarathon26")?.favoritesPush == false }

        home.addFavorite(FavoriteData("citymarathon26", "1005", "Emil Fuchs", "EF", null, "mar"))
        // An absence can't be awaited, so two seconds pass before checking that no subscription
        // was made.
        Thread.sleep(2000)
        assertTrue(sns.subscriptions.isEmpty())
    }

    @Test
    fun favoritesAreCheckedAskForPushOnceAndFollowTheSubscription() {
        val home = startHome()
        eventually { AWSUtils.credentialsProvider != null }

        // A favourite for a meeting other than the open one asks nothing.
        home.addFavorite(FavoriteData("alpentrail26", "3001", "Hanna Imhof", "HI", null, "trail"))
        assertNull(ShadowDialog.getLatestDialog())

        // The first favourite for the open meeting asks once, and Yes subscribes it.
        home.addFavorite(FavoriteData("citymarathon26", "1002", "Ben Kraus", "BK", null, "mar"))
        eventually { home.favoritesRepository.countForMeetingId("citymarathon26") == 1 }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        eventually { home.notificationsRepository!!.count("citymarathon26") == 1 }
        assertEquals(1, sns.subscriptions.size)
        // The topic name ends with the meeting and participant ids.
        assertTrue(sns.topics.containsKey("mika-production-favorite-citymarathon26-1002"))
        assertEquals(true, app.meetingPrefs!!.favoritesPush)

        // Removing the favourite unsubscribes it and deletes it from the store.
        home.removeFavorite("1002")
        eventually { sns.subscriptions.isEmpty() && home.favoritesRepository.countForMeetingId("citymarathon26") == 0 }
    }
}
