/*
 * Plays the audio file given as a start Intent's data through a single MediaPlayer, and a new
 * start replaces whatever is playing. The static methods keep the playlist last loaded or
 * expanded. Binding is not supported, since onBind returns null.
 */
package com.DalviNex.santridigital;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
The playback service. It is started with the file of a loaded track as the
Intent's data, and plays that file.
*/
public class AudioService extends Service {

  //The playlist that was last loaded or expanded, which the tracks are played from
  static Playlist playlist = null;

  /**
   * Created on the first start and reused afterwards; onDestroy releases it.
   */
  MediaPlayer player = null;

  /**
  Keeps the playlist that the playlist manager loaded.

  @param    p   the loaded Playlist.
  */
  static void onPlaylistLoaded(Playlist p) { // onPlaylistLoaded()
    playlist = p;
  } // onPlaylistLoaded()

  /**
  Keeps the playlist that the playlist manager expanded.

  @param    p   the expanded Playlist.
  */
  static void onPlaylistExpanded(Playlist p) { // onPlaylistExpanded()
    playlist = p;
  } // onPlaylistExpanded()

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  } // onBind()

  /**
  Plays the file given as the Intent's data, in place of any track playing.
  */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.getData() != null) {
      // reset() returns a used player to its idle state, which setDataSource requires.
      if (player == null)
       player = new MediaPlayer();
      else
       player.reset();
      try {
        player.setDataSource(intent.getData().getPath());
        // prepare() is synchronous and runs on the main thread, so a large file delays the start.
        player.prepare();
        player.start();
      } catch (IOException e) {
        // On a read failure nothing plays, and the next start resets the player again.
        e.printStackTrace();
      } //catch (IOException e)
    } //if (intent != null && intent.getData() != null)
    // START_NOT_STICKY keeps a killed service from being restarted without a track.
    return START_NOT_STICKY;
  } // onStartCommand()

  @Override
  public void onDestroy() {
    if (player != null) {
      player.release();
      player = null;
    } //if (player != null)
    super.onDestroy();
  } // onDestroy()
} // AudioService class
