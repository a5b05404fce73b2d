/*
 * Turns each start command into a Download runnable, keeps it in a concurrent set and runs it on a
 * new thread, so several downloads can run at once. A run broadcasts DOWNLOADING, then PROGRESS at
 * most every 250 ms, then one of DOWNLOADED, CANCELLED or ERROR; every broadcast carries FROM_URI,
 * TO_PATH and the command's AUDIO_CACHE_FILENAME. onDestroy only sets each download's cancelled
 * flag, which the threads check between reads. A finishing download that leaves the set empty
 * calls stopSelf with the newest start id.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into TO_PATH on a thread of its own for each command, and replies with
 * FileDownloader broadcasts. Stopping the service cancels every download still running; it stops
 * itself when the last one ends.
 */
public class FileDownloader extends Service {

    /**
     * Concurrent because download threads remove themselves while onDestroy iterates over the set
     * on the main thread.
     */
    private final Set<Download> downloads = ConcurrentHashMap.newKeySet();
    /**
     * Written on the main thread and read by the download threads, hence volatile.
     */
    private volatile int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing but still updates lastStartId.
        if (intent != null) {
            Download download = new Download(intent);
            downloads.add(download);
            new Thread(download).start();
        }
        // Set after the download is added, so a finishing one that reads this id sees it.
        lastStartId = startId;
        // The system does not restart the service for these commands after the process is killed,
        // so an interrupted download is not retried here.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancellation is cooperative: each loop stops at its next check, and a thread still
        // blocked in connecting or in getResponseCode runs on until that returns.
        for (Download download : downloads) download.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Download implements Runnable {
        private final Intent command;
        private final String key;
        private final String path;
        /**
         * Set on the main thread by cancel and read by the download thread before each read and
         * after the loop.
         */
        private volatile boolean cancelled;

        Download(Intent command) {
            this.command = command;
            key = command.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            path = command.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
        }

        /**
         * Takes effect at the next block read. Disconnecting from here would block the main thread
         * until the read in progress returns.
         */
        void cancel() {
            cancelled = true;
        }

        /**
         * Every broadcast carries the same identifying extras, so a listener can match it to one
         * cache key and one cache file.
         */
        private Intent reply(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
            intent.putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                    command.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME"));
            return intent;
        }

        private void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        private void sendError(String message) {
            send(reply("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR").putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message));
        }

        @Override
        public void run() {
            // The bytes go to a part file first, so TO_PATH holds only a whole download.
            File part = new File(path + ".part");
            HttpURLConnection connection = null;
            try {
                send(reply("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING"));
                connection = (HttpURLConnection) new URL(key).openConnection();
                String accept = command.getStringExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status outside 200 to 299, such as the test server's 404, ends the run with
                // a localized message holding the code. The part file has not been created at this
                // point.
                if (code < 200 || code >= 300) {
                    sendError(getString(R.string.download_http_error, code));
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = command.getStringArrayListExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // Parameters are cut off before comparing, so "text/html; charset=utf-8" is
                    // compared as "text/html", ignoring case.
                    String mimeType = type.split(";")[0].trim();
                    for (String refusedType : refused) {
                        if (refusedType.equalsIgnoreCase(mimeType)) {
                            sendError(getString(R.string.download_refused_type, mimeType));
                            return;
                        }
                    }
                }
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long lastReport = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first block always reports. After that
                        // there are at most about four reports a second, and the last blocks may
                        // go unreported before the final broadcast.
                        if (now - lastReport >= 250) {
                            lastReport = now;
                            send(reply("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // Checked after the streams close, so a cancel during the last read still ends in
                // CANCELLED, and the finally block deletes the part file instead of renaming it.
                if (cancelled) {
                    send(reply("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED"));
                }
                else if (!part.renameTo(new File(path))) {
                    sendError(getString(R.string.download_failed, path));
                }
                else {
                    PendingIntent autoplayIntent = command.getParcelableExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                    send(reply("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED")
                            .putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                    command.getBooleanExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false))
                            .putExtra("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent));
                }
            } catch (IOException | RuntimeException e) {
                if (cancelled)
                    send(reply("com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED"));
                else
                    sendError(getString(R.string.download_failed, String.valueOf(e.getMessage())));
            } finally {
                // After a successful rename the part file no longer exists, so this only cleans up
                // failed or cancelled runs.
                part.delete();
                if (connection != null) connection.disconnect();
                // Read first: stopSelf(startId) does nothing once a later command has come.
                int startId = lastStartId;
                downloads.remove(this);
                if (downloads.isEmpty()) stopSelf(startId);
            }
        }
    }
}
