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
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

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
  private static final String DOWNLOADER = FileDownloader.class.getName() + ".broadcast.";
  private final Application app = RuntimeEnvironment.getApplication();
  private Device device;
  private AudioCacheService service;
  private Broadcasts broadcasts;

  @Before
  public void setUp() throws Exception {
    device = new Device(new File("stubs/audio"));
    service = device.service(AudioCacheService.class);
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
    AudioCacheService.registerCache(name, null);
    service.setCurrentFile(name, true);
    device.settle();
    broadcasts.received.clear();
  }

  private static byte[] served(String track) throws Exception {
    return Files.readAllBytes(new File("stubs/audio/tracks/" + track).toPath());
  }

  @Test
  public void bindGivesTheServiceAndStatusChangesAreBroadcast() {
    final AudioCacheService[] bound = new AudioCacheService[1];
    app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder binder) {
        bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
    device.settle();
    assertSame(service, bound[0]);

    Broadcasts statuses = Broadcasts.of(AudioCacheService.BROADCAST_STATUS);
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
    service.setItemFlag(TRACK, true);
    assertTrue(service.isItemCached(TRACK));
    assertEquals("", service.getItemPath(OTHER_TRACK));
    assertEquals(CacheItem.Status.READY, service.getItem(OTHER_TRACK).status);
  }

  @Test
  public void downloadFetchesOnceThenAnswersFromTheCache() throws Exception {
    useCache("cache");
    Broadcasts progress = Broadcasts.of(DOWNLOADER + "PROGRESS");
    assertTrue(service.download(TRACK));
    device.settle();
    assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.actions());
    String path = broadcasts.received.get(1).getStringExtra(AudioCacheService.TO_PATH);
    assertEquals(path, service.getItemPath(TRACK));
    assertTrue(path.startsWith(service.cacheMap.getDirectory()) && path.endsWith(".wav"));
    assertArrayEquals(served("track1.wav"), Files.readAllBytes(new File(path).toPath()));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(TRACK).status);
    Intent last = progress.last();
    assertEquals(served("track1.wav").length, last.getLongExtra(AudioCacheService.PROGRESS_BYTES, 0));
    assertEquals(served("track1.wav").length, last.getLongExtra(AudioCacheService.TOTAL_BYTES, 0));
    assertTrue(AudioCacheMap.load(app, "cache").isCached(TRACK));

    broadcasts.received.clear();
    assertTrue(service.download(TRACK));
    device.settle();
    assertEquals(asList("ALREADY_IN_CACHE"), broadcasts.actions());
    assertEquals(path, broadcasts.last().getStringExtra(AudioCacheService.TO_PATH));
  }

  @Test
  public void saveFollowsTheLastDownloadAfterACacheHit() throws Exception {
    useCache("cache");
    service.download(TRACK);
    device.settle();
    service.download(TRACK);
    device.settle();
    broadcasts.received.clear();
    service.download(OTHER_TRACK);
    device.settle();
    assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.actions());
    assertTrue(AudioCacheMap.load(app, "cache").isCached(OTHER_TRACK));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(0, shadowOf(notifications).size());
  }
}
