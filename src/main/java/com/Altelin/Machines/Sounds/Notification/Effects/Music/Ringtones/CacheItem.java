/*
 * A mutable record of one cached sound: its key, local file path, whether the file is in place,
 * download status and byte progress. A new item starts with an empty path, not cached and READY.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One sound of the cache, under its key (the sound's URL).
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String localPath = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Stands for a key that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
