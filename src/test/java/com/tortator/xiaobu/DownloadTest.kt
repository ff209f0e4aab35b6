/*
 * Runs the download channel against a local HTTP server that holds two fixed bodies. The download
 * helper sends init and then initOSSClient for the id "d", with the URLs as JSON array text and a
 * target folder. Results arrive later as maps on "com.aliyun.download.events.d", each with a code,
 * data and message. The tests check those maps, the saved files, and the Range headers the server
 * saw.
 */
package com.tortator.xiaobu

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val channel = "com.aliyun.download"
    private val events = "com.aliyun.download.events.d"
    private val folder: File = Files.createTempDirectory("downloads").toFile()
    /**
     * The bytes of a.bin cycle through 0..255, so content saved at the wrong offset does not
     * match.
     */
    private val bodies = mapOf("a.bin" to ByteArray(100_000) { it.toByte() }, "b.txt" to "hello".toByteArray())
    /**
     * The server thread adds to this list while the test thread reads it, hence the copy-on-write
     * list.
     */
    private val ranges = CopyOnWriteArrayList<String>()

    /** Serves the bodies by name, with Range support; any other name is a 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The context "/" catches every path, so an unknown name reaches the 404 branch instead of
        // the server's default.
        createContext("/") { exchange ->
            val body = bodies[exchange.requestURI.path.removePrefix("/")]
            val range = exchange.requestHeaders.getFirst("Range")
            when {
                // A length of -1 sends the headers with no body.
                body == null -> exchange.sendResponseHeaders(404, -1)
                range != null -> {
                    ranges.add(range)
                    // Only the open-ended form "bytes=N-" is parsed. For example, "bytes=40000-"
                    // gives from = 40000, a 206 response, and the last 60 000 bytes.
                    val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                    exchange.sendResponseHeaders(206, (body.size - from).toLong())
                    exchange.responseBody.write(body, from, body.size - from)
                }
                else -> {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
            }
            // Closing the exchange ends the response, so the client sees the body as complete.
            exchange.close()
        }
        // Port 0 lets the system pick a free port, which url() reads back.
        start()
    }

    @After
    fun stopServer() {
        server.stop(0)
        folder.deleteRecursively()
    }

    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    private fun download(vararg names: String): DartSide {
        val dart = DartSide()
        dart.call(channel, "init", mapOf("id" to "d"))
        val urls = names.joinToString(",", "[", "]") { "\"${url(it)}\"" }
        // The URLs go as JSON array text, not as a list. A reply of "start" means the downloads go
        // on in the background and report through events.
        val reply = dart.call(channel, "initOSSClient", mapOf("id" to "d", "urls" to urls, "bucketName" to "b", "folderPath" to folder.path))
        assertEquals(mapOf("code" to 0, "message" to "start"), reply.value)
        return dart
    }

    @Test
    fun downloadsEachUrlIntoTheFolder() {
        val dart = download("a.bin", "b.txt")
        // One event per URL is expected.
        assertTrue(dart.runUntil { dart.eventsOn(events).size == 2 })
        assertEquals(listOf(1, 1), dart.eventsOn(events).map { it["code"] })
        // The downloads may finish in either order, so the saved paths are compared as a set.
        assertEquals(setOf(File(folder, "a.bin").path, File(folder, "b.txt").path), dart.eventsOn(events).map { it["data"] }.toSet())
        bodies.forEach { (name, body) -> assertArrayEquals(body, File(folder, name).readBytes()) }
        // Only the two finished files remain, with no ".tmp" file left behind.
        assertEquals(listOf("a.bin", "b.txt"), folder.list()!!.sorted())
    }

    @Test
    fun resumesFromTheTempFileWithRange() {
        File(folder, "a.bin.tmp").writeBytes(bodies.getValue("a.bin").copyOf(40_000))
        val dart = download("a.bin")
        assertTrue(dart.runUntil { dart.eventsOn(events).isNotEmpty() })
        // Exactly one request is expected, and it asks only for the missing bytes.
        assertEquals(listOf("bytes=40000-"), ranges)
        assertArrayEquals(bodies["a.bin"], File(folder, "a.bin").readBytes())
        assertTrue(!File(folder, "a.bin.tmp").exists())
    }

    @Test
    fun aMissingUrlIsReportedAsFailed() {
        // The server answers 404. The test expects code 4, the status in the data, and the URL as
        // the message.
        val dart = download("missing.bin")
        assertTrue(dart.runUntil { dart.eventsOn(events).isNotEmpty() })
        val event = dart.eventsOn(events).single()
        assertEquals(4, event["code"])
        assertTrue(event["data"].toString().contains("404"))
        assertEquals(url("missing.bin"), event["message"])
    }

    @Test
    fun stopEndsTheChannelWithNoMoreEvents() {
        val dart = download("a.bin")
        // stop is sent right after the start, before the download can report.
        assertEquals(mapOf("code" to 0, "message" to "stopped"), dart.call(channel, "stop", mapOf("id" to "d")).value)
        dart.runUntil(500) { false }
        // Raw events are read here because endOfStream arrives as a string, which eventsOn would
        // drop as not a map.
        assertEquals(listOf<Any?>("endOfStream"), dart.events.filter { it.channel == events }.map { it.value })
    }
}
