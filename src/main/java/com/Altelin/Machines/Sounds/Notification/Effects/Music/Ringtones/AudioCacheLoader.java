/*
 * Handles each start intent on the IntentService worker thread. It resolves FILENAME to the app's
 * private file and parses it into a new map sized by AudioCacheService.getDefaultCacheSize(). It
 * hands that map to AudioCacheService.putCacheMap under the same name, then broadcasts the outcome
 * locally. The reply action reflects the first thing that went wrong. The request's FILENAME and
 * MERGE_AND_DELETE are copied into the reply so the receiver can match it to its request.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map, registers it under that name and replies
 * LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE as it got them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
        File file = getFileStreamPath(fileName);
        String action = "com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
        if (!file.exists()) {
            action = "com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            // The map has no delete listener, so if the file holds more entries than the default
            // size, the evicted items' files are deleted with no report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.readFrom(file);
                // Reached only after a complete parse, so a malformed file never registers a
                // half-read map; ERROR is sent instead.
                AudioCacheService.putCacheMap(fileName, map);
            } catch (IOException e) {
                action = "com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        reply.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
