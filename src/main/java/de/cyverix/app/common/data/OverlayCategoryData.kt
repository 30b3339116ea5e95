/*
 * Maps an OverlayCategory and its meeting onto one row of the overlay_categories table, flattening
 * the category's options into plain columns.
 */
package de.cyverix.app.common.data

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import de.cyverix.app.map.dom.Icon
import de.cyverix.app.map.dom.OverlayCategory

@Entity(tableName = "overlay_categories")
public data class OverlayCategoryData(
    @PrimaryKey val id: String,
    val idMeeting: String,
    val title: String?,
    val description: String?,
    val defaultActive: Boolean,
    val fixed: Boolean,
    val sortIndex: Int,
    val icons: List<Icon>?,
) {
    /**
     * Room ignores this constructor and builds rows through the primary one. Callers use it to
     * copy defaultActive, fixed and sortIndex out of the category's options.
     */
    @Ignore
    public constructor(overlayCategory: OverlayCategory, idMeeting: String) : this(
        overlayCategory.id,
        idMeeting,
        overlayCategory.title,
        overlayCategory.description,
        overlayCategory.options.defaultActive,
        overlayCategory.options.fixed,
        overlayCategory.options.sortIndex,
        overlayCategory.icons,
    )
}
