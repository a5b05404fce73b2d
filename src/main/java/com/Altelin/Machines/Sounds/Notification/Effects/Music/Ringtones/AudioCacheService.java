/*
 * Keeps an in-memory AudioCacheMap of audio items for the current cache file name and drives the
 * worker services around it. Download requests go to FileDownloader, loads go to AudioCacheLoader,
 * saves go to AudioCacheSaver, and completions that belong to another cache file go to
 * AudioCacheUpdater. Their results come back as local broadcasts to four inner receivers, which
 * update item flags and status in the map and re-announce each event as an AudioCache broadcast.
 * Each download this service starts raises a counter and shows the foreground progress
 * notification. Downloader and updater outcomes lower that counter, and when it reaches zero the
 * map is saved if it changed and the foreground is left. Saves and loads are tracked by file name
 * so that only the matching reply is acted on, and maps are shared by name through a static
 * registry.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController{

    /**
     * Name of the file whose save is in flight, or empty when none is. Saver replies for any other
     * name are ignored, a second save of the same name is dropped, and a load of this name is
     * queued until the reply arrives.
     */
    private String savingFileName;
    /**
     * Name of the file whose plain (non-merge) load is in flight, or empty. LOADED, CANCELLED and
     * error replies for other names are ignored unless they carry the merge flag.
     */
    private String loadingFileName;
    /**
     * Name under which the current map is registered and saved. It is also the tag put on every
     * download this service starts, which the downloader receiver compares against.
     */
    String currentFileName = "";
    /**
     * A load that startLoader held back because the same file was being saved. Whichever saver
     * reply clears savingFileName also starts this load and empties the field.
     */
    private String queuedFileName = "";

    /**
     * Registry of maps by file name, shared by every instance of the service because it is static.
     * It stays null until the first putCacheMap call and is a ConcurrentHashMap, so lookups from
     * other threads need no extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Compares the two timestamps below. Both start at zero, so a fresh instance reports no
     * changes until a status change, load or merge stamps lastChangeTime. For example, a change at
     * 5000 ms after a save recorded at 4000 ms gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Stamped only when the saver reports SAVED for savingFileName. A cancelled or failed save
     * leaves it unchanged, so the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change reported through statusBroadcaster, by a merge, and by a
     * finished load.
     */
    private long lastChangeTime;

    /**
     * Number of foreground requests still open; the service leaves the
     * foreground when it drops to zero.
     */
    private int activeDownloads;

    /**
     * Default capacity of a cache map
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Reports deletions the map performs on its own. A success becomes a DELETED broadcast, and a
     * failure becomes an error broadcast whose message names the path.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onCacheDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
        
    /**
     * Initial map for a fresh instance. onCreate replaces it when it is null or the shared EMPTY
     * map, and it attaches the status listener there.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onCreate; the PROGRESS branch uses it to repost the foreground notification under the
     * same id.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call opens one foreground request. Calling startForeground again with the same id only
     * replaces the shown notification, so overlapping downloads share a single notification while
     * the counter tracks them.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName. While that name is still empty, startSaver ignores the call, so
     * nothing is written before a file is current.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Built once and reused, so progress updates change the same builder. Content text set by one
     * update stays until it is reset, which download does. The channel id must match the channel
     * created in onCreate on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles replies from AudioCacheUpdater, the service that records completed downloads into a
     * cache file other than the current one. A pending key is released here exactly as in the
     * downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved reply with an empty or missing key is ignored entirely: no autoplay, no
            // broadcast and no change to the counter.
            if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Autoplay is fired from whatever PendingIntent the reply carries. A
                        // cancelled PendingIntent is swallowed so that the broadcast and the count
                        // release below still happen.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key this service is not tracking as pending is only announced; the
                    // foreground counter is left alone because it never counted this key.
                    if (!isPending(key)) {
                        broadcastDownloaded(key, path);
                    }
                    else {
                        // The set is dropped back to null once it empties. addPendingDownload
                        // recreates it, and isPending treats null as "nothing pending".
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // The counter is clamped at zero so that an unmatched release cannot push
                        // it negative. The map is saved before the notification is removed, so the
                        // save is already underway when the foreground ends.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Duplicates are harmless because the set keeps one copy. Callers check isPending before this
     * call when they need to know whether the counter should also rise.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) this.pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Keys whose downloads are in flight and counted in activeDownloads. The field is null rather
     * than empty when nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles FileDownloader broadcasts. An event is applied to the map only when its cache file
     * name equals currentFileName or the current map already tracks the key, so downloads for
     * other cache files are mostly routed to the updater instead.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentFile = false;
            String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // A missing file name never matches here, and an empty one only while no file is
            // current, so such events depend on the key being tracked.
            if (fileName != null && fileName.equals(currentFileName)) {
                isCurrentFile = true;
            }
            // DOWNLOADING marks the item and raises the counter only for keys not already pending.
            // A key started by download is already pending, so it is not counted twice.
            if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.isTracked(key))) {
                    String path = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Counts as pending, and is counted, even if this service did not start the
                    // download, so a later completion is matched to it and releases only its own
                    // count.
                    if (!isPending(key)) ++activeDownloads;
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            // This test begins a new if-chain, but the action strings are distinct, so at most one
            // branch acts on any broadcast.
            if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A completed download is recorded in the current map only when the event
                    // belongs here, either by file name or because the key is tracked. The cached
                    // flag is set before the status becomes DOWNLOADED.
                    if (isCurrentFile || cache.isTracked(key)) {
                        String path = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because removal would make
                        // isPending false. A current-file completion is released even if the key
                        // was not pending, and the clamp below absorbs any surplus.
                        boolean countDownloads = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (countDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Any completion tagged with another file name, or with no name, is forwarded,
                    // even when the block above has already recorded it in the current map. The
                    // forward happens only if the name, key and path are all non-empty.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the downloader broadcast is copied first, so the
                            // autoplay flag and PendingIntent travel along. The three explicit
                            // puts after it then replace any copies that have the same names.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
                            updaterIntent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
                            // ContextCompat uses startForegroundService on API 26 and above and
                            // plain startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.isTracked(key))) {
                    // Both byte counts default to zero when the extras are missing.
                    long downloaded = intent.getLongExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    // The path is reduced to its last segment after '/' or, if there is none,
                    // after '\\'. For example, "/data/cache/tone.mp3" becomes "tone.mp3", a name
                    // with no separator stays whole, and a missing path becomes empty text.
                    if (path == null) path = "";
                    else {
                        int nameStart = path.lastIndexOf('/');
                        if (nameStart < 0)
                            nameStart = path.lastIndexOf('\\');
                        if (nameStart >= 0) path = path.substring(nameStart + 1);
                    }
                    // The long byte counts are cast to int for the notification's progress bar.
                    Notification notification = getNotificationBuilder().setContentText(path).
                            setProgress((int) total, (int) downloaded, false).
                            build();
                    // Posting under the foreground notification's id updates that notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.isTracked(key))) {
                    // The status is recorded for any event that belongs here. The counter is
                    // released only for current-file or pending keys, the same rule that
                    // DOWNLOADED uses.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.isTracked(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    // A non-empty message is sent with the key in the FILE extra, just as
                    // broadcastErrorMessage would send it. Without a message, only the generic
                    // error with an empty FILE extra is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheSaver replies. Only a reply for savingFileName is acted on. Each outcome
     * clears savingFileName first and then starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, which makes hasUnsavedChanges
                    // false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // Cleared before startLoader runs, because startLoader queues a load again
                    // whenever its name equals savingFileName.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE, another file's loaded
     * map takes in the current map, is made current, and the file it came from is deleted and
     * marked not found. Without that flag, only the reply for loadingFileName is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then delete its file
                        boolean changesMade = false;
                        // Merging the current file into itself is skipped, and without a
                        // registered map for the name nothing changes; in both cases no LOADED
                        // broadcast follows.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap mergeInto = getCacheMap(fileName);
                            if (mergeInto != null) {
                                // The loaded map is re-pointed at this service's listeners before
                                // it replaces the current map, so its deletions and status changes
                                // are reported from here.
                                mergeInto.deleteListener = mapListener;
                                mergeInto.statusListener = statusBroadcaster;
                                if (mergeInto != cache) {
                                    if (cache != null) {
                                        // Passes the current map to the loaded map's merge; the
                                        // loaded map object is the one that survives as the cache.
                                        mergeInto.merge(cache);
                                    }
                                }
                                cache = mergeInto;
                                // The merged map is registered under the current name. Its old
                                // registry entry under fileName is removed below, so it then stays
                                // registered under only one name.
                                putCacheMap(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in a FileDeleteTask, and its
                                // result is not checked.
                                File file = getFileStreamPath(fileName);
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onFinished(boolean success) {

                                        }
                                    }).execute(file.getAbsolutePath());
                                }
                                // Records the merged name in shared preferences, so isNotFound
                                // reports true for it from now on.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                changesMade = true;
                            }
                        }
                        if (changesMade) {
                            // Stamping the change makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(loadingFileName)) {
                        // loadingFileName is cleared only after this call, so if switchCache finds
                        // no registered map and calls startLoader, that call sees the same name
                        // already loading and does nothing.
                        switchCache(fileName, true);
                        // A load queued for this same name is now satisfied and is dropped.
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored; only an error for the plain load in flight is
                // reported and clears loadingFileName.
                if (! mergeAndDelete && (fileName != null && fileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Attached to every map that becomes current. Each status change stamps lastChangeTime, is
     * broadcast with its key in the FILE extra, and is then passed to externalListener when one is
     * set.
     */
    private AudioCacheController.StatusListener statusBroadcaster = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fileName, status);
            if (externalListener != null) externalListener.onStatusChanged(fileName, status);
        }
    };

    private AudioCacheController.StatusListener externalListener;

    /**
     * Capacity used for every map this service creates.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Without a current map, which is the case after onDestroy, this returns false.
     */
    @Override
    public final boolean hasFile(String key) {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    /**
     * Requires a non-empty key and a current map; otherwise it returns false. It returns false
     * for a key that is not cached. Otherwise it returns true before the delete has finished.
     */
    @Override
    public final boolean deleteCachedFile(String key) {
        if (cache != null && key != null && key.length() > 0) {
            // Fails fast for a key the map does not mark as cached, even if a file exists at its
            // path.
            if (!cache.isCached(key)) return false;
            String path = cache.getFilePath(key);
            // A cached key with an empty path returns true without changing any flags.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The delete runs asynchronously. The callback reads the cache field when it
                    // runs, resets the flags on success and announces DELETED, or announces an
                    // error that names the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onFinished(boolean success) {
                            if (success) {
                                cache.setCached(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    // If the file is already gone, only the flags are reset, and no DELETED
                    // broadcast is sent.
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        else
            return false;
    }

    @Override
    public final boolean isTracked(String key) {
        if (cache != null)
            return cache.isTracked(key);
        else
            return false;
    }

    @Override
    public final boolean requestDownload(String key) {
        // Starts a download without overwrite or autoplay; the result has the same meaning as
        // download's.
        return download(key, false, false, null);
    }

    /**
     * Without a current map, the fallbacks here and in the getters below are an empty string or
     * CacheItem.empty().
     */
    @Override
    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public final String getFileName(String key) {
        if (cache != null)
            return cache.getFileName(key);
        else
            return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    /**
     * Treats a null key, or no pending set at all, as not pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final void setCacheFlag(String key, boolean fileExists) {
        if (cache != null)
            cache.setCached(key, fileExists);
    }

    @Override
    public final void setProgress(String key, int downloaded) {
        if (cache != null)
            cache.setProgress(key, downloaded);
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }

    final void startLoader(String fileName) {
        // A second request for the file already loading is dropped. A load of the file being saved
        // is queued until the saver reports back. A matching queued load is cleared because it is
        // now running.
        if (fileName != null && fileName.length() > 0 && ! fileName.equals(loadingFileName)) {
            if (fileName.equals(savingFileName)) {
                queuedFileName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
            // Recorded before the loader starts, so the loader receiver can match its reply to
            // this name.
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Ignores an empty name, a null map, and a repeat of the save in flight. A save under a
     * different name replaces savingFileName, so replies for the earlier name are then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && ! fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registers the map under the name first, so it can be fetched by name through
            // getCacheMap while the save runs.
            putCacheMap(fileName, map);
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under the given name; an empty name does nothing.
     */
    final void save(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or while the registry has not
     * been created.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        else
            return null;
    }

    /**
     * A null map removes the name's entry. An empty name does nothing, but the registry is created
     * on any call with a non-empty name, even one that only removes.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (map != null) {
                cacheMaps.put(fileName, map);
            }
            else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * The name must not be null, because its length is read before any check. An empty name
     * returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * The flag is stored under "notfound_" plus the name, and apply writes it in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For a name with no registered map, a new empty map is registered and a load is started; the
     * clear flag does not matter in that case. For a registered map, listeners are reattached and,
     * with clear, the current map is merged into it. The previous map stays registered under its
     * old name.
     */
    final void switchCache(String newFileName, boolean clear) {
        AudioCacheMap switchTo = getCacheMap(newFileName);
        if (switchTo == null) {
            cache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, mapListener);
            cache.statusListener = statusBroadcaster;
            putCacheMap(newFileName, cache);
            startLoader(newFileName);
        }
        else {
            switchTo.deleteListener = mapListener;
            switchTo.statusListener = statusBroadcaster;
            if (clear && cache != null && switchTo != cache) {
                switchTo.merge(cache);
            }
            cache = switchTo;
        }
        // Set last, so downloads started from now on are tagged with the new name.
        currentFileName = newFileName;
    }

    /**
     * All broadcasts below go only to receivers in this process through LocalBroadcastManager, and
     * each carries CATEGORY_DEFAULT.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so status must not be null.
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE extra, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This low-importance channel hides the
        // notification on the lock screen and turns off badge, lights and vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced as well as null, so status changes attach to a map of
        // this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, mapListener);
        cache.statusListener = statusBroadcaster;

        // Each receiver is registered only while its field is null. onDestroy nulls the fields
        // again after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starts with no save in flight, so the first saver reply for any name is ignored
            // until a save is started.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * The receivers are unregistered first, so replies to the final save started below are not
     * heard by this instance, and lastSaveTime is not stamped for it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        // The map can stay in the static registry, so its listeners are detached to stop it from
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on, the interface methods return their fallbacks because no map is current.
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because equals is called on it directly.
        // Unknown actions fall through without effect.
        String action = intent.getAction();
        if (action.equals("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // Nothing to do: starting the service is enough
        }
        else if (action.equals("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // An empty or missing name falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the map is saved even when nothing changed.
            if (! onlyIfChanged || hasUnsavedChanges()) {
                save(fileName);
            }
        }
        else if (action.equals("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // An empty name that finds no current file to fall back on is ignored by startLoader.
            startLoader(fileName);
        }
        else if (action.equals("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            // Accepted but not handled
        }
        else if (action.equals("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            // The boolean result is dropped because a start command cannot return it.
            deleteCachedFile(key);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service for
        // these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight returns true without a second request or a second foreground
        // count.
        if (isPending(key)) return true;
        if (cache != null && key != null && key.length() > 0) {
            // The cached flag alone is not enough: the file must also exist on disk, otherwise the
            // download goes ahead again.
            if (! overwrite && cache.isCached(key)) {
                String localPath = cache.getFilePath(key);
                File file = new File(localPath);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, localPath);
                    return true;
                }
            }
            // Returns without opening a foreground request or marking the key pending.
            if (! NetworkUtil.isAvailable()) return false;
            // QUEUED is set only after the network check passes, so an offline request leaves the
            // item's status unchanged.
            cache.setStatus(key, CacheItem.Status.QUEUED);

            // Creates the map's directory if needed; the result of mkdirs is not checked.
            File cacheDir = new File(cache.getDirectory());
            cacheDir.mkdirs();
            String localPath = cache.generateLocalPath(key);
            // The generated path is stored in the map first, and TO_PATH below reads it back
            // through getFilePath.
            cache.setLocalPath(key, localPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getFilePath(key));
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
            // Tags the request with the current name, so the downloader receiver later treats its
            // events as belonging to this map.
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always told not to overwrite. The overwrite argument here only
            // decides whether the cached-file shortcut above is skipped.
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            ArrayList<String> excludeMimeTypes = new ArrayList<>();
            // HTML responses are excluded, so an error page is not saved as audio.
            excludeMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", excludeMimeTypes);
            // The foreground request is opened only here, where the download really starts, so
            // that its receivers balance it.
            Notification notification = getNotificationBuilder().setContentText("").build();
            showForeground(notification);
            startService(intent);
            // The key is marked pending, so the DOWNLOADING broadcast that follows for it finds it
            // pending and does not raise the counter a second time.
            addPendingDownload(key);
            return true;
        }
        else
            return false;
    }

}
