/*
 * Unit tests for Playlist: how next and previous follow repeat and shuffle modes, building from a
 * screen's arrays, cancelling an expander, how PlaylistFile fails on missing or broken files, and
 * the main-thread check.
 */
package com.ixlerel.dev2092.app97370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same array serves as files, titles and descriptions. For example, count 2 gives asset
     * tracks t0.wav and t1.wav.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", "list").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = tracks(3);
        assertEquals(0, p.next(Playlist.NavigationSource.MANUAL));
        assertEquals(-1, p.previous());
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(Playlist.NavigationSource.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(Playlist.NavigationSource.AUTOMATIC));
        assertEquals(-1, p.next(Playlist.NavigationSource.MANUAL));
        assertEquals(1, p.previous());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.previous());
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.NavigationSource.AUTOMATIC));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInItsOwnOrder() {
        Playlist p = tracks(10);
        Playlist same = tracks(10);
        assertTrue(p.hasSameOrderAs(same));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertFalse(p.hasSameOrderAs(same));
        assertEquals("the list keeps its order on screen", "t3.wav", p.getUriAt(3));

        List<Integer> played = new ArrayList<>();
        for (int index; (index = p.next(Playlist.NavigationSource.MANUAL)) != -1; ) {
            played.add(index);
        }
        // Seeded with the last index played, because previous starts from the current track.
        List<Integer> back = new ArrayList<>(Arrays.asList(played.get(9)));
        for (int index; (index = p.previous()) != -1; ) {
            back.add(0, index);
        }
        assertEquals(played, back);
        played.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), played);
    }

    @Test
    public void screenBuildKeepsFeedsAndExpansionCanBeCancelled() {
        Playlist p = PlaylistManagerTest.screenPlaylist(app);
        assertEquals("Audioplayer_1578574172_2b7edf3f25_f1ce63552e/playlist_0", p.id);
        assertEquals("audio", p.assetFolder);
        assertEquals(AudioItem.TrackType.FEED, p.getItem(3).streamType);
        assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_types,
                R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_files));
        assertFalse(p.hasSameId(null));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "list");
        expander.cancel();
        assertTrue(expander.isCancelled());
        assertNull(expander.addTracks(new String[]{"http://localhost:1/feed.xml"}, new String[]{"f"},
                new String[]{"f"}, new String[]{"feed"}).build());
    }

    @Test
    public void playlistFileFailsOnMissingOrBrokenFilesAndStopsWhenCancelled() throws Exception {
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            missing.read(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }

        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"savedTimeMillis\": 1".getBytes(StandardCharsets.UTF_8));
        }
        try {
            new Playlist.PlaylistFile().read(app, "broken.json");
            fail();
        } catch (IOException expected) {
            assertNotNull(expected.getCause());
        }

        new Playlist.PlaylistFile(tracks(2)).write(app, "saved.json");
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        cancelled.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        cancelled.read(app, "saved.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.createPlaylist(app));
    }

    @Test
    public void playlistsAreHandedOverOnTheMainThreadOnly() throws InterruptedException {
        Playlist.checkState();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                Playlist.checkState();
            } catch (IllegalStateException e) {
                thrown.set(e);
            }
        });
        worker.start();
        worker.join();
        assertNotNull(thrown.get());
    }
}
