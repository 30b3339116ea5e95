/*
 * Fetches three kinds of JSON arrays for the current meeting before writing anything, so a failed
 * fetch ends the work with failure and leaves the stores as they were. The writes run inside
 * runBlocking. The two deletes are joined first. Then each category with its overlays, each track
 * with its colour and polyline, and every position list of each requested participant are
 * inserted.
 */
package de.cyverix.app.map

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import de.cyverix.app.MikaApplication
import de.cyverix.app.common.data.AppDatabase
import de.cyverix.app.common.data.OverlayCategoryData
import de.cyverix.app.common.data.OverlayData
import de.cyverix.app.common.data.PolylineData
import de.cyverix.app.common.data.TrackData
import de.cyverix.app.common.util.InjectorUtils
import de.cyverix.app.map.dom.Overlay
import de.cyverix.app.map.dom.OverlayCategory
import kotlinx.coroutines.runBlocking

/**
 * Loads the meeting's POI categories with their overlays, its course tracks and the positions of
 * the participants asked for from the API into the stores. A course track is stored as a polyline
 * under its track id with no file start time.
 */
class MapDataWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val app = applicationContext as MikaApplication
        // With no meeting chosen, the work fails at once, before any fetch.
        val meetingId = app.meetingId ?: return Result.failure()
        val database = AppDatabase.getInstance(app)
        val gson = app.component.gson()
        val categories = load(app, "overlays") ?: return Result.failure()
        val tracks = load(app, "tracks") ?: return Result.failure()
        // associateWith is inline, so the return in the lambda ends doWork with failure as soon as
        // one participant's positions cannot be loaded; ids ["a", "b"] give a map from each id to
        // its array.
        val positions = inputData.getStringArray(KEY_PARTICIPANT_IDS).orEmpty()
            .associateWith { load(app, "participants/$it/positions") ?: return Result.failure() }
        val overlayCategoryRepository = InjectorUtils.getOverlayCategoryRepository(app)
        val overlayRepository = InjectorUtils.getOverlayRepository(app)
        val polylineRepository = InjectorUtils.getPolylineRepository(app)
        runBlocking {
            // Categories and overlays the API no longer lists go
            overlayRepository.deleteAll().join()
            // Each delete is joined before the next step, so no insert below can run alongside it.
            overlayCategoryRepository.delete(meetingId).join()
            for (element in categories.map { it.asJsonObject }) {
                val category = gson.fromJson(element, OverlayCategory::class.java)
                overlayCategoryRepository.insert(OverlayCategoryData(category, meetingId))
                // A category with no overlays field is read as an empty array and adds no
                // overlays.
                gson.fromJson(element["overlays"] ?: JsonArray(), Array<Overlay>::class.java)
                    .forEach { overlayRepository.insert(OverlayData(meetingId, category.id, it)) }
            }
            for (track in tracks.map { it.asJsonObject }) {
                val idTrack = track["id_track"].asString
                database.trackDao().insert(TrackData(meetingId, idTrack, track["color_css"].asString))
                polylineRepository.insert(polyline(idTrack, meetingId, "", track))
            }
            for ((participantId, list) in positions) {
                list.map { it.asJsonObject }.forEach {
                    // Each position list of a participant is stored under the participant id
                    // together with its own file start time.
                    polylineRepository.insert(polyline(participantId, meetingId, it["file_start_time"].asString, it))
                }
            }
        }
        return Result.success()
    }

    /**
     * The three empty strings fill fields that this worker has no data for.
     */
    private fun polyline(id: String, meetingId: String, fileStartTime: String, json: JsonObject) =
        PolylineData(id, meetingId, fileStartTime, "", "", "", json["encoded_polyline"].asString)

    /** The JSON list at [path] of the meeting, or null when the call fails */
    private fun load(app: MikaApplication, path: String): JsonArray? =
        app.fetch(app.component.apiClient().getResponse(app.baseURL + "meetings/${app.meetingId}/$path"), JsonArray::class.java)

    companion object {
        // Input key of the participant id string array; MapHolderActivity.loadMapData sets it.
        const val KEY_PARTICIPANT_IDS = "participantIds"
    }
}
