/*
 * Marks one URI as downloaded in a named cache that may not be loaded, and saves that cache. It
 * uses the registered map when there is one, otherwise it reads the file, and it starts an empty
 * map when the file does not exist. All of this runs on the IntentService worker thread as a
 * foreground service.
 */
package com.DalviNex.santridigital;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache other than the current one: KEY is set downloaded at PATH in the
 * cache named by AUDIO_CACHE_FILENAME (the registered map, else the one in its file), and that
 * cache is saved to its file. Then SAVED or ERROR is broadcast.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground();
        String fileName = request.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(AudioCacheService.KEY);
        try {
            // A registered map is changed in place, so anyone holding it sees the new entry at
            // once.
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map holds only this entry once it is
                    // saved.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setItemPath(key, request.getStringExtra(AudioCacheService.PATH));
            cacheMap.setDownloaded(key, true);
            // Any other read or write failure skips the SAVED reply and sends ERROR instead.
            cacheMap.save(this, fileName);
            reply(request, "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            reply(request, "ERROR");
        }
    }
}
