/*
 * Drives the native audio channel the way Dart would, through DartSide, and checks the results in
 * the getState map and in the events on the audio events channel. Each test writes its songs as
 * files of zero bytes in its own temp folder, puts them in a queue as JSON text, and sends
 * setQueue, play, seek, speed, mode and navigation calls. It then lets the main looper run before
 * it checks anything. After each test, dispose is sent and the folder is deleted.
 */
package com.tortator.xiaobu

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val channel = "com.huiban.native.audio"
    private val events = "com.huiban.native.audio.events"
    private val folder: File = Files.createTempDirectory("songs").toFile()
    private val dart = DartSide()

    /** A local song file: the player stand-in gives it one millisecond per byte. */
    private fun song(name: String, millis: Int) = File(folder, name).apply { writeBytes(ByteArray(millis)) }.path

    /**
     * Builds the JSON text that setQueue takes, one object per song, with the title "Title <id>".
     * For example, "a" to ["/t/a"] gives [{"id":"a","title":"Title a","urls":["/t/a"]}]. The paths
     * are quoted but not escaped.
     */
    private fun queue(vararg songs: Pair<String, List<String>>) = songs.joinToString(",", "[", "]") { (id, urls) ->
        """{"id":"$id","title":"Title $id","urls":[${urls.joinToString(",") { "\"$it\"" }}]}"""
    }

    /**
     * An error reply has a null value, so this cast throws and the test fails instead of reading a
     * missing state.
     */
    private fun state() = dart.call(channel, "getState").value as Map<*, *>

    /**
     * Runs after every test, whether it passed or failed, and before the folder that holds the
     * songs is removed.
     */
    @After
    fun dispose() {
        dart.call(channel, "dispose")
        folder.deleteRecursively()
    }

    @Test
    fun playsTheQueueAndReportsEachStep() {
        // Three songs of 60 000 bytes, so 60 s each. Song b has two links.
        val list = queue("a" to listOf(song("a", 60_000)), "b" to listOf(song("b1", 60_000), song("b2", 60_000)), "c" to listOf(song("c", 60_000)))
        // With autoPlay false nothing plays until the play call below. A setQueue that succeeds
        // replies with code 0.
        assertEquals(0, (dart.call(channel, "setQueue", mapOf("list" to list, "startIndex" to 0, "autoPlay" to false)).value as Map<*, *>)["code"])
        dart.call(channel, "play")
        assertTrue(dart.runUntil { state()["playing"] == true })
        dart.call(channel, "seekTo", mapOf("position" to 5000))
        dart.call(channel, "setSpeed", mapOf("speed" to 1.5))
        // Worked range: the seek goes to 5000 ms, then 400 ms of wall time pass at speed 1.5,
        // which is about 600 ms of audio, so about 5600 ms. The bounds leave room for the 10 ms
        // looper steps and for timing jitter.
        dart.runUntil(400) { false }
        val position = state()["position"] as Long
        assertTrue("position $position", position in 5400..6500)
        dart.call(channel, "next")
        // next goes to song b at its first link of two.
        assertEquals(listOf(1, 0, 2), state().let { listOf(it["songIndex"], it["linkIndex"], it["linkCount"]) })
        // The new song playing from the start, not from the old song's position, shows that next
        // does not carry the position over.
        assertTrue("next while playing plays the new song from 0", dart.runUntil { state().let { it["playing"] == true && (it["position"] as Long) in 1..1000 } })
        dart.call(channel, "previous")
        dart.call(channel, "setPlayMode", mapOf("mode" to "one"))
        dart.call(channel, "updateCollectId", mapOf("collectId" to 9))
        dart.runUntil { state()["processingState"] == "ready" }
        // The mode "one" sent above is reported as "single". Speed 1.5 carries over to the new
        // song, and the 60 000-byte file gives a duration of 60 000 ms.
        val expected = mapOf("songIndex" to 0, "songId" to "a", "title" to "Title a", "speed" to 1.5, "mode" to "single", "collectId" to 9, "playing" to true, "duration" to 60_000L)
        assertEquals(expected, state().filterKeys { it in expected.keys })
        val kinds = dart.eventsOn(events).map { it["event"] }
        // The test expects exactly three songChanged events over setQueue, next and previous.
        assertEquals(3, kinds.count { it == "songChanged" })
        assertTrue(kinds.containsAll(listOf("state", "position")))
    }

    @Test
    fun anEndedLinkMovesToTheNextLinkThenTheNextSong() {
        dart.call(channel, "setPlayMode", mapOf("mode" to "loop"))
        // Each link of song a lasts only 100 ms, so both links end within a few looper steps. No
        // autoPlay is given, and the test expects playback to start anyway.
        dart.call(channel, "setQueue", mapOf("list" to queue("a" to listOf(song("a1", 100), song("a2", 100)), "b" to listOf(song("b", 60_000)))))
        // When a1 ends, playback moves to link 1 while songIndex stays 0.
        assertTrue(dart.runUntil { state()["linkIndex"] == 1 })
        assertEquals(0, state()["songIndex"])
        assertTrue(dart.runUntil { state()["songIndex"] == 1 && state()["playing"] == true })
        // The move from a1 to a2 adds no songChanged event. Only the change of song does.
        assertEquals(listOf("a", "b"), dart.eventsOn(events).filter { it["event"] == "songChanged" }.map { (it["data"] as Map<*, *>)["songId"] })
    }

    @Test
    fun aSongDroppedBeforeTheStartIndexLeavesTheChosenSongFirst() {
        // Song "none" has no links and is expected to be dropped. startIndex 1 names "a" in the
        // list as sent, so after the drop "a" must be at index 0 rather than "b".
        dart.call(channel, "setQueue", mapOf("list" to queue("none" to listOf(), "a" to listOf(song("a", 60_000)), "b" to listOf(song("b", 60_000))), "startIndex" to 1, "autoPlay" to false))
        assertEquals(listOf(0, "a"), state().let { listOf(it["songIndex"], it["songId"]) })
    }

    @Test
    fun errorsReachDart() {
        // The list is not valid JSON, so setQueue answers with an error reply, not an event.
        val reply = dart.call(channel, "setQueue", mapOf("list" to "not json"))
        assertEquals("AUDIO_ERROR", reply.errorCode)
        // A file that does not exist is accepted by setQueue, and its failure is expected to
        // arrive later as an error event.
        dart.call(channel, "setQueue", mapOf("list" to queue("gone" to listOf(File(folder, "missing").path))))
        assertTrue(dart.runUntil { dart.eventsOn(events).any { it["event"] == "error" } })
        // The error text names the file that could not be played, and playback is left stopped.
        assertTrue((state()["error"] as String).contains("missing"))
        assertEquals(false, state()["playing"])
    }
}
