/*
 * Runs the Audio492140 screen end to end under Robolectric with a stubs.Device rooted at
 * stubs/audio, which the tests launch, settle and query for services. The tests cover the
 * playlist's first-run expansion and save, and its reload on the next run. They also cover tapping
 * a track to download and play it, error toasts for failed downloads, the long-press details
 * dialog built from a cached file's tags, and cancelling a load when the screen finishes. setUp
 * clears the static current playlist and the registered cache so no test sees another's state.
 */
package com.DalviNex.santridigital;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class Audio492140Test {
  private static final List<String> TITLES = asList("Sample Track 1", "Sample Track 2", "Sample Track 3");
  private static final String TRACK = "http://audio.example.org/tracks/track1.wav";
  private final Application app = RuntimeEnvironment.getApplication();
  private Device device;

  @Before
  public void setUp() throws Exception {
    device = new Device(new File("stubs/audio"));
    // Both are static, so they must be reset before each test.
    Audio492140_PlaylistManager.setCurrentPlaylist(null);
    AudioCacheService.registerCache(Audio492140.CACHE_FILE, null);
  }

  @After
  public void tearDown() {
    device.shutDown();
  }

  private Audio492140 launch() throws Exception {
    return (Audio492140) device.launch().get();
  }

  private void tap(Activity screen, int position) {
    ListView tracks = screen.findViewById(R.id.tracks);
    shadowOf(tracks).performItemClick(position);
    device.settle();
  }

  private void longPress(Activity screen, int position) {
    ListView tracks = screen.findViewById(R.id.tracks);
    // The listener is called directly, with a null view and the position passed as both position
    // and id.
    tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
    device.settle();
  }

  private String details() {
    // Takes the dialog shown last, after any progress dialog, and joins its title and message with
    // a newline.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
  }

  @Test
  public void startExpandsThePlaylistThenLoadsItOnTheNextRun() throws Exception {
    ActivityController<? extends Activity> screen = device.launch();
    assertEquals(TITLES, Device.listed(screen.get().getWindow().getDecorView()));
    // The first launch ends at SAVED: the playlist was expanded and then written.
    assertEquals(PlaylistStatus.SAVED, Audio492140_PlaylistManager.readStatus(app));
    AspectRatioImageView artwork = screen.get().findViewById(R.id.artwork);
    assertNotNull(artwork.getDrawable());
    View root = screen.get().findViewById(R.id.audio_screen);
    // Measured again once the screen has its size, the artwork keeps its shape within 0.4 of the
    // screen's height.
    artwork.requestLayout();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Math.round(0.4 * root.getMeasuredHeight()), artwork.getMeasuredHeight());
    // The width follows a 320:180 ratio. For a screen 800 tall, the height is round(0.4 × 800) =
    // 320 and the width is round(0.4 × 800 × 320 / 180) = 569.
    assertEquals(Math.round(0.4 * root.getMeasuredHeight() * 320 / 180), artwork.getMeasuredWidth());
    screen.pause().stop().destroy();

    // Dropping the in-memory playlist makes the second launch read the file the first launch
    // saved, which reports FRESH.
    Audio492140_PlaylistManager.setCurrentPlaylist(null);
    screen = device.launch();
    assertEquals(TITLES, Device.listed(screen.get().getWindow().getDecorView()));
    assertEquals(PlaylistStatus.FRESH, Audio492140_PlaylistManager.readStatus(app));
  }

  @Test
  public void tapPlaysTheTrackDownloadingItOnce() throws Exception {
    Audio492140 screen = launch();
    Broadcasts downloads = Broadcasts.of(FileDownloader.class.getName() + ".broadcast.DOWNLOADED");
    tap(screen, 0);
    String path = AudioCacheService.getCache(Audio492140.CACHE_FILE).getItemPath(TRACK);
    assertTrue(new File(path).isFile());
    ShadowMediaPlayer player = shadowOf(device.service(AudioService.class).player);
    assertEquals(DataSource.toDataSource(path), player.getDataSource());
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

    // Pausing first shows that the second tap restarts playback, while the single DOWNLOADED
    // broadcast shows the file came from the cache.
    device.service(AudioService.class).player.pause();
    tap(screen, 0);
    assertEquals(1, downloads.received.size());
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
  }

  @Test
  public void failedLoadShowsTheReportedMessage() throws Exception {
    Playlist playlist = new Playlist("santri", "Santri");
    playlist.tracks.add(new AudioItem("http://audio.example.org/tracks/missing.wav", "Missing", "", "audio/wav"));
    playlist.tracks.add(new AudioItem("http://audio.example.org/tracks/", "Page", "", "audio/wav"));
    // Mode 0 is MODE_PRIVATE. The file is written in the PlaylistFile format, so the launch loads
    // these two tracks instead of expanding.
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Audio492140.PLAYLIST_FILE, 0))) {
      new Playlist.PlaylistFile(playlist).write(out);
    }
    Audio492140 screen = launch();
    assertEquals(asList("Missing", "Page"), Device.listed(screen.getWindow().getDecorView()));
    tap(screen, 0);
    // missing.wav isn't served, so the download fails with 404 and the toast shows that HTTP
    // error.
    assertEquals(app.getString(R.string.download_http_error, 404, "Not Found"), ShadowToast.getTextOfLatestToast());
    tap(screen, 1);
    // The folder URL answers with an HTML page, which is rejected by its content type.
    assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
  }

  @Test
  public void detailsOfATrackThatIsNotCached() throws Exception {
    Audio492140 screen = launch();
    longPress(screen, 1);
    // The first dialog shown is a progress dialog; the details dialog comes after it.
    assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
    // For a track not yet downloaded, the tag slots are empty strings and only the description is
    // filled.
    assertEquals("Sample Track 2\n" + app.getString(R.string.track_details, "", "", "", "", "The second sample track."),
      details());
    assertTrue(screen.infoReady);
  }

  @Test
  public void detailsReadFromTheCachedFileOrItsFailure() throws Exception {
    Audio492140 screen = launch();
    tap(screen, 0);
    String path = AudioCacheService.getCache(Audio492140.CACHE_FILE).getItemPath(TRACK);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    longPress(screen, 0);
    // The album tag is absent, so it arrives as null rather than as an empty string.
    assertEquals("Sample Track 1\n" + app.getString(R.string.track_details, "Artist", null, "2024", "",
      "The first sample track."), details());

    // The retriever now throws on this file, so the details end in a toast. Earlier toasts are
    // cleared so that only the new one can match.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
    ShadowToast.reset();
    longPress(screen, 0);
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void finishingScreenCancelsARunningLoad() throws Exception {
    // The saved playlist is a pipe, so the load waits until the pipe is written.
    File pipe = new File(app.getFilesDir(), Audio492140.PLAYLIST_FILE);
    // Opening a FIFO for reading blocks until a writer opens it, which holds the load in place.
    new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
    ActivityController<Audio492140> screen = Robolectric.buildActivity(Audio492140.class).setup();
    device.deliver();
    Object manager = device.service(Audio492140_PlaylistManager.class);
    // Polls up to 1000 times, 10 ms apart, for the manager's private playlistFile field to be set
    // before checking the status.
    for (int i = 0; i < 1000 && ReflectionHelpers.getField(manager, "playlistFile") == null; i++)
     Thread.sleep(10);
    assertTrue(Audio492140_PlaylistManager.isLoadingOrExpanding(app));
    assertFalse(Audio492140_PlaylistManager.isExpanding(app));
    assertFalse(Audio492140_PlaylistManager.isSavingOrExpanding(app));

    // Finishing and destroying the screen happens while the load is still held on the pipe.
    screen.get().finish();
    screen.pause().stop().destroy();
    device.deliver();
    // Opening and closing the write end releases the blocked load, which must then be reported as
    // cancelled rather than as loaded or failed.
    new FileOutputStream(pipe).close();
    device.settle();
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio492140_PlaylistManager.readStatus(app));
  }
}
