/*
 * Records a finished download in a named cache, whichever cache is selected when the download
 * ends. It prefers the map AudioCacheService has registered under AUDIO_CACHE_FILENAME, so that
 * map's in-memory changes are kept. Otherwise it reads that cache file into a temporary map that
 * is never registered. In both cases the item is set and the whole map is written back to the
 * file, inside the foreground started at the top.
 */
package com.renverix.Megan.thee.stallion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (its registered
 * map, else its file) and writes that cache file. Broadcasts SAVED, CANCELLED when neither map nor
 * file is there, or ERROR when the read or write fails, with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override protected void onHandleIntent(Intent request) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));

        final String filename = request.getStringExtra("com.example.Megan.thee.stallion.extra.AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra("com.example.Megan.thee.stallion.extra.KEY");
        final File file = getFileStreamPath(filename);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "com.example.Megan.thee.stallion.AudioCacheUpdater.broadcast.SAVED";
        if (cacheMap == null && !file.exists()) {
            action = "com.example.Megan.thee.stallion.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                if (cacheMap == null) {
                    // Only the file keeps this update; the temporary map is dropped when the
                    // method returns.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    cacheMap.read(file);
                }
                cacheMap.setPath(key, request.getStringExtra("com.example.Megan.thee.stallion.extra.PATH"));
                cacheMap.setDownloaded(key, true);
                cacheMap.write(file);
            } catch (IOException e) {
                action = "com.example.Megan.thee.stallion.AudioCacheUpdater.broadcast.ERROR";
            }
        }

        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing every request extra lets receivers act on the original KEY, PATH and autoplay
        // values.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
