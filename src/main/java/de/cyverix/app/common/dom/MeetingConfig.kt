package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

/**
 * One meeting's config: its settings, its modules by name and its texts.
 */
class MeetingConfig : ConfigElement() {

    @Expose
    val global: MeetingGlobal? = null

    @Expose
    val modules: Map<String, MeetingModule>? = null

    @Expose
    val i18n: Map<String, String>? = null

    /** Throws for a name the config does not hold. */
    fun getModuleByName(name: String): MeetingModule =
        modules?.get(name) ?: throw IllegalArgumentException("No module named $name")
}
