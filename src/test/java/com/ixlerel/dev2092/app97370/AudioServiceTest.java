/*
 * Drives AudioService directly through onStartCommand and records, in order, every local broadcast
 * it sends, so each test can compare the whole sequence of events. The receiver turns a broadcast
 * into its STATE extra when it has one (such as "Preparing" or "Playing") and otherwise into its
 * action suffix. ShadowMediaPlayer is given a duration and a preparation delay for each of the
 * three tracks in a fixed playlist. The main looper is advanced by hand, so preparation, playback
 * progress and track ends happen only when a test moves the clock.
 */
package com.ixlerel.dev2092.app97370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcast names; the receiver strips it
     * to get short event names.
     */
    private static final String P = "com.ixlerel.dev2092.app97370.";
    private static final String SUNRISE = "http://localhost:8089/files/sunrise.wav";
    private static final String LIVE = "http://localhost:8089/live/morning";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Keeps each broadcast in received so extras can be checked, and puts a short name in events:
     * the state for state broadcasts, the action suffix for the rest.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // For example the action P + "broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
            String action = intent.getAction().substring((P + "broadcast.").length());
            String state = intent.getStringExtra(P + "extra.STATE");
            events.add(state != null ? state : action);
        }
    };
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised before each command, so every onStartCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // An intent matches only if each of its categories is in the filter, so the default
        // category is listed to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // MediaInfo takes a duration and a preparation delay in ms: the asset lasts 3000 ms and
        // prepares at once; SUNRISE lasts 60000 ms and LIVE 3600000 ms, each with a 100 ms delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("audio/morning_tone.wav")),
                new MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SUNRISE), new MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(3600000, 100));

        playlist = tracks("morning");
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder that onBind returns must refer back to this same service instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(bind)).serviceReference.get());
        service.setPlaylist(playlist);
    }

    /**
     * Three items of url, title, description and type: index 0 is a stream, 1 a live stream and 2
     * an asset, matching the media info given in setUp.
     */
    static Playlist tracks(String id) {
        return new Playlist.PlaylistExpander(id, id).addTracks(new String[]{SUNRISE, LIVE, "morning_tone.wav"},
                new String[]{"Sunrise", "Morning radio", "Morning tone"}, new String[]{"", "", ""},
                new String[]{"stream", "live_stream", "asset"}).build();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * A trackIndex of -2 leaves out the TRACK_INDEX extra altogether, while -1 is sent as a value;
     * the 200 ms idle outlasts the 100 ms preparation delay, so a started track is playing when
     * the call returns.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, ++startId);
        idle(200);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() {
        send(service.getPlayAction(), 0);
        // Starting a track always gives this sequence: track change, Preparing, new now-playing
        // text, then Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "NOW_PLAYING_TEXT_CHANGED", "Playing"), events);
        // received.get(2) is the now-playing text broadcast and received.get(1) the Preparing
        // state broadcast, which carries the player type.
        assertEquals("Sunrise", received.get(2).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(PlayerType.STREAM.ordinal(), received.get(1).getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        // Durations come back in seconds: the 60000 ms from setUp gives 60.
        assertEquals(60, service.getDuration());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        events.clear();
        service.seekTo(42);
        // idle(0) runs the queued work without moving the clock, so the position broadcast arrives
        // before the check.
        idle(0);
        assertEquals(42, service.getCurrentPosition());
        assertEquals(42, received.get(received.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));
        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // Play with index -1 resumes the paused track at 42 instead of restarting it, so no
        // TRACK_CHANGED shows up among these events.
        send(service.getPlayAction(), -1);
        assertEquals(Arrays.asList("POSITION_CHANGED", "Paused", "Playing"), events);
        assertEquals(42, service.getCurrentPosition());

        events.clear();
        send(service.getNextAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        // Index 1 is LIVE: 3600000 ms gives 3600 s.
        assertEquals(3600, service.getDuration());
        send(service.getNextAction(), -2);
        send(service.getPreviousAction(), -2);
        send(service.getNextAction(), -2);
        // The moves go next to 1, next to 2, previous to 1 and next to 2: four track starts, each
        // with the four-event sequence, and then Stopped.
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());
        assertEquals(3, service.getDuration());
        send(service.getStopAction(), -2);
        List<String> track = Arrays.asList("TRACK_CHANGED", "Preparing", "NOW_PLAYING_TEXT_CHANGED", "Playing");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            expected.addAll(track);
        }
        expected.add("Stopped");
        assertEquals(expected, events);
        assertTrue(service.isStopped());
        // After a stop the position reads -1 rather than 0.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The asset lasts 3000 ms, so this idle reaches its end; with ONE_TRACK the same index 2
        // starts again.
        idle(3000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Under ALL_TRACKS the end of the last track, index 2, wraps to index 0.
        idle(3000);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        events.clear();
        // With repeat OFF, the end of the last track only stops playback, giving the single event
        // Stopped.
        idle(3000);
        assertEquals(Arrays.asList("Stopped"), events);

        // Shuffle is set on the playlist itself; the service reports the playlist's mode.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -2);
            seen.add(playlist.getCurrentIndex());
        }
        // The shuffled order may differ, so the indexes are sorted: three skips must visit each of
        // the three tracks once.
        seen.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), seen);
    }

    @Test
    public void trackThatCannotBePreparedSendsError() {
        // Every prepare of SUNRISE now throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SUNRISE), new IOException());

        send(service.getPlayAction(), 0);

        // One retry takes place, so the start sequence shows up twice without Playing, followed by
        // Stopped and an ERROR whose message names the track title.
        assertEquals(1, service.retryCount);
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "Preparing", "NOW_PLAYING_TEXT_CHANGED", "Stopped", "ERROR"), events);
        assertEquals("Unable to play Sunrise",
                received.get(received.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws InterruptedException {
        Intent load = new Intent("load", null, app, Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The requested playlist id differs from the loaded one, so the service fires the load
        // PendingIntent and stays stopped instead of playing.
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = tracks("other");
        // onPlaylistLoaded is called from a separate thread; after join, the looper is advanced so
        // the track can prepare before the checks.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(other));
        worker.start();
        worker.join();
        idle(200);

        // The loaded playlist replaces the old one, and its current index is the TRACK_INDEX 1
        // from the play intent.
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
