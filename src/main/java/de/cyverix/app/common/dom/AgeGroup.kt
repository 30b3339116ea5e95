package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/** An age group of an event, such as "M40" */
class AgeGroup {

    @Expose
    val key: String = ""

    @Expose
    val name: String? = null

    /** Restricts the group to one sex ("M" or "W"); null for both */
    @Expose
    val sex: String? = null
}
