/*
 * Checks the three background lookups behind track info and the two static helpers of
 * MetadataTask. Each task is run through run, which executes it, waits for its background work,
 * idles the main looper so its result reaches the listener or callback, and returns the last thing
 * they were told. MetadataTask fetches a stream server's status page and parses one
 * comma-separated line into a TrackInfo, reporting failures with the url and a negative code and
 * delivering the shared empty TrackInfo. AssetInfoTask and LocalInfoTask read tags through the
 * shadowed MediaMetadataRetriever, keyed by data source.
 */
package com.ixlerel.dev2092.app97370;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Every listener and callback call is added here in order; run clears it first.
     */
    private final List<Object> told = new ArrayList<>();

    /**
     * Records a loaded TrackInfo, or an error as the url and code joined by a space.
     */
    private final MetadataTask.AudioLoadListener listener = new MetadataTask.AudioLoadListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            told.add(info);
        }

        @Override
        public void onError(String url, int code) {
            told.add(url + " " + code);
        }
    };

    /**
     * Records the details, which may be null.
     */
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackDetails(TrackDetails d) {
            told.add(d);
        }
    };

    /** Runs a task as Android does: background work, then its result on the main looper. */
    @SafeVarargs
    private final <P> Object run(PlaylistLoadTask<P, ?> task, P... params) throws Exception {
        // Clearing first makes the returned element belong to this run.
        told.clear();
        // Waits at most 20 s for the background work; a stuck task fails the test with a timeout.
        task.execute(params).get(20, TimeUnit.SECONDS);
        // Results are posted to the main looper, so nothing reaches told before this idle; at
        // least one call must arrive or the index below is out of range.
        shadowOf(getMainLooper()).idle();
        return told.get(told.size() - 1);
    }

    @Test
    public void statusPageGivesListenersBitrateAndTitle() throws Exception {
        try (LoopbackServer server = new LoopbackServer(0)) {
            // Field order on the page is current listeners, status, peak, max, unique, bitrate,
            // then title; here 12, 1, 40, 500, 9, 128 and "Band - Song, Part 2".
            server.serve("/7.html", "text/html",
                    "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                            + "12,1,40,500,9,128,Band - Song, Part 2</body></html>");
            // The stream url's path is not the page's path: the task fetches /7.html at the server
            // root.
            TrackInfo info = (TrackInfo) run(new MetadataTask(listener), server.url("/;stream.mp3"));

            // A success calls only onTrackInfoLoaded.
            assertEquals(1, told.size());
            assertEquals(1, info.status);
            assertEquals(12, info.currentListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(40, info.peakListeners);
            assertEquals(500, info.maxListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band - Song, Part 2", info.getStreamTitle());
        }
    }

    @Test
    public void failuresReportUrlWithCodeAndDeliverEmpty() throws Exception {
        String gone;
        try (LoopbackServer server = new LoopbackServer(0)) {
            // A body without the comma fields gives code -3.
            server.serve("/7.html", "text/html", "<html><body>Stream not found</body></html>");
            String url = server.url("/stream");
            // Failures deliver the one shared empty TrackInfo, hence assertSame.
            assertSame(TrackInfo.empty(), run(new MetadataTask(listener), url));
            assertEquals(url + " -3", told.get(0));
            // Taken before the server closes, so the next request goes to a closed port and gives
            // -1.
            gone = server.url("/live");
        }
        assertSame(TrackInfo.empty(), run(new MetadataTask(listener), gone));
        assertEquals(gone + " -1", told.get(0));
        // A running server that serves no status page also gives -1.
        try (LoopbackServer server = new LoopbackServer(0)) {
            String url = server.url("/live");
            assertSame(TrackInfo.empty(), run(new MetadataTask(listener), url));
            assertEquals(url + " -1", told.get(0));
        }
    }

    @Test
    public void tagsOfAssetAndLocalFile() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("audio/morning_tone.wav");
        // The asset data source is keyed by descriptor, offset and length, the values opening the
        // same asset gives.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/dusk.mp3", METADATA_KEY_ARTIST, "Night Owls");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/dusk.mp3", METADATA_KEY_YEAR, "2001");

        // Asset tags come from the registered descriptor key.
        TrackDetails fromAsset = (TrackDetails) run(new AssetInfoTask(callback), afd);
        assertEquals("Dawn Choir/Mornings/2019", fromAsset.artist + "/" + fromAsset.album + "/" + fromAsset.year);
        TrackDetails local = (TrackDetails) run(new LocalInfoTask(callback), "/sdcard/Music/dusk.mp3");
        // A missing album tag comes back as an empty string, not null.
        assertEquals("Night Owls//2001", local.artist + "/" + local.album + "/" + local.year);
        // A file with no registered tags gives empty strings in all three fields.
        TrackDetails untagged = (TrackDetails) run(new LocalInfoTask(callback), "/sdcard/Music/plain.mp3");
        assertEquals("//", untagged.artist + "/" + untagged.album + "/" + untagged.year);
    }

    @Test
    public void unreadableFileGivesNoDetails() throws Exception {
        // The retriever throws for this path, and the task then reports null details.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("not a media file"));
        assertNull(run(new LocalInfoTask(callback), "/sdcard/broken.mp3"));
    }

    @Test
    public void statusLineParsing() {
        // Tags around the line are ignored and a trailing comma leaves an empty title, so the
        // fields read 0, 0, 3, 32, 1, 64 and "".
        TrackInfo info = MetadataTask.parseStatusLine("<body> 0,0,3,32,1,64,</body>");
        assertEquals("0 0 3 32 1 64 []", info.currentListeners + " " + info.status + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " [" + info.getStreamTitle() + "]");
        // Everything after the sixth comma is the title, its commas and empty pieces kept.
        assertEquals("a,b,,c", MetadataTask.parseStatusLine("1,1,1,1,1,1,a,b,,c").getStreamTitle());
        // Fewer than seven fields, a field that is not a number, or an empty line gives null.
        assertNull(MetadataTask.parseStatusLine("1,1,1,1,1,Only six"));
        assertNull(MetadataTask.parseStatusLine("1,one,1,1,1,128,Title"));
        assertNull(MetadataTask.parseStatusLine(""));
    }

    @Test
    public void statusPageIsAtTheServerRoot() throws Exception {
        // The scheme, host and port are kept and the path and query are replaced by /7.html; a url
        // without a port gets none.
        assertEquals("http://radio.example:8000/7.html",
                MetadataTask.statusPageUrl("http://radio.example:8000/;stream.mp3?type=.mp3").toString());
        assertEquals("https://radio.example/7.html",
                MetadataTask.statusPageUrl("https://radio.example/live/high").toString());
    }
}
