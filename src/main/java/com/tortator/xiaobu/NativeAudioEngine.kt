/*
 * Runs one ExoPlayer as a process-wide audio engine that plays a single song link at a time from
 * NativeAudioPlaylist, which owns the queue order, the song index and the link index. Public
 * commands update the playlist and then call playCurrent, which loads the current URL as the only
 * media item. Player callbacks feed state back, and an ended item asks the playlist whether to
 * advance. Changes reach one Listener as a NativeAudioSnapshot built on demand, and a
 * ForwardingPlayer routes outside next and previous requests into the playlist. init must store a
 * Context before commands that go through ensurePlayer do anything.
 */
package com.tortator.xiaobu

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import d2.DefaultMediaSourceFactory
import g1.AudioAttributes
import g1.C
import g1.ForwardingPlayer
import g1.MediaItem
import g1.MediaMetadata
import g1.PlaybackException
import g1.Player
import g1.PlaybackParameters
import l2.DefaultExtractorsFactory
import n1.ExoPlayer

object NativeAudioEngine {
  interface Listener {
    fun onState(snapshot: NativeAudioSnapshot)
    fun onPosition(snapshot: NativeAudioSnapshot)
    fun onSongChanged(snapshot: NativeAudioSnapshot)
    fun onError(message: String)
  }

  /**
   * Polling period in milliseconds: 200 while the player reports isPlaying and 1000 otherwise,
   * chosen again on each tick.
   */
  private const val PROGRESS_INTERVAL_IDLE = 1000L
  private const val PROGRESS_INTERVAL_PLAYING = 200L

  private val mainHandler = Handler(Looper.getMainLooper())
  private val playlist = NativeAudioPlaylist()
  private var player: ExoPlayer? = null
  private var forwarding: Player? = null
  private var appContext: Context? = null
  private var listener: Listener? = null
  private var speed = 1.0f
  private var polling = false
  /**
   * True from playCurrent until the player reaches READY or ENDED or reports an error; the
   * forwarding player uses it to hide the IDLE gap of an item switch.
   */
  private var switchingItem = false
  private var lastError: String? = null
  /**
   * Song index last announced through onSongChanged; -1 makes the next playCurrent announce again,
   * and it is reset on each new queue, clear and release.
   */
  private var lastNotifiedSongIndex = -1

  /**
   * Self-rescheduling poll that emits a position and posts itself again. The flag check stops a
   * run that was already dequeued when stopPolling cleared the flag.
   */
  private val progressRunnable = object : Runnable {
    override fun run() {
      if (!polling) return
      emitPosition()
      val active = player?.isPlaying == true
      val interval = if (active) PROGRESS_INTERVAL_PLAYING else PROGRESS_INTERVAL_IDLE
      mainHandler.postDelayed(this, interval)
    }
  }

