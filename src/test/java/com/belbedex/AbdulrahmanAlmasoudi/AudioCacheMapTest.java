/*
 * Checks AudioCacheMap on its own: what an unknown key reports, when the status listener fires,
 * which entries count as cached, what is evicted past the map's size, how another map is merged
 * in, and what a save and load give back. Each test builds its own maps, and the listeners append
 * to the told list, so that list shows the order and number of callbacks.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules of the download cache's map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Each listener call appends "key detail"; JUnit makes a new instance for each test, so the
     * list starts empty.
     */
    private final List<String> told = new ArrayList<>();

    @Test
    public void statesAreToldOnChangeAndOnlyPinnedEntriesAreCached() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatusListener((key, state) -> told.add(key + " " + state));
        // An unknown key reports NONE, progress -1 and the shared empty CacheItem, and asking
        // about it adds no entry, as hasEntry shows.
        assertEquals(CacheItem.State.NONE, map.getState("a"));
        assertEquals(-1, map.getProgress("a"));
        assertSame(CacheItem.empty(), map.getCacheItem("a"));
        assertFalse(map.hasEntry("a"));

        map.setState("a", CacheItem.State.DOWNLOADING);
        // Setting the same state again calls the listener no second time, so told holds two
        // entries, not three.
        map.setState("a", CacheItem.State.DOWNLOADING);
        map.setProgressAndState("a", 5, CacheItem.State.DOWNLOADED);
        assertEquals("[a DOWNLOADING, a DOWNLOADED]", told.toString());
        assertEquals(5, map.getProgress("a"));
        // DOWNLOADED alone does not make the entry cached; isCached turns true only once the entry
        // is pinned.
        assertFalse(map.isCached("a"));
        map.setPinned("a", true);
        assertTrue(map.isCached("a"));
        // An unknown key's download path is the empty string.
        assertEquals("", map.getDownloadPath("b"));
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedUnpinnedEntryGoesWithItsFile() throws IOException {
        // A map of size 2 whose removal listener records the key and the success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> told.add(key + " " + success));
        // The directory must exist before the entry's file can be created in it.
        new File(map.getDirectory()).mkdirs();
        map.setPinned("old", true);
        map.setDownloadPath("used", map.makeDownloadPath("http://host/used.mp3"));
        File file = new File(map.getFilePath("used"));
        assertTrue(file.createNewFile());
        // A third entry goes past size 2. "old" is pinned, so the least recently used unpinned
        // entry, "used", is dropped and its file is deleted, and the listener reports true.
        map.setState("new", CacheItem.State.QUEUED);

        assertEquals("[used true]", told.toString());
        assertFalse(file.exists());
        assertTrue(map.hasEntry("old") && map.hasEntry("new") && !map.hasEntry("used"));
    }

    @Test
    public void mergeTakesTheOtherMapsKeptFileAndProgressWhereThisHasNone() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        // This map has "a" with no file and its own progress 7 for "b"; other has a pinned,
        // downloaded "a" with a file, plus "b" at 9 and "c" at 1.
        map.setState("a", CacheItem.State.NONE);
        map.setProgress("b", 7);
        other.setDownloadPath("a", "/x/a.mp3");
        other.setPinned("a", true);
        other.setState("a", CacheItem.State.DOWNLOADED);
        other.setProgress("a", 3);
        other.setProgress("b", 9);
        other.setProgress("c", 1);

        // "a" takes other's file, pin, state and progress because this map had none of them. "b"
        // keeps 7 rather than 9, and "c", absent here, comes over with 1.
        map.mergeFrom(other);
        assertTrue(map.isCached("a"));
        assertEquals(CacheItem.State.DOWNLOADED, map.getState("a"));
        // Only the last part of "/x/a.mp3" is kept as the file name.
        assertEquals("a.mp3", map.getCacheItem("a").fileName);
        assertEquals(3, map.getProgress("a"));
        assertEquals(7, map.getProgress("b"));
        assertEquals(1, map.getProgress("c"));
    }

    @Test
    public void whatIsSavedIsLoadedBackAndAFileOfAnotherKindIsRefused() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setDownloadPath("a", "/x/a.mp3");
        map.setPinned("a", true);
        map.setProgressAndState("a", 1200, CacheItem.State.DOWNLOADED);
        map.setState("b", CacheItem.State.QUEUED);
        File file = File.createTempFile("cache", ".dat");
        // "a" has a file, a pin, progress 1200 and DOWNLOADED; "b" has only a state.
        map.save(file);

        AudioCacheMap loaded = new AudioCacheMap(8, null);
        loaded.load(file);
        CacheItem a = loaded.getCacheItem("a");
        // All four of a's fields come back, with the path reduced to its file name.
        assertEquals("a.mp3 true 1200 DOWNLOADED", a.fileName + " " + a.pinned + " " + a.progress + " " + a.state);
        // "b" never had a file, so its fileName stays null, but its QUEUED state still comes back.
        assertNull(loaded.getCacheItem("b").fileName);
        assertEquals(CacheItem.State.QUEUED, loaded.getState("b"));

        // Overwrites the file with bytes that are not a saved map; load must refuse them with an
        // IOException.
        java.nio.file.Files.write(file.toPath(), new byte[] {0, 0, 0, 1, 0, 1, 'a', 0, 1, 'Z'});
        try {
            new AudioCacheMap(8, null).load(file);
            // Reached only if load accepted the bytes.
            throw new AssertionError("loaded");
        } catch (IOException expected) {
        }
    }
}
