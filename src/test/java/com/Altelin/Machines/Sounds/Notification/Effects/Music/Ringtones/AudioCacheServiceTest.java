/*
 * Exercises AudioCacheService end to end under Robolectric against a local HttpServer on a free
 * port. Commands go in through startCommand with AudioCache.action intents, and only broadcasts
 * under AudioCache names are collected. The server's endpoints give a normal sound, a second
 * sound, an HTML page, a 404, and a slow sound whose body waits on slowRelease until the test has
 * stopped the downloader. Each test starts from a newly created service and ends by destroying it.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Each job from the service's start. The test plays Android's part: it runs every service that
 * was started, and the main looper, until the awaited result is there.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action and extra name in these tests.
     */
    private static final String P = "com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * 40000 bytes, more than the downloader's 8192-byte buffer, so a download takes several reads.
     */
    private static final byte[] SOUND = new byte[40000];

    static {
        // A varying pattern rather than zeros, so a truncated or shifted copy fails
        // assertArrayEquals.
        for (int i = 0; i < SOUND.length; i++) SOUND[i] = (byte) (i * 31);
    }

    /**
     * Filled on the main looper as LocalBroadcastManager delivers, which happens when await idles
     * the looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down in tearDown as well, so a held /slow.mp3 handler stops waiting once its test
     * ends.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Broadcasts from FileDownloader, the saver and the loader are not recorded; the tests
        // only see what is sent under AudioCache names.
        for (String event : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + event);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sound.mp3", exchange -> answer(exchange, "audio/mpeg", false));
        server.createContext("/second.mp3", exchange -> answer(exchange, "audio/mpeg", false));
        // Sent with a charset parameter, so the refusal test checks that only the media type is
        // compared.
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", true));
        // Answers 404 with no body, since -1 means no response length.
        server.createContext("/gone.mp3", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // Only create() runs here; the tests that need START send it themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // Declares the full length, then sends and flushes the first 1000 bytes, so the client is
        // already reading before a slow answer pauses.
        exchange.sendResponseHeaders(200, SOUND.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(SOUND, 0, 1000);
            out.flush();
            if (slow) slowRelease.await(10, TimeUnit.SECONDS);
            out.write(SOUND, 1000, SOUND.length - 1000);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (extra != null) intent.putExtra(P + "extra." + extra, value);
        // Flags 0 and start id 1 for every command.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private ServiceController<? extends Service> start(Intent intent) throws ClassNotFoundException {
        // Builds whatever service class the intent names, so one helper runs the downloader,
        // saver, loader or updater.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) start(next);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the download and worker threads time to run between polls.
            Thread.sleep(5);
        }
    }

    private Intent received(String event) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) return intent;
        return null;
    }

    private Intent awaitBroadcast(String event) throws Exception {
        await(() -> received(event) != null);
        return received(event);
    }

    private boolean inForeground() {
        // Checks only the AudioCacheService instance, not the saver or updater.
        return shadowOf(service).getLastForegroundNotification() != null;
    }

    private AudioCacheController bind() {
        // Unchecked cast: onBind is expected to return a ServiceBinder around the controller.
        return ((ServiceBinder<AudioCacheController>) service.onBind(new Intent())).getService();
    }

    /**
     * Clears the broadcasts after DOWNLOADED, so later awaits cannot match this download's events,
     * and returns the TO_PATH the service chose.
     */
    private String download(String path) throws Exception {
        command("DOWNLOAD", "FROM_URI", url(path));
        Intent downloaded = awaitBroadcast("DOWNLOADED");
        broadcasts.clear();
        return downloaded.getStringExtra(P + "extra.TO_PATH");
    }

    private void save(String fileName) throws Exception {
        command("SAVE_CACHE", "FILENAME", fileName);
        assertEquals(fileName, awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
    }

    private void load(String fileName) throws Exception {
        command("LOAD_CACHE", "FILENAME", fileName);
        assertEquals(fileName, awaitBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        broadcasts.clear();
    }

    @Test
    public void startMakesTheChannelAndListensToTheDownloader() throws Exception {
        // START is expected to create the audio_cache channel and to listen for FileDownloader
        // broadcasts. A DOWNLOADING sent by hand must come back as the AudioCache DOWNLOADING for
        // the same URL.
        command("START", null, null);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

        Intent downloading = new Intent(P + "FileDownloader.broadcast.DOWNLOADING");
        downloading.putExtra(P + "extra.FROM_URI", url("/sound.mp3"));
        downloading.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
        assertEquals(url("/sound.mp3"), awaitBroadcast("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void bindAnswersFromTheCache() {
        AudioCacheController cacheController = bind();
        // Progress and status on an unseen key create its item, as the map's setters do.
        cacheController.setProgressAndStatus("k", 5, CacheItem.Status.QUEUED);
        cacheController.setCacheFlag("k", true);
        assertTrue(service.isTracked("k"));
        assertTrue(cacheController.hasFile("k"));
        assertEquals(CacheItem.Status.QUEUED, cacheController.getItem("k").status);
        assertEquals(5, cacheController.getItem("k").progress);
        assertTrue(cacheController.getCacheDirectory().endsWith("/files/audio"));
    }

    @Test
    public void downloadCachesTheServedBytesAndAutoplays() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The third argument asks for autoplay; by the time DOWNLOADED arrives, the
        // PendingIntent's broadcast must have been sent.
        assertTrue(bind().download(url("/sound.mp3"), false, true, autoplay));
        String path = awaitBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The autoplay intent is a regular app broadcast, recorded by the shadow application apart
        // from the local ones collected above.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getFilePath(url("/sound.mp3")));
        assertTrue(service.hasFile(url("/sound.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/sound.mp3")).status);
        assertFalse(inForeground());
    }

    @Test
    public void cachedKeyAnswersAlreadyInCacheWithoutForeground() throws Exception {
        String path = download("/sound.mp3");
        // A second DOWNLOAD of a cached key must answer ALREADY_IN_CACHE with the path it already
        // has.
        command("DOWNLOAD", "FROM_URI", url("/sound.mp3"));
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(inForeground());
        // The foreground count stays balanced, so the next download leaves the foreground too.
        download("/second.mp3");
        assertFalse(inForeground());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        command("DOWNLOAD", "FROM_URI", url("/page"));
        assertTrue(awaitBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page")).status);
        // No file may exist at the chosen path after a refused download, since nothing was renamed
        // there.
        assertFalse(new File(service.getFilePath(url("/page"))).exists());
        assertFalse(inForeground());

        broadcasts.clear();
        command("DOWNLOAD", "FROM_URI", url("/gone.mp3"));
        assertTrue(awaitBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/gone.mp3")).status);
        assertFalse(inForeground());
    }

    @Test
    public void noNetworkRefusesTheDownload() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, requestDownload must refuse before any service is started.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(bind().requestDownload(url("/sound.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(inForeground());
    }

    @Test
    public void stoppedDownloaderCancels() throws Exception {
        command("DOWNLOAD", "FROM_URI", url("/slow.mp3"));
        // Started by hand rather than through await, so the test holds the controller and can
        // destroy it mid-download.
        ServiceController<? extends Service> downloader = start(shadowOf(app).getNextStartedService());
        awaitBroadcast("DOWNLOADING");
        downloader.destroy();
        // Releasing the body after destroy lets the blocked read return, the loop see cancelled,
        // and the CANCELLED status reach the item.
        slowRelease.countDown();
        await(() -> service.getItem(url("/slow.mp3")).status == CacheItem.Status.CANCELLED);
        String path = service.getFilePath(url("/slow.mp3"));
        assertFalse(new File(path).exists());
        // Neither the target file nor the part file may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(inForeground());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = download("/sound.mp3");
        command("DELETE", "FROM_URI", url("/sound.mp3"));
        assertEquals(path, awaitBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(url("/sound.mp3")));
    }

    @Test
    public void savedListLoadsInANewService() throws Exception {
        AudioCacheController cacheController = bind();
        cacheController.setStatus("a", CacheItem.Status.READY);
        cacheController.setStatus("b", CacheItem.Status.QUEUED);
        save("two.json");
        // The saved file must outlive the service, so that a new instance can load it through
        // LOAD_CACHE.
        controller.destroy();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        load("two.json");
        assertTrue(service.isTracked("a"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("b").status);

        // A load of the file being saved waits until the saver has written it.
        command("SAVE_CACHE", "FILENAME", "two.json");
        command("LOAD_CACHE", "FILENAME", "two.json");
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // The load has not been issued yet, so no loader start is queued.
        assertNull(shadowOf(app).getNextStartedService());
        start(saver);
        // Running the saver lets its SAVED release the held load, which load() then drives to
        // LOADED.
        load("two.json");
    }

    @Test
    public void missingFileLoadsAsError() throws Exception {
        // The loader answers a missing file with FILE_NOT_FOUND, but the service is expected to
        // report it as its own ERROR and never as LOADED.
        command("LOAD_CACHE", "FILENAME", "missing.json");
        assertNotNull(awaitBroadcast("ERROR"));
        assertNull(received("LOADED"));
    }

    @Test
    public void mergeAndDeleteMergesTheFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setStatus("other", CacheItem.Status.READY);
        File file = app.getFileStreamPath("merge.json");
        other.writeTo(file);
        bind().setStatus("mine", CacheItem.Status.READY);

        Intent intent = new Intent(app, AudioCacheLoader.class);
        intent.putExtra(P + "extra.FILENAME", "merge.json");
        intent.putExtra(P + "extra.MERGE_AND_DELETE", true);
        // Starts the loader directly with MERGE_AND_DELETE set, without a LOAD_CACHE command.
        app.startService(intent);
        awaitBroadcast("LOADED");
        // The merged file is expected to be deleted afterwards, and its name then reported as not
        // found by AudioCacheService.isNotFound.
        await(() -> !file.exists());
        assertTrue(service.isTracked("other"));
        assertTrue(service.isTracked("mine"));
        assertTrue(AudioCacheService.isNotFound(app, "merge.json"));
    }

    @Test
    public void downloadForAnOldFileIsRecordedThere() throws Exception {
        save("old.json");
        load("old.json");
        // The downloader's start is taken off the queue but not run yet, so the download finishes
        // only after new.json has become current.
        command("DOWNLOAD", "FROM_URI", url("/sound.mp3"));
        Intent download = shadowOf(app).getNextStartedService();
        save("new.json");
        load("new.json");

        start(download);
        // The first DOWNLOADED comes from the current map, the second once the updater has saved.
        await(() -> broadcasts.stream().filter(intent -> intent.getAction().endsWith(".DOWNLOADED")).count() == 2);
        // Read straight from old.json to show that the updater recorded the download in that file.
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.readFrom(app.getFileStreamPath("old.json"));
        assertTrue(old.isCached(url("/sound.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, old.getItem(url("/sound.mp3")).status);
        assertFalse(inForeground());
    }
}
