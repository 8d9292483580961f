/*
 * Holds the per-URL cache state in a ConcurrentHashMap and stores it in a cache file. The file
 * holds an int count and then, for each item, the URL, the path and the downloaded flag, so status
 * and progress are lost on a reload. Getters never add entries, while every setter goes through
 * item(), which adds the entry first. Status changes go to statusListener. File names come from
 * the SHA-1 of the URL, placed under the external AudioCache directory.
 */
package com.renverix.Megan.thee.stallion;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps audio URLs to their cache items. Its cache file holds, for each item, the URL, the path
 * and the downloaded flag.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    /**
     * ConcurrentHashMap takes no null keys, so a null URL throws NullPointerException in every
     * method here.
     */
    private final Map<String,CacheItem> items;

    public AudioCacheMap(int initialCapacity, DeleteListener deleteListener) {
        this.items = new ConcurrentHashMap<>(initialCapacity);
        this.deleteListener = deleteListener;
    }

    public boolean contains(String url) {
        return items.containsKey(url);
    }

    /** Returns the item of the URL, or CacheItem.empty() if the map lacks it */
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty item returned for an unknown URL is not stored, so setting fields on it
        // changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    /** Returns the item of the URL, adding it if the map lacks it */
    private CacheItem item(String url) {
        // computeIfAbsent adds the new item atomically, so two threads setting the same new URL
        // share one item.
        return items.computeIfAbsent(url, key -> CacheItem.empty());
    }

    public boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    public String getFilePath(String url) {
        return getItem(url).path;
    }

    public void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public void setPath(String url, String path) {
        item(url).path = path;
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setProgressStatus(String url, int progress, CacheItem.CacheStatus status) {
        item(url).progress = progress;
        setStatus(url, status);
    }

    /** Sets the status, and tells statusListener when it changes */
    public void setStatus(String url, CacheItem.CacheStatus status) {
        CacheItem item = item(url);
        // Repeating the current status does nothing, so the listener hears each change once; it
        // runs on the caller's thread.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(url, status);
        }
    }

    /** Directory of the downloaded audio files */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /** Name of the URL's audio file: the SHA-1 of the URL, in hex */
    public String getCacheKey(String url) {
        try {
            StringBuilder key = new StringBuilder();
            // Each byte, negative ones included, gives two lowercase hex digits: 0x0a becomes "0a"
            // and -1 becomes "ff". The 20-byte digest therefore always yields 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8)))
                key.append(String.format("%02x", b));
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    public String getDownloadPath(String url) {
        return new File(getCachePath(), getCacheKey(url)).getAbsolutePath();
    }

    /**
     * Takes in the other map's items that this map lacks, or holds undownloaded where the other's
     * is downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            // For example, if this map holds A undownloaded and the other holds A downloaded, the
            // other's item replaces it; if both are downloaded, this map keeps its own. The
            // other's CacheItem object itself is stored, so both maps then share it.
            if (item == null || (!item.downloaded && entry.getValue().downloaded))
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /** Reads the items of a cache file into this map */
    void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // A count of zero or less reads no items. A file cut short throws EOFException and
            // leaves the items read so far in the map. Items already here are kept, and a URL that
            // is read again is overwritten.
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                setPath(url, in.readUTF());
                setDownloaded(url, in.readBoolean());
            }
        }
    }

    /** Writes this map's items to a cache file */
    void write(File file) throws IOException {
        // Copying first keeps the count written equal to the number of entries written, even if
        // the map changes meanwhile.
        Map<String,CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The order must match read(): the count, then the URL, the path and the flag for each
            // item. writeUTF throws if a string exceeds 65535 encoded bytes.
            out.writeInt(snapshot.size());
            for (Map.Entry<String,CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }
}
