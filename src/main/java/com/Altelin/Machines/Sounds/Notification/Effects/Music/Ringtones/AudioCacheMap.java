/*
 * Keeps one CacheItem per key in an access-ordered LinkedHashMap capped at a capacity. Every get
 * or put makes its key the most recent, and the put that goes past the cap drops the eldest item
 * and deletes its file through a FileDeleteTask. Setters create an item on first use through
 * track, and setStatus also notifies statusListener after leaving the lock. Public methods lock on
 * the map itself. merge copies another map's items in, and writeTo and readFrom store the items as
 * a JSON array in their current order.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache list: one CacheItem per key, at most capacity of them. The least recently used item
 * goes first when the list is full, and its cached file is deleted.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onCacheDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0 means every put is evicted at once, so this map never keeps an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheController.StatusListener statusListener;
    CacheDeleteListener deleteListener;

    /**
     * Guarded by this object's monitor. Even get reorders an access-ordered map, so reads need the
     * lock as well.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after inserting. With capacity 2, a third distinct key makes the
                // size 3, so the least recently touched item goes. Putting an existing key again
                // never grows the size, so it never evicts.
                if (size() <= capacity) return false;
                evicted(eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(final CacheItem item) {
        // Only an item flagged cached with a non-empty path has a file to remove; any other
        // evicted item is dropped silently.
        if (!item.cached || item.localPath.length() == 0) return;
        // Deletion runs on a background thread, and the listener is called later on the main
        // thread with the item's key, its path and whether the file is gone.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onFinished(boolean success) {
                if (deleteListener != null) deleteListener.onCacheDeleted(item.key, item.localPath, success);
            }
        }).execute(item.localPath);
    }

    /**
     * The item of a key, tracked from this call on.
     */
    private CacheItem track(String key) {
        // get counts as an access, so every setter also moves its key to the most recent place.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get a new blank item rather than null; writes to that item never reach the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).localPath;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public String getDirectory() {
        return NetworkUtil.getApplication().getFilesDir().getAbsolutePath() + "/audio";
    }

    /**
     * A path in the cache directory that keeps the URL's file name behind a digest of the whole
     * key, so that two keys never share a path.
     */
    public String generateLocalPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so the segment cannot add a directory level. The query is not part of the
        // last segment, so both "ring.mp3" and "ring.mp3?x=1" URLs keep the name "ring.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // The SHA-256 digest is 256 bits. Signum 1 keeps the BigInteger non-negative, and
            // %064x pads it to exactly 64 hex digits even when it starts with zero bits.
            return getDirectory() + "/" + String.format("%064x", new BigInteger(1, digest)) + "_" + name;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setLocalPath(String key, String path) {
        track(key).localPath = path;
    }

    public synchronized void setCached(String key, boolean cached) {
        track(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /**
     * The listener is called after the monitor is released, so it runs holding no lock on this
     * map.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            track(key).status = status;
        }
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // These are two separately locked steps, so another thread can see the new progress
        // together with the old status in between.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Puts the other map's entries into this one; an entry of the same key is replaced.
     */
    public void merge(AudioCacheMap other) {
        CacheItem[] entries;
        // Takes a snapshot of the other map under its own lock, then takes this lock separately;
        // the two monitors are never held at the same time.
        synchronized (other) {
            entries = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized (this) {
            // Copies, so the two maps don't share items.
            for (CacheItem item : entries) {
                CacheItem copy = new CacheItem(item.key);
                copy.localPath = item.localPath;
                copy.cached = item.cached;
                copy.status = item.status;
                copy.progress = item.progress;
                // put replaces an entry with the same key and makes it the most recent. When the
                // merged total exceeds capacity, it evicts this map's eldest items and deletes
                // their files.
                items.put(item.key, copy);
            }
        }
    }

    /**
     * Writes the list as JSON, least recently used entry first.
     */
    public synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating the values is not an access, so the file lists items from least to most
            // recently used without reordering them.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.localPath)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The whole JSON is built before the file is opened, so a JSONException leaves the
        // existing file untouched.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the entries of a file written by writeTo.
     */
    public synchronized void readFrom(File file) throws IOException {
        try {
            // Entries are put in file order, so the last one read becomes the most recent,
            // restoring the order writeTo used. Keys already present are replaced, and entries
            // beyond capacity evict older ones.
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("key"));
                item.localPath = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException. Both kinds of
            // parse failure surface as IOException, and entries read before the bad one stay in
            // the map.
            throw new IOException(e);
        }
    }
}
