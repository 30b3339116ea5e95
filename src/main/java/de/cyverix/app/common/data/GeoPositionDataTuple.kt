package de.cyverix.app.common.data

/** One stored polyline of a participant, as the map draws it */
data class GeoPositionDataTuple(
    val idParticipant: String,
    val fileStartTime: String,
    val encodedPolyline: String
)
