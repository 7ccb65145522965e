package com.DalviNex.santridigital;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class AudioCacheService.
 *
 * @see  AudioCacheListener
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Prefix of all actions and extras.
     */
    private static final String _PACKAGE_NAME = "com.DalviNex.santridigital";

    /**
     * The Constant SERVICE_NAME.
     */
    private static final String SERVICE_NAME = "AudioCacheService";

    /**
     * The Constant ACTION_LOAD_CACHE.
     */
    public static final String ACTION_LOAD_CACHE = _PACKAGE_NAME + ".AudioCache.action.LOAD_CACHE";
    /**
     * The Constant ACTION_SAVE_CACHE.
     */
    public static final String ACTION_SAVE_CACHE = _PACKAGE_NAME + ".AudioCache.action.SAVE_CACHE";
    /**
     * The Constant ACTION_DOWNLOAD.
     */
    public static final String ACTION_DOWNLOAD = _PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
    /**
     * The Constant ACTION_DELETE.
     */
    public static final String ACTION_DELETE = _PACKAGE_NAME + ".AudioCache.action.DELETE";

    /**
     * The Constant BROADCAST_DOWNLOADING.
     */
    public static final String BROADCAST_DOWNLOADING = _PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADING";
    /**
     * The Constant BROADCAST_DOWNLOADED.
     */
    public static final String BROADCAST_DOWNLOADED = _PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";
    /**
     * The Constant BROADCAST_DELETED.
     */
    public static final String BROADCAST_DELETED = _PACKAGE_NAME + ".AudioCache.broadcast.DELETED";
    /**
     * The Constant BROADCAST_CANCELLED.
     */
    public static final String BROADCAST_CANCELLED = _PACKAGE_NAME + ".AudioCache.broadcast.CANCELLED";
    /**
     * The Constant BROADCAST_LOADED.
     */
    public static final String BROADCAST_LOADED = _PACKAGE_NAME + ".AudioCache.broadcast.LOADED";
    /**
     * The Constant BROADCAST_SAVED.
     */
    public static final String BROADCAST_SAVED = _PACKAGE_NAME + ".AudioCache.broadcast.SAVED";
    /**
     * The Constant BROADCAST_ERROR.
     */
    public static final String BROADCAST_ERROR = _PACKAGE_NAME + ".AudioCache.broadcast.ERROR";
    /**
     * The Constant BROADCAST_STATUS.
     */
    public static final String BROADCAST_STATUS = _PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE";
    /**
     * The Constant BROADCAST_ALREADY_IN_CACHE.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = _PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";


    /**
     * The Constant AUDIO_CACHE_FILENAME.
     */
    public static final String AUDIO_CACHE_FILENAME = _PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";
    /**
     * The Constant FROM_URI.
     */
    public static final String FROM_URI = _PACKAGE_NAME + ".extra.FROM_URI";
    /**
     * The Constant TO_PATH.
     */
    public static final String TO_PATH = _PACKAGE_NAME + ".extra.TO_PATH";
    /**
     * The Constant ACCEPT_HEADER.
     */
    public static final String ACCEPT_HEADER = _PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    /**
     * The Constant OVERWRITE.
     */
    public static final String OVERWRITE = _PACKAGE_NAME + ".extra.OVERWRITE";
    /**
     * The Constant AUTOPLAY.
     */
    public static final String AUTOPLAY = _PACKAGE_NAME + ".extra.AUTOPLAY";
    /**
     * The Constant AUTOPLAY_INTENT.
     */
    public static final String AUTOPLAY_INTENT = _PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    /**
     * The Constant TIMESTAMP.
     */
    public static final String TIMESTAMP = _PACKAGE_NAME + ".extra.TIMESTAMP";
    /**
     * The Constant PROGRESS_BYTES.
     */
    public static final String PROGRESS_BYTES = _PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    /**
     * The Constant TOTAL_BYTES.
     */
    public static final String TOTAL_BYTES = _PACKAGE_NAME + ".extra.TOTAL_BYTES";
    /**
     * The Constant ERROR_MESSAGE.
     */
    public static final String ERROR_MESSAGE = _PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    /**
     * The Constant FILENAME.
     */
    public static final String FILENAME = _PACKAGE_NAME + ".extra.FILENAME";
    /**
     * The Constant MERGE_AND_DELETE.
     */
    public static final String MERGE_AND_DELETE = _PACKAGE_NAME + ".extra.MERGE_AND_DELETE";
    /**
     * The Constant ONLY_IF_CHANGED.
     */
    public static final String ONLY_IF_CHANGED = _PACKAGE_NAME + ".extra.ONLY_IF_CHANGED";
    /**
     * The Constant UNACCEPTABLE_MIME_TYPES.
     */
    public static final String UNACCEPTABLE_MIME_TYPES = _PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * The Constant KEY.
     */
    public static final String KEY = _PACKAGE_NAME + ".extra.KEY";
    /**
     * The Constant PATH.
     */
    public static final String PATH = _PACKAGE_NAME + ".extra.PATH";

    /**
     * The Constant FILE.
     */
    public static final String FILE = _PACKAGE_NAME + ".extra.FILE";
    /**
     * The Constant STATUS.
     */
    public static final String STATUS = _PACKAGE_NAME + ".extra.STATUS";

    /**
     * The Constant PRES_NOTFOUND_PREFIX.
     */
    public static final String PRES_NOTFOUND_PREFIX = "notfound_";

    /**
     * The Constant AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL.
     */
    public static final String AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL = "audio_cache";
    private static final String AUDIO_DOWNLOAD_NOTIFICATION_GROUP = "service";

    /**
     * This is static, so registered maps outlive any one service instance and are shared through
     * getCache. It is created on the first registerCache and never reset here.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * AudioCacheMap reports deletions here. Success is announced as DELETED, and failure as ERROR
     * with the path in the message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onItemDeleted(String fromUri, String path, boolean success) {
            if (success) {
                sendDeletedBroadcast(fromUri, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                sendErrorMessage(fromUri, errorMessage);
            }
        }
    };
    /**
     * The map is created with the delete listener at construction. onCreate attaches
     * statusListener, and setCurrentFile or a merge may replace the map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    private Set<String> pendingDownloads;
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String mediaUri, CacheItem.Status status) {
            // Every status change marks the cache as changed. saveIfChanged and ONLY_IF_CHANGED
            // saves write only while lastUpdateTime is newer than lastSaveTime.
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatusBroadcast(AudioCacheService.BROADCAST_STATUS, mediaUri, status.name());
            if (AudioCacheService.this.callback != null) {
                AudioCacheService.this.callback.onStatusChanged(mediaUri, status);
            }
        }
    };
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * This counts requests the foreground notification is kept for. Reaching 0 starts a save and
     * removes the notification.
     */
    private int activeDownloads;

    // The notification manager
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;

    // Any BroadcastReceivers for broadcasts of interest to this service class
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Names of the cache files currently being saved and loaded
    private String savingFileName;
    private String loadingFileName;
    private AudioCacheListener.StatusListener callback;

    // This is the name of the file the current cache map belongs to.
    String currentFileName = "";
    private String queuedFileName = "";

    /**
     * Sets the item status.
     *
     * @param mediaUri the media uri
     * @param status   the status
     */
    public final void setItemStatus(String mediaUri, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(mediaUri, status);
        }
    }

    /**
     * Sets the item progress.
     *
     * @param mediaUri the media uri
     * @param progress the progress
     */
    public final void setItemProgress(String mediaUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(mediaUri, progress);
        }
    }

    /**
     * Sets the item flag.
     *
     * @param mediaUri the media uri
     * @param flag     the flag
     */
    public final void setItemFlag(String mediaUri, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(mediaUri, flag);
        }
    }

    /**
     * Gets the item.
     *
     * @param uri the uri
     * @return the item
     */
    public final CacheItem getItem(String uri) {
        // Without a map this returns CacheItem.empty() rather than null.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * Checks for item.
     *
     * @param uri the uri
     * @return true, if successful
     */
    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    /**
     * Checks if item is cached.
     *
     * @param uri the uri
     * @return true, if item is cached
     */
    public final boolean isItemCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    /**
     * Gets the item path.
     *
     * @param uri the uri
     * @return the item path
     */
    public final String getItemPath(String uri) {
        return cacheMap != null ? cacheMap.getItemPath(uri) : "";
    }

    /**
     * Download.
     *
     * @param mediaUri the media uri
     * @return true, if successful
     */
    public final boolean download(String mediaUri) {
        return startDownload(mediaUri, false, false, null);
    }

    /**
     * Delete item.
     *
     * @param mediaUri the media uri
     * @return true, if successful
     */
    public final boolean deleteItem(final String mediaUri) {
        // Deletion is tried only while the item is marked cached; otherwise the result is false.
        // True means a deletion was started or the entry was reset, not that a file is gone. The
        // outcome arrives as a DELETED or ERROR broadcast.
        if (cacheMap != null && mediaUri != null && mediaUri.length() > 0 &&
            cacheMap.isCached(mediaUri)) {
            // Locate the path of the downloaded file
            final String path = cacheMap.getItemPath(mediaUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(mediaUri, false);
                                cacheMap.setItemStatus(mediaUri, CacheItem.Status.READY);
                                sendDeletedBroadcast(mediaUri, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                sendErrorMessage(mediaUri, errorMessage);
                            }
                        }
                    })).execute(path);
                    // FileDeleteTask runs asynchronously; the flag and status change only in its
                    // callback.
                    return true;
                } else {
                    // A file already missing just resets the entry to not downloaded and READY,
                    // without any broadcast.
                    cacheMap.setDownloaded(mediaUri, false);
                    cacheMap.setItemStatus(mediaUri, CacheItem.Status.READY);
                }
            }
            // This is also reached when the item has no path, in which case nothing changes.
            return true;
        }
        return false;
    }

    private void sendStatusBroadcast(final String action, final String mediaUri, final String value) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILE, mediaUri);
        i.putExtra(STATUS, value);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Register cache.
     *
     * @param name     the name
     * @param audioMap the audio map
     */
    public static void registerCache(String name, AudioCacheMap audioMap) {
        // A null or empty name is ignored. A null map removes the entry, so registerCache(name,
        // null) unregisters that name.
        if (name == null || name.length() <= 0) return;
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (audioMap != null) {
                caches.put(name, audioMap);
            } else {
                caches.remove(name);
            }
        }
    }

    /**
     * Gets the cache.
     *
     * @param name the name
     * @return the cache
     */
    public static AudioCacheMap getCache(String name) {
        // This returns null for an unknown name or before anything has been registered.
        return (name != null && name.length() > 0 && caches != null) ? caches.get(name) : null;
    }

    /**
     * Checks if is not found.
     *
     * @param context  the context
     * @param fileName the file name
     * @return true, if is not found
     */
    static boolean isNotFound(Context context, String fileName) {
        // fileName must not be null. An empty name returns false without reading preferences.
        if (fileName.length() > 0) {
            SharedPreferences sharedPref =
                context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
            return sharedPref != null ?
                sharedPref.getBoolean(PRES_NOTFOUND_PREFIX + fileName, false) : false;
        }
        return false;
    }

    /**
     * Mark not found.
     *
     * @param context  the context
     * @param fileName the file name
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPref =
                context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    // The key is PRES_NOTFOUND_PREFIX plus the name, so "cache1" gives
                    // "notfound_cache1". apply() makes the value visible in this process at once
                    // and writes it to disk later.
                    editor.putBoolean(PRES_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get notification manager
        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // In Android API 26+, we have to create a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // With low importance the notification makes no sound, and VISIBILITY_SECRET hides it
            // on the lock screen.
            NotificationChannel channel = new NotificationChannel(AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL,
                channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create the cache map unless a usable one is already set
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // cacheMap already exists from field initialization. Only a null or EMPTY map is
            // replaced here, and the status listener is attached either way.
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Assign the statusListener
        cacheMap.statusListener = statusListener;

        // Create new receiver for any FileDownloader actions.
        if (downloaderReceiver == null) {
            // These action strings must match those compared in FileDownloaderReceiver exactly;
            // they are written out in both places.
            IntentFilter intentFilter = new IntentFilter(_PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(_PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(_PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(_PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(_PACKAGE_NAME + ".FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Create new receiver for any AudioCacheSaver actions.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(_PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(_PACKAGE_NAME + ".AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(_PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        // Create new receiver for any AudioCacheLoader actions.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(_PACKAGE_NAME + ".AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(_PACKAGE_NAME + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(_PACKAGE_NAME + ".AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(_PACKAGE_NAME + ".AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Create new receiver for any AudioCacheUpdater actions.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered before the final saveIfChanged, so the result of that save
     * never reaches this instance and lastSaveTime is not updated by it.
     */
    @Override
    public void onDestroy() {
        // If we registered a local broadcast receiver for FileDownloader, unregister that now.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // If we registered a local broadcast receiver for AudioCacheSaver, unregister that now.
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        // If we registered a local broadcast receiver for AudioCacheLoader, unregister that now.
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        // If we registered a local broadcast receiver for AudioCacheUpdater, unregister that now.
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache (only if it has changed!)
        saveIfChanged();

        if (cacheMap != null) {
            // Remove any references to this service before we remove the cache
            cacheMap.statusListener = null;
            // Maps stay reachable through the static caches after this service is gone. Clearing
            // the listeners stops them calling into the destroyed instance.
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_LOAD_CACHE)) {
            // Load the cache of the filename specified in the extras.
            String fileName = intent.getStringExtra(FILENAME);
            // If no file name was passed, use that of the current cache, if available.
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0)) {
                // An empty FILENAME falls back to the current cache name. If both are empty,
                // loadCache returns without loading.
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save the cache of the filename specified in the extras.
            String fileName = intent.getStringExtra(FILENAME);
            // Without ONLY_IF_CHANGED the save runs every time, still subject to the same-name
            // check in startSaving.
            final boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            // If no file name was passed, use that of the current cache, if available.
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // It is not checked, or it is and it has already changed
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(FROM_URI);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(FROM_URI);
            deleteItem(uri);
        }
        // If the process is killed, the system does not recreate this service until new start
        // requests arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    final void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    final void loadCache(String fileName) {
        // Start the cache loader unless this file is already being loaded
        if (fileName == null || fileName.length() <= 0) return;
        // While a load for this name is outstanding, a second request is ignored. loadingFileName
        // is cleared by the loader's results.
        if (!fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.FILENAME, fileName);
            // Register the name of the one being loaded so the callback can be matched to it.
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";  // Since queued has now been loaded. It still must be saved.
            }
        }
    }

    /**
     * This switches the current cache to newFileName. With no map registered under that name, a
     * fresh empty map becomes current and a load starts; the previous map is dropped without a
     * merge, whatever allowMerge says. With a registered map, that map is reused, given this
     * service's listeners, and merged with the previous one when allowMerge is set.
     */
    final void setCurrentFile(String newFileName, boolean allowMerge) {
        // If there is no cache that exists with this name, create a new one.
        // If there is an existing one, don't load it. Merge from it to the current one.
        AudioCacheMap saveCacheMap = getCache(newFileName);
        if (saveCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            // Register the new cache before loading it
            registerCache(newFileName, cacheMap);
            // Since this filename wasn't found, try loading the cache
            loadCache(newFileName);
        } else {
            // callbacks might have changed. Refresh.
            saveCacheMap.deleteListener = deleteListener;
            saveCacheMap.statusListener = statusListener;
            if (allowMerge && cacheMap != null && saveCacheMap != cacheMap) {
                // Merge the current cache into the existing one.
                saveCacheMap.merge(cacheMap);
            }
            cacheMap = saveCacheMap;
        }
        // Hold a copy of this for when we're saving or loading the cache.
        currentFileName = newFileName;
    }

    private void saveIfChanged() {
        // Save the cache unless it hasn't changed since last save
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Requests without a name or a map are ignored, and so is one for the name already being
     * saved. The map is registered under fileName before AudioCacheSaver starts, so
     * getCache(fileName) finds it.
     */
    private void startSaving(String fileName, AudioCacheMap saveCacheMap) {
        // If there is no filename, can't save
        if (fileName == null || fileName.length() <= 0) return;
        // If there is no cache saveCacheMap, can't save
        if (saveCacheMap == null) return;
        // If it's already being saved, don't try to save it a second time
        if (fileName.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Register the cache before saving it
        registerCache(fileName, saveCacheMap);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(TIMESTAMP, System.currentTimeMillis());
        savingFileName = fileName;
        // On API 26 and later, a service started this way must call startForeground within a few
        // seconds.
        ContextCompat.startForegroundService(this, intent);
    }


    private boolean hasChangedSinceSave() {
        // lastSaveTime moves only on a SAVED result for savingFileName, so after a cancelled or
        // failed save this stays true and the next saveIfChanged tries again. An update in the
        // same millisecond as a save counts as unchanged.
        return lastUpdateTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is made once and reused, so content text and progress set earlier stay
            // until overwritten.
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(AUDIO_DOWNLOAD_NOTIFICATION_GROUP)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /*
     * Tracks downloads that have been started but whose completion has not been received yet.
     */
    private void addPendingDownload(String mediaUri) {
        // pendingDownloads is null whenever it would be empty; every removal resets it to null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(mediaUri);
    }

    final boolean isPendingDownload(String mediaUri) {
        // This is false for a null URI and when nothing is pending.
        return (pendingDownloads != null && mediaUri != null && pendingDownloads.contains(mediaUri));
    }

    public final boolean startDownload(String mediaUri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // A repeated request for a URI already pending returns true without another notification,
        // count or downloader start.
        if (isPendingDownload(mediaUri)) {
            return true;
        }
        if (cacheMap != null && mediaUri != null && mediaUri.length() > 0) {
            String path;
            // If the file has already been downloaded and overwrite isn't true, no download is started.
            if (!overwrite && cacheMap.isCached(mediaUri)) {
                path = cacheMap.getItemPath(mediaUri);
                File fi = new File(path);
                if (fi.exists()) {
                    cacheMap.setItemStatus(mediaUri, CacheItem.Status.READY);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ALREADY_IN_CACHE);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(FROM_URI, mediaUri);
                    i.putExtra(TO_PATH, path);
                    localBroadcastManager.sendBroadcast(i);
                    // A cache hit sets READY and answers with ALREADY_IN_CACHE. A cached entry
                    // whose file is gone falls through to a new download.
                    return true; // Short-circuit to cache hit
                }
            }

            // Offline requests leave the item status untouched and end with false.
            if (ConnectivityChecker.isOnline()) {
                // Put this into a queued status right away.
                cacheMap.setItemStatus(mediaUri, CacheItem.Status.QUEUED);
                // First, ensure the directory exists
                File fi = new File(cacheMap.getDirectory());
                fi.mkdirs();

                // What path would we download this file to?
                path = cacheMap.buildItemPath(mediaUri);
                // The path is stored on the item before the downloader starts; TO_PATH below reads
                // it back from the map.
                cacheMap.setItemPath(mediaUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(FROM_URI, mediaUri);
                intent.putExtra(TO_PATH, cacheMap.getItemPath(mediaUri));
                intent.putExtra(ACCEPT_HEADER, "audio/*");
                intent.putExtra(AUTOPLAY, autoplay);
                // This tags the download with its cache. FileDownloaderReceiver compares the tag
                // with currentFileName when results arrive and forwards mismatches to
                // AudioCacheUpdater.
                intent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                activeDownloads += 1;
                // Only a started download is counted: a cache hit or an offline request gets no
                // result that would release the count. The notification ID is shared with the
                // progress updates, so every download keeps one notification on screen.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // FileDownloader will call back to fire DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED or ERROR.
                addPendingDownload(mediaUri);

                // Return that the download was started
                return true;
            }
        }
        // This is reached with no map, a null or empty URI, or no connectivity.
        return false;
    }

    // Handles the results of the AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results count only when FILENAME equals savingFileName, the save this service started
         * last. Each counted outcome frees savingFileName so the name can be saved again, then
         * starts the queued load, if any.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((_PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED").equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null) {
                    // Only react to the save this service started last.
                    if (fileName.equals(savingFileName)) {
                        // Only this SAVED path moves lastSaveTime, to the time the save was
                        // started, so changes made while it ran still count as unsaved. Cancelled
                        // and error results leave the cache marked as changed.
                        lastSaveTime = intent.getLongExtra(TIMESTAMP, System.currentTimeMillis());
                        Intent i = new Intent();
                        i.setAction(AudioCacheService.BROADCAST_SAVED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(AudioCacheService.FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(i);
                        savingFileName = "";
                        // Does anything need to be loaded instead?
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";  // Only attempt to load this one once
                        }
                    }
                }
            } else if ((_PACKAGE_NAME + ".AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        sendCancelledBroadcast(fileName);
                        savingFileName = "";
                        // Does anything need to be loaded instead?
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";  // Only attempt to load this one once
                        }
                    }
                }
            } else if ((_PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR").equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        sendErrorBroadcast();
                        savingFileName = "";
                        // Does anything need to be loaded instead?
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";  // Only attempt to load this one once
                        }
                    }
                }
            }
        }
    }

    // Handles the results of the AudioCacheLoader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Only LOADED, CANCELLED, or non-merge FILE_NOT_FOUND and ERROR results for
         * loadingFileName end the outstanding load. Merge-and-delete results are handled apart
         * from it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((_PACKAGE_NAME + ".AudioCacheLoader.broadcast.LOADED").equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // Merge the cache loaded from the file and delete the old file.
                        boolean success = false;
                        // Merge-and-delete applies only to a cache file other than the current
                        // one, and only if the map loaded for it is registered under its name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap oldCache = getCache(fileName);
                            if (oldCache != null) {
                                AudioCacheMap saveCacheMap = oldCache;
                                // callbacks might have changed. Refresh.
                                if (saveCacheMap != null) {
                                    saveCacheMap.deleteListener = deleteListener;
                                    saveCacheMap.statusListener = statusListener;
                                    if (saveCacheMap != cacheMap) {
                                        if (cacheMap != null) {
                                            // Merge the current cache into the loaded one.
                                            saveCacheMap.merge(cacheMap);
                                        }
                                    }
                                    cacheMap = saveCacheMap;
                                    // The merged map is registered under currentFileName. Until
                                    // the removal below, it is also reachable under the old name.
                                    registerCache(currentFileName, cacheMap);
                                }
                                // Now delete the old cache file.
                                File fi = getFileStreamPath(fileName);
                                // getFileStreamPath resolves a bare name inside the app's private
                                // files directory and throws if the name contains a path
                                // separator.
                                String oldPath = fi.getAbsolutePath();
                                if (fi.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // Nothing to do once the old file is gone.
                                        }
                                    })).execute(oldPath);
                                }
                                // Do not try loading and merging a defunct cache again.
                                markNotFound(AudioCacheService.this, fileName);
                                // After this, getCache(fileName) returns null for the merged-away
                                // name.
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Only a successful merge marks the cache as changed and announces
                            // LOADED.
                            lastUpdateTime = System.currentTimeMillis();
                            sendLoadedBroadcast(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // If a map is registered under fileName, setCurrentFile adopts it and
                        // merges the map held until now into it. If none is registered, it
                        // installs an empty map, and its loadCache call does nothing because
                        // loadingFileName still equals fileName.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";  // Now queued has been loaded. It still must be saved.
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        // Notify others that we're done loading
                        sendLoadedBroadcast(fileName);
                        // This is cleared only after the work above, so a loadCache for the same
                        // name made meanwhile is ignored.
                        loadingFileName = "";
                    }
                }
            } else if ((_PACKAGE_NAME + ".AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelledBroadcast(fileName);
                    loadingFileName = "";
                }
            } else if ((_PACKAGE_NAME + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                // If it was started with the intent to merge and delete, only remember the file as missing.
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false);
                // For merge-and-delete loads, a missing file is only recorded through
                // markNotFound. No error is broadcast and loadingFileName is left alone.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            } else if ((_PACKAGE_NAME + ".AudioCacheLoader.broadcast.ERROR").equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                // If it was started with the intent to merge and delete, ignore any errors.
                boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE, false);
                // Errors of merge-and-delete loads are dropped. Other errors count only when they
                // match the load started here.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            }
        }
    }

    // Handles the broadcasts of the FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A result is taken when it belongs to the current cache or the current map holds the URI.
         * Only results counted as active lower activeDownloads, and the foreground notification
         * goes away once that count reaches zero.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the download was requested for the current cache.
            String destinationFileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // Downloads are tagged at request time with the cache current then. Once
            // currentFileName has moved on, only the hasItem checks below let the current map
            // still take a result.
            boolean isForCurrentCache = destinationFileName != null && destinationFileName.equals(currentFileName);
            if ((_PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                String mediaUri = intent.getStringExtra(FROM_URI);
                // cacheMap is used without a null check. The receivers are unregistered in
                // onDestroy before cacheMap is cleared.
                if (mediaUri != null && mediaUri.length() > 0 && (isForCurrentCache || cacheMap.hasItem(mediaUri))) {
                    String path = intent.getStringExtra(TO_PATH);
                    cacheMap.setItemStatus(mediaUri, CacheItem.Status.DOWNLOADING);
                    // This also tracks downloads not started through startDownload, so their later
                    // completion counts as pending.
                    addPendingDownload(mediaUri);
                    // Notify others that the item is downloading.
                    Intent i = new Intent();
                    i.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(FROM_URI, mediaUri);
                    i.putExtra(TO_PATH, path);
                    localBroadcastManager.sendBroadcast(i);
                }
            }
            // This is not an else-if, but action holds one value, so at most one branch matches.
            // The return below ends the handler after DOWNLOADED.
            if ((_PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                String mediaUri = intent.getStringExtra(FROM_URI);
                if (mediaUri != null && mediaUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.hasItem(mediaUri)) {
                        String path = intent.getStringExtra(TO_PATH);
                        cacheMap.setDownloaded(mediaUri, true);
                        cacheMap.setItemStatus(mediaUri, CacheItem.Status.DOWNLOADED);

                        // Handle any automatic playing
                        boolean shouldAutoplay = intent.getBooleanExtra(AUTOPLAY, false);
                        if (shouldAutoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing - this is someone else's problem
                                }
                            }
                        }
                        // Consider the download to be active if it's for this cache,
                        boolean countItDownloaded = isForCurrentCache;
                        // or if it is from the pending downloads, which are cross-cache.
                        countItDownloaded |= isPendingDownload(mediaUri);
                        // Removal has to follow the isPendingDownload check above. Done first, a
                        // pending download tagged for another cache would no longer count, and
                        // activeDownloads would not fall for it.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(mediaUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Tell everyone else this item has been downloaded
                        sendDownloadedBroadcast(mediaUri, path);
                        if (countItDownloaded) {
                            activeDownloads -= 1;
                            // The clamp keeps the count from going negative when more results are
                            // counted than requests were made. The final save is started before
                            // the foreground notification is dropped.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the block above already updated the current map. A URI
                    // held there and tagged for another cache is recorded in both: here in the
                    // current map, and through AudioCacheUpdater in the cache it was requested
                    // for.
                    if (!isForCurrentCache) {
                        String path = intent.getStringExtra(TO_PATH);
                        if (destinationFileName != null && !destinationFileName.isEmpty() &&
                            mediaUri != null && !mediaUri.isEmpty() &&
                            path != null && !path.isEmpty()) {
                            // This one wasn't from the current cache. Let the cache updater record it
                            // in the cache it was requested for.
                            Intent uintent = new Intent(_PACKAGE_NAME + ".AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader broadcast travels on, including
                                // AUTOPLAY and AUTOPLAY_INTENT, before the cache name, KEY and
                                // PATH are set.
                                uintent.putExtras(intent.getExtras());
                            }
                            // Pass the cache name with the intent.
                            uintent.putExtra(AUDIO_CACHE_FILENAME, destinationFileName);
                            uintent.putExtra(KEY, mediaUri);
                            uintent.putExtra(PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, uintent);
                        }
                    }
                }
                return;
            }
            if ((_PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS").equals(action)) {
                String mediaUri = intent.getStringExtra(FROM_URI);
                if (mediaUri != null && mediaUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.hasItem(mediaUri)) {
                        long progressBytes = intent.getLongExtra(PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(TO_PATH);
                        // Show only the last path segment
                        String fileName = "";
                        if (path != null) {
                            // For "/music/a.mp3" this gives "a.mp3". A backslash is looked for
                            // only when there is no '/', and a path with neither is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = path.substring(pos + 1);
                            } else {
                                fileName = path;
                            }
                        }
                        // Byte counts are cast to int, so values above Integer.MAX_VALUE wrap. A
                        // missing TOTAL_BYTES gives a maximum of 0.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = builder.build();
                        // This uses the same ID as startForeground, so progress replaces the
                        // foreground notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ((_PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED").equals(action)) {
                String mediaUri = intent.getStringExtra(FROM_URI);
                if (mediaUri != null && mediaUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.hasItem(mediaUri)) {
                        cacheMap.setItemStatus(mediaUri, CacheItem.Status.CANCELLED);
                        // Consider the download to be active if it's for this cache,
                        // or if it is from the pending downloads, which are cross-cache.
                        boolean countItDownloaded = isForCurrentCache || isPendingDownload(mediaUri);
                        // Only counted results release the pending entry.
                        if (countItDownloaded) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(mediaUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ((_PACKAGE_NAME + ".FileDownloader.broadcast.ERROR").equals(action)) {
                String mediaUri = intent.getStringExtra(FROM_URI);
                if (mediaUri != null && mediaUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.hasItem(mediaUri)) {
                        cacheMap.setItemStatus(mediaUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            // The downloader's message travels in FILE. Without a message,
                            // sendErrorBroadcast sends an empty FILE.
                            i.setAction(AudioCacheService.BROADCAST_ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(AudioCacheService.FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            sendErrorBroadcast();
                        }
                        // Consider the download to be active if it's for this cache,
                        // or if it is from the pending downloads, which are cross-cache.
                        boolean countItDownloaded = isForCurrentCache || isPendingDownload(mediaUri);
                        if (countItDownloaded) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(mediaUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    final void sendLoadedBroadcast(String fileName) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.FILENAME, fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    final void sendCancelledBroadcast(String fileName) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.FILENAME, fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * This carries an empty FILE and no ERROR_MESSAGE.
     */
    final void sendErrorBroadcast() {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.FILE, "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * FILE holds the media URI.
     */
    final void sendErrorMessage(String mediaUri, String errorMessage) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.ERROR_MESSAGE, errorMessage);
        i.putExtra(AudioCacheService.FILE, mediaUri);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The media URI goes into FROM_URI.
     */
    final void sendDownloadedBroadcast(String mediaUri, String path) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.FROM_URI, mediaUri);
        i.putExtra(AudioCacheService.TO_PATH, path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void sendDeletedBroadcast(String mediaUri, String path) {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.FROM_URI, mediaUri);
        i.putExtra(AudioCacheService.TO_PATH, path);
        localBroadcastManager.sendBroadcast(i);
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                String mediaUri = intent.getStringExtra(KEY);
                if (mediaUri != null && mediaUri.length() > 0) {
                    String path = intent.getStringExtra(PATH);
                    // Launch the pending intent FIRST
                    boolean shouldAutoplay = intent.getBooleanExtra(AUTOPLAY, false);
                    // The pending intent is sent before the DOWNLOADED broadcast below. A
                    // cancelled PendingIntent is ignored.
                    if (shouldAutoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing - this is someone else's problem
                            }
                        }
                    }

                    // Only a download still pending here lowers activeDownloads; any other is just
                    // announced.
                    if (isPendingDownload(mediaUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(mediaUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Tell everyone else this item has been downloaded
                        sendDownloadedBroadcast(mediaUri, path);
                        // Decrement the download count.
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloadedBroadcast(mediaUri, path);
                    }
                }
            } else if ((_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                String mediaUri = intent.getStringExtra(KEY);
                if (mediaUri != null && mediaUri.length() > 0) {
                    // A cancelled update of a pending download only releases it, with no
                    // broadcast.
                    if (isPendingDownload(mediaUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(mediaUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ((_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                String mediaUri = intent.getStringExtra(KEY);
                if (mediaUri != null && mediaUri.length() > 0) {
                    // A failed update of a pending download only releases it, with no broadcast.
                    if (isPendingDownload(mediaUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(mediaUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