  private val playerListener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      if (playbackState == Player.STATE_READY) {
        lastError = null
        switchingItem = false
      }
      if (playbackState == Player.STATE_ENDED) {
        switchingItem = false
      }
      if (playbackState == Player.STATE_ENDED) {
        // Posted, so the playlist advance runs after this callback returns and after the ENDED
        // state below has been emitted.
        mainHandler.post {
          handleAudioEnded()
        }
      }
      emitState()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      // Polling runs only while playing; when playback halts, one final position is emitted so
      // listeners see where it stopped.
      if (isPlaying) startPolling() else {
        stopPolling()
        emitPosition()
      }
      emitState()
    }

    override fun onPlayerError(error: PlaybackException) {
      switchingItem = false
      lastError = error.message ?: "playback error"
      // lastError was assigned a non-null value just above.
      listener?.onError(lastError!!)
      emitState()
    }
  }

  /**
   * Stores the application context on every call but builds the player only once, so later calls
   * return early; speed is applied at build time and again by playCurrent and setSpeed.
   */
  fun init(context: Context) {
    appContext = context.applicationContext
    if (player != null) {
      return
    }
    // Constant-bitrate seeking lets seekTo work in streams that have no seek index, by estimating
    // the offset from the bitrate.
    val extractorsFactory = DefaultExtractorsFactory()
      .setConstantBitrateSeekingEnabled(true)
      .setConstantBitrateSeekingAlwaysEnabled(true)
    val mediaSourceFactory = DefaultMediaSourceFactory(context, extractorsFactory)
    val exoPlayerBuilder = ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory)
    val audioAttributes = AudioAttributes.Builder()
      .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
      .setUsage(C.USAGE_MEDIA)
      .build()
    // The true flag lets the player manage audio focus itself.
    exoPlayerBuilder.setAudioAttributes(audioAttributes, true)
    // Pauses playback when audio output becomes noisy, for example when headphones are unplugged.
    exoPlayerBuilder.setHandleAudioBecomingNoisy(true)
    player = exoPlayerBuilder.build().apply {
      playbackParameters = PlaybackParameters(speed)
      addListener(playerListener)
    }
    // Outside controllers see this wrapper: next and previous are always advertised, even with a
    // single media item, and are redirected to the playlist.
    forwarding = object : ForwardingPlayer(player!!) {
      override fun getAvailableCommands(): Player.Commands {
        return super.getAvailableCommands().buildUpon()
          .addAll(
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
          )
          .build()
      }

      // Reports "ready" while an item switch or buffering is in progress and playback is requested
      override fun getPlaybackState(): Int {
        // For example, a brief IDLE right after playCurrent(true) reads as READY while
        // switchingItem is set, and a plain IDLE with switchingItem false passes through
        // unchanged.
        val state = super.getPlaybackState()
        val switching = state == Player.STATE_IDLE && switchingItem
        return if (playWhenReady && (switching || state == Player.STATE_BUFFERING)) {
          Player.STATE_READY
        } else {
          state
        }
      }

      override fun seekToNext() {
        nextSong()
      }

      override fun seekToNextMediaItem() {
        nextSong()
      }

      override fun seekToPrevious() {
        previousSong()
      }

      override fun seekToPreviousMediaItem() {
        previousSong()
      }
    }
  }

  /**
   * Both getters call init first, so the first caller with a Context creates the player; the !!
   * depends on init having built it.
   */
  fun getForwardingPlayer(context: Context): Player {
    init(context)
    return forwarding!!
  }

  fun getPlayer(context: Context): ExoPlayer {
    init(context)
    return player!!
  }

  fun setListener(next: Listener?) {
    listener = next
  }

  /**
   * Replaces the whole queue and resets the song-change marker so that playCurrent announces the
   * start song again; an empty queue stops and clears the player instead.
   */
  fun setQueue(newSongs: List<NativeSong>, startIndex: Int, shouldPlay: Boolean) {
    playlist.setSongs(newSongs, startIndex)
    lastNotifiedSongIndex = -1
    Log.d(
      "NativeAudio",
      "setQueue startIndex=$startIndex size=${playlist.size} songIndex=${playlist.currentSongIndex} songId=${playlist.currentSong?.id} url=${playlist.currentUrl}"
    )
    if (playlist.isEmpty) {
      player?.stop()
      player?.clearMediaItems()
      emitState()
      return
    }
    playCurrent(shouldPlay)
  }

  fun updateCollectId(collectId: Int) {
    playlist.updateCurrentCollectId(collectId)
    Log.d("NativeAudio", "updateCollectId=$collectId songId=${playlist.currentSong?.id}")
    emitState()
  }

  /**
   * Swaps in a new song list while trying to keep the current song. Position and playWhenReady are
   * read before replaceSongs because playCurrent replaces the media item.
   */
  fun updateQueue(newSongs: List<NativeSong>) {
    val currentPlayer = ensurePlayer() ?: return
    if (newSongs.isEmpty()) {
      playlist.clear()
      lastNotifiedSongIndex = -1
      stopPolling()
      currentPlayer.stop()
      currentPlayer.clearMediaItems()
      emitState()
      return
    }
    val prevSongId = playlist.currentSong?.id
    val prevUrl = playlist.currentUrl
    val prevPosition = currentPlayer.currentPosition.coerceAtLeast(0L)
    val wasPlaying = currentPlayer.playWhenReady
    playlist.replaceSongs(newSongs)
    Log.d(
      "NativeAudio",
      "updateQueue size=${playlist.size} songIndex=${playlist.currentSongIndex} audioIndex=${playlist.currentAudioIndex} songId=${playlist.currentSong?.id} url=${playlist.currentUrl}"
    )
    // sameUrl needs sameSong. A different song reloads; the same id with a new URL reloads and
    // then seeks back to prevPosition; the same id and URL, or no previous song, only emits state
    // while the player keeps going.
    val sameSong = prevSongId != null && playlist.currentSong?.id == prevSongId
    val sameUrl = sameSong && prevUrl != null && prevUrl == playlist.currentUrl

    // Marks the kept song as announced, so reloading it does not fire onSongChanged; another song
    // at the same index is announced.
    lastNotifiedSongIndex = if (sameSong) playlist.currentSongIndex else -1
    if (prevSongId != null && !sameUrl) {
      playCurrent(wasPlaying)
      if (sameSong && prevPosition > 0L) {
        currentPlayer.seekTo(prevPosition)
      }
      return
    }
    emitState()
  }

  fun play() {
    val currentPlayer = ensurePlayer() ?: return
    if (playlist.currentSong == null) return
    // With nothing loaded, playCurrent loads and starts the current song; an IDLE player, such as
    // one after an error, needs prepare before play.
    if (currentPlayer.mediaItemCount == 0) {
      playCurrent(true)
      return
    }
    if (currentPlayer.playbackState == Player.STATE_IDLE) {
      currentPlayer.prepare()
    }
    currentPlayer.play()
    startPolling()
  }

  fun pause() {
    player?.pause()
    stopPolling()
    emitPosition()
    emitState()
  }

  /**
   * Pauses and rewinds to 0 instead of stopping the player, so the media item stays loaded and
   * play can resume without reloading it.
   */
  fun stop() {
    player?.pause()
    player?.seekTo(0)
    stopPolling()
    emitPosition()
    emitState()
  }

  fun seekTo(positionMs: Long) {
    // Negative positions clamp to 0.
    player?.seekTo(positionMs.coerceAtLeast(0))
    emitPosition()
  }

  fun nextSong() {
    if (!playlist.next()) return
    // Keeps the play or pause intent: a paused player loads the new song without starting it.
    playCurrent(player?.playWhenReady == true)
  }

  fun previousSong() {
    if (!playlist.previous()) return
    playCurrent(player?.playWhenReady == true)
  }

  fun setPlayMode(value: NativePlayMode) {
    playlist.setMode(value)
    emitState()
  }

  fun setSpeed(value: Float) {
    // Example: 3.0 becomes 2.0 and 0.25 becomes 0.5; the clamped value is also reused for later
    // items.
    speed = value.coerceIn(0.5f, 2.0f)
    player?.playbackParameters = PlaybackParameters(speed)
    emitState()
  }

  fun seekToIndex(songIndex: Int) {
    // Always starts playback of the selected song, whatever the previous state was.
    playlist.selectSong(songIndex)
    playCurrent(true)
  }

  /**
   * Drops the player and its wrapper but keeps appContext and listener, so a later ensurePlayer
   * builds a fresh player.
   */
  fun release() {
    stopPolling()
    player?.removeListener(playerListener)
    player?.release()
    player = null
    forwarding = null
    lastError = null
    lastNotifiedSongIndex = -1
    playlist.clear()
  }

  fun isPlaying(): Boolean = player?.isPlaying == true

  fun stateSnapshot(): NativeAudioSnapshot = snapshot()

  /**
   * Returns null until init has stored a context; otherwise it rebuilds the player if release
   * dropped it.
   */
  private fun ensurePlayer(): ExoPlayer? {
    val context = appContext ?: return null
    init(context)
    return player
  }

  /**
   * Loads only the current link as the single media item, replacing whatever was loaded; it
   * returns quietly when the player, song or URL is missing.
   */
  private fun playCurrent(shouldPlay: Boolean) {
    val currentPlayer = ensurePlayer() ?: return
    val song = playlist.currentSong ?: return
    val url = playlist.currentUrl ?: return
    lastError = null
    switchingItem = true
    val mediaItem = song.toMediaItem(url, playlist.currentAudioIndex)
    currentPlayer.setMediaItem(mediaItem)
    // Speed is reapplied on each load so it carries across items.
    currentPlayer.playbackParameters = PlaybackParameters(speed)
    currentPlayer.prepare()
    currentPlayer.playWhenReady = shouldPlay
    Log.d(
      "NativeAudio",
      "playCurrent songIndex=${playlist.currentSongIndex} audioIndex=${playlist.currentAudioIndex} title=${song.title} url=$url play=$shouldPlay"
    )
    if (shouldPlay) {
      currentPlayer.play()
      startPolling()
    } else {
      emitState()
    }
    emitState()
    val snapshot = snapshot()
    Log.d(
      "NativeAudio",
      "state songIndex=${snapshot.songIndex} link=${snapshot.linkIndex}/${snapshot.linkCount} linkPos=${snapshot.position} linkDur=${snapshot.duration} collectId=${snapshot.collectId}"
    )
    // Fires only when the song index differs from the last announced one, so moving to another
    // link of the same song stays silent.
    if (playlist.currentSongIndex != lastNotifiedSongIndex) {
      lastNotifiedSongIndex = playlist.currentSongIndex
      Log.d("NativeAudio", "songChanged songIndex=${playlist.currentSongIndex} songId=${song.id}")
      listener?.onSongChanged(snapshot())
    }
  }

  private fun handleAudioEnded() {
    // The playlist decides what follows an ended item; false leaves the player in ENDED.
    if (!playlist.onAudioEnded()) return
    playCurrent(true)
  }

  private fun emitState() {
    listener?.onState(snapshot())
  }

  private fun emitPosition() {
    listener?.onPosition(snapshot())
  }

  private fun startPolling() {
    // The guard keeps a single runnable chain, since a second post would double the tick rate.
    if (polling) return
    polling = true
    mainHandler.post(progressRunnable)
  }

  private fun stopPolling() {
    polling = false
    mainHandler.removeCallbacks(progressRunnable)
  }

  private fun snapshot(): NativeAudioSnapshot {
    val currentPlayer = player
    val currentSong = playlist.currentSong
    val position = currentPlayer?.currentPosition ?: 0L
    val durationValue = currentPlayer?.duration ?: C.TIME_UNSET
    // Unknown or negative durations report 0, as happens before an item is prepared.
    val normalizedDuration = when {
      durationValue == C.TIME_UNSET -> 0L
      durationValue < 0L -> 0L
      else -> durationValue
    }
    return NativeAudioSnapshot(
      playing = currentPlayer?.isPlaying == true,
      position = position.coerceAtLeast(0L),
      duration = normalizedDuration,
      buffered = (currentPlayer?.bufferedPosition ?: 0L).coerceAtLeast(0L),
      songIndex = playlist.currentSongIndex,
      linkIndex = playlist.currentAudioIndex,
      linkCount = currentSong?.urls?.size ?: 0,
      songId = currentSong?.id,
      title = currentSong?.title,
      cover = currentSong?.cover,
      collectId = currentSong?.collectId ?: 0,
      speed = speed,
      mode = playlist.currentMode.value,
      processingState = when (currentPlayer?.playbackState) {
        // Reads the raw player state, not the forwarding override, so an item switch shows here as
        // idle or buffering; both IDLE and a missing player fall through to idle.
        Player.STATE_BUFFERING -> "buffering"
        Player.STATE_READY -> "ready"
        Player.STATE_ENDED -> "completed"
        else -> "idle"
      },
      error = lastError
    )
  }

  /**
   * The media id joins the song id and link index, so song 42 link 1 becomes 42#1 and each link is
   * a distinct item.
   */
  private fun NativeSong.toMediaItem(url: String, audioIndex: Int): MediaItem {
    return MediaItem.Builder()
      .setMediaId("$id#$audioIndex")
      .setUri(url.normalizeUri())
      .setMediaMetadata(
        MediaMetadata.Builder()
          .setTitle(title)
          .setArtist("示例有声读物")
          .apply {
            // A blank or missing cover leaves the artwork unset.
            cover?.takeIf { it.isNotBlank() }?.let { setArtworkUri(Uri.parse(it)) }
          }
          .setIsBrowsable(false)
          .setIsPlayable(true)
          .build()
      )
      .build()
  }

  private fun String.normalizeUri(): String {
    if (contains("://") || startsWith("content:")) return this
    return "file://$this"
  }
}
