/*
 * Gson uses the factory named by @JsonAdapter to read modules. It parses each module to a tree,
 * reads its "type", and reads the same tree again as the matching subclass, so checks such as
 * `module is NewsModule` work. Writing goes through the plain adapter.
 */
package de.cyverix.app.common.dom

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.Expose
import com.google.gson.annotations.JsonAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * A module of a meeting; its type picks the class it is read as.
 */
@JsonAdapter(MeetingModule.TypeFactory::class)
open class MeetingModule : ConfigElement() {

    @Expose
    val type: String? = null

    @Expose
    val linkStr: String? = null

    @Expose
    val inMenu: Boolean = false

    /**
     * The push dialog passes this key and the module's name to getI18nString to get the box title.
     */
    @Expose
    val captionTile: String? = null

    /** Reads each module as the class its "type" names; other types stay plain modules. */
    class TypeFactory : TypeAdapterFactory {

        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
            // The delegate adapter skips this factory, so plain reads and writes do not loop back
            // into it.
            val plain = gson.getDelegateAdapter(this, type)
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T) = plain.write(out, value)

                @Suppress("UNCHECKED_CAST")
                override fun read(reader: JsonReader): T? {
                    // The whole object is parsed before anything else, so the type can be read
                    // ahead of the fields.
                    val json = JsonParser.parseReader(reader)
                    if (json.isJsonNull) return null
                    // The value has to be a JSON object, otherwise asJsonObject throws. A missing
                    // or unknown type falls back to a plain MeetingModule.
                    val moduleClass = when (json.asJsonObject.get("type")?.asString) {
                        "social" -> SocialModule::class.java
                        "news" -> NewsModule::class.java
                        "favorites" -> FavoritesModule::class.java
                        "webview" -> WebViewModule::class.java
                        "tracking" -> TrackingModule::class.java
                        else -> return plain.fromJsonTree(json)
                    }
                    // For example, {"type":"news"} is read as a NewsModule, with that subclass's
                    // own fields filled from the same tree.
                    return gson.getAdapter(moduleClass).fromJsonTree(json) as T
                }
            }
        }
    }
}
