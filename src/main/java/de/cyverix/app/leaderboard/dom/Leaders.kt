package de.cyverix.app.leaderboard.dom

import com.google.gson.annotations.Expose

/** One page of leaders and the number of leaders in all pages */
class Leaders {

    @Expose
    val total: Int = 0

    @Expose
    val leaders: List<Leader>? = null
}
