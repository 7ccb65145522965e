/*
 * Is both the local receiver for download replies and the connection to AudioCacheService. The
 * constructor registers the receiver and binds the service, and onServiceConnected selects the
 * cache file. load() stores the callback under the item's URI and asks the service to download.
 * onReceive later takes that callback out and reports the file or the error. close() must be
 * called to unregister and unbind.
 */
package com.DalviNex.santridigital;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
Loads AudioItems into the audio cache: binds AudioCacheService, selects a
cache file, and downloads each item that is asked for unless it is cached.
*/
final class AudioLoader extends BroadcastReceiver implements ServiceConnection {

  /**
  Callback receiving the result of a load, and the status messages before it.
  */
  interface LoadCallback {
    void onLoaded(LoadResult result);

    /**
    @param  message  the message to show.
    @param  code     -1: the download failed; -3: the download could not start.
    */
    void onStatus(String message, int code);
  } // LoadCallback interface

  private final Context context;
  private final String cacheFileName;
  //The loads waiting for their download, by URI
  private final Map<String, LoadCallback> loads = new HashMap<>();
  private AudioCacheService service = null;

  /**
  Binds the audio cache service, which then uses the given cache file.

  @param  context        the context to bind from.
  @param  cacheFileName  the name of the audio cache file.
  */
  AudioLoader(Context context, String cacheFileName) {
    this.context = context;  this.cacheFileName = cacheFileName;
    // The already-cached and downloaded replies carry the file's path in TO_PATH, and both count
    // as success.
    IntentFilter  filter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
    filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
    // The downloader's own error names the URI and the message.
    filter.addAction(FileDownloader.class.getName() + ".broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    // The service is null until onServiceConnected runs, and load() reports every load before then
    // as not started.
    context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
  } // AudioLoader()

  /**
  Stops listening and unbinds the audio cache service.
  */
  void close() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    context.unbindService(this);
    // Cleared so that a load() after close() fails at once instead of using the unbound service.
    service = null;
  } // close()

  /**
  Loads an item: the callback gets its cached file at once, or once it is
  downloaded.

  @param  item      the item to load.
  @param  callback  the callback receiving the result.
  */
  void load(AudioItem item, LoadCallback callback) {
    // The callback is stored before the download is asked for, so a reply for this URI finds it.
    loads.put(item.uri, callback);
    if (service == null || !service.download(item.uri)) {
      // Removed so that a stray reply for the URI cannot call the callback a second time.
      loads.remove(item.uri);
      // onStatus comes before onLoaded, so the owner has its message by the time it handles the
      // empty result.
      callback.onStatus(context.getString(R.string.download_not_started), -3);
      callback.onLoaded(new LoadResult(item.uri, null));
    } //if (service == null || !service.download(item.uri))
  } // load()

  @Override
  public void onReceive(Context context, Intent intent) {
    String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
    // remove() delivers each reply at most once; replies for URIs no load is waiting for are
    // ignored.
    LoadCallback  callback = loads.remove(uri);
    if (callback == null)
     return;
    if (AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(intent.getAction())
    || AudioCacheService.BROADCAST_DOWNLOADED.equals(intent.getAction()))
     callback.onLoaded(new LoadResult(uri, new File(intent.getStringExtra(AudioCacheService.TO_PATH))));
    else {
      // Only the downloader's ERROR reaches this branch, and its message comes before the empty
      // result, as in load().
      callback.onStatus(intent.getStringExtra(AudioCacheService.ERROR_MESSAGE), -1);
      callback.onLoaded(new LoadResult(uri, null));
    } //else
  } // onReceive()

  @Override
  @SuppressWarnings("unchecked")
  public void onServiceConnected(ComponentName name, IBinder binder) {
    // The service's binder is expected to be a ServiceBinder; any other binder throws
    // ClassCastException here.
    service = ((ServiceBinder<AudioCacheService>) binder).getService();
    // Runs on every connection, including a reconnection, so the cache file is selected again.
    service.setCurrentFile(cacheFileName, true);
  } // onServiceConnected()

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Waiting loads stay in the map, and their callbacks run if a reply for their URI arrives
    // later.
    service = null;
  } // onServiceDisconnected()
} // AudioLoader class
