/*
 * Stand-in for the timing API that the app's ApiClient calls: a small HTTP server on this
 * machine's loopback interface. Every answer is computed from the data file
 * (stubs/server/data/timing-api.json): the global and meeting configs, the leaders of a split
 * (filtered by sex and age group, ordered by time, paged), the age groups and splits of an event,
 * the participant search (by name and event, paged), the news items' pages, the split results of the participants asked for, a meeting's live stream (an HLS playlist that
 * moves on with the clock, with silent AAC segments that carry their HLS timestamp),
 * the news categories as RSS feeds and plain one-colour PNG placeholders for the config's assets,
 * the map's POI categories with their overlays, the course tracks and a participant's positions (as
 * encoded polylines in files of two points, the newest point first).
 * An API client's call without the Basic auth header built from the data file's API key gets 401;
 * the assets, the news pages and the live stream, which the app loads without it, need no key.
 * Tests start it in-process on a free port; `main` runs it on its own.
 */
package de.cyverix.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class TimingApiServer(val data: JsonObject = loadData(), port: Int = 0) {

    /** A request as the server saw it */
    class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val requests: MutableList<Request> = CopyOnWriteArrayList()

    val baseUrl: String
        get() = "http://${InetAddress.getLoopbackAddress().hostName}:${server.address.port}/"

    private val expectedAuthorization: String
        get() = "Basic " + Base64.getEncoder().encodeToString(
            "apiVersion=1;apiKey=${data["apiKey"].asString};:".toByteArray())

    fun start(): TimingApiServer {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }
        val request = Request(exchange.requestMethod, exchange.requestURI.path, query, headers, exchange.requestBody.readBytes().decodeToString())
        requests.add(request)
        val path = request.path.trim('/').split("/")
        val public = path[0] == "assets" || path.getOrNull(2) == "video" || path.size == 5 && path[2] == "news"
        if (!public && exchange.requestHeaders.getFirst("Authorization") != expectedAuthorization) {
            return send(exchange, 401, "text/plain", "wrong API key".toByteArray())
        }
        val meeting = if (path.size > 1 && path[0] == "meetings") meeting(path[1]) else null
        val answer: Pair<String, ByteArray>? = when {
            path == listOf("config") -> json(globalConfig())
            path.size == 2 && path[0] == "assets" -> "image/png" to placeholderPng(path[1])
            meeting == null -> null
            path.size == 3 && path[2] == "config" -> json(meeting["config"].asJsonObject)
            path.size == 3 && path[2] == "participants" -> json(participants(meeting, query))
            path.size == 3 && path[2] == "login" -> meeting["participants"].asJsonArray.map { it.asJsonObject }
                .firstOrNull { it["login"].asString == query["code"] }?.let { json(JsonObject().apply {
                    add("id_participant", it["id"])
                    add("display_name", it["display_name"])
                }) }
            path.size == 4 && path[2] == "positions" && request.method == "POST" -> json(JsonObject())
            path.size == 3 && path[2] == "overlays" -> json(meeting["overlays"] ?: JsonArray())
            path.size == 3 && path[2] == "tracks" -> json(JsonArray().apply {
                (meeting["tracks"]?.asJsonArray ?: JsonArray()).map { it.asJsonObject }.forEach { track ->
                    add(JsonObject().apply {
                        add("id_track", track["id"])
                        add("color_css", track["color_css"])
                        addProperty("encoded_polyline", encodePolyline(track["points"].asJsonArray))
                    })
                }
            })
            path.size == 5 && path[2] == "participants" && path[4] == "positions" -> json(JsonArray().apply {
                meeting["participants"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == path[3] }
                    ?.get("track")?.asJsonArray?.toList()?.let { track ->
                        // a file per two points, each also holding the next file's first point
                        for (first in 0 until track.size - 1 step 2) {
                            val points = track.subList(first, minOf(first + 3, track.size))
                            add(JsonObject().apply {
                                addProperty("file_start_time", OffsetDateTime.parse(meeting["start"].asString)
                                    .plusSeconds(points[0].asJsonArray[2].asLong).toString())
                                addProperty("encoded_polyline", encodePolyline(JsonArray().apply { points.reversed().forEach { add(it) } }))
                            })
                        }
                    }
            })
            path.size == 3 && path[2] == "splitresults" ->
                "application/json" to splitResults(meeting, query["participants"].orEmpty().split(",")).toString().toByteArray()
            path.size == 5 && path[2] == "events" -> event(meeting, path[3])?.let { event ->
                when (path[4]) {
                    "leaders" -> json(leaders(meeting, event, query))
                    "agegroups" -> json(ageGroups(event))
                    "splits" -> json(splits(meeting, event, query))
                    else -> null
                }
            }
            path.size == 4 && path[2] == "video" && path[3] == "live.m3u8" ->
                "application/vnd.apple.mpegurl" to livePlaylist().toByteArray()
            path.size == 4 && path[2] == "video" && path[3].endsWith(".aac") ->
                "audio/aac" to timestampTag(path[3].removePrefix("segment").removeSuffix(".aac").toLong()) + silentSegment()
            path.size == 4 && path[2] == "audio" -> "audio/aac" to silentSegment(path[3].removeSuffix(".aac").toInt())
            path.size == 4 && path[2] == "news" -> meeting["news"].asJsonObject[path[3].removeSuffix(".rss")]
                ?.let { "application/rss+xml" to rss(it.asJsonObject).toByteArray() }
            path.size == 5 && path[2] == "news" -> meeting["news"].asJsonObject[path[3]]?.asJsonObject?.get("items")?.asJsonArray
                ?.get(path[4].removeSuffix(".html").toInt())?.asJsonObject?.let { "text/html" to article(it).toByteArray() }
            else -> null
        }
        if (answer == null) send(exchange, 404, "text/plain", "not found".toByteArray())
        else send(exchange, 200, answer.first, answer.second)
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun json(value: JsonElement) = "application/json" to value.toString().replace("{base}", baseUrl).toByteArray()

    private fun meeting(id: String) = data["meetings"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == id }

    private fun event(meeting: JsonObject, key: String) =
        meeting["events"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["key"].asString == key }

    /** The global part of the data file and the meetings on offer */
    private fun globalConfig(): JsonObject = data["global"].asJsonObject.deepCopy().apply {
        add("meetings", JsonArray().apply {
            data["meetings"].asJsonArray.map { it.asJsonObject }.forEach { meeting ->
                add(JsonObject().apply {
                    add("id", meeting["id"])
                    add("title", meeting["title"])
                })
            }
        })
    }

    /** The participants of an event matching the filter, with their time at [split], fastest first */
    private fun timesAt(meeting: JsonObject, event: JsonObject, split: String?, query: Map<String, String>) =
        meeting["participants"].asJsonArray.map { it.asJsonObject }
            .filter { it["event_key"].asString == event["key"].asString }
            .filter { query["sex"].isNullOrBlank() || it["sex"].asString == query["sex"] }
            .filter { query["age_group"].isNullOrBlank() || it["age_group"].asString == query["age_group"] }
            .mapNotNull { participant -> participant["splits"].asJsonObject[split]?.let { participant to it.asLong } }
            .sortedWith(compareBy({ it.second }, { it.first["display_name"].asString }))

    private fun leaders(meeting: JsonObject, event: JsonObject, query: Map<String, String>): JsonObject {
        val ranked = timesAt(meeting, event, query["split"], query)
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val length = query["length"]?.toIntOrNull() ?: 20
        val fastest = ranked.firstOrNull()?.second ?: 0
        return JsonObject().apply {
            addProperty("total", ranked.size)
            add("leaders", JsonArray().apply {
                ranked.drop(offset).take(length).forEach { (participant, seconds) ->
                    add(JsonObject().apply {
                        add("id_participant", participant["id"])
                        add("display_name", participant["display_name"])
                        add("event_key", participant["event_key"])
                        addProperty("split_time", formatTime(seconds))
                        addProperty("split_diff", if (seconds == fastest) "" else "+" + formatTime(seconds - fastest))
                    })
                }
            })
        }
    }

    private fun ageGroups(event: JsonObject) = JsonObject().apply {
        add("event_definition", JsonObject().apply {
            add("key", event["key"])
            add("age_groups", event["age_groups"])
        })
    }

    /** The event's splits at which someone of the filter has a time */
    private fun splits(meeting: JsonObject, event: JsonObject, query: Map<String, String>) = JsonObject().apply {
        add("split_configs", JsonArray().apply {
            event["splits"].asJsonArray.map { it.asJsonObject }
                .filter { timesAt(meeting, event, it["key"].asString, query).isNotEmpty() }
                .forEach { add(it) }
        })
    }

    /** A page of the participants whose name holds the search text, of one event or all, by name */
    private fun participants(meeting: JsonObject, query: Map<String, String>): JsonObject {
        val found = meeting["participants"].asJsonArray.map { it.asJsonObject }
            .filter { it["display_name"].asString.contains(query["search"].orEmpty(), ignoreCase = true) }
            .filter { query["event"].isNullOrBlank() || it["event_key"].asString == query["event"] }
            .sortedBy { it["display_name"].asString }
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val length = query["length"]?.toIntOrNull() ?: 20
        return JsonObject().apply {
            addProperty("count_participations", found.size)
            add("participations", JsonArray().apply {
                found.drop(offset).take(length).forEach { participant ->
                    add(JsonObject().apply {
                        add("meeting_id", meeting["id"])
                        add("participant_id", participant["id"])
                        add("display_name", participant["display_name"])
                        add("display_name_short", participant["display_name_short"])
                        add("club", participant["club"])
                        add("event_key", participant["event_key"])
                    })
                }
            })
        }
    }

    /**
     * The results of the participants asked for: "F" with a finish time, "A" (active) with any split,
     * else "S" (start pending), unless the data forces "a" (did not finish) or "s" (did not start)
     */
    private fun splitResults(meeting: JsonObject, ids: List<String>) = JsonArray().apply {
        meeting["participants"].asJsonArray.map { it.asJsonObject }.filter { it["id"].asString in ids }.forEach { participant ->
            val splits = participant["splits"].asJsonObject
            val event = event(meeting, participant["event_key"].asString)!!
            add(JsonObject().apply {
                add("id_participant", participant["id"])
                add("meeting_id", meeting["id"])
                add("event_key", participant["event_key"])
                add("display_name", participant["display_name"])
                add("event_title", event["name"])
                addProperty("status", participant["forced_status"]?.asString
                    ?: if (splits.has("finish")) "F" else if (splits.size() > 0) "A" else "S")
                add("start_date_time", meeting["start"])
                splits["finish"]?.let { addProperty("finish_time_net", formatTime(it.asLong)) }
                add("race_scheduled_start_date_time", meeting["start"])
                add("race_scheduled_end_date_time", meeting["end"])
                // the estimate from the last split reached: its distance and the average speed up to it
                event["splits"].asJsonArray.map { it.asJsonObject }.lastOrNull { splits.has(it["key"].asString) }?.let { last ->
                    val km = last["km"].asDouble
                    addProperty("estimated_pos_source", "splits")
                    addProperty("estimated_km", km)
                    addProperty("estimated_meters_h", km * 1000 * 3600 / splits[last["key"].asString].asLong)
                }
                add("splits", JsonArray().apply {
                    event["splits"].asJsonArray.map { it.asJsonObject }.forEach { split ->
                        add(split.deepCopy().apply {
                            splits[split["key"].asString]?.let { addProperty("time_str", formatTime(it.asLong)) }
                        })
                    }
                })
            })
        }
    }

    /** A category's feed; a category marked malformed answers with its broken text */
    private fun rss(category: JsonObject): String = category["malformed"]?.asString ?: buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel>""")
        append("<title>${xml(category["title"].asString)}</title>")
        category["items"].asJsonArray.map { it.asJsonObject }.forEachIndexed { i, item ->
            append("<item><title>${xml(item["title"].asString)}</title>")
            append("<description>${xml(item["description"].asString)}</description>")
            append("<link>${xml(item["link"].asString.replace("{base}", baseUrl))}</link>")
            item["image"]?.let { append("<image>${xml(it.asString.replace("{base}", baseUrl))}</image>") }
            append("<pubDate>${xml(item["date"].asString)}</pubDate><guid>${xml(item["link"].asString.replace("{base}", baseUrl))}#$i</guid></item>")
        }
        append("</channel></rss>")
    }

    /** The page behind a news item's link */
    private fun article(item: JsonObject) = "<html><body><h1>${xml(item["title"].asString)}</h1>${item["description"].asString}" +
        "<p>${xml(item["date"].asString)}</p></body></html>"

    /** The last three segments of a live stream whose segments are numbered by the clock */
    private fun livePlaylist(): String {
        val sequence = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
            for (i in sequence until sequence + 3) append("#EXTINF:$SEGMENT_SECONDS.0,\nsegment$i.aac\n")
        }
    }

    /**
     * The ID3v2.4 tag that starts a packed-audio HLS segment: a PRIV frame with the 33-bit 90 kHz
     * MPEG-2 timestamp of segment [sequence]'s start (all sizes stay below 128, so they need no
     * synchsafe coding)
     */
    private fun timestampTag(sequence: Long): ByteArray {
        val owner = "com.apple.streaming.transportStreamTimestamp".toByteArray() + 0.toByte()
        val timestamp = sequence * SEGMENT_SECONDS * 90_000 and 0x1FFFFFFFFL
        val frame = "PRIV".toByteArray() + byteArrayOf(0, 0, 0, (owner.size + 8).toByte(), 0, 0) + owner +
            ByteArray(8) { (timestamp shr (56 - 8 * it)).toByte() }
        return "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 0, frame.size.toByte()) + frame
    }

    /** ADTS frames (AAC LC, 44.1 kHz, stereo) of silence, [seconds] long (a segment by default) */
    private fun silentSegment(seconds: Int = SEGMENT_SECONDS): ByteArray {
        val payload = byteArrayOf(0x21, 0x00, 0x49, 0x90.toByte(), 0x02, 0x19, 0x00, 0x23, 0x80.toByte())
        val length = 7 + payload.size
        val frame = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x80 or (length shr 11)).toByte(),
            (length shr 3).toByte(), ((length and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) + payload
        val frames = seconds * 44100 / 1024
        return ByteArray(frames * frame.size) { frame[it % frame.size] }
    }

    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {

        fun loadData(file: File = File(System.getProperty("timingApi.data", "stubs/server/data/timing-api.json"))): JsonObject =
            JsonParser.parseString(file.readText()).asJsonObject

        private const val SEGMENT_SECONDS = 2

        /** Points ([lat, lng, ...]) in the encoded polyline format: deltas of 1e-5 degrees, zigzag, in 5-bit groups from '?' */
        fun encodePolyline(points: JsonArray): String = buildString {
            var last = longArrayOf(0, 0)
            points.map { it.asJsonArray }.forEach { point ->
                val next = longArrayOf(Math.round(point[0].asDouble * 1e5), Math.round(point[1].asDouble * 1e5))
                for (i in 0..1) {
                    val delta = next[i] - last[i]
                    var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
                    while (value >= 0x20) {
                        append(((0x20 or (value and 0x1f).toInt()) + 63).toChar())
                        value = value shr 5
                    }
                    append((value + 63).toInt().toChar())
                }
                last = next
            }
        }

        fun formatTime(seconds: Long) = "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)

        /** A 32 x 32 image of one colour, taken from the asset's name */
        fun placeholderPng(name: String): ByteArray {
            val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
            val rgb = name.hashCode() and 0xFFFFFF
            for (x in 0 until 32) for (y in 0 until 32) image.setRGB(x, y, rgb)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /** Runs the stand-in on its own on the port given as argument or as "timingApi.port" (8080) */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull() ?: System.getProperty("timingApi.port", "8080")
            val server = TimingApiServer(port = port.toInt()).start()
            println("Timing API stand-in at ${server.baseUrl}")
        }
    }
}
