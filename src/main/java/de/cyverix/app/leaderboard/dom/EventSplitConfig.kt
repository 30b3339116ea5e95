package de.cyverix.app.leaderboard.dom

import com.google.gson.annotations.Expose

/** A timed split of an event, such as "10km" or the finish */
class EventSplitConfig {

    @Expose
    val key: String = ""

    @Expose
    val name: String? = null
}
