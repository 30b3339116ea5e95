/*
 * Gson model of one event's age-groups answer: an event definition holding the event key and its
 * age groups, both nullable.
 */
package de.cyverix.app.leaderboard.dom

import com.google.gson.annotations.Expose
import de.cyverix.app.common.dom.AgeGroup

/** The age groups answer of one event */
class AgeGroups {

    @Expose
    val eventDefinition: EventDefinition? = null

    class EventDefinition {

        @Expose
        val key: String? = null

        @Expose
        val ageGroups: List<AgeGroup>? = null
    }
}
