/*
 * Records a download that finished for a cache file other than the current one, on the
 * IntentService worker thread while in the foreground. It finds the list for AUDIO_CACHE_FILENAME,
 * marks KEY as cached at PATH with status DOWNLOADED, and writes the whole list back to that file.
 * It then broadcasts SAVED with PATH and the autoplay extras passed on, or ERROR. Both replies
 * carry KEY so the receiver can tell which download they concern.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action
 * SET_DOWNLOADED), as a foreground service, and replies SAVED or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String path = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
        Intent reply;
        try {
            // The registered map of that file, else the file itself, else a new list.
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file is not an error: the list starts empty and writeTo creates the
                // file.
                if (file.exists()) map.readFrom(file);
            }
            // When a map is registered under that name, these setters change its live items as
            // well as the file.
            map.setLocalPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Replaces the file with the whole list. An IOException from reading or writing sends
            // ERROR with KEY only, without PATH or the autoplay extras.
            map.writeTo(file);
            reply = new Intent("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
            reply.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            // Passed on exactly as received, which is null when the command carried none.
            reply.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            reply = new Intent("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
