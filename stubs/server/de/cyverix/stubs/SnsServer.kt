/*
 * Stand-in for Amazon SNS and, as a plain stand-in, Cognito Identity, on this machine's loopback
 * interface. The AWS SDK reaches it when the app's setting "mika.awsEndpoint" points at it.
 * SNS (the Query protocol): CreatePlatformEndpoint, DeleteEndpoint, CreateTopic, Subscribe and
 * Unsubscribe keep the endpoints, topics and subscriptions in memory and answer in SNS's XML.
 * Cognito (the JSON protocol): GetId and GetCredentialsForIdentity hand out an identity and
 * temporary credentials that nothing checks.
 */
package de.cyverix.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SnsServer {

    /** A topic subscription: the topic's and the endpoint's ARN */
    data class Subscription(val topicArn: String, val endpointArn: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Endpoint ARN to device token */
    val endpoints: MutableMap<String, String> = ConcurrentHashMap()

    /** Topic name to topic ARN */
    val topics: MutableMap<String, String> = ConcurrentHashMap()

    /** Subscription ARN to subscription */
    val subscriptions: MutableMap<String, Subscription> = ConcurrentHashMap()

    val url: String
        get() = "http://${InetAddress.getLoopbackAddress().hostName}:${server.address.port}/"

    fun start(): SnsServer {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /**
     * No request is checked for an AWS signature, which SNS and Cognito require, and any
     * X-Amz-Target operation gets an identity answer.
     */
    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val target = exchange.requestHeaders.getFirst("X-Amz-Target")
        if (target != null) {
            return send(exchange, 200, "application/x-amz-json-1.1", cognito(target.substringAfter("."), JsonParser.parseString(body).asJsonObject))
        }
        val params = body.split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val action = params["Action"].orEmpty()
        // CreateTopic ARNs here hold a fixed text where SNS puts the region and account id.
        val result = when (action) {
            "CreatePlatformEndpoint" -> {
                val arn = endpoints.entries.firstOrNull { it.value == params["Token"] }?.key
                    ?: "${params["PlatformApplicationArn"]}/${UUID.randomUUID()}".also { endpoints[it] = params["Token"].orEmpty() }
                "<EndpointArn>$arn</EndpointArn>"
            }
            "DeleteEndpoint" -> {
                endpoints.remove(params["EndpointArn"])
                subscriptions.values.removeIf { it.endpointArn == params["EndpointArn"] }
                ""
            }
            "CreateTopic" -> "<TopicArn>${topics.getOrPut(params["Name"].orEmpty()) { "arn:aws:sns:stand-in:topic:${params["Name"]}" }}</TopicArn>"
            "Subscribe" -> {
                // Only the application protocol is accepted here; SNS also takes others such as
                // http, email and sqs.
                if (params["TopicArn"] !in topics.values || params["Endpoint"] !in endpoints.keys || params["Protocol"] != "application") {
                    return error(exchange, "NotFound", "No such topic or endpoint")
                }
                // Each Subscribe mints a new subscription ARN, even for a topic and endpoint
                // already subscribed, where SNS returns the existing one.
                val arn = "${params["TopicArn"]}:${UUID.randomUUID()}"
                subscriptions[arn] = Subscription(params["TopicArn"]!!, params["Endpoint"]!!)
                "<SubscriptionArn>$arn</SubscriptionArn>"
            }
            "Unsubscribe" -> {
                subscriptions.remove(params["SubscriptionArn"]) ?: return error(exchange, "NotFound", "No such subscription")
                ""
            }
            else -> return error(exchange, "InvalidAction", "Unknown action $action")
        }
        val xml = """<${action}Response xmlns="http://sns.amazonaws.com/doc/2010-03-31/"><${action}Result>$result</${action}Result>""" +
            """<ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId></ResponseMetadata></${action}Response>"""
        send(exchange, 200, "text/xml", xml)
    }

    private fun cognito(operation: String, request: JsonObject): String = JsonObject().apply {
        addProperty("IdentityId", request["IdentityId"]?.asString ?: "stand-in:${UUID.randomUUID()}")
        if (operation == "GetCredentialsForIdentity") {
            add("Credentials", JsonObject().apply {
                addProperty("AccessKeyId", "STANDIN")
                addProperty("SecretKey", UUID.randomUUID().toString())
                addProperty("SessionToken", UUID.randomUUID().toString())
                addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600)
            })
        }
    }.toString()

    private fun error(exchange: HttpExchange, code: String, message: String) = send(exchange, 400, "text/xml",
        """<ErrorResponse xmlns="http://sns.amazonaws.com/doc/2010-03-31/"><Error><Type>Sender</Type><Code>$code</Code>""" +
            """<Message>$message</Message></Error><RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>""")

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
