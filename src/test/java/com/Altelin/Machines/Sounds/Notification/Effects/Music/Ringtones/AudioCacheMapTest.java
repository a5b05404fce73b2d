/*
 * Robolectric tests of AudioCacheMap on its own: least-recently-used eviction with file deletion,
 * merge replacing entries, the JSON round trip, and local path naming. Eviction reports arrive
 * through the main looper, so the eviction test idles the looper while it waits.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records "key path success" for every deletion.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File[] files = new File[2];
        for (int i = 0; i < 2; i++) {
            files[i] = File.createTempFile("sound", ".mp3");
            map.setLocalPath("k" + i, files[i].getPath());
            map.setCached("k" + i, true);
        }
        // Reading k0 makes k1 the least recently used, so adding k2 evicts k1 and not k0.
        map.getItem("k0");
        map.setStatus("k2", CacheItem.Status.QUEUED);
        // The delete runs on an AsyncTask thread. Idling the main looper delivers onPostExecute,
        // and this polls up to 500 times at 5 ms.
        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("k1 " + files[1].getPath() + " true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists());
        assertFalse(map.isTracked("k1"));
    }

    @Test
    public void mergeReplacesEntriesOfTheSameKey() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setStatus("same", CacheItem.Status.QUEUED);
        map.setStatus("mine", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setLocalPath("same", "/other.mp3");
        other.setStatus("same", CacheItem.Status.DOWNLOADED);
        map.merge(other);
        // The copy from other replaces the local "same" item, while a key that only this map holds
        // stays.
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("same").status);
        assertEquals("/other.mp3", map.getFilePath("same"));
        assertTrue(map.isTracked("mine"));
    }

    @Test
    public void writtenMapReadsBackTheSameEntries() throws Exception {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setLocalPath("a", "/a.mp3");
        map.setCached("a", true);
        map.setProgressAndStatus("b", 7, CacheItem.Status.ERROR);
        File file = File.createTempFile("cache", ".json");
        map.writeTo(file);
        AudioCacheMap read = new AudioCacheMap(4, null);
        read.readFrom(file);
        assertEquals("/a.mp3", read.getFilePath("a"));
        assertTrue(read.isCached("a"));
        assertEquals(CacheItem.Status.ERROR, read.getItem("b").status);
        assertEquals(7, read.getItem("b").progress);
        // b was only given progress and status, so its cached flag reads back as false.
        assertFalse(read.isCached("b"));
    }

    @Test
    public void localPathsKeepTheNameAndNeverMeet() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        String first = map.generateLocalPath("http://one.example/ring.mp3");
        // The last segment is the same but the keys differ, so only the digest prefix keeps these
        // two paths apart.
        String second = map.generateLocalPath("http://two.example/ring.mp3?x=1");
        assertTrue(first.startsWith(RuntimeEnvironment.getApplication().getFilesDir() + "/audio/"));
        assertTrue(first.endsWith("ring.mp3") && second.endsWith("ring.mp3"));
        assertNotEquals(first, second);
    }
}
