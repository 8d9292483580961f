/*
 * Fetches one URL per request into a local file on the IntentService's worker thread, taking
 * requests in order. It rejects an error status or an unacceptable media type before any file is
 * opened. It then streams the body, reports running progress, and deletes the partial file on any
 * I/O failure. Each outcome is a local broadcast that carries every request extra, so receivers
 * can tell which download and cache it belongs to.
 */
package com.renverix.Megan.thee.stallion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override protected void onHandleIntent(Intent request) {
        final String toPath = request.getStringExtra("com.example.Megan.thee.stallion.extra.TO_PATH");
        final File file = new File(toPath);
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(
                request.getStringExtra("com.example.Megan.thee.stallion.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                request.getStringExtra("com.example.Megan.thee.stallion.extra.ACCEPT_HEADER"));
            try {
                // getResponseCode sends the request and reads the status line. Any code of 400 or
                // more is reported, for example as "HTTP 404 Not Found". Returning here still runs
                // the finally block that disconnects.
                int code = connection.getResponseCode();
                if (code >= 400) {
                    broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }

                // The media type is the Content-Type without its parameters
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.example.Megan.thee.stallion.extra.UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    broadcastError(request, "Unacceptable content type: " + contentType);
                    return;
                }

                broadcast(new Intent("com.example.Megan.thee.stallion.FileDownloader.broadcast.DOWNLOADING"), request);

                // getContentLengthLong gives -1 when the length is unknown, and TOTAL_BYTES then
                // carries that -1.
                final long total = connection.getContentLengthLong();
                long progress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 only at the end of the stream. Each chunk of up to 8192
                    // bytes is written before its PROGRESS is sent. PROGRESS_BYTES is the running
                    // total: 8192, 16384, then 20000 for a 20000-byte body.
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        progress += n;
                        broadcast(new Intent("com.example.Megan.thee.stallion.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.example.Megan.thee.stallion.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.example.Megan.thee.stallion.extra.TOTAL_BYTES", total), request);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Removes a partly written file so that a failed download leaves nothing at TO_PATH;
            // the return skips DOWNLOADED.
            file.delete();
            broadcastError(request, e.toString());
            return;
        }

        broadcast(new Intent("com.example.Megan.thee.stallion.FileDownloader.broadcast.DOWNLOADED"), request);
    }

    private void broadcastError(Intent request, String errorMessage) {
        broadcast(new Intent("com.example.Megan.thee.stallion.FileDownloader.broadcast.ERROR")
            .putExtra("com.example.Megan.thee.stallion.extra.ERROR_MESSAGE", errorMessage), request);
    }

    /** Adds the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...) and sends */
    private void broadcast(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
