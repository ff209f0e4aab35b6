/*
 * Tracks a song queue, the current song index, an index into that song's URL list, and the play
 * mode. A song may carry several URLs, and onAudioEnded steps through them before moving to
 * another song. Indices are kept within bounds by clamping, and both are 0 when the list is empty.
 * Every song change resets the URL index to 0, except replaceSongs when it finds the same song id
 * again.
 */
package com.tortator.xiaobu

import kotlin.random.Random

class NativeAudioPlaylist {
    private var songs: List<NativeSong> = emptyList()
    private var currentIndex = 0
    private var audioIndex = 0
    private var mode = NativePlayMode.LOOP

    /**
     * startIndex is clamped: with 3 songs, 7 becomes 2 and -1 becomes 0.
     */
    fun setSongs(newSongs: List<NativeSong>, startIndex: Int) {
        songs = newSongs
        currentIndex = if (newSongs.isEmpty()) {
            0
        } else {
            startIndex.coerceIn(0, songs.lastIndex)
        }
        audioIndex = 0
    }

    /**
     * Keeps the position on the same song id when it still exists. It returns true only in that
     * case, and false when the list is empty or the song is gone.
     */
    fun replaceSongs(newSongs: List<NativeSong>): Boolean {
        val currentId = currentSong?.id
        val preservedAudioIndex = audioIndex
        songs = newSongs
        if (songs.isEmpty()) {
            currentIndex = 0
            audioIndex = 0
            return false
        }
        val matchedIndex = currentId?.let { id -> songs.indexOfFirst { it.id == id } } ?: -1
        return if (matchedIndex >= 0) {
            currentIndex = matchedIndex
            // coerceAtLeast(0) covers a song with no URLs, whose lastIndex of -1 would make
            // coerceIn throw. For example, being on URL 2 with the new song having 2 URLs gives 1.
            audioIndex = preservedAudioIndex.coerceIn(0, songs[matchedIndex].urls.lastIndex.coerceAtLeast(0))
            true
        } else {
            // The numeric index is kept, clamped to the new size, for example 5 becomes 2 for 3
            // songs.
            currentIndex = currentIndex.coerceIn(0, songs.lastIndex)
            audioIndex = 0
            false
        }
    }

    fun selectSong(index: Int) {
        if (songs.isEmpty()) return
        currentIndex = index.coerceIn(0, songs.lastIndex)
        audioIndex = 0
    }

    fun next(): Boolean {
        if (songs.isEmpty()) return false
        audioIndex = 0
        return moveNextSong()
    }

    /**
     * Modes other than RANDOM and LOOP leave the index unchanged, so the current song restarts.
     */
    fun previous(): Boolean {
        if (songs.isEmpty()) return false
        audioIndex = 0
        when (mode) {
            NativePlayMode.RANDOM -> currentIndex = randomIndex()
            NativePlayMode.LOOP -> {
                // Adding size keeps the result non-negative: from index 0 of 4 songs this gives 3.
                currentIndex = (currentIndex - 1 + songs.size) % songs.size
            }
            else -> Unit
        }
        return true
    }

    /**
     * With 2 URLs, ending URL 0 moves to URL 1 and returns true. Ending URL 1 resets to 0 and
     * moves song by mode.
     */
    fun onAudioEnded(): Boolean {
        val song = currentSong ?: return false
        if (audioIndex + 1 < song.urls.size) {
            audioIndex += 1
            return true
        }
        audioIndex = 0
        return moveNextSong()
    }

    fun setMode(value: NativePlayMode) {
        mode = value
    }

    fun clear() {
        songs = emptyList()
        currentIndex = 0
        audioIndex = 0
    }

    /**
     * Builds a new list instead of mutating the current one, which may be the list passed to
     * setSongs.
     */
    fun updateCurrentCollectId(collectId: Int) {
        val oldSong = currentSong ?: return
        if (oldSong.collectId == collectId) return
        val mutable = songs.toMutableList()
        mutable[currentIndex] = oldSong.copy(collectId = collectId)
        songs = mutable
    }

    val currentSongIndex: Int get() = currentIndex

    val currentAudioIndex: Int get() = audioIndex

    val currentMode: NativePlayMode get() = mode

    val size: Int get() = songs.size

    val isEmpty: Boolean get() = songs.isEmpty()

    val currentSong: NativeSong? get() = songs.getOrNull(currentIndex)

    /**
     * A blank URL is reported as null, like a missing one.
     */
    val currentUrl: String? get() = currentSong?.urls?.getOrNull(audioIndex)?.takeIf { it.isNotBlank() }

    private fun moveNextSong(): Boolean {
        if (songs.isEmpty()) return false
        when (mode) {
            NativePlayMode.RANDOM -> currentIndex = randomIndex()
            NativePlayMode.LOOP -> {
                currentIndex = (currentIndex + 1) % songs.size
            }
            else -> return true
        }
        return true
    }

    /**
     * Draws repeatedly until the result differs from the current index. With zero or one song, it
     * returns the current index to avoid an endless loop.
     */
    private fun randomIndex(): Int {
        if (songs.size <= 1) return currentIndex
        var next = currentIndex
        while (next == currentIndex) {
            next = Random.nextInt(songs.size)
        }
        return next
    }
}
