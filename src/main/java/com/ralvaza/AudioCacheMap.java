/*
 * Keeps an access-ordered LinkedHashMap of CacheItem records, so each get or put moves an entry to
 * the newest end and eviction drops the least recently touched one. Every mutator synchronizes on
 * the map, and entry creates missing items on demand, which can itself cause an eviction. Status
 * changes go to statusListener and evictions go to deleteListener. save writes entries oldest
 * first and load re-inserts them in that order, so recency survives a save and load.
 */
package com.ralvaza;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks: key (the track's URI) to CacheItem, at most capacity entries. Past the
 * capacity the least recently used entry leaves and its file is deleted. A cache file holds one
 * line an entry: key, file name, item number, flag and status, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onItemDeleted(String key, String path, boolean deleted);
    }

    /**
     * With a capacity of zero, any item put here is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_FOLDER = "com.ralvaza/audio";

    /**
     * Package-private and not set by the constructor; while it is null, status changes are applied
     * without notice.
     */
    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. Example: with capacity 2 holding A and B, putting C gives
                // size 3, so A, the least recently used entry, is removed.
                if (size() <= capacity) {
                    return false;
                }
                // Only a flagged entry's file is deleted, but the entry leaves the map either way,
                // and the listener learns whether File.delete succeeded.
                if (eldest.getValue().flag) {
                    String path = pathOf(eldest.getValue());
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onItemDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creates and inserts an empty CacheItem for a new key, so every setter works on unknown keys;
     * that put can evict the eldest entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void setStatus(String key, CacheItem item, CacheItem.Status status) {
        // Listeners fire only on a real change, so setting the same status twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    private String pathOf(CacheItem item) {
        // Only the bare file name is stored, and the full path is rebuilt from the cache directory
        // on each call.
        return new File(getCacheDirectory(), item.fileName).getPath();
    }

    public synchronized void setItemNumber(String key, int itemNumber) {
        entry(key).itemNumber = itemNumber;
    }

    public synchronized void setItemNumberState(String key, int itemNumber, CacheItem.Status status) {
        CacheItem item = entry(key);
        item.itemNumber = itemNumber;
        setStatus(key, item, status);
    }

    public synchronized void setItemState(String key, CacheItem.Status status) {
        setStatus(key, entry(key), status);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        entry(key).flag = flag;
    }

    public synchronized void setItemFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * Unlike isItemPresent, get counts as an access and moves the entry to the newest end, which
     * delays its eviction. A missing key returns CacheItem.empty() and adds nothing to the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getItemStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isItemPresent(String key) {
        return items.containsKey(key);
    }

    /**
     * @return true if the entry's file is downloaded
     */
    public boolean hasItemFile(String key) {
        CacheItem item = getItem(key);
        return item.flag && item.fileName.length() > 0;
    }

    /**
     * @return the local path of the entry's file, or an empty string if it has none
     */
    public String getItemPath(String key) {
        CacheItem item = getItem(key);
        return item.fileName.length() > 0 ? pathOf(item) : "";
    }

    /**
     * @return the key whose file is at the given path, or an empty string
     */
    public synchronized String getItemKey(String media) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Entries without a file name are skipped before a path is built, so they never match,
            // and the first match in iteration order wins.
            if (entry.getValue().fileName.length() > 0 && pathOf(entry.getValue()).equals(media)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    /**
     * @return a local file name for the URI, unique to it and with the extension of its last segment
     */
    public String createFileName(String uri) {
        // Example: for a URI whose last segment is song.mp3 the last dot is at 4, so the name is
        // the URI's name-based UUID plus .mp3, and the same URI always gives the same name. A
        // segment without a dot, or no segment, adds no extension.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return UUID.nameUUIDFromBytes(uri.getBytes()) + (dot >= 0 ? name.substring(dot) : "");
    }

    /**
     * Takes in the entries of the other map that this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map and then the other. Items are shared by reference, so later changes to a
        // merged CacheItem show in both maps, and each put can evict as the capacity requires.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void save(File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Writes one line per entry in iteration order, least recently used first. The
                // status is written by its enum name so that load can read it back with valueOf.
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.itemNumber + "\t"
                        + item.flag + "\t" + item.status.name() + "\n");
            }
        }
    }

    /**
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if the file cannot be read or parsed
     */
    public static AudioCacheMap load(File file) throws IOException {
        // A new map with the default size and no delete listener; lines go in through entry, so
        // file order becomes access order.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so an empty status column or name
                // still takes its place.
                String[] fields = line.split("\t", -1);
                CacheItem item = map.entry(fields[0]);
                item.fileName = fields[1];
                item.itemNumber = Integer.parseInt(fields[2]);
                item.flag = Boolean.parseBoolean(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
            }
        } catch (RuntimeException e) {
            // A short line, a bad number or an unknown status name throws a RuntimeException,
            // which is rethrown here so callers handle a single IOException.
            throw new IOException("Unreadable cache file " + file, e);
        }
        return map;
    }
}
