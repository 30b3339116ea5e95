package de.cyverix.app.leaderboard.dom

import com.google.gson.annotations.Expose

/** A ranked participant at a split */
class Leader {

    @Expose
    val idParticipant: String = ""

    @Expose
    val displayName: String? = null

    @Expose
    val eventKey: String? = null

    @Expose
    val splitTime: String? = null

    /** The gap to the first, such as "+01:23" */
    @Expose
    val splitDiff: String? = null
}
