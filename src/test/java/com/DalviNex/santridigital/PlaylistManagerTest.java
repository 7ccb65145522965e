/*
 * Drives the playlist manager service end to end on the stub Device. Each test builds request
 * intents, starts them through the app and lets the device deliver them and run the service's work
 * until nothing is left, then checks three things: the local broadcasts recorded by Broadcasts,
 * the status the manager stored, and the static current playlist. setUp makes a fresh device,
 * clears the current playlist and registers the recorder before every test. tearDown shuts the
 * device down, which stops its services and its audio host.
 */
package com.DalviNex.santridigital;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Every request action is PREFIX + "action." + name and every broadcast is PREFIX + "broadcast."
   * + name.
   */
  private static final String PREFIX = Audio492140_PlaylistManager.getActionPrefix();
  /**
   * Extra keys are this fixed string plus a name, so they must match the manager's own keys by
   * hand.
   */
  private static final String EXTRA = "com.DalviNex.santridigital.PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  private Device device;
  private Broadcasts broadcasts;

  @Before
  public void setUp() throws Exception {
    device = new Device(new File("stubs/audio"));
    // The current playlist is static state, so each test starts with none.
    Audio492140_PlaylistManager.setCurrentPlaylist(null);
    broadcasts = Broadcasts.of(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
      PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
  }

  @After
  public void tearDown() {
    device.shutDown();
  }

  /**
   * An explicit intent to the manager class; FILENAME is put even when null, as for EXPAND and
   * CANCEL.
   */
  private Intent request(String action, String filename) {
    return new Intent(PREFIX + "action." + action, null, app, Audio492140_PlaylistManager.class)
      .putExtra(EXTRA + "FILENAME", filename);
  }

  /**
   * The titles array is a parameter so a test can pass one that does not fit the other three
   * arrays.
   */
  private Intent expand(int titles) {
    return request("EXPAND", null)
      .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
      .putExtra(EXTRA + "TITLES_RES_ID", titles)
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
      .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  private void run(Intent intent) {
    // startService only queues the start; settle hands it to the service and waits for its worker,
    // so the assertions see finished work.
    app.startService(intent);
    device.settle();
  }

  // The last broadcast is the action, carrying the status that the manager stored.
  private void assertLast(String action, PlaylistStatus status) {
    // received and actions() have the same length, so this index picks the last trimmed action.
    assertEquals(action, broadcasts.actions().get(broadcasts.received.size() - 1));
    assertEquals(status, Audio492140_PlaylistManager.readStatus(app));
    // The STATUS extra is checked for every action except PLAYLIST_LOADED. "PLAYLIST_LOADED" ends
    // with LOADED and not NOT_LOADED, so it is skipped, while "PLAYLIST_NOT_LOADED" and "ERROR"
    // are checked.
    if (!action.endsWith("LOADED") || action.endsWith("NOT_LOADED"))
     assertEquals(status.name(), broadcasts.last().getStringExtra(EXTRA + "STATUS"));
  }

  private static Playlist playlist() {
    Playlist p = new Playlist("santri", "Santri");
    p.album = "Album";
    // The track's description is left null so a save and load can show that a null field comes
    // back null.
    p.tracks.add(new AudioItem("http://audio.example.org/tracks/track1.wav", "One", null, "audio/wav"));
    return p;
  }

  @Test
  public void savedPlaylistLoadsFresh() {
    Audio492140_PlaylistManager.setCurrentPlaylist(playlist());
    run(request("SAVE", "list"));
    assertEquals(asList("PLAYLIST_SAVED"), broadcasts.actions());
    assertEquals(PlaylistStatus.SAVED, Audio492140_PlaylistManager.readStatus(app));

    // Clearing the current playlist means the next load can only get its playlist from the saved
    // file.
    Audio492140_PlaylistManager.setCurrentPlaylist(null);
    run(Audio492140_PlaylistManager.createLoadIntent(app, "list"));
    assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
    assertEquals("santri", broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist loaded = Audio492140_PlaylistManager.getCurrentPlaylist();
    // A successful load also hands the very same object to AudioService.playlist.
    assertSame(loaded, AudioService.playlist);
    assertEquals("Album", loaded.album);
    assertNull(loaded.artist);
    assertEquals("One", loaded.tracks.get(0).title);
    assertNull(loaded.tracks.get(0).description);
  }

  @Test
  public void loadTellsWhyNothingWasLoaded() throws Exception {
    // No file of that name exists, so the load ends with NOT_FOUND.
    run(Audio492140_PlaylistManager.createLoadIntent(app, "missing"));
    assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

    // The three bytes written here are not a playlist the manager can read, so the load ends with
    // ERROR_LOADING instead of NOT_FOUND.
    try (FileOutputStream out = app.openFileOutput("broken", 0)) {
      out.write(new byte[] {0, 0, 1});
    }
    run(Audio492140_PlaylistManager.createLoadIntent(app, "broken"));
    assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

    Audio492140_PlaylistManager.setCurrentPlaylist(playlist());
    run(request("SAVE", "old"));
    // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS allowed next, so the
    // load reports STALE.
    Thread.sleep(20);
    run(request("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

    // An empty file name is broadcast as ERROR, not PLAYLIST_NOT_LOADED.
    run(Audio492140_PlaylistManager.createLoadIntent(app, ""));
    assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
  }

  @Test
  public void expansionBuildsTheTracksThenSaves() {
    Playlist p = new Playlist("santri", "Santri");
    p.artist = "Artist";
    Audio492140_PlaylistManager.setCurrentPlaylist(p);
    // With SAVE_AFTER_EXPANDING and a FILENAME, one request gives two broadcasts in order:
    // expanded, then saved.
    run(expand(R.array.playlist_titles).putExtra(EXTRA + "FILENAME", "expanded")
      .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
    assertEquals("santri", broadcasts.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.SAVED, Audio492140_PlaylistManager.readStatus(app));
    Playlist expanded = Audio492140_PlaylistManager.getCurrentPlaylist();
    // The expansion keeps fields of the current playlist, such as artist, and takes its tracks
    // from the arrays.
    assertEquals("Artist", expanded.artist);
    assertEquals(3, expanded.tracks.size());
    // Index 2 is built from the third entry of each of the four arrays.
    AudioItem track = expanded.tracks.get(2);
    assertEquals(asList("http://audio.example.org/tracks/track3.wav", "Sample Track 3",
      "The third sample track.", "audio/wav"), asList(track.uri, track.title, track.description, track.type));

    Audio492140_PlaylistManager.setCurrentPlaylist(null);
    run(Audio492140_PlaylistManager.createLoadIntent(app, "expanded"));
    assertEquals("Sample Track 3", Audio492140_PlaylistManager.getCurrentPlaylist().tracks.get(2).title);
  }

  @Test
  public void expansionAndSaveFailures() {
    // setUp left no current playlist, so there is nothing to expand and the status is
    // ERROR_EXPANDING.
    run(expand(R.array.playlist_titles));
    assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);

    Audio492140_PlaylistManager.setCurrentPlaylist(playlist());
    // A platform array used for the titles makes the expansion fail, and the playlist keeps its
    // single track.
    run(expand(android.R.array.emailAddressTypes));
    assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
    assertEquals(1, Audio492140_PlaylistManager.getCurrentPlaylist().tracks.size());

    // An empty file name gives ERROR_SAVING.
    run(request("SAVE", ""));
    assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
    Audio492140_PlaylistManager.setCurrentPlaylist(null);
    run(request("SAVE", "list"));
    assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
    // With no current playlist, the failed save writes no file.
    assertFalse(app.getFileStreamPath("list").exists());
  }

  // The manager's worker is held while the request and a CANCEL reach it.
  private void cancelDuring(Intent work) {
    // Pausing the worker keeps both the request and the CANCEL queued while deliver hands both
    // starts to the service. Only after that does the worker run them, in the order they were
    // started.
    ShadowLooper worker = shadowOf(device.worker(Audio492140_PlaylistManager.class));
    worker.pause();
    app.startService(work);
    app.startService(request("CANCEL", null));
    device.deliver();
    worker.unPause();
    device.settle();
  }

  @Test
  public void cancelEndsALoadOrAnExpansion() {
    Audio492140_PlaylistManager.setCurrentPlaylist(playlist());
    run(request("SAVE", "list"));

    cancelDuring(Audio492140_PlaylistManager.createLoadIntent(app, "list"));
    // A cancelled load is broadcast as ERROR, not PLAYLIST_NOT_LOADED, after the earlier
    // PLAYLIST_SAVED.
    assertEquals(asList("PLAYLIST_SAVED", "ERROR"), broadcasts.actions());
    assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);

    cancelDuring(expand(R.array.playlist_titles));
    assertEquals(asList("PLAYLIST_SAVED", "ERROR", "ERROR"), broadcasts.actions());
    assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    // After the cancelled expansion the manager reports nothing loading or expanding.
    assertFalse(Audio492140_PlaylistManager.isLoadingOrExpanding(app));
  }

  @Test
  public void cancelledReadAndExpansionStop() throws Exception {
    Audio492140_PlaylistManager.setCurrentPlaylist(playlist());
    run(request("SAVE", "list"));
    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    // Marking the file cancelled before load means "list" is not read, even though it exists.
    file.state = Playlist.PlaylistFile.FileState.CANCELLED;
    file.load(app, "list");
    assertTrue(file.isCancelled());
    assertNull(file.playlist);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("santri", "Santri");
    // Cancelling before expand makes it produce no playlist, even from one-entry arrays.
    expander.cancel();
    assertNull(expander.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {""})
      .toPlaylist());
    assertTrue(expander.isCancelled());
  }
}
