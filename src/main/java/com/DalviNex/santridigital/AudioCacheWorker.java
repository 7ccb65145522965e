/*
 * Base of the cache services, each an IntentService that handles one request at a time on its own
 * worker thread. Each service replies through reply(), and the action name carries the concrete
 * class's name so that AudioCacheService can tell the answers apart. startForeground() puts up the
 * notification that a foreground start requires.
 */
package com.DalviNex.santridigital;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A service that AudioCacheService hands a request to, and that answers it with a local broadcast
 * on its own background thread.
 */
abstract class AudioCacheWorker extends IntentService {

    AudioCacheWorker(String name) {
        super(name);
    }

    /**
     * Broadcasts the result of a request, with all of the request's extras. The action is this
     * class's name followed by ".broadcast." and the result, e.g.
     * "com.DalviNex.santridigital.AudioCacheSaver.broadcast.SAVED", which AudioCacheService
     * listens for.
     */
    final void reply(Intent request, String result) {
        // getClass() is the concrete subclass, so each service has its own actions, for example
        // AudioCacheLoader's LOADED.
        Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets the listener match the reply to its request,
        // for example by FILENAME.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Makes this a foreground service, as it must be when it is started with
     * startForegroundService.
     */
    final void startForeground() {
        // Every cache service uses the same notification id, so their notifications take each
        // other's place.
        startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(this, AudioCacheService.AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }
}
