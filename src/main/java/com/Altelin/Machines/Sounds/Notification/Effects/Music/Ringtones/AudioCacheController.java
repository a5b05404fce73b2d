/*
 * Declares what a bound client can do with the audio cache: start or request a download, delete a
 * cached file, look up a key's file, item and tracking state, and set an item's status, cache flag
 * and progress. StatusListener receives a key's new status, under the parameter name fileName.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound client reaches through ServiceBinder.getService().
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * The service test expects false, and no started service, when the device has no active
     * network.
     */
    boolean requestDownload(String key);

    boolean deleteCachedFile(String key);

    boolean hasFile(String key);

    boolean isTracked(String key);

    String getFilePath(String key);

    String getFileName(String key);

    CacheItem getItem(String key);

    String getCacheDirectory();

    void setStatus(String key, CacheItem.Status status);

    void setCacheFlag(String key, boolean fileExists);

    void setProgress(String key, int downloaded);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);
}
