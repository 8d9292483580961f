/*
 * Loads a saved cache file on an IntentService worker thread, handling one request at a time. It
 * looks for the file in the app's private files directory and reads it into a fresh AudioCacheMap.
 * That map is registered with AudioCacheService only after the whole read succeeds, so a failed
 * read leaves no half-filled map registered. The outcome goes out as a local, in-process broadcast
 * for the service's receivers to act on.
 */
package com.renverix.Megan.thee.stallion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under FILENAME, and broadcasts
 * LOADED, FILE_NOT_FOUND when there is no file, or ERROR when it can't be read. Broadcasts carry
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent request) {
        final String filename = request.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        String action = "com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.LOADED";
        if (!file.exists()) {
            action = "com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // Built with no delete listener and no status listener, so nothing is reported
                // from this map until one is set.
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                cacheMap.read(file);
                AudioCacheService.registerCacheMap(filename, cacheMap);
            } catch (IOException e) {
                action = "com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent intent = new Intent(action);
        // An intent matches only a filter that holds all of its categories, so receivers must list
        // CATEGORY_DEFAULT to get this.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FILENAME", filename);
        intent.putExtra("com.example.Megan.thee.stallion.extra.MERGE_AND_DELETE",
            request.getBooleanExtra("com.example.Megan.thee.stallion.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
