/*
 * Stand-in for Media3's ForwardingPlayer (see the README): hands every call to the wrapped
 * player, so a subclass changes only what it overrides.
 */
package g1;

public class ForwardingPlayer implements Player {
  private final Player player;

  public ForwardingPlayer(Player player) {
    this.player = player;
  }

  @Override public Commands getAvailableCommands() { return player.getAvailableCommands(); }
  @Override public int getPlaybackState() { return player.getPlaybackState(); }
  @Override public boolean getPlayWhenReady() { return player.getPlayWhenReady(); }
  @Override public void setPlayWhenReady(boolean playWhenReady) { player.setPlayWhenReady(playWhenReady); }
  @Override public boolean isPlaying() { return player.isPlaying(); }
  @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
  @Override public long getDuration() { return player.getDuration(); }
  @Override public long getBufferedPosition() { return player.getBufferedPosition(); }
  @Override public int getMediaItemCount() { return player.getMediaItemCount(); }
  @Override public MediaItem getCurrentMediaItem() { return player.getCurrentMediaItem(); }
  @Override public void setMediaItem(MediaItem mediaItem) { player.setMediaItem(mediaItem); }
  @Override public void clearMediaItems() { player.clearMediaItems(); }
  @Override public void prepare() { player.prepare(); }
  @Override public void play() { player.play(); }
  @Override public void pause() { player.pause(); }
  @Override public void stop() { player.stop(); }
  @Override public void seekTo(long positionMs) { player.seekTo(positionMs); }
  @Override public void seekToNext() { player.seekToNext(); }
  @Override public void seekToNextMediaItem() { player.seekToNextMediaItem(); }
  @Override public void seekToPrevious() { player.seekToPrevious(); }
  @Override public void seekToPreviousMediaItem() { player.seekToPreviousMediaItem(); }
  @Override public PlaybackParameters getPlaybackParameters() { return player.getPlaybackParameters(); }
  @Override public void setPlaybackParameters(PlaybackParameters parameters) { player.setPlaybackParameters(parameters); }
  /**
   * In this stub, listeners go to the wrapped player as they are, so callbacks that pass a player
   * receive the wrapped one. Media3's ForwardingPlayer wraps each listener so that those callbacks
   * receive the forwarding player instead.
   */
  @Override public void addListener(Listener listener) { player.addListener(listener); }
  @Override public void removeListener(Listener listener) { player.removeListener(listener); }
  @Override public void release() { player.release(); }
  @Override public boolean canAdvertiseSession() { return player.canAdvertiseSession(); }
}
