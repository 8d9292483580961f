/*
 * Keeps the selected audio cache map, which holds each URL's download state and file path, and
 * lets clients start downloads, delete files and save or load cache files through it. Work runs in
 * other components, and this service learns the outcome from local broadcasts. Four inner
 * receivers handle the downloader, saver, loader and updater broadcasts, and the service relays
 * the results as its own local broadcasts. All of this shares one set of fields: cacheMap,
 * currentFilename, queuedUrls, activeDownloads, the saving, loading and queued-load filenames, and
 * the change and save times. A static filename-to-map registry lets the saver and loader reach the
 * same map objects. onCreate must create the broadcaster and register the receivers before any
 * work starts, and a load asked for during a save waits until the saver answers.
 */
package com.renverix.Megan.thee.stallion;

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
 * The AudioCacheApi methods below all delegate to cacheMap. Each one returns false, an empty
 * string or does nothing when cacheMap is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any one service instance; it is null until the first registerCacheMap
     * call creates it. Keys are cache filenames. ConcurrentHashMap rejects null keys and values,
     * which is why registerCacheMap and getCacheMap screen out empty names and registerCacheMap
     * removes the entry instead of storing null.
     */
    private static Map<String,AudioCacheMap> cacheMaps;   // Maps filenames to cache maps


    /**
     * Raised by startForegroundNotification for each started download and lowered when a queued
     * download finishes, is cancelled or fails. Every decrement site clamps it at zero, and
     * reaching zero saves unsaved changes and leaves the foreground.
     */
    private int activeDownloads;      // Count of active downloads

    /**
     * Set in onCreate. PROGRESS broadcasts reuse the foreground notification's id through it, so
     * progress replaces that notification rather than adding a new one.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then mutated by each caller before build(), so its
     * content text and progress carry over between uses unless a caller sets them again.
     */
    private NotificationCompat.Builder notificationBuilder;


    /** Last time (ms) when the cache was changed */
    private long lastChangeTime;

    /** Last time (ms) when the cache was saved */
    private long lastSaveTime;

    /**
     * Set only by selectCache. startDownload stamps it into each request as the
     * AUDIO_CACHE_FILENAME extra, and the receivers compare that extra against it to tell whether
     * a result belongs to the selected cache. An empty name makes startSaver and loadCache do
     * nothing.
     */
    String currentFilename = "";        // Filename of the selected cache

    /** Filename of cache being loaded */
    private String loadingFilename;

    /** Filename of cache queued for loading after any saves */
    private String queuedLoadFilename = "";

    /** Filename of cache being saved */
    private String savingFilename;

    /** URLs that are in the download queue */
    private Set<String> queuedUrls;

    /** Listener for changes in an item's cache status */
    private StatusListener statusListener;


    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Local broadcaster, for broadcasting within this app */
    LocalBroadcastManager localBroadcaster;


    /**
     * Turns FileDownloader broadcasts into cache updates. A result is applied to the current map
     * when the request came from the selected cache, or when the current map already holds the
     * URL. DOWNLOADED also forwards results for other caches to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.AUDIO_CACHE_FILENAME");
            // This is false when the extra is missing or the cache selection changed after the
            // request was sent. For example, a request stamped "a" that arrives after
            // selectCache("b") only updates the map if that map contains the URL.
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.example.Megan.thee.stallion.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A URL that started downloading outside startDownload is added to queuedUrls
                    // here as well. Later results then treat it as counted through isQueued, even
                    // though activeDownloads was not raised for it.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.Megan.thee.stallion.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        markQueued(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }


            } else if ("com.example.Megan.thee.stallion.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.Megan.thee.stallion.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED status, on whichever
                        // map is current when the broadcast arrives.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // The caller's PendingIntent runs only after the file is in place. If the
                        // intent was cancelled meanwhile, the CanceledException is dropped and the
                        // download result still stands.
                        if (intent.getBooleanExtra("com.example.Megan.thee.stallion.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.example.Megan.thee.stallion.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Was this download counted as active?
                        boolean countedAsActive = isCurrent || isQueued(fromUri);

                        // Remove from in-progress queue
                        if (queuedUrls != null) {
                            // An emptied set is replaced with null, so isQueued short-circuits on
                            // its null check. markQueued creates a new set on the next download.
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Decrement the counts
                        if (countedAsActive) {

                            // Example: two downloads started, so the count is 2. The first
                            // DOWNLOADED gives 1 and the notification stays. The second gives 0,
                            // starts a save if lastChangeTime is newer than lastSaveTime, and
                            // stopForeground(true) removes the notification. Clamping to 0 keeps
                            // extra decrements from leaving a negative count.
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();    // * Saves the cache
                                stopForeground(true);
                            }

                        }
                    }

                    // Notify the other cache in the downloads queue
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.example.Megan.thee.stallion.extra.TO_PATH");
                        // All three values are required. If any is empty, nothing is forwarded and
                        // the other cache is not updated.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.Megan.thee.stallion.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, including AUTOPLAY
                            // and AUTOPLAY_INTENT. Filename, KEY and PATH are then set explicitly
                            // for the updater, which reports back through
                            // AudioCacheUpdaterReceiver.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.example.Megan.thee.stallion.extra.AUDIO_CACHE_FILENAME",
                                filename);
                            updateIntent.putExtra("com.example.Megan.thee.stallion.extra.KEY",
                                fromUri);
                            updateIntent.putExtra("com.example.Megan.thee.stallion.extra.PATH",
                                toPath);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // API 26 and later and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            } else if ("com.example.Megan.thee.stallion.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Missing byte counts default to 0. With indeterminate false, a 0 maximum
                        // shows an empty bar.
                        long progress = intent.getLongExtra("com.example.Megan.thee.stallion.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.Megan.thee.stallion.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.Megan.thee.stallion.extra.TO_PATH");
                        String title = "";
                        if (toPath != null) {
                            // The title is the text after the last '/', or after the last '\' if
                            // there is no '/'. For "/files/cache/song.mp3" the title is
                            // "song.mp3", and a path with neither separator is used whole.
                            int i = toPath.lastIndexOf('/');
                            if (i < 0)
                                i = toPath.lastIndexOf('\\');
                            if (i >= 0)
                                title = toPath.substring(i + 1);
                            else
                                title = toPath;
                        }
                        // The content text and progress are written into the shared builder, so
                        // the next build() keeps them unless they are set again.
                        Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.example.Megan.thee.stallion.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Unlike DOWNLOADED, the URL is taken out of queuedUrls only when the
                        // download was counted.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // Was this download counted as active?
                        boolean countedAsActive = isCurrent || isQueued(fromUri);

                        if (countedAsActive) {

                            // Remove from in-progress queue
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }

                            // Decrement the counts
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();    // * Saves the cache
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.example.Megan.thee.stallion.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // The status is set to ERROR before any broadcast. A message from the
                        // downloader travels in the FILE extra of the ERROR broadcast; without
                        // one, FILE is empty.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.Megan.thee.stallion.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Was this download counted as active?
                        boolean countedAsActive = isCurrent || isQueued(fromUri);

                        if (countedAsActive) {

                            // Remove from in-progress queue
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }

                            // Decrement the counts
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();    // * Saves the cache
                                stopForeground(true);
                            }

                        }
                    }
                }

            }

        }
    }


    /**
     *  Receiver for AudioCacheSaver broadcasts
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only the outcome for the file named in savingFilename is acted on, and broadcasts for
         * any other filename are ignored. Every acted-on outcome clears savingFilename and then
         * starts the load that loadCache held back during the save.
         */
        @Override public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.Megan.thee.stallion.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on success. After a cancel or error, lastChangeTime
                    // stays newer, so hasUnsavedChanges stays true and the next saveIfChanged
                    // tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // savingFilename has to be cleared before loadCache runs. loadCache defers
                    // whenever savingFilename is non-empty, so calling it first would just queue
                    // the same load again and nothing would start it.
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        // loadCache already clears this when it starts the load. Clearing it here
                        // also covers the case where loadCache returned early because that file
                        // was already loading.
                        queuedLoadFilename = "";
                    }
                }

            } else if ("com.example.Megan.thee.stallion.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    // Same order as the SAVED branch: the save is cleared first so the queued load
                    // below can actually start.
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }

            } else if ("com.example.Megan.thee.stallion.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    // Same order as the SAVED branch: the save is cleared first so the queued load
                    // below can actually start.
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }

            }

        }
    }


    /**
     *  Receiver for AudioCacheLoader broadcasts
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. A MERGE_AND_DELETE load adopts the loaded map as the
         * current one and removes the source file. A normal load completes selection of the
         * current cache, or just clears loadingFilename when the loaded file is not selected.
         */
        @Override public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.Megan.thee.stallion.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                    // Merge the loaded cache into the current one and delete the loaded cache file

                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        // This is the map the loader registered under the loaded filename. If
                        // there is none, no branch below runs and nothing is broadcast.
                        AudioCacheMap loadedCache = AudioCacheService.getCacheMap(filename);
                        if (loadedCache != null) {
                            // The listeners are moved onto the adopted map so its item status
                            // changes and file deletions reach this service.
                            loadedCache.deleteListener = deleteListener;
                            loadedCache.statusListener = cacheStatusListener;
                            // The current map's items are merged into the loaded map. That map
                            // then becomes current and is registered under currentFilename.
                            // Example: with "b" selected and "a" loaded, map "a" takes in b's
                            // items, is stored as "b", and the entry and file for "a" are removed.
                            if (loadedCache != cacheMap && cacheMap != null) {
                                loadedCache.mergeFrom(cacheMap);
                            }

                            cacheMap = loadedCache;

                            AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                            // Delete the loaded cache file
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The deletion runs in the background, and its result is not used.
                                final FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onFileDeleted(boolean success) {}});

                                task.execute(path);
                            }

                            // Remember that the file is not found
                            markNotFound(AudioCacheService.this, filename);

                            // Delete the cache from the map
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            // The adopted map is marked as changed, so the next saveIfChanged
                            // writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Returning here skips the normal-load branches below. loadingFilename
                            // is not touched in the merge case.
                            return;
                        }
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                    // This picks up the map the loader registered for this name and merges the map
                    // in use into it. The in-use map can be the empty one selectCache created
                    // while the load ran.
                    selectCache(filename, true);
                    if (filename.equals(queuedLoadFilename))
                        queuedLoadFilename = "";

                    // The merged map is marked changed so it will be saved. loadingFilename is
                    // cleared last, after the LOADED broadcast.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // A cache other than the selected one is now registered; its load has ended
                    loadingFilename = "";
                }
            } else if ("com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
                // A cancel only counts for the load in flight, and notices for other filenames are
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.Megan.thee.stallion.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                    // Mark this filename not found, so it is not re-loaded
                    markNotFound(AudioCacheService.this, filename);
                    // Returning here means a merge-and-delete lookup that finds no file never
                    // reports an error or touches loadingFilename.
                    return;
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.Megan.thee.stallion.extra.MERGE_AND_DELETE", false);
                // An error during a merge-and-delete load is ignored. Only the tracked normal load
                // reports it and clears loadingFilename.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            }

        }
    }


    /**
     * Receiver for AudioCacheUpdater broadcasts
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results, which come from downloads FileDownloaderReceiver
         * forwarded for a non-selected cache file. The updater's KEY extra carries the URL. No
         * filename is checked here, so a download counts as active only when its URL is still in
         * queuedUrls.
         */
        @Override
        public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.Megan.thee.stallion.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.example.Megan.thee.stallion.extra.KEY");
                if (key != null && key.length() > 0) {

                    String toPath = intent.getStringExtra("com.example.Megan.thee.stallion.extra.PATH");

                    // The copied autoplay extras fire the PendingIntent here, once the other cache
                    // file has recorded the download.
                    if (intent.getBooleanExtra("com.example.Megan.thee.stallion.extra.AUTOPLAY", false)) {

                        PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.example.Megan.thee.stallion.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Was this download counted as active?
                    final boolean countedAsActive = isQueued(key);
                    // DOWNLOADED is broadcast in both branches, but only a download that is still
                    // queued changes the count and the queue.
                    if (countedAsActive) {

                        // Remove from in-progress queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        broadcastDownloaded(key, toPath);

                        // Decrement the counts
                        activeDownloads -= 1;
                        // Reaching zero saves this service's current map if it changed and drops
                        // the foreground notification, the same as in FileDownloaderReceiver.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();    // * Saves the cache
                            stopForeground(true);
                        }
                    } else {

                        broadcastDownloaded(key, toPath);
                    }

                } // key is required

            } else if ("com.example.Megan.thee.stallion.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.example.Megan.thee.stallion.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Was this download counted as active?
                    final boolean countedAsActive = isQueued(key);
                    if (countedAsActive) {

                        // Remove from in-progress queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        // Decrement the counts
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();    // * Saves the cache
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.example.Megan.thee.stallion.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.example.Megan.thee.stallion.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Was this download counted as active?
                    final boolean countedAsActive = isQueued(key);
                    if (countedAsActive) {

                        // Remove from in-progress queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        // Decrement the counts
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();    // * Saves the cache
                            stopForeground(true);
                        }
                    }
                }

            }
        }


    }

    /**
     * Called when the file deleting task has completed for an item's delete
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(fromUri, errorMessage);
            }
        }
    };

    /**
     * Field initializers run in source order during construction, before onCreate. deleteListener
     * is declared above, so it is already set here; declaring it below this line would hand the
     * map null. The status listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    static int getDefaultCapacity() {
        // Every map this service creates gets the same capacity of 1024.
        return 1024;
    }


    /**
     * Raises the active count and calls startForeground on each download start. Repeated calls
     * reuse one notification id, so they refresh a single notification.
     */
    private void startForegroundNotification(Notification notification) {
        // Count active downloads and run as a foreground service
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a cache map to a filename, or removes it if the map is null
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        // A null or empty filename is ignored, so an unnamed cache is never registered.
        if (filename == null || filename.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        // A null map removes the entry, because the concurrent map cannot hold null values.
        if (audioCacheMap != null) {
            cacheMaps.put(filename, audioCacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone. For
     * filename "x.cache" the key becomes "notfound_x.cache" with the value true. apply() writes in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        final String KEY_PREFIX = "notfound_";

        SharedPreferences sharedPref = context.getSharedPreferences(
            "AudioCacheService",
            Context.MODE_PRIVATE);
        // A null filename, preferences object or editor ends the call without recording anything.
        if (sharedPref == null)
            return;

        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null)
            return;

        editor.putBoolean(KEY_PREFIX + filename, true);
        editor.apply();
    }


    public final String getCachePath() {
        // Returns an empty string rather than null once onDestroy has cleared the map.
        return cacheMap != null ? cacheMap.getCachePath() : "";
    }


    /**
     * The map is registered under the filename before the saver starts, so the saver can find it
     * in the static registry. savingFilename is set before the start, so a repeated call for the
     * same file returns early. Only one name is tracked, so starting a save of another file
     * replaces it.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null) {

            // Is this cache already being saved?
            if (filename.equals(savingFilename))
                return;

            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, audioCacheMap);
            intent.putExtra("com.example.Megan.thee.stallion.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * The filename can differ from currentFilename, as with a SAVE_CACHE request that names a
     * file, in which case the current map is written under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name or before any map has been registered.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Starts AudioCacheLoader for a file unless that file is already loading, or holds it in
     * queuedLoadFilename while a save runs. Only the latest deferred name is kept.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {

            // Is this cache already being loaded?
            if (filename.equals(loadingFilename))
                return;

            // A load waits for the save in flight, and the saver's answer starts it
            if (savingFilename != null && savingFilename.length() > 0) {
                queuedLoadFilename = filename;
                return;
            }

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            intent.putExtra("com.example.Megan.thee.stallion.extra.FILENAME", filename);
            loadingFilename = filename;
            // The loader is started with startService, and its answer arrives through
            // AudioCacheLoaderReceiver.
            startService(intent);

            // This will now be loading, so the loading is no longer queued
            if (filename.equals(queuedLoadFilename))
                queuedLoadFilename = "";
        }
    }


    /**
     * Select the cache matching the given filename
     *
     * @param filename                  filename of the cache
     * @param mergePrevious             whether to merge the previously selected cache into it
     */
    final void selectCache(String filename, boolean mergePrevious) {
        // Makes the map for the filename current. If none is registered, an empty map is
        // registered and the file is loaded. Because currentFilename is set at the end, before the
        // loader can answer, the later LOADED broadcast matches it and calls selectCache again
        // with mergePrevious set. mergePrevious has no effect in the new-map branch.
        AudioCacheMap newCache = getCacheMap(filename);

        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            loadCache(filename);

        } else {
            // The previous map keeps its own listeners. Only the newly selected map is pointed at
            // this service.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;

            if (mergePrevious) {
                // Merging is skipped when the same map is selected again, so a map is never merged
                // into itself.
                if (cacheMap != null && newCache != cacheMap) {
                    newCache.mergeFrom(cacheMap);
                }
            }

            cacheMap = newCache;
        }

        currentFilename = filename;
    }


    /**
     *  Broadcast that this cache item is currently downloading
     *
     * @param fromUri           URI from which the audio file is downloaded
     * @param toPath            Local audio file path
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        // This and the other broadcast helpers below send through LocalBroadcastManager, so only
        // receivers inside this app hear them. They need localBroadcaster, which onCreate sets.
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.Megan.thee.stallion.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     *  Broadcast that this cache map was successfully saved.
     */
    private void broadcastSaved(String filename) {
        // Sends SAVED with the cache filename. Only the saver receiver calls it, after a save it
        // was tracking succeeds.
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     *  Broadcast that this cache item was downloaded successfully
     *
     * @param fromUri           URI from which the audio file is downloaded
     * @param toPath            Local audio file path
     *
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sends DOWNLOADED with the source URL and local path. It is sent both for the current
        // cache and for another cache file's updater results.
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.Megan.thee.stallion.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }


    /** Broadcast that a cache map was loaded successfully */
    final void broadcastLoaded(String filename) {
        // Sends LOADED for both normal and merge-and-delete loads, always with the loaded
        // filename.
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }


    /** Broadcast that a cache item's file was deleted */
    final void broadcastDeleted(String fromUri, String toPath) {
        // Sends DELETED after a file removal succeeds, whether the delete came from deleteCache or
        // from the map's deleteListener.
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.Megan.thee.stallion.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }


    /** Broadcast that an error occured */
    final void broadcastError() {
        // This general ERROR carries an empty FILE extra, which tells receivers there is no item
        // or message attached.
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /** Broadcast an error, passing the message in the file extra */
    private void broadcastErrorMessage(String errorMessage) {
        // This overload puts the message itself in the FILE extra, not in ERROR_MESSAGE, unlike
        // the two-argument version below.
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FILE", errorMessage);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String errorMessage) {
        // This overload puts the URL in FILE and the message in ERROR_MESSAGE, so receivers can
        // tell which item failed.
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FILE", url);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Sends CANCELLED with the filename, for both a cancelled save and a cancelled load.
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The builder uses the "audio_cache" channel that onCreate creates on API 26 and later. It is
     * ongoing, shows no time, and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                this.getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override public IBinder onBind (Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override public void onCreate() {
        super.onCreate();

        // This must come first, because every receiver registration and broadcast below goes
        // through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O). This low-importance channel is hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY instance is replaced with a map of this service's own, so status
        // changes can be attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.example.Megan.thee.stallion.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.Megan.thee.stallion.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.Megan.thee.stallion.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.Megan.thee.stallion.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.Megan.thee.stallion.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Register the saver before the first save
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.Megan.thee.stallion.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.Megan.thee.stallion.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.Megan.thee.stallion.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, saverFilter);
            // Reset so no save appears to be in flight. Otherwise startSaver and loadCache would
            // compare against a stale name and wrongly skip or defer work.
            savingFilename = "";
        }

        // Register the loader before the first load
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.Megan.thee.stallion.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
            // Reset so no load appears to be in flight, otherwise loadCache would skip a file
            // wrongly marked as already loading.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.Megan.thee.stallion.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.Megan.thee.stallion.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.Megan.thee.stallion.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override public void onDestroy() {
        // The receivers are unregistered before anything else, so no broadcast can change state
        // while the service is torn down.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts after the saver receiver is gone, so its result is not heard here. The
        // map stays reachable through the static registry, where startSaver places it.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may live on in the static registry, so its listeners are cleared to stop it
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    private boolean hasUnsavedChanges() {
        // Both values are in milliseconds, and equal times count as saved. Example: a change at
        // 5000 and a save at 4000 means unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Writes the current map under currentFilename only when it changed since the last successful
     * save. startSaver ignores an empty currentFilename.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Called when an item's cache status changes
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        // Each item status change updates lastChangeTime, so the cache counts as unsaved. The
        // change is then broadcast as STATUS_CHANGE and passed to the listener set through
        // setStatusListener, if there is one.
        @Override
        public void onStatusChanged(String url, CacheItem.CacheStatus status) {

            lastChangeTime = System.currentTimeMillis();

            // Notify service listeners of status change
            broadcastStatusChange(url, status);

            // Notify subscribers
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /** Sets the listener that hears every item status change; null removes it */
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Called when the cache needs to broadcast that its status has changed
     * @param url           URI of the cache item
     * @param status        new status of the item
     */
    private void broadcastStatusChange(String url, CacheItem.CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, and the SET_ITEM action turns such a name back with
        // valueOf.
        intent.putExtra("com.example.Megan.thee.stallion.extra.STATUS", status.name());
        intent.putExtra("com.example.Megan.thee.stallion.extra.FILE", url);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use and then adds the URL. A URL already present stays a single
     * entry.
     */
    private void markQueued(String url) {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<>();
        queuedUrls.add(url);
    }

    /**
     * Does nothing when cacheMap is null, as after onDestroy.
     */
    @Override public final void setItemProgress(String url, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    @Override public final void setItemProgressStatus(String url, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setProgressStatus(url, progress, status);
    }

    @Override public final void setItemStatus(String url, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(url, status);
    }

    /**
     * Only calls the superclass; no cache memory is freed here.
     */
    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Only calls the superclass; downloads in progress are not affected.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override public boolean onUnbind(Intent intent) {
        // Return true so that onRebind() is called when clients bind again
        return true;
    }

    /**
     * Runs one action per start request, and the intent and its action must be non-null. START
     * does nothing more than bring the service up. START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    @Override public int onStartCommand (Intent intent, int flags, int startId) {

        // Process this command
        final String action = intent.getAction();

        if (action.equals("com.example.Megan.thee.stallion.AudioCache.action.START")) {

        } else if (action.equals("com.example.Megan.thee.stallion.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
            // A missing or empty filename falls back to the selected cache.
            if (filename == null || filename.length() == 0)
                filename = currentFilename;

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request always saves.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.Megan.thee.stallion.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);

        } else if (action.equals("com.example.Megan.thee.stallion.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = currentFilename;

            loadCache(filename);

        } else if (action.equals("com.example.Megan.thee.stallion.AudioCache.action.SET_ITEM")) {

            // Set the status of a URI's item
            String url = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FROM_URI");
            String status = intent.getStringExtra("com.example.Megan.thee.stallion.extra.STATUS");
            // valueOf throws IllegalArgumentException for an unknown status name and
            // NullPointerException when the extra is missing.
            setItemStatus(url, CacheItem.CacheStatus.valueOf(status));

        } else if (action.equals("com.example.Megan.thee.stallion.AudioCache.action.DOWNLOAD")) {

            // Request download of a URI
            String url = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FROM_URI");

            final boolean overwrite = intent.getBooleanExtra("com.example.Megan.thee.stallion.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.Megan.thee.stallion.extra.AUTOPLAY", false);
            final PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.Megan.thee.stallion.extra.AUTOPLAY_INTENT");

            // The download's accepted or rejected result is not reported back to the sender of
            // this intent.
            startDownload(url, overwrite, autoplay, autoplayPendingIntent);

        } else if (action.equals("com.example.Megan.thee.stallion.AudioCache.action.DELETE")) {

            // Request deletion of a URI
            String url = intent.getStringExtra("com.example.Megan.thee.stallion.extra.FROM_URI");
            // The result is discarded, so a URL that was not downloaded is skipped without notice.
            deleteCache(url);

        }

        return START_NOT_STICKY;
    }

    /**
     * Starts a download with no overwrite and no autoplay, and returns the same result as
     * startDownload.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }


    /**
     *  Deletes the downloaded audio file of the indicated item
     *
     * @param url               URI of the cached item
     *
     * @return true if the item was downloaded and its file is being deleted.
     */
    public final boolean deleteCache(final String url) {
        // Tell FileDeleteTask to delete the file
        if (cacheMap == null || url == null || url.length() <= 0 ||
            !cacheMap.isDownloaded(url)) {

            // Returns false for an empty URL, a missing map, or an item not marked as downloaded.
            // Nothing changes in these cases.
            return false;
        }

        final String path = cacheMap.getFilePath(url);
        // With an empty path, the method returns true without deleting or changing anything.
        if (path != null && path.length() > 0) {
            // An existing file is removed in the background, and the item is reset only on
            // success. A file that is already gone resets the item at once, with no broadcast.
            if (new File(path).exists()) {
                final FileDeleteTask task = new FileDeleteTask(
                    new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file,
                                    path);
                                broadcastErrorMessage(url, errorMessage);
                            }
                        }
                    });

                task.execute(path);       // Calls onFileDeleted() upon completion
            } else {

                cacheMap.setDownloaded(url, false);
                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Returns the item for the given URI.
     * Returns CacheItem.empty() if there is no cache map.
     *
     * @param url: URI of the item
     */
    public final CacheItem getCacheItem(String url) {
        // Callers always get an item back, never null; with no map this is CacheItem.empty().
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    public final boolean containsItem(String url) {
        // Returns false instead of throwing when there is no map.
        return cacheMap != null ? cacheMap.contains(url) : false;
    }

    @Override public final boolean isCached(String url) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(url);
        else
            return false;
    }

    @Override public final String getFilePath(String url) {
        if (cacheMap != null)
            return cacheMap.getFilePath(url);
        else
            return "";
    }

    @Override public final String getCacheKey(String url) {
        if (cacheMap != null)
            return cacheMap.getCacheKey(url);
        else
            return "";
    }

    @Override public final void markDownloaded(String url, boolean isDownloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(url, isDownloaded);
    }

    final boolean isQueued(String url) {
        // Null-safe for both the set and the URL. It is true only between markQueued and the
        // result handling that removes the URL.
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }


    /**
     *  Starts downloading the given URL.
     *
     * @return true if the download request was accepted.
     */
    public final boolean startDownload(final String url, final boolean overwrite,
        final boolean autoplay, final PendingIntent pendingIntent) {

        // If this is already being downloaded, then do nothing
        if (isQueued(url))
            return true;

        // Ignore if the map is uninitialized
        if (cacheMap == null || url == null || url.length() <= 0)
            return false;

        // Don't re-download files that are already downloaded
        // and don't need to be overwritten.
        //
        if (!overwrite && cacheMap.isDownloaded(url)) {

            // A downloaded flag whose file has gone falls through and downloads again. An empty
            // path gives new File("").exists() false, so that also downloads again.
            final String filepath = cacheMap.getFilePath(url);
            if (new File(filepath).exists()) {

                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(url, filepath);
                return true;
            }
        }

        // With no network, the request is refused before any count, status or notification
        // changes.
        if (!NetworkChecker.isAvailable())
            return false;

        final Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // The count and foreground state come before the request is sent. Each counted result in
        // the receivers later brings the count back down.
        startForegroundNotification(notification);

        cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);

        // Creates the cache directory and any missing parents. The result of mkdirs is not
        // checked.
        new File(cacheMap.getCachePath()).mkdirs();
        final String path = cacheMap.getDownloadPath(url);
        cacheMap.setPath(url, path);

        final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

        intent.putExtra("com.example.Megan.thee.stallion.extra.FROM_URI", url);
        // This reads the path back after setPath, so the downloader is given whatever path the map
        // stores for the URL.
        intent.putExtra("com.example.Megan.thee.stallion.extra.TO_PATH", cacheMap.getFilePath(url));
        intent.putExtra("com.example.Megan.thee.stallion.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.Megan.thee.stallion.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.example.Megan.thee.stallion.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.Megan.thee.stallion.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
            intent.putExtra("com.example.Megan.thee.stallion.extra.AUTOPLAY_INTENT", pendingIntent);
        intent.putExtra("com.example.Megan.thee.stallion.extra.OVERWRITE", overwrite);

        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.example.Megan.thee.stallion.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        AudioCacheService.this.startService(intent);

        // The URL is now in the download queue
        markQueued(url);

        return true;
    }

    /**
     * Sends ALREADY_IN_CACHE with the URL and existing file path when startDownload skips a
     * download because the file is already there.
     */
    private void broadcastAlreadyInCache(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.example.Megan.thee.stallion.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Megan.thee.stallion.extra.FROM_URI", url);
        intent.putExtra("com.example.Megan.thee.stallion.extra.TO_PATH", filepath);
        localBroadcaster.sendBroadcast(intent);
    }
}
