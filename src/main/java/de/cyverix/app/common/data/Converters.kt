/*
 * Turns column values Room cannot store into strings and back. Joda DateTime goes through its ISO
 * 8601 text, while the icon, split and text lists and the flag map go through JSON with one Gson.
 * Null maps to null in each direction.
 */
package de.cyverix.app.common.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.cyverix.app.common.dom.Split
import de.cyverix.app.map.dom.Icon
import org.joda.time.DateTime

/** Stores dates as ISO 8601 strings and lists and maps as JSON */
class Converters {

    private val gson = Gson()

    @TypeConverter
    fun fromDateTime(dateTime: DateTime?): String? = dateTime?.toString()

    /**
     * Parses the string written by fromDateTime, offset included.
     */
    @TypeConverter
    fun toDateTime(value: String?): DateTime? = value?.let { DateTime(it) }

    @TypeConverter
    fun fromIcons(icons: List<Icon>?): String? = icons?.let { gson.toJson(it) }

    /**
     * The TypeToken keeps the element type, so Gson builds Icon objects rather than generic maps.
     * The other lists and the map are read the same way.
     */
    @TypeConverter
    fun toIcons(value: String?): List<Icon>? =
        value?.let { gson.fromJson(it, object : TypeToken<List<Icon>>() {}.type) }

    @TypeConverter
    fun fromSplits(splits: List<Split>?): String? = splits?.let { gson.toJson(it) }

    @TypeConverter
    fun toSplits(value: String?): List<Split>? =
        value?.let { gson.fromJson(it, object : TypeToken<List<Split>>() {}.type) }

    @TypeConverter
    fun fromTexts(texts: List<String?>?): String? = texts?.let { gson.toJson(it) }

    @TypeConverter
    fun toTexts(value: String?): List<String?>? =
        value?.let { gson.fromJson(it, object : TypeToken<List<String?>>() {}.type) }

    @TypeConverter
    fun fromFlags(flags: MutableMap<String, Boolean?>?): String? = flags?.let { gson.toJson(it) }

    @TypeConverter
    fun toFlags(value: String?): MutableMap<String, Boolean?>? =
        value?.let { gson.fromJson(it, object : TypeToken<MutableMap<String, Boolean?>>() {}.type) }
}
