/*
 * Tests NativeAudioPlaylist directly, with no channel or player. The queue has three songs: a with
 * links a1 and a2, then b and c. The tests check how next, previous and onAudioEnded move the song
 * and link indexes in each play mode, and when they return true. They also check how
 * NativePlayMode.from reads mode names.
 */
package com.tortator.xiaobu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAudioPlaylistTest {
    /**
     * The helper always sets the songs first and then the mode.
     */
    private fun playlist(mode: NativePlayMode, startIndex: Int = 0) = NativeAudioPlaylist().apply {
        setSongs(listOf(NativeSong("a", "A", null, listOf("a1", "a2")), NativeSong("b", "B", null, listOf("b1")), NativeSong("c", "C", null, listOf("c1"))), startIndex)
        setMode(mode)
    }

    @Test
    fun loopWrapsAtBothEndsOfTheQueue() {
        // Starting on c, the last song, the end of its only link wraps to a1, and previous from a
        // wraps back to c.
        val list = playlist(NativePlayMode.LOOP, startIndex = 2)
        assertTrue(list.onAudioEnded())
        assertEquals("a1", list.currentUrl)
        assertTrue(list.previous())
        assertEquals(2, list.currentSongIndex)
    }

    @Test
    fun singleRepeatsTheSong() {
        // In single mode, next and previous both report something to play yet leave the song
        // unchanged.
        val list = playlist(NativePlayMode.SINGLE, startIndex = 1)
        assertTrue(list.next())
        assertTrue(list.previous())
        assertTrue(list.onAudioEnded())
        assertEquals(1, list.currentSongIndex)
    }

    @Test
    fun randomPicksAnotherSong() {
        val list = playlist(NativePlayMode.RANDOM)
        // With three songs, ten picks in a row never repeat the current song.
        repeat(10) {
            val before = list.currentSongIndex
            list.next()
            assertNotEquals(before, list.currentSongIndex)
        }
    }

    @Test
    fun anEndedLinkFallsBackToTheSongsNextLink() {
        // The first end moves to a's second link. The second end, with no links left, moves to b's
        // first link.
        val list = playlist(NativePlayMode.LOOP)
        assertTrue(list.onAudioEnded())
        assertEquals(listOf(0, 1), listOf(list.currentSongIndex, list.currentAudioIndex))
        assertTrue(list.onAudioEnded())
        assertEquals(listOf(1, 0), listOf(list.currentSongIndex, list.currentAudioIndex))
    }

    @Test
    fun anEmptyQueueHasNothingToPlay() {
        // A start index past the end of an empty list is accepted, and nothing is found to play.
        val list = NativeAudioPlaylist().apply { setSongs(emptyList(), 3) }
        assertFalse(list.next())
        assertFalse(list.onAudioEnded())
        assertEquals(null, list.currentUrl)
    }

    @Test
    fun modeNamesAndAliases() {
        assertEquals(NativePlayMode.SINGLE, NativePlayMode.from("one"))
        // "Shuffle" with a capital S maps to RANDOM, and an unknown name falls back to LOOP
        // instead of failing.
        assertEquals(NativePlayMode.RANDOM, NativePlayMode.from("Shuffle"))
        assertEquals(NativePlayMode.LOOP, NativePlayMode.from("bogus"))
    }
}
