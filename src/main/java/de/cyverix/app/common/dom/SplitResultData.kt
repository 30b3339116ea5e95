package de.cyverix.app.common.dom

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import de.cyverix.app.common.AppUtils
import de.cyverix.app.tracking.TrackingGpsService
import org.joda.time.DateTime

/**
 * The timing result of a participant as the API reports it: status ("S" start pending, "A" active,
 * "F" finished, "a" did not finish, "s" did not start), start and net finish time, and the event's splits with the times reached.
 */
@Entity(tableName = "split_results")
data class SplitResultData(
    @PrimaryKey @Expose val idParticipant: String = "",
    @Expose val meetingId: String = "",
    @Expose val eventKey: String? = null,
    @Expose val displayName: String? = null,
    @Expose val eventTitle: String? = null,
    @Expose val status: String? = null,
    @Expose val startDateTime: DateTime? = null,
    @Expose val finishTimeNet: String? = null,
    @Expose val splits: List<Split>? = null,
    @Expose val additionalFields: List<String?>? = null,
    @Expose val estimatedPosSource: String? = null,
    @Expose val estimatedMetersH: Double? = null,
    @Expose val estimatedKm: Double = 0.0,
    @Expose val raceScheduledStartDateTime: DateTime? = null,
    @Expose val raceScheduledEndDateTime: DateTime? = null
) {

    /** The value of the field named [fieldName] as text; null for no such field or no value */
    fun extractStringByReflection(fieldName: String): String? =
        runCatching { javaClass.getDeclaredField(fieldName).apply { isAccessible = true }.get(this) }
            .getOrNull()?.toString()

    fun extractStringByReflection(fieldName: String?, default: String): String =
        fieldName?.let { extractStringByReflection(it) } ?: default

    /** A participant whom this device tracks in [meetingId] is active even before the first split. */
    fun getStatusConsideringTracking(meetingId: String?): String? =
        if (status == "S" && meetingId != null && TrackingGpsService.trackingMeetingId == meetingId &&
            TrackingGpsService.trackingParticipantId == idParticipant
        ) "A" else status

    /** The last split with a time */
    val lastTimedSplit: Split?
        get() = splits?.lastOrNull { !it.timeStr.isNullOrBlank() }

    /**
     * The distance run by now: while active, the API's estimate moved on at its speed since the
     * last timed split, at most the course's last split km
     */
    fun calculateCurrentEstimatedKm(): Double {
        val split = lastTimedSplit ?: return 0.0
        val start = startDateTime?.takeIf { status == "A" } ?: return split.km
        val splitSeconds = split.timeStr!!.split(":").fold(0.0) { sum, part -> sum * 60 + (part.toDoubleOrNull() ?: 0.0) }
        val hours = ((DateTime.now().millis - start.millis) / 1000.0 - splitSeconds) / 3600
        return (estimatedKm + (estimatedMetersH ?: 0.0) / 1000 * hours.coerceAtLeast(0.0))
            .coerceIn(split.km, AppUtils.calculateTrackLengthKM(toSplitResult()))
    }

    fun toSplitResult(): SplitResult = SplitResult(splits.orEmpty())
}
