/*
 * Maps one Overlay onto a row of the overlay table, tied to a meeting and a category, with the
 * overlay's location split into lat and lng columns.
 */
package de.cyverix.app.common.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import de.cyverix.app.map.dom.Icon
import de.cyverix.app.map.dom.Overlay

/**
 * Each row's idCategory must match the id of a stored category. Deleting that category deletes its
 * overlays through CASCADE, and the index serves lookups and cascades by idCategory.
 */
@Entity(
    tableName = "overlay",
    foreignKeys = [
        ForeignKey(
            entity = OverlayCategoryData::class,
            parentColumns = ["id"],
            childColumns = ["idCategory"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["idCategory"])],
)
/**
 * The id defaults to 0, which Room treats as unset for an autoGenerate key, so each insert gets a
 * fresh id.
 */
public data class OverlayData(
    val meetingId: String = "",
    val idCategory: String = "",
    val title: String = "",
    val titleShort: String? = null,
    val description: String? = null,
    val descriptionHtml: String? = null,
    val contactUrl: String? = null,
    val contactPhone: String? = null,
    val lat: Double,
    val lng: Double,
    val icons: List<Icon>? = null,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    ) {
    /**
     * Builds rows from an Overlay. The id keeps its default so the database assigns it.
     */
    @Ignore
    public constructor(
        meetingId: String,
        idCategory: String,
        overlay: Overlay,
    ) : this(
        meetingId,
        idCategory,
        overlay.title,
        overlay.titleShort,
        overlay.description,
        overlay.descriptionHtml,
        overlay.contactUrl,
        overlay.contactPhone,
        overlay.location.lat,
        overlay.location.lng,
        overlay.icons,
    )
}
