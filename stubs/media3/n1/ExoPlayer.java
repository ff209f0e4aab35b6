/*
 * Stand-in for Media3's ExoPlayer (the sound device; see the README). It makes no sound but keeps
 * the state a real player reports: the item, playWhenReady, a position that moves with the clock at
 * the set speed, duration, buffered position and IDLE/BUFFERING/READY/ENDED, calling its
 * listeners on each change on the thread that built it. prepare reads the item's length on a
 * background thread: one millisecond of duration per byte of a local file or of an HTTP
 * Content-Length. An item it cannot read is a player error.
 */
package n1;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import d2.DefaultMediaSourceFactory;
import g1.AudioAttributes;
import g1.C;
import g1.MediaItem;
import g1.PlaybackException;
import g1.PlaybackParameters;
import g1.Player;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
  public static final class Builder {
    /**
     * The context and every Builder setter argument are ignored, and build makes a fresh player on
     * each call; Media3's Builder applies them and throws if build is called twice.
     */
    public Builder(Context context) {}

    public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { return this; }

    public Builder setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) { return this; }

    public Builder setHandleAudioBecomingNoisy(boolean handle) { return this; }

    public ExoPlayer build() { return new ExoPlayer(); }
  }

  private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final Runnable endCheck = this::checkEnd;
  private MediaItem item;
  private int state = STATE_IDLE;
  private boolean playWhenReady;
  private long duration = C.TIME_UNSET;
  /** The position at baseTime; while playing, the position moves on from it with the clock. */
  private long basePosition;
  private long baseTime;
  private PlaybackParameters parameters = new PlaybackParameters(1f);
  /** Bumped on each new load, so the answer of an older read is dropped. */
  private int generation;

  /**
   * Always an empty set here, whereas Media3 reports the commands that the current state and
   * playlist allow.
   */
  @Override public Commands getAvailableCommands() { return new Commands(new HashSet<>()); }

  @Override public int getPlaybackState() { return state; }

  @Override public boolean getPlayWhenReady() { return playWhenReady; }

  @Override public void setPlayWhenReady(boolean playWhenReady) { update(state, playWhenReady); }

  @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

  @Override public long getCurrentPosition() {
    if (!isPlaying() || duration == C.TIME_UNSET) return basePosition;
    long moved = (long) ((SystemClock.elapsedRealtime() - baseTime) * parameters.getSpeed());
    return Math.min(duration, basePosition + moved);
  }

  @Override public long getDuration() { return duration; }

  @Override public long getBufferedPosition() {
    return state == STATE_READY || state == STATE_ENDED ? duration : getCurrentPosition();
  }

  @Override public int getMediaItemCount() { return item == null ? 0 : 1; }

  @Override public MediaItem getCurrentMediaItem() { return item; }

  @Override public void setMediaItem(MediaItem mediaItem) { load(mediaItem); }

  @Override public void clearMediaItems() { load(null); }

  @Override public void prepare() {
    // With no item this returns and the state stays IDLE; Media3's ExoPlayer moves to ENDED when
    // it prepares an empty playlist.
    if (item == null || state != STATE_IDLE) return;
    update(STATE_BUFFERING, playWhenReady);
    int loading = generation;
    String uri = item.getUri();
    new Thread(() -> {
      long length;
      try {
        length = readLength(uri);
      } catch (IOException | RuntimeException e) {
        handler.post(() -> fail(loading, e));
        return;
      }
      handler.post(() -> ready(loading, length));
    }).start();
  }

  @Override public void play() { setPlayWhenReady(true); }

  @Override public void pause() { setPlayWhenReady(false); }

  @Override public void stop() {
    generation++;
    update(STATE_IDLE, playWhenReady);
  }

  @Override public void seekTo(long positionMs) {
    basePosition = duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration);
    baseTime = SystemClock.elapsedRealtime();
    update(state == STATE_ENDED && basePosition < duration ? STATE_READY : state, playWhenReady);
  }

  @Override public void seekToNext() {}

  @Override public void seekToNextMediaItem() {}

  @Override public void seekToPrevious() { seekTo(0); }

  /**
   * Seeks to 0 although this stub never holds a previous item; Media3 does nothing when no
   * previous item exists.
   */
  @Override public void seekToPreviousMediaItem() { seekTo(0); }

  @Override public PlaybackParameters getPlaybackParameters() { return parameters; }

  @Override public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    rebase();
    parameters = playbackParameters;
    scheduleEnd();
  }

  @Override public void addListener(Listener listener) { listeners.add(listener); }

  @Override public void removeListener(Listener listener) { listeners.remove(listener); }

  @Override public void release() {
    load(null);
    listeners.clear();
  }

  @Override public boolean canAdvertiseSession() { return true; }

  private void load(MediaItem mediaItem) {
    generation++;
    item = mediaItem;
    duration = C.TIME_UNSET;
    basePosition = 0;
    update(STATE_IDLE, playWhenReady);
  }

  private static long readLength(String uri) throws IOException {
    if (uri == null) throw new FileNotFoundException("no uri");
    if (uri.startsWith("http://") || uri.startsWith("https://")) {
      HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
      try {
        connection.setRequestMethod("HEAD");
        if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode());
        long length = connection.getContentLengthLong();
        if (length < 0) throw new IOException("no length: " + uri);
        return length;
      } finally {
        connection.disconnect();
      }
    }
    File file = new File(Uri.parse(uri).getPath());
    if (!file.isFile()) throw new FileNotFoundException(uri);
    return file.length();
  }

  private void ready(int loading, long length) {
    if (loading != generation) return;
    duration = length;
    update(STATE_READY, playWhenReady);
  }

  private void fail(int loading, Exception cause) {
    if (loading != generation) return;
    update(STATE_IDLE, playWhenReady);
    PlaybackException error = new PlaybackException("Source error: " + cause.getMessage(), cause);
    for (Listener listener : listeners) listener.onPlayerError(error);
  }

  private void rebase() {
    basePosition = getCurrentPosition();
    baseTime = SystemClock.elapsedRealtime();
  }

  /** Sets the state and playWhenReady, and tells the listeners what changed. */
  private void update(int newState, boolean newPlayWhenReady) {
    rebase();
    int oldState = state;
    boolean wasPlaying = isPlaying();
    state = newState;
    playWhenReady = newPlayWhenReady;
    scheduleEnd();
    if (oldState != state) {
      for (Listener listener : listeners) listener.onPlaybackStateChanged(state);
    }
    if (wasPlaying != isPlaying()) {
      for (Listener listener : listeners) listener.onIsPlayingChanged(isPlaying());
    }
  }

  private void scheduleEnd() {
    handler.removeCallbacks(endCheck);
    if (!isPlaying()) return;
    long left = (long) Math.ceil((duration - basePosition) / parameters.getSpeed());
    handler.postDelayed(endCheck, Math.max(0, left));
  }

  private void checkEnd() {
    if (isPlaying() && getCurrentPosition() >= duration) {
      update(STATE_ENDED, playWhenReady);
    } else {
      scheduleEnd();
    }
  }
}
