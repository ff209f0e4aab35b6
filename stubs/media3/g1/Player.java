/*
 * Stand-in for Media3's Player interface (see the README), under the name the engine imports:
 * the members that NativeAudioEngine and NativeAudioService call, and the states and listener
 * callbacks a player reports.
 */
package g1;

import java.util.HashSet;
import java.util.Set;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
  int COMMAND_SEEK_TO_PREVIOUS = 7;
  int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
  int COMMAND_SEEK_TO_NEXT = 9;

  interface Listener {
    default void onPlaybackStateChanged(int playbackState) {}

    default void onIsPlayingChanged(boolean isPlaying) {}

    default void onPlayerError(PlaybackException error) {}
  }

  /** A set of command numbers the player accepts. */
  final class Commands {
    public final Set<Integer> commands;

    public Commands(Set<Integer> commands) {
      this.commands = commands;
    }

    public Builder buildUpon() {
      return new Builder(commands);
    }

    public static final class Builder {
      private final Set<Integer> commands;

      Builder(Set<Integer> commands) {
        this.commands = new HashSet<>(commands);
      }

      public Builder addAll(int... added) {
        for (int command : added) commands.add(command);
        return this;
      }

      /**
       * The built Commands shares the builder's set, so a later addAll on the same builder also
       * changes it; Media3's Commands are immutable once built.
       */
      public Commands build() {
        return new Commands(commands);
      }
    }
  }

  Commands getAvailableCommands();

  int getPlaybackState();

  boolean getPlayWhenReady();

  void setPlayWhenReady(boolean playWhenReady);

  boolean isPlaying();

  long getCurrentPosition();

  long getDuration();

  long getBufferedPosition();

  int getMediaItemCount();

  MediaItem getCurrentMediaItem();

  void setMediaItem(MediaItem mediaItem);

  void clearMediaItems();

  void prepare();

  void play();

  void pause();

  void stop();

  void seekTo(long positionMs);

  void seekToNext();

  void seekToNextMediaItem();

  void seekToPrevious();

  void seekToPreviousMediaItem();

  PlaybackParameters getPlaybackParameters();

  void setPlaybackParameters(PlaybackParameters playbackParameters);

  void addListener(Listener listener);

  void removeListener(Listener listener);

  void release();

  boolean canAdvertiseSession();
}
