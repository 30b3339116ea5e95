/*
 * Gson fills these fields from the meeting JSON, and any missing field stays null.
 */
package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** The settings of a meeting that every module shares */
class MeetingGlobal : Serializable {

    /**
     * The events, whose map allows a null key.
     */
    @Expose
    val events: Map<String?, Event>? = null

    @Expose
    val screenHome: ScreenConfig? = null

    @Expose
    val screenMyRace: MyRace? = null

    @Expose
    val modulesAvailable: List<String>? = null

    /**
     * The push dialog offers a favourites box only when this is exactly true.
     */
    @Expose
    val favoritePushEnabled: Boolean? = null

    @Expose
    val trackGroups: Map<String, TrackGroup>? = null

    /**
     * Null when the config sets no limit.
     */
    @Expose
    val maxFavorites: Int? = null

    @Expose
    val useLocalDataForRaceInfo: Boolean? = null

    @Expose
    val screenAthleteDetail: ScreenAthleteDetail? = null

    @Expose
    val iapContent: List<IAPContent>? = null
}
