/*
 * Writes the map registered under the request's file name to that private file, on an
 * IntentService worker thread as a foreground service, and replies SAVED or ERROR.
 */
package com.DalviNex.santridigital;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the audio cache registered under the requested file name to that file, then broadcasts
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Goes to the foreground first, before the write, as a service started with
        // startForegroundService must.
        startForeground();
        String fileName = request.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        // With no map registered under that name nothing is written, and ERROR is sent.
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                reply(request, "SAVED");
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(request, "ERROR");
    }
}
