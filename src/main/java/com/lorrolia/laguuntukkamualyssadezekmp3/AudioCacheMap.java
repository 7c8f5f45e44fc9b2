/*
 * Keeps an access-ordered, size-bounded index from track keys to CacheItem records, and every
 * entry read and write locks the map. Setters create an entry the first time they touch a key.
 * getItem instead returns a fresh empty CacheItem for an unknown key and does not store it. When
 * an insertion pushes the size past maxSize, the least recently accessed entry is dropped, its
 * file is deleted, and deleteListener is told. save and load round-trip all entries through a
 * private app file, and setStatus also tells statusListener, outside the lock.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: a CacheItem for each track's URI. It holds at most maxSize entries;
 * past that the least recently used one is dropped and its file deleted.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * With maxSize 0 every insertion is evicted at once, so EMPTY holds no entry and its setters
     * change an item that is already gone.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    private final int maxSize;
    /**
     * The last argument, true, orders entries by access, so get and put (also inside getItem and
     * entry) move a key to the tail and the head is the least recently used; containsKey does not
     * count as access.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each insertion of a new key. For example, with maxSize 3 a fourth key
            // evicts the head. An empty path or a missing file skips the delete and the listener,
            // but the entry is still dropped.
            if (size() <= maxSize) {
                return false;
            }
            String path = eldest.getValue().filePath;
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean result = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, result);
                }
            }
            return true;
        }
    };

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Creating through put can evict another entry when the map is full.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes the other map's entries, which win over this one's. */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * Goes through the synchronized getItem, so an unknown key reads false.
     */
    boolean isCached(String key) {
        return getItem(key).cached;
    }

    synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    /**
     * The listener is called after the lock is released, so it runs without holding the map's
     * monitor.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Takes two separate locks, so another thread may see the new progress before the new status.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    synchronized void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    /**
     * For an unknown key the path is empty and so is the returned name.
     */
    String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    String getDirectory() {
        return new File(MainApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /** A file in the cache directory named from the URI's last segment and the URI's hash. */
    String generateFilePath(String uri) {
        // For example, a last segment of "my song.mp3" gives "<hex hash>-my_song.mp3", because any
        // character that is not a word character, dot or hyphen becomes an underscore. A URI with
        // no path segment gets "track".
        String name = Uri.parse(uri).getLastPathSegment();
        name = Integer.toHexString(uri.hashCode()) + "-" + (name != null ? name : "track");
        return new File(getDirectory(), name.replaceAll("[^\\w.-]", "_")).getAbsolutePath();
    }

    /** Writes every entry, least recently used first, to the app's file of that name. */
    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            // The count goes first so load knows how many records follow. Each record is key,
            // path, cached flag, status name and progress, and load must read them in that same
            // order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /** Reads a map that save wrote; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Uses the service's default size and no delete listener. If the file holds more records
        // than that size, the earliest are evicted as they are put, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.filePath = in.readUTF();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name not in CacheStatus, and that
                // is not an IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
