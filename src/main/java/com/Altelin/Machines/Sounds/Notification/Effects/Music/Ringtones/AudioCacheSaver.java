/*
 * Handles one save request at a time on the IntentService worker thread. It goes to the foreground
 * with the shared ongoing notification and looks up the map AudioCacheService.getCacheMap holds
 * under FILENAME. It writes that map as JSON to the app's private file of the same name,
 * broadcasts SAVED or ERROR locally with FILENAME, and leaves the foreground. AudioCacheUpdater
 * posts the same notification through notification().
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, as a foreground
 * service, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on the channel that AudioCacheService makes.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes to the foreground before any file work; stopForeground follows both the SAVED and
        // the ERROR reply.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = "com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
        try {
            // A name with no registered map gives ERROR, and no file is written or changed.
            if (map == null) action = "com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
            else map.writeTo(getFileStreamPath(fileName));
        } catch (IOException e) {
            action = "com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // true also removes the notification.
        stopForeground(true);
    }
}
