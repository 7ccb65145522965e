/*
 * Drives AudioCacheService through its public methods and start Intents. A stubs.Device serves
 * tracks from stubs/audio, and a Broadcasts recorder collects the service's outcome actions.
 * useCache makes a fresh named cache current and clears the recorder, so each test asserts only on
 * broadcasts it caused; downloadedTrack builds on it to leave TRACK downloaded. The tests cover
 * binding, status broadcasts, downloads and cache hits, errors, autoplay, saving, loading,
 * deleting and merging an old cache file.
 */
package com.DalviNex.santridigital;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String TRACK = "http://audio.example.org/tracks/track1.wav";
  private static final String OTHER_TRACK = "http://audio.example.org/tracks/track2.wav";
  /**
   * Prefix of the downloader's own broadcast actions, such as PROGRESS; the service's actions come
   * from its BROADCAST constants.
   */
  private static final String DOWNLOADER = FileDownloader.class.getName() + ".broadcast.";
  private final Application app = RuntimeEnvironment.getApplication();
  private Device device;
  private AudioCacheService service;
  private Broadcasts broadcasts;

  @Before
  public void setUp() throws Exception {
    device = new Device(new File("stubs/audio"));
    service = device.service(AudioCacheService.class);
    // actions() lists these broadcasts by their suffixes, such as DOWNLOADED or SAVED, as the
    // assertions compare them.
    broadcasts = Broadcasts.of(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
      AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
      AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED);
  }

  @After
  public void tearDown() {
    device.shutDown();
  }

  // Makes the named cache current, as a new one (its file is loaded if there is one).
  private void useCache(String name) {
    // Registering null first drops any map already held under that name.
    AudioCacheService.registerCache(name, null);
    service.setCurrentFile(name, true);
    device.settle();
    broadcasts.received.clear();
  }

  // Makes "cache" current with TRACK downloaded into it, and gives the track's path.
  private String downloadedTrack() {
    useCache("cache");
    service.download(TRACK);
    device.settle();
    return service.getItemPath(TRACK);
  }

  private static byte[] served(String track) throws Exception {
    // The expected bytes are read from the folder the device serves, so a download must match them
    // exactly.
    return Files.readAllBytes(new File("stubs/audio/tracks/" + track).toPath());
  }

  @Test
  public void bindGivesTheServiceAndStatusChangesAreBroadcast() {
    final AudioCacheService[] bound = new AudioCacheService[1];
    app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is the service's ServiceBinder, so the cast yields the very instance the
        // device started.
        bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
    device.settle();
    assertSame(service, bound[0]);

    Broadcasts statuses = Broadcasts.of(AudioCacheService.BROADCAST_STATUS);
    // The same status set twice plus a progress change yield only one STATUS broadcast: a repeated
    // status isn't rebroadcast and progress sends none.
    service.setItemStatus(TRACK, CacheItem.Status.QUEUED);
    service.setItemStatus(TRACK, CacheItem.Status.QUEUED);
    service.setItemProgress(TRACK, 40);
    device.settle();
    assertEquals(1, statuses.received.size());
    assertEquals(asList(TRACK, "QUEUED"), asList(statuses.last().getStringExtra(AudioCacheService.FILE),
      statuses.last().getStringExtra(AudioCacheService.STATUS)));
    assertTrue(service.hasItem(TRACK));
    assertEquals(40, service.getItem(TRACK).progress);
    assertFalse(service.isItemCached(TRACK));
    // isItemCached follows the downloaded flag, not the status: an item that is QUEUED with the
    // flag set counts as cached.
    service.setItemFlag(TRACK, true);
    assertTrue(service.isItemCached(TRACK));
    // An unknown URI gives an empty path and a READY status rather than null.
    assertEquals("", service.getItemPath(OTHER_TRACK));
    assertEquals(CacheItem.Status.READY, service.getItem(OTHER_TRACK).status);
  }

  @Test
  public void downloadFetchesOnceThenAnswersFromTheCache() throws Exception {
    useCache("cache");
    Broadcasts progress = Broadcasts.of(DOWNLOADER + "PROGRESS");
    // The download notification as the service left it on PROGRESS
    final Notification[] shown = new Notification[1];
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    IntentFilter filter = new IntentFilter(DOWNLOADER + "PROGRESS");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // shown[0] is rewritten on each PROGRESS broadcast, so after the download it holds the
    // notification from the last step.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        shown[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
      }
    }, filter);
    assertTrue(service.download(TRACK));
    device.settle();
    // The first download goes DOWNLOADING, DOWNLOADED, then SAVED: the map is written once the
    // file is in place.
    assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.actions());
    // The DOWNLOADED broadcast carries the final path, which must lie in the cache directory, keep
    // the .wav extension and hold the served bytes.
    String path = broadcasts.received.get(1).getStringExtra(AudioCacheService.TO_PATH);
    assertEquals(path, service.getItemPath(TRACK));
    assertTrue(path.startsWith(service.cacheMap.getDirectory()) && path.endsWith(".wav"));
    assertArrayEquals(served("track1.wav"), Files.readAllBytes(new File(path).toPath()));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(TRACK).status);
    Intent last = progress.last();
    assertEquals(served("track1.wav").length, last.getLongExtra(AudioCacheService.PROGRESS_BYTES, 0));
    assertEquals(served("track1.wav").length, last.getLongExtra(AudioCacheService.TOTAL_BYTES, 0));
    // Progress and total both equal the file length, the notification's progress value counts
    // bytes, and its text is the file name.
    assertEquals(served("track1.wav").length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(new File(path).getName(), shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue(AudioCacheMap.load(app, "cache").isCached(TRACK));

    broadcasts.received.clear();
    assertTrue(service.download(TRACK));
    device.settle();
    // A second download of the same URI sends only ALREADY_IN_CACHE with the same path, with no
    // fetch and no save.
    assertEquals(asList("ALREADY_IN_CACHE"), broadcasts.actions());
    assertEquals(path, broadcasts.last().getStringExtra(AudioCacheService.TO_PATH));
  }

  @Test
  public void saveFollowsTheLastDownloadAfterACacheHit() throws Exception {
    useCache("cache");
    service.download(TRACK);
    device.settle();
    // A cache hit in between must not stop the next real download from being saved.
    service.download(TRACK);
    device.settle();
    broadcasts.received.clear();
    service.download(OTHER_TRACK);
    device.settle();
    assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.actions());
    assertTrue(AudioCacheMap.load(app, "cache").isCached(OTHER_TRACK));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // No notification is left once the downloads are done.
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void failedDownloadsLeaveNoFile() {
    useCache("cache");
    Intent request = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
    // Started by Intent rather than through download, with FROM_URI as the only extra.
    app.startService(request.putExtra(AudioCacheService.FROM_URI, "http://audio.example.org/tracks/missing.wav"));
    device.settle();
    assertEquals(asList("DOWNLOADING", "ERROR", "SAVED"), broadcasts.actions());
    // The error text arrives in the FILE extra of the second broadcast, the ERROR one.
    assertEquals(app.getString(R.string.download_http_error, 404, "Not Found"),
      broadcasts.received.get(1).getStringExtra(AudioCacheService.FILE));
    assertEquals(CacheItem.Status.ERROR, service.getItem("http://audio.example.org/tracks/missing.wav").status);

    // The audio host answers a folder with an HTML page.
    service.download("http://audio.example.org/tracks/");
    device.settle();
    // Index 4 is the second ERROR: the first request gave three broadcasts and this one sent
    // DOWNLOADING before its error.
    assertTrue(broadcasts.received.get(4).getStringExtra(AudioCacheService.FILE).contains("text/html"));
    // An empty cache directory shows that neither failure left a final file or a .part file.
    assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
    assertFalse(service.isItemCached("http://audio.example.org/tracks/"));
  }

  @Test
  public void autoplayIntentIsSentWhenTheDownloadEnds() {
    useCache("cache");
    // An immutable broadcast PendingIntent; once the download ends it shows up among the
    // broadcasts Robolectric records.
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
      .putExtra(AudioCacheService.FROM_URI, TRACK)
      .putExtra(AudioCacheService.AUTOPLAY, true)
      .putExtra(AudioCacheService.AUTOPLAY_INTENT, autoplay));
    device.settle();
    assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void downloadForAnotherCacheIsRecordedInIt() throws Exception {
    useCache("first");
    service.download(TRACK);
    // The current cache is switched before the queued download runs, yet the result must still be
    // recorded in first.
    service.setCurrentFile("second", false);
    device.settle();
    assertTrue(broadcasts.actions().contains("DOWNLOADED"));
    // The current cache, second, doesn't get the entry. first holds it both in the registry and in
    // its saved file, whose path points at a real file.
    assertFalse(service.isItemCached(TRACK));
    assertTrue(AudioCacheService.getCache("first").isCached(TRACK));
    AudioCacheMap saved = AudioCacheMap.load(app, "first");
    assertTrue(saved.isCached(TRACK));
    assertTrue(new File(saved.getItemPath(TRACK)).isFile());
  }

  @Test
  public void savedCacheIsFoundByANewInstance() throws Exception {
    useCache("cache");
    Intent saveIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
      .putExtra(AudioCacheService.ONLY_IF_CHANGED, true);
    service.setItemStatus(TRACK, CacheItem.Status.READY);
    service.setItemFlag(TRACK, true);
    app.startService(saveIfChanged);
    device.settle();
    assertEquals(asList("SAVED"), broadcasts.actions());
    // ONLY_IF_CHANGED saves only after a change: the first request saves, an identical second one
    // sends nothing, and a plain save always saves.
    app.startService(saveIfChanged);
    device.settle();
    assertEquals(1, broadcasts.received.size());
    app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
    device.settle();
    assertEquals(asList("SAVED", "SAVED"), broadcasts.actions());

    // A new instance has no in-memory map and registering null clears the static one, so
    // setCurrentFile must read the saved file.
    device.stop(AudioCacheService.class);
    service = device.service(AudioCacheService.class);
    AudioCacheService.registerCache("cache", null);
    service.setCurrentFile("cache", true);
    // Set before the file is loaded, then merged into what was loaded
    service.setItemStatus(OTHER_TRACK, CacheItem.Status.QUEUED);
    device.settle();
    // LOADED follows the earlier two SAVED, and both the loaded TRACK and the pre-load OTHER_TRACK
    // are present.
    assertEquals(asList("SAVED", "SAVED", "LOADED"), broadcasts.actions());
    assertTrue(service.isItemCached(TRACK));
    assertTrue(service.hasItem(OTHER_TRACK));
  }

  @Test
  public void missingOrBrokenCacheFileGivesError() throws Exception {
    useCache("cache");
    Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class);
    // No cache file has been saved yet, so the load reports ERROR.
    app.startService(load);
    device.settle();
    assertEquals(asList("ERROR"), broadcasts.actions());
    // A short file that can't be read as a cache also gives ERROR.
    Files.write(app.getFileStreamPath("cache").toPath(), new byte[] {0, 0, 0, 9, 1});
    app.startService(load);
    device.settle();
    assertEquals(asList("ERROR", "ERROR"), broadcasts.actions());
  }

  @Test
  public void deleteRemovesTheFileOrTellsWhyNot() throws Exception {
    String path = downloadedTrack();
    broadcasts.received.clear();
    // ACTION_DELETE removes both the file and the downloaded flag.
    app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
      .putExtra(AudioCacheService.FROM_URI, TRACK));
    device.settle();
    assertEquals(asList("DELETED"), broadcasts.actions());
    assertFalse(new File(path).exists());
    assertFalse(service.isItemCached(TRACK));

    // A file already gone only resets the entry.
    service.setItemFlag(TRACK, true);
    // The file is already gone, so deleteItem still returns true and clears the flag. No broadcast
    // follows, as the two-action list below shows.
    assertTrue(service.deleteItem(TRACK));
    assertFalse(service.isItemCached(TRACK));

    File folder = new File(path + ".folder", "inside");
    folder.mkdirs();
    // Pointing the entry at a non-empty directory makes File.delete fail.
    service.cacheMap.setItemPath(TRACK, folder.getParent());
    service.setItemFlag(TRACK, true);
    assertTrue(service.deleteItem(TRACK));
    device.settle();
    // deleteItem returns true for the request, but the failure comes as an ERROR broadcast naming
    // the path, and the entry stays cached.
    assertEquals(asList("DELETED", "ERROR"), broadcasts.actions());
    assertEquals(app.getString(R.string.unable_to_delete_file, folder.getParent()),
      broadcasts.last().getStringExtra(AudioCacheService.ERROR_MESSAGE));
    assertTrue(service.isItemCached(TRACK));
  }

  @Test
  public void oldCacheFileIsMergedInThenDeleted() throws Exception {
    String currentPath = downloadedTrack();
    File oldTrack = new File(currentPath + ".old");
    Files.write(oldTrack.toPath(), served("track1.wav"));
    // A second map, saved as "old", also holds TRACK as downloaded but at a different file, plus
    // OTHER_TRACK at a path that needn't exist.
    AudioCacheMap old = new AudioCacheMap(null);
    old.setItemPath(TRACK, oldTrack.getPath());
    old.setDownloaded(TRACK, true);
    old.setItemPath(OTHER_TRACK, "/elsewhere/track2.wav");
    old.setDownloaded(OTHER_TRACK, true);
    old.save(app, "old");
    broadcasts.received.clear();

    // MERGE_AND_DELETE asks the loader to fold "old" into the current cache and then remove "old".
    Intent mergeOld = new Intent(app, AudioCacheLoader.class)
      .putExtra(AudioCacheService.FILENAME, "old").putExtra(AudioCacheService.MERGE_AND_DELETE, true);
    app.startService(mergeOld);
    device.settle();
    // Both held the track downloaded: the old cache's entry stays, and the current file is deleted.
    assertEquals(asList("DELETED", "LOADED"), broadcasts.actions());
    // The DELETED broadcast names the current cache's own copy of TRACK, the one dropped in the
    // merge.
    assertEquals(currentPath, broadcasts.received.get(0).getStringExtra(AudioCacheService.TO_PATH));
    assertFalse(new File(currentPath).exists());
    assertEquals(oldTrack.getPath(), service.getItemPath(TRACK));
    assertTrue(service.isItemCached(OTHER_TRACK));
    // The current map object stays registered as "cache". "old" is unregistered, its file is
    // removed, and it is reported as not found.
    assertSame(service.cacheMap, AudioCacheService.getCache("cache"));
    assertNull(AudioCacheService.getCache("old"));
    assertFalse(app.getFileStreamPath("old").exists());
    assertTrue(AudioCacheService.isNotFound(app, "old"));

    old.save(app, "old");
    app.startService(mergeOld);
    device.settle();
    // Merging again after re-saving sends no further broadcast and doesn't register "old".
    assertEquals(2, broadcasts.received.size());
    assertNull(AudioCacheService.getCache("old"));
  }

  @Test
  public void registeredCachesAreFoundByName() {
    AudioCacheMap map = new AudioCacheMap(null);
    AudioCacheService.registerCache("named", map);
    assertSame(map, AudioCacheService.getCache("named"));
    // An empty name isn't registered, and null removes a registered map.
    AudioCacheService.registerCache("", map);
    assertNull(AudioCacheService.getCache(""));
    AudioCacheService.registerCache("named", null);
    assertNull(AudioCacheService.getCache("named"));
  }
}
