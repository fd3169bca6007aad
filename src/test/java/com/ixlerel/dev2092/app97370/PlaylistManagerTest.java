/*
 * Robolectric tests drive the per-screen playlist manager services through LOAD, EXPAND, SAVE and
 * CANCEL intents, then check the local broadcasts they send and the static playlists they leave
 * behind. A test calls start(), which hands any queued intents to onStartCommand before the main
 * one. It then calls await(), which pumps the main looper until the receiver registered in
 * listen() has put a matching broadcast into received. Playlists come from screenPlaylist() and
 * are written to FILE by save(). EXPAND tests serve FEED on port 8089 and may park an AudioService
 * that is waiting for the expanded playlist.
 */
package com.ixlerel.dev2092.app97370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * RSS feed served for EXPAND. Of its three items, only the two with an enclosure are expected
     * to become tracks. Replacing the screen's single feed track (index 3) with them takes the
     * playlist from 4 to 5 tracks: Birds at 3 and Rain at 4.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\""
            + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Morning Show</title><link>http://localhost:8089/show</link>"
            + "<description>Mornings</description><itunes:author>Ann Host</itunes:author>"
            + "<category>Nature</category><lastBuildDate>Tue, 01 Dec 2026 06:00:00 +0000</lastBuildDate>"
            + "<image><url>http://localhost:8089/cover.png</url><title>Cover</title></image>"
            + "<item><title>Birds</title><description>Dawn chorus</description>"
            + "<pubDate>Mon, 30 Nov 2026 06:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://localhost:8089/ep/birds.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Rain</title><enclosure url=\"http://localhost:8089/ep/rain.mp3\"/></item>"
            + "</channel></rss>";
    /**
     * Screen whose resource arrays, action prefix and file most tests use.
     */
    private static final String SCREEN = "Audioplayer_1578574172_2b7edf3f25_f1ce63552e";
    /**
     * Prefix of the extra keys. Unlike actions and broadcasts, it carries no screen name, so the
     * same keys serve every manager.
     */
    private static final String PM = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.";
    /**
     * Sent in every intent and written by save(), so a LOAD reads exactly what the test saved.
     */
    private static final String FILE = SCREEN + "_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast delivered, in arrival order. await() returns the first match, so tests clear
     * this between runs on the same screen.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * Subscribes to all five broadcasts of all five screens, so a reply from any manager lands in
     * received.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[]{SCREEN, "Audioplayer_1578574557_7cd5ca6164_4ae0718fc1",
                "Audioplayer_1578574870_1c0d9bdb43_610cf5c844",
                "Audioplayer_1578575263_f1a474a1af_d8c49cd799",
                "Audioplayer_1578575652_91181d9aa0_64d5cacf00"}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                    "PLAYLIST_NOT_LOADED", "ERROR"}) {
                filter.addAction(prefix(screen) + "broadcast." + b);
            }
        }
        // Lets broadcasts that carry the default category still match; a filter must contain every
        // category an intent names.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Unregisters so a finished test's receiver does not keep collecting broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static String prefix(String screen) {
        // For example, LOAD on SCREEN becomes this prefix followed by "action.LOAD".
        return "com.ixlerel.dev2092.app97370." + screen + ".PlaylistManager.";
    }

    /** A playlist as a screen builds it from its arrays, with no network. */
    static Playlist screenPlaylist(Context context) {
        // The tests expect the built playlist's id to equal this name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = SCREEN + "/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        return expander.loadResources(context, R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_files,
                R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_titles,
                R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_descriptions,
                R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_types).build();
    }

    /** Starts the manager as Android does; its worker thread handles each intent in turn. */
    private Service start(Class<? extends Service> manager, String screen, String action, Intent... more) {
        // Explicit component plus the screen-specific action, so only this manager class receives
        // it.
        Intent intent = new Intent(prefix(screen) + "action." + action, null, app, manager);
        intent.putExtra(PM + "FILENAME", FILE);
        // EXPAND also needs the screen's arrays and asks for a save afterwards, which is why
        // EXPAND tests wait for PLAYLIST_SAVED too.
        if (action.equals("EXPAND")) {
            intent.putExtra(PM + "FILES_RES_ID", R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_files);
            intent.putExtra(PM + "TITLES_RES_ID", R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_titles);
            intent.putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_descriptions);
            intent.putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_types);
            intent.putExtra(PM + "SAVE_AFTER_EXPANDING", true);
        }
        org.robolectric.android.controller.ServiceController<? extends Service> c =
                Robolectric.buildService(manager, more.length > 0 ? more[0] : intent).create();
        int id = 1;
        // Queued intents get ids 1, 2 and so on, and the main intent takes the next one. With one
        // CANCEL queued, CANCEL is 1 and EXPAND is 2, which leaves 3 for the later SAVE in
        // cancelExpansion.
        for (Intent i : more) {
            c.get().onStartCommand(i, 0, id++);
        }
        c.get().onStartCommand(intent, 0, id);
        // Returned so a test can send further commands to the same instance.
        return c.get();
    }

    /** A player asked to play track 4 of the playlist with this id before the manager has it. */
    private ServiceController<AudioService> playerWaitingFor(String playlistId, Class<? extends Service> manager) {
        // Lets the shadow player prepare Rain, the track at index 4, with a duration of 1000 ms
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/ep/rain.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Index 4 does not exist in the 4-track screen playlist; it exists only after expansion.
        // The PendingIntent lets the player ask the manager for the playlist.
        player.get().onStartCommand(new Intent(player.get().getPlayAction(), null, app, AudioService.class)
                .putExtra("com.ixlerel.dev2092.app97370.extra.TRACK_INDEX", 4)
                .putExtra("com.ixlerel.dev2092.app97370.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.ixlerel.dev2092.app97370.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, new Intent(app, manager), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        return player;
    }

    /** Lets the main thread deliver broadcasts until one with this action has come. */
    private Intent await(String screen, String broadcast) {
        // Polls for up to 20 seconds. Each pass idles the main looper so LocalBroadcastManager
        // delivers queued broadcasts, then scans received from the start.
        String action = prefix(screen) + "broadcast." + broadcast;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                if (action.equals(i.getAction())) {
                    return i;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Lists everything received to show what came instead; fail throws, so the return is never
        // reached.
        fail("no " + broadcast + " among " + received);
        return null;
    }

    private void save(Playlist playlist) throws Exception {
        // Writes into the app's files under FILE, where LOAD looks.
        new Playlist.PlaylistFile(playlist).write(app, FILE);
    }

    private static void assertStatus(PlaylistStatus status, Intent broadcast) {
        // The status extra holds the enum constant's name, not the enum itself.
        assertEquals(status.name(), broadcast.getStringExtra(PM + "STATUS"));
    }

    /**
     * Checks that fields edited after building, such as the title and item 1's year, survive the
     * save and LOAD round trip. Item 2's LIVE_STREAM type comes from the track_types array.
     */
    @Test
    public void loadsAFreshPlaylistWithEverythingSaved() throws Exception {
        Playlist saved = screenPlaylist(app);
        saved.title = "Morning";
        saved.getItem(1).year = "2026";
        save(saved);

        start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class, SCREEN, "LOAD");

        Intent loaded = await(SCREEN, "PLAYLIST_LOADED");
        assertEquals(saved.id, loaded.getStringExtra(PM + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.readStatus(app));
        Playlist p = Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.getSharedPlaylist();
        assertEquals(SCREEN + "/playlist_0", p.id);
        assertEquals("Morning", p.title);
        assertEquals("audio", p.assetFolder);
        assertEquals(app.getClass().getName(), p.className);
        assertEquals(Playlist.LoadMode.AUTOMATIC, p.loadMode);
        assertEquals(4, p.size());
        AudioItem item = p.getItem(1);
        assertEquals("http://localhost:8089/files/sunrise.wav", item.url);
        assertEquals("Sunrise", item.title);
        assertEquals("A recording to download.", item.description);
        assertEquals("2026", item.year);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, p.getItem(2).streamType);
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        save(screenPlaylist(app));
        Thread.sleep(20);
        Intent stale = new Intent(prefix(SCREEN) + "action.LOAD", null, app,
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class)
                .putExtra(PM + "FILENAME", FILE).putExtra(PM + "MAX_AGE_MILLISECS", 10L);
        // Same LOAD, but for a file never written, so the status is NOT_FOUND.
        Intent missing = new Intent(stale).putExtra(PM + "FILENAME", "none.json");

        // The LOAD runs as a queued intent ahead of the SAVE.
        start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class, SCREEN, "SAVE", stale);
        assertStatus(PlaylistStatus.STALE, await(SCREEN, "PLAYLIST_NOT_LOADED"));
        // Cleared so the next await cannot return the STALE broadcast again.
        received.clear();
        start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class, SCREEN, "SAVE", missing);
        assertStatus(PlaylistStatus.NOT_FOUND, await(SCREEN, "PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void cancelledLoadReportsCancelled() throws Exception {
        save(screenPlaylist(app));
        Intent cancel = new Intent(prefix(SCREEN) + "action.CANCEL", null, app,
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class);

        // CANCEL is queued ahead of LOAD. The status is checked on the ERROR broadcast and in the
        // stored status.
        start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class, SCREEN, "LOAD", cancel);

        assertStatus(PlaylistStatus.CANCELLED_LOADING, await(SCREEN, "ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandsTheFeedIntoEpisodesAndSaves() throws Exception {
        // An empty playlist that shares only its id and name with the screen playlist. The tracks
        // come from the arrays in the EXPAND intent.
        Playlist skeleton = new Playlist.PlaylistExpander(app).build();
        skeleton.id = SCREEN + "/playlist_0";
        skeleton.name = skeleton.id;
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.setSharedPlaylist(skeleton);
        ServiceController<AudioService> player = playerWaitingFor(skeleton.id, Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class);
        try (LoopbackServer server = new LoopbackServer(8089).serve("/feeds/morning.xml", "application/rss+xml", FEED)) {
            start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class, SCREEN, "EXPAND");
            Intent expanded = await(SCREEN, "PLAYLIST_EXPANDED");
            await(SCREEN, "PLAYLIST_SAVED");
            // The feed is fetched exactly once for this expansion.
            assertEquals(1, server.hits("/feeds/morning.xml"));
            assertEquals(skeleton.id, expanded.getStringExtra(PM + "PLAYLIST_ID"));
        }
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.readStatus(app));
        Playlist p = Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.getSharedPlaylist();
        assertEquals(5, p.size());
        // The waiting player gets the very same object as the manager, positioned at the requested
        // index 4.
        assertSame(p, player.get().getPlaylist());
        assertEquals(4, p.getCurrentIndex());
        player.destroy();
        // Birds takes its album from the channel title and its artist from the channel author.
        AudioItem birds = p.getItem(3);
        assertEquals("http://localhost:8089/ep/birds.mp3", birds.url);
        assertEquals(AudioItem.TrackType.STREAM, birds.streamType);
        assertEquals("Birds", birds.title);
        assertEquals("Dawn chorus", birds.description);
        assertEquals("Morning Show", birds.album);
        assertEquals("Ann Host", birds.artist);
        assertEquals("2026", birds.year);
        // Rain still becomes a track although its enclosure has no type.
        assertEquals("Rain", p.getItem(4).title);
        assertEquals("Morning Show", p.title);
        assertEquals("http://localhost:8089/show", p.channelLink);
        assertEquals("http://localhost:8089/cover.png", p.artwork);
        assertEquals("Nature", p.category);
        assertEquals("2.0", p.version);
        assertEquals(1796104800000L, p.lastModified);

        // Reading the file back proves SAVE_AFTER_EXPANDING wrote the expanded list, not the
        // skeleton.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        assertEquals(5, file.createPlaylist(app).size());
        assertEquals("Ann Host", file.createPlaylist(app).author);
    }

    @Test
    public void feedThatCannotBeFetchedIsAnExpansionError() throws Exception {
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.setSharedPlaylist(screenPlaylist(app));
        // A 404 with an empty body must end as ERROR_EXPANDING, with the playlist id still
        // reported.
        try (LoopbackServer server = new LoopbackServer(8089).serve("/feeds/morning.xml", 404, "text/plain", new byte[0])) {
            start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class, SCREEN, "EXPAND");
            Intent error = await(SCREEN, "ERROR");
            assertStatus(PlaylistStatus.ERROR_EXPANDING, error);
            assertEquals(SCREEN + "/playlist_0", error.getStringExtra(PM + "PLAYLIST_ID"));
        }
    }

    @Test
    public void cancelledExpansionReportsCancelledOnce() {
        cancelExpansion(Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class, SCREEN,
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager::setSharedPlaylist);
        cancelExpansion(Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_PlaylistManager.class, "Audioplayer_1578574557_7cd5ca6164_4ae0718fc1",
                Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_PlaylistManager::setCurrentPlaylist);
        cancelExpansion(Audioplayer_1578574870_1c0d9bdb43_610cf5c844_PlaylistManager.class, "Audioplayer_1578574870_1c0d9bdb43_610cf5c844",
                Audioplayer_1578574870_1c0d9bdb43_610cf5c844_PlaylistManager::setCurrentPlaylist);
        cancelExpansion(Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager.class, "Audioplayer_1578575263_f1a474a1af_d8c49cd799",
                Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager::setCurrentPlaylist);
        cancelExpansion(Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager.class, "Audioplayer_1578575652_91181d9aa0_64d5cacf00",
                Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager::setCurrentPlaylist);
    }

    private void cancelExpansion(Class<? extends Service> manager, String screen, Consumer<Playlist> setter) {
        setter.accept(screenPlaylist(app));
        Intent cancel = new Intent(prefix(screen) + "action.CANCEL", null, app, manager);

        // CANCEL arrives with id 1, before EXPAND with id 2.
        Service service = start(manager, screen, "EXPAND", cancel);

        assertStatus(PlaylistStatus.CANCELLED_EXPANDING, await(screen, "ERROR"));
        // a save queued behind the expansion is answered once the expansion has ended
        service.onStartCommand(new Intent(prefix(screen) + "action.SAVE", null, app, manager)
                .putExtra(PM + "FILENAME", FILE), 0, 3);
        await(screen, "PLAYLIST_SAVED");
        // Exactly one ERROR may arrive for this screen, so a cancelled expansion must not be
        // reported twice.
        int errors = 0;
        for (Intent i : received) {
            errors += (prefix(screen) + "broadcast.ERROR").equals(i.getAction()) ? 1 : 0;
        }
        assertEquals(1, errors);
        // Cleared so the next manager's awaits see only its own broadcasts.
        received.clear();
    }

    @Test
    public void savesTheSharedPlaylist() throws Exception {
        Playlist playlist = screenPlaylist(app);
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.setSharedPlaylist(playlist);

        start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class, SCREEN, "SAVE");

        assertEquals(FILE, await(SCREEN, "PLAYLIST_SAVED").getStringExtra(PM + "FILENAME"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        // The save time is stamped when writing, so it must fall within the last minute.
        assertTrue(System.currentTimeMillis() - file.savedTimeMillis < 60000);
        assertEquals(playlist.id, file.createPlaylist(app).id);
    }

    /** The other four managers are near copies: one LOAD and one EXPAND through each. */
    @Test
    public void theOtherManagersLoadAndExpand() throws Exception {
        check(Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_PlaylistManager.class, "Audioplayer_1578574557_7cd5ca6164_4ae0718fc1",
                Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_PlaylistManager::getCurrentPlaylist);
        check(Audioplayer_1578574870_1c0d9bdb43_610cf5c844_PlaylistManager.class, "Audioplayer_1578574870_1c0d9bdb43_610cf5c844",
                Audioplayer_1578574870_1c0d9bdb43_610cf5c844_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1578574870_1c0d9bdb43_610cf5c844_PlaylistManager::getCurrentPlaylist);
        check(Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager.class, "Audioplayer_1578575263_f1a474a1af_d8c49cd799",
                Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager::getCurrentPlaylist);
        check(Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager.class, "Audioplayer_1578575652_91181d9aa0_64d5cacf00",
                Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Runs one LOAD and then one EXPAND through the given manager, reading and writing its
     * playlist through the setter and getter.
     */
    private void check(Class<? extends Service> manager, String screen, Consumer<Playlist> setter,
                       Supplier<Playlist> getter) throws Exception {
        Playlist saved = screenPlaylist(app);
        save(saved);
        start(manager, screen, "LOAD");
        await(screen, "PLAYLIST_LOADED");
        assertEquals(saved.id, getter.get().id);
        assertEquals(4, getter.get().size());

        // The author is set on the loaded playlist and then removed from the feed. Keeping
        // "Someone" shows that a feed without an author leaves it unchanged.
        getter.get().author = "Someone";
        ServiceController<AudioService> player = playerWaitingFor(saved.id, manager);
        String feed = FEED.replace("<itunes:author>Ann Host</itunes:author>", "");
        try (LoopbackServer server = new LoopbackServer(8089).serve("/feeds/morning.xml", "application/rss+xml", feed)) {
            start(manager, screen, "EXPAND");
            await(screen, "PLAYLIST_EXPANDED");
            await(screen, "PLAYLIST_SAVED");
        }
        Playlist expanded = getter.get();
        assertEquals(saved.id, expanded.id);
        assertEquals(saved.name, expanded.name);
        assertEquals(5, expanded.size());
        assertEquals("Someone", expanded.author);
        // The player waiting on this manager receives the same object the manager holds.
        assertSame(expanded, player.get().getPlaylist());
        player.destroy();
        // Cleared so the next manager's await does not match these broadcasts.
        received.clear();
    }
}
