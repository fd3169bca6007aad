/*
 * Checks AudioCacheMap by itself under Robolectric, with the application's private files as
 * storage. One test merges another map, one saves and loads records, including a save and a load
 * given an already cancelled signal, and one caches a second file in a map sized for one.
 */
package com.ixlerel.dev2092.app97370;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mergeTakesCopiesAndTheOtherMapWins() {
        // Both maps are built with setters only; mergeFrom is the only link between them.
        final AudioCacheMap map = new AudioCacheMap();
        map.setItemState("a", CacheItem.CacheState.DOWNLOADED);
        map.setItemState("b", CacheItem.CacheState.DOWNLOADED);
        final AudioCacheMap newer = new AudioCacheMap();
        newer.setItemState("a", CacheItem.CacheState.QUEUED);
        newer.setItemFlag("c", true);

        map.mergeFrom(newer);
        // This change to newer comes after the merge and must not reach map, so mergeFrom has to
        // copy items rather than share them: c stays cached in map with state NONE.
        newer.setItemState("c", CacheItem.CacheState.ERROR);

        // a is in both maps and takes newer's QUEUED; b is only in map and keeps DOWNLOADED.
        assertEquals(CacheItem.CacheState.QUEUED, map.getItemState("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItemState("b"));
        assertTrue(map.isCached("c"));
        assertEquals(CacheItem.CacheState.NONE, map.getItemState("c"));
    }

    @Test
    public void savedRecordsLoadBackAndACancelledSaveOrLoadChangesNothing() throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // a gets a size and a state but no path, so after loading, its file name must equal the
        // path map derives by itself.
        map.setItemSizeAndState("http://host/a.mp3", 1234, CacheItem.CacheState.QUEUED);
        map.setPath("http://host/b.mp3", "/data/b.mp3");
        map.setItemFlag("http://host/b.mp3", true);
        map.save(app, "cache.dat", new CancelSignal());

        final AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "cache.dat", new CancelSignal());
        final CacheItem a = loaded.getCacheItem("http://host/a.mp3");
        assertEquals(CacheItem.CacheState.QUEUED, a.state);
        assertEquals(1234, a.size);
        assertEquals(map.getFilePath("http://host/a.mp3"), a.fileName);
        assertTrue(loaded.isCached("http://host/b.mp3"));
        assertEquals("/data/b.mp3", loaded.getFilePath("http://host/b.mp3"));

        // A save given an already cancelled signal must leave the earlier file untouched, so
        // reloading still shows a as QUEUED, not ERROR, and cache.dat stays the only file in the
        // app's file list.
        final CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        map.setItemState("http://host/a.mp3", CacheItem.CacheState.ERROR);
        map.save(app, "cache.dat", cancelled);
        final AudioCacheMap reloaded = new AudioCacheMap();
        reloaded.load(app, "cache.dat", new CancelSignal());
        assertEquals(CacheItem.CacheState.QUEUED, reloaded.getItemState("http://host/a.mp3"));
        assertEquals(Collections.singletonList("cache.dat"), Arrays.asList(app.fileList()));

        // A cancelled load adds nothing, and a missing file must raise FileNotFoundException, not
        // some other IOException.
        final AudioCacheMap notLoaded = new AudioCacheMap();
        notLoaded.load(app, "cache.dat", cancelled);
        assertFalse(notLoaded.hasItem("http://host/a.mp3"));
        try {
            notLoaded.load(app, "missing.dat", new CancelSignal());
            fail();
        } catch (FileNotFoundException expected) {
            // a missing file is told apart from a bad one
        }
    }

    @Test
    public void cachingMoreThanTheCacheSizeDeletesTheOldestFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        final List<String> changes = new ArrayList<>();
        // Size 1 with a deletion listener: flagging new as cached while old is cached must delete
        // old's file once, report it with success true, send old back to READY through the status
        // listener and leave only new cached.
        final AudioCacheMap map = new AudioCacheMap(1, (url, path, success) -> deleted.add(url + " " + success));
        map.statusListener = (url, state) -> changes.add(url + " " + state);
        final File old = new File(app.getFilesDir(), "old.mp3");
        new FileOutputStream(old).close();
        map.setPath("old", old.getAbsolutePath());
        map.setItemFlag("old", true);
        map.setItemFlag("new", true);

        assertFalse(old.exists());
        assertEquals(Collections.singletonList("old true"), deleted);
        assertEquals(Collections.singletonList("old READY"), changes);
        assertFalse(map.isCached("old"));
        assertTrue(map.isCached("new"));
    }
}
