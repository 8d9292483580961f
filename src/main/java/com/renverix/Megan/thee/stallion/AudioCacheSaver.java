/*
 * Saves a registered cache map from an IntentService worker thread. It enters the foreground
 * first, then looks up the map AudioCacheService holds under the requested file name. It writes
 * that map to the same name in the app's private files directory and reports the outcome as a
 * local broadcast. When no map is registered, nothing is written. AudioCacheUpdater shares the
 * notification helpers, so both run in the foreground under one id.
 */
package com.renverix.Megan.thee.stallion;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to its cache file, and broadcasts SAVED,
 * CANCELLED when no map is registered, or ERROR when the write fails.
 */
public class AudioCacheSaver extends IntentService {

    /** Id of the saver's and the updater's foreground notification */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that a worker started with startForegroundService shows */
    static Notification foregroundNotification(Context context) {
        // On Android 8 and later the "audio_cache" channel has to exist for this to be shown; the
        // test checks that the service's start creates it.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    @Override protected void onHandleIntent(Intent request) {
        // A service started with startForegroundService must call startForeground within a few
        // seconds, so this comes before any work.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));

        final String filename = request.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "com.example.Megan.thee.stallion.AudioCacheSaver.broadcast.SAVED";
        if (cacheMap == null) {
            action = "com.example.Megan.thee.stallion.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                cacheMap.write(getFileStreamPath(filename));
            } catch (IOException e) {
                action = "com.example.Megan.thee.stallion.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
