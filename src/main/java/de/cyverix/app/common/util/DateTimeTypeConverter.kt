/*
 * Gson adapter for Joda DateTime covering both directions in one class, so a value written by
 * serialize parses back to the same instant in deserialize.
 */
package de.cyverix.app.common.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.joda.time.DateTime
import java.lang.reflect.Type

/** Reads and writes Joda [DateTime] values as ISO 8601 strings; a blank string reads as null. */
class DateTimeTypeConverter : JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    /**
     * Joda's toString gives ISO 8601 with milliseconds and the zone offset.
     */
    override fun serialize(src: DateTime, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.toString())

    /**
     * A non-blank string that Joda cannot parse throws IllegalArgumentException.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DateTime? =
        json.asString.takeIf { it.isNotBlank() }?.let { DateTime(it) }
}
