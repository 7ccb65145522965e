/*
 * Runs each request on an IntentService worker thread: it reads the named cache file, registers
 * the map with AudioCacheService and replies through AudioCacheWorker.reply with the request's
 * extras.
 */
package com.DalviNex.santridigital;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file and registers the map read from it under the file's name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.FILENAME);
        // A cache file that was merged away is not read again.
        if (request.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false)
            && AudioCacheService.isNotFound(this, fileName)) {
            // The merged-away file is answered as missing and nothing is registered.
            reply(request, "FILE_NOT_FOUND");
            return;
        }
        try {
            // The map is registered only when the whole file was read; a missing file sends
            // FILE_NOT_FOUND and any other read error sends ERROR.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            reply(request, "LOADED");
        } catch (FileNotFoundException e) {
            reply(request, "FILE_NOT_FOUND");
        } catch (IOException e) {
            reply(request, "ERROR");
        }
    }
}
