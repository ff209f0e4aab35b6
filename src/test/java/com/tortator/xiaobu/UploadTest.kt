/*
 * Runs the upload channel against a local OSS server whose objects are files under root/<bucket>/.
 * The upload helper sends init and initOSSClient for the id "u", with credentials, files, a bucket
 * and the prefix "books/7". The tests check the reply, the coded events on
 * "com.aliyun.upload.events.u", and the stored files.
 */
package com.tortator.xiaobu

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val channel = "com.aliyun.upload"
    private val events = "com.aliyun.upload.events.u"
    /**
     * Only "bucket" exists, so "nobucket" serves as the missing bucket.
     */
    private val root: File = Files.createTempDirectory("oss").toFile().also { File(it, "bucket").mkdir() }
    private val server = oss.OssServer.start(0, root.toPath())
    private val credentials = """{"accessKeyId":"id","accessKeySecret":"secret","securityToken":"token"}"""

    init {
        // Set in the constructor, so before any test's DartSide starts the activity and the upload
        // channel.
        System.setProperty("xiaobu.oss.endpoint", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Cleared so the local endpoint does not stay set for later tests in the same JVM.
        System.clearProperty("xiaobu.oss.endpoint")
        root.deleteRecursively()
    }

    private fun upload(ossInfo: String, bucket: String, vararg paths: String): Pair<DartSide, Any?> {
        val dart = DartSide()
        dart.call(channel, "init", mapOf("id" to "u"))
        val urls = paths.joinToString(",", "[", "]") { "\"$it\"" }
        // preName is the key prefix. A file a.txt is expected to end up at bucket/books/7/a.txt.
        val arguments = mapOf("id" to "u", "ossInfo" to ossInfo, "urls" to urls, "bucketName" to bucket, "preName" to "books/7")
        return dart to dart.call(channel, "initOSSClient", arguments).value
    }

    private fun localFile(name: String, text: String) =
        File(Files.createTempDirectory("local").toFile(), name).apply { writeText(text) }

    @Test
    fun uploadsEachFileUnderThePrefix() {
        val a = localFile("a.txt", "first file")
        val b = localFile("b.mp3", "second file")
        val (dart, reply) = upload(credentials, "bucket", a.path, b.path)
        assertEquals(mapOf("code" to 0, "message" to "start"), reply)
        // Three events are expected: one per file, then a final one.
        assertTrue(dart.runUntil { dart.eventsOn(events).size == 3 })
        val codes = dart.eventsOn(events).map { it["code"] }
        // Code 1 for each finished file, then code 0 once all are done. Only the first two events
        // carry local paths.
        assertEquals(listOf(1, 1, 0), codes)
        assertEquals(setOf(a.path, b.path), dart.eventsOn(events).take(2).map { it["data"] }.toSet())
        assertArrayEquals(a.readBytes(), File(root, "bucket/books/7/a.txt").readBytes())
        assertArrayEquals(b.readBytes(), File(root, "bucket/books/7/b.mp3").readBytes())
    }

    @Test
    fun unreadableOssInfoIsAnErrorReply() {
        // ossInfo that is not JSON is refused in the reply itself, with code 1.
        assertEquals(mapOf("code" to 1, "message" to "init oss error"), upload("not json", "bucket", "/x").second)
    }

    @Test
    fun failuresAreReportedByCode() {
        // Credentials without their parts, a missing file and a missing bucket.
        val (incomplete, _) = upload("{}", "bucket", "/x")
        val (missingFile, _) = upload(credentials, "bucket", "/no/such/file")
        val (missingBucket, _) = upload(credentials, "nobucket", localFile("c.txt", "c").path)
        assertTrue(incomplete.runUntil { incomplete.eventsOn(events).isNotEmpty() })
        // Credentials without their fields give a single code 3 event and nothing more.
        assertEquals(3, incomplete.eventsOn(events).single()["code"])
        for (dart in listOf(missingFile, missingBucket)) {
            assertTrue(dart.runUntil { dart.eventsOn(events).size == 2 })
            // A missing file or bucket gives code 4 for that file, followed by the closing code 0.
            assertEquals(listOf(4, 0), dart.eventsOn(events).map { it["code"] })
        }
    }
}
