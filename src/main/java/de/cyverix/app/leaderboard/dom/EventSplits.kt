package de.cyverix.app.leaderboard.dom

import com.google.gson.annotations.Expose

/** The timed splits of one event */
class EventSplits {

    @Expose
    val splitConfigs: List<EventSplitConfig>? = null
}
