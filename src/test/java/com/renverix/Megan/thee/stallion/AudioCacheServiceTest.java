/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts the service, records the
 * service's own local broadcasts, and serves audio from a loopback HTTP server. It then plays the
 * Android host by running the worker services the code starts and idling loopers until the work
 * settles. The tests check download, save, load, merge, update and delete through the workers and
 * the cache files they leave. They also cover binding, status broadcasts, destroy and
 * AudioCacheMap.mergeFrom.
 */
package com.renverix.Megan.thee.stallion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs the service's jobs as its host, Android, would: Robolectric here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.example.Megan.thee.stallion.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String ACTION = PACKAGE + "AudioCache.action.";
    private static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";
    /**
     * Used only as map keys and never fetched; real downloads use served() URLs.
     */
    private static final String A = "http://example.com/a.mp3";
    private static final String B = "http://example.com/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's own broadcasts, in order */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Class names of the services that the code started and the test ran */
    private final List<String> started = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Only the service's AudioCache.broadcast actions are listed, so worker broadcasts such as
        // FileDownloader.broadcast.DOWNLOADING are not recorded.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "SAVED", "LOADED", "DELETED", "ERROR", "CANCELLED"})
            filter.addAction(BROADCAST + action);
        // An intent matches only if the filter holds all of its categories, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Start id 1 goes to this START command; command() uses 2 for the later ones.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
            .create().startCommand(0, 1);
        service = controller.get();

        // Serves each path's own name as its audio; *.html as a page, /missing* as not found
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Sending the length up front gives the client a Content-Length, so TOTAL_BYTES is
            // known.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** LocalBroadcastManager outlives a test: its receivers go with it */
    @After public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String served(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private void command(Intent intent) {
        // Calls onStartCommand directly on the running instance, so no new service object is
        // built.
        service.onStartCommand(intent, 0, 2);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Matching the full action means "ERROR" finds only the service's ERROR, never a worker's.
        for (Intent intent : broadcasts)
            if ((BROADCAST + action).equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    /**
     * Plays the host's part: runs each service that the code started, idles every looper, the
     * main looper last, then lets the AsyncTasks queued so far report; until nothing more starts.
     */
    private void runWorkers() throws Exception {
        // Repeats because handling results can start more workers, such as the AudioCacheSaver
        // after downloads finish.
        do {
            // getNextStartedService removes the intent it returns, so each started worker runs
            // once.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(next.getComponent().getClassName());
                Class<? extends Service> worker = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // Each worker is a new instance built from its own intent. Its onStartCommand
                // hands the intent to the IntentService's handler thread.
                Robolectric.buildService(worker, next).create().startCommand(0, 1);
            }
            // Idling the worker loopers runs the queued onHandleIntent calls. Their local
            // broadcasts are delivered when the main looper idles.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // SERIAL_EXECUTOR runs tasks one after another, so this empty task completes only
            // after every AsyncTask queued before it, such as a FileDeleteTask, has run
            // doInBackground. The idle that follows delivers their onPostExecute. A task that
            // hangs fails the test with a TimeoutException after 10 seconds.
            FutureTask<Void> barrier = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            barrier.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private static AudioCacheMap readCacheFile(File file) throws Exception {
        // A separate map with no listeners, so reading a file here touches no state of the
        // service.
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.read(file);
        return map;
    }

    @Test public void startMakesTheChannelAndRegistersTheReceivers() {
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
            manager.getNotificationChannel("audio_cache").getName().toString());

        // A downloader broadcast sent by hand reaches the receiver registered at start. That
        // receiver marks the item DOWNLOADING and sends the service's own DOWNLOADING with the
        // same FROM_URI.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent(PACKAGE + "FileDownloader.broadcast.DOWNLOADING")
                .putExtra(EXTRA + "FROM_URI", A).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        // Local broadcasts are delivered on the main looper, so nothing is received until it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getCacheItem(A).status);
        assertEquals(A, sent("DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @SuppressWarnings("unchecked")
    @Test public void bindHandsTheServiceAndItsApiAnswersFromTheMap() {
        // The binder hands back the same service object rather than a proxy, so the calls below go
        // straight to its current map.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
        assertSame(service, bound);

        bound.markDownloaded(A, true);
        assertTrue(bound.isCached(A) && bound.containsItem(A) && bound.getCacheItem(A).downloaded);
        assertFalse(bound.isCached(B) || bound.containsItem(B) || bound.getCacheItem(B).downloaded);
        // markDownloaded set no path, so getFilePath gives CacheItem's default.
        assertEquals("", bound.getFilePath(A));
        // Keys are the SHA-1 hex of the URL, so these two URLs get different keys.
        assertNotEquals(bound.getCacheKey(A), bound.getCacheKey(B));
        assertTrue(new File(bound.getCachePath()).isAbsolute());

        assertFalse(bound.download("") || bound.deleteCache(""));
        assertEquals(CacheItem.CacheStatus.READY, bound.getCacheItem("").status);
    }

    @Test public void statusChangeIsBroadcastAndReachesTheBoundClientsListener() {
        List<String> heard = new ArrayList<>();
        // A status change reaches both this listener and the STATUS_CHANGE broadcast.
        service.setStatusListener((url, status) -> heard.add(url + " " + status));

        service.setItemStatus(A, CacheItem.CacheStatus.QUEUED);
        service.setItemStatus(A, CacheItem.CacheStatus.QUEUED);   // no change: nothing is told
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(A + " QUEUED"), heard);
        Intent change = sent("STATUS_CHANGE").get(0);
        assertEquals(A, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        // A single broadcast for two calls shows the repeat reached neither the listener nor the
        // broadcast.
        assertEquals(1, sent("STATUS_CHANGE").size());
    }

    @Test public void setItemSetsTheStatus() {
        // STATUS is given as the name of a CacheStatus constant.
        command(new Intent(ACTION + "SET_ITEM").putExtra(EXTRA + "FROM_URI", A).putExtra(EXTRA + "STATUS", "DOWNLOADING"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getCacheItem(A).status);
        assertEquals("DOWNLOADING", sent("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test public void downloadFetchesIntoTheCacheThenSavesIt() throws Exception {
        // The cache is selected and its workers run before any download, so both downloads land in
        // the "downloads" map.
        service.selectCache("downloads", false);
        runWorkers();
        String one = served("/one.mp3"), two = served("/two.mp3");
        // From Android 12 on, a PendingIntent needs an explicit mutability flag.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // One download goes through the DOWNLOAD command with autoplay, and the other through the
        // bound API call.
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", one)
            .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        assertTrue(service.download(two));
        runWorkers();

        for (String url : new String[] {one, two}) {
            assertTrue(service.isCached(url));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
            assertEquals(AudioCacheService.getCacheMap("downloads").getDownloadPath(url), service.getFilePath(url));
            // The server echoes the path, so the file holds the URL's last segment with its slash,
            // for example "/one.mp3".
            assertEquals(url.substring(url.lastIndexOf('/')),
                new String(Files.readAllBytes(new File(service.getFilePath(url)).toPath()), StandardCharsets.UTF_8));
        }
        assertEquals(2, sent("DOWNLOADED").size());
        // getBroadcastIntents records only the app's system broadcasts, so "play" is the autoplay
        // PendingIntent fired after the download and not a local broadcast.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(started.contains(AudioCacheSaver.class.getName()));
        // Reading the saver's file afresh shows that the downloaded flag reached disk, not only
        // memory.
        assertTrue(readCacheFile(app.getFileStreamPath("downloads")).isDownloaded(two));

        // A page, and a missing file, end in ERROR with their messages; no file is left
        for (String url : new String[] {served("/page.html"), served("/missing.mp3")}) {
            broadcasts.clear();
            service.download(url);
            runWorkers();
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
            // The service's ERROR carries the failure message in FILE: the downloader's
            // "Unacceptable content type: ..." for the page, and "HTTP 404 ..." for the missing
            // file.
            String message = sent("ERROR").get(0).getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(url.endsWith(".html") ? "text/html" : "404"));
        }

        // one is already downloaded, so a DOWNLOAD without OVERWRITE answers ALREADY_IN_CACHE and
        // starts no worker.
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", one));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(one, sent("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(app).peekNextStartedService());
        // No download started, so the foreground stays stopped
        assertTrue(shadowOf(service).isForegroundStopped());

        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", one).putExtra(EXTRA + "OVERWRITE", true));
        // With OVERWRITE a worker starts again, and the flag is passed on in its intent.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
    }

    @Test public void savedCacheIsLoadedWhenSelectedAgain() throws Exception {
        service.selectCache("saved", false);
        runWorkers();
        service.markDownloaded(A, true);
        service.markDownloaded(B, true);
        // No FILENAME is given; the SAVED check below shows that the selected cache, "saved", is
        // what gets written.
        command(new Intent(ACTION + "SAVE_CACHE"));
        // A load asked for while the save runs waits for it
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        runWorkers();

        // Index 0 holds the worker run after selectCache. The next two entries must therefore be
        // the saver and then the loader, in that order.
        assertEquals(List.of(AudioCacheSaver.class.getName(), AudioCacheLoader.class.getName()), started.subList(1, 3));
        assertTrue(app.getFileStreamPath("saved").exists());
        assertEquals("saved", sent("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Unregistering the map makes the next selectCache read the file instead of reusing the
        // map in memory.
        AudioCacheService.registerCacheMap("saved", null);
        service.selectCache("saved", true);
        broadcasts.clear();
        runWorkers();
        // A and B can come back only from the file the saver wrote.
        assertTrue(service.isCached(A) && service.isCached(B));
        assertEquals("saved", sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent"));
        runWorkers();
        // A LOAD_CACHE for a file that does not exist ends in the service's ERROR.
        assertEquals(1, sent("ERROR").size());

        // A file that can't be read ends in ERROR too
        Files.write(app.getFileStreamPath("broken").toPath(), new byte[] {0, 0, 0, 5, 0});
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken"));
        runWorkers();
        assertEquals(2, sent("ERROR").size());

        // A cache that isn't selected loads again when asked again
        new AudioCacheMap(1, null).write(app.getFileStreamPath("other"));
        started.clear();
        for (int i = 0; i < 2; i++) {
            command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
            runWorkers();
        }
        // started was cleared above, so exactly two entries show one loader per request.
        assertEquals(List.of(AudioCacheLoader.class.getName(), AudioCacheLoader.class.getName()), started);
    }

    @Test public void downloadEndingAfterAnotherCacheIsSelectedUpdatesItsOwnCache() throws Exception {
        service.selectCache("first", false);
        runWorkers();
        String url = served("/late.mp3");
        // The download starts while "first" is selected. Selecting "second" before the workers run
        // makes it finish under the other cache.
        assertTrue(service.download(url));
        service.selectCache("second", false);
        runWorkers();

        // The AudioCacheUpdater ran and wrote the first cache's file, which now holds the item as
        // downloaded at its download path.
        assertTrue(started.contains(AudioCacheUpdater.class.getName()));
        AudioCacheMap first = readCacheFile(app.getFileStreamPath("first"));
        assertTrue(first.isDownloaded(url));
        assertEquals(first.getDownloadPath(url), first.getFilePath(url));
        assertEquals(url, sent("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The selected "second" map never gets the item.
        assertFalse(service.containsItem(url));
    }

    @Test public void deleteRemovesADownloadedItemsFile() throws Exception {
        // The directory gets a file inside it, so that File.delete on it fails later.
        File file = new File(service.getCachePath(), "a"), dir = new File(service.getCachePath(), "dir");
        dir.mkdirs();
        new FileOutputStream(file).close();
        new FileOutputStream(new File(dir, "b")).close();
        // The path is set on the service's map directly, because AudioCacheApi has no path setter.
        service.cacheMap.setPath(A, file.getPath());
        service.markDownloaded(A, true);

        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", A));
        // The delete runs in a FileDeleteTask, whose result runWorkers lets through with its
        // AsyncTask barrier.
        runWorkers();

        assertFalse(file.exists());
        assertFalse(service.isCached(A));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(A).status);
        assertEquals(file.getPath(), sent("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // B was never marked downloaded, so deleteCache refuses it.
        assertFalse(service.deleteCache(B));

        // A path that can't be deleted (a directory that holds a file) ends in ERROR with its message
        service.cacheMap.setPath(B, dir.getPath());
        service.markDownloaded(B, true);
        // true only says the delete was started; its failure is reported later.
        assertTrue(service.deleteCache(B));
        runWorkers();
        // The failed delete leaves B cached.
        assertTrue(service.isCached(B));
        assertEquals("Unable to delete file " + dir, sent("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test public void oldCacheIsMergedIntoTheSelectedOneAndDeleted() throws Exception {
        service.selectCache("current", false);
        runWorkers();
        service.markDownloaded(A, true);
        // The current map holds A, and a second cache file, "old", holds B downloaded.
        AudioCacheMap old = new AudioCacheMap(1, null);
        old.setDownloaded(B, true);
        old.write(app.getFileStreamPath("old"));

        // The loader is started by hand with MERGE_AND_DELETE, and runWorkers then delivers its
        // LOADED to the service.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        runWorkers();

        assertTrue(service.isCached(A) && service.isCached(B));
        // The merge goes into the selected map object, which stays registered as "current"; the
        // old cache loses both its registration and its file.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current"));
        assertNull(AudioCacheService.getCacheMap("old"));
        assertFalse(app.getFileStreamPath("old").exists());
        // The service also stores a flag named after the old file in its shared preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }

    @Test public void destroySavesChangesAndUnregistersTheReceivers() {
        service.selectCache("destroyed", false);
        // With the list cleared, the next started service can only come from destroy.
        shadowOf(app).clearStartedServices();
        service.setItemStatus(A, CacheItem.CacheStatus.QUEUED);
        controller.destroy();

        // The saver is only started, not run, so no file is written in this test.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("destroyed", save.getStringExtra(EXTRA + "FILENAME"));

        // The map is gone: a receiver left registered would fail on it
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent(PACKAGE + "FileDownloader.broadcast.DOWNLOADING").putExtra(EXTRA + "FROM_URI", A));
        // The test passes if idling delivers this broadcast to no receiver that throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void mergeTakesItemsTheMapLacksOrHoldsUndownloaded() {
        AudioCacheMap map = new AudioCacheMap(1, null), other = new AudioCacheMap(1, null);
        // A is undownloaded in both maps, B is downloaded in both, and c is only in other.
        map.setPath(A, "mine");
        map.setPath(B, "mine");
        map.setDownloaded(B, true);
        other.setPath(A, "theirs");
        other.setPath(B, "theirs");
        other.setDownloaded(B, true);
        other.setDownloaded("c", true);

        map.mergeFrom(other);
        // Neither A nor B qualifies, so this map keeps its own paths; c is taken because this map
        // lacks it.
        assertEquals("mine", map.getFilePath(A));
        assertEquals("mine", map.getFilePath(B));
        assertTrue(map.isDownloaded("c"));

        // Now other's A is downloaded while this map's A is not, so the next merge replaces it.
        other.setDownloaded(A, true);
        map.mergeFrom(other);
        assertEquals("theirs", map.getFilePath(A));
    }
}
