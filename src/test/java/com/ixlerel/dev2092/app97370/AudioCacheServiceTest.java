/*
 * Runs AudioCacheService and its helper services (loader, saver, updater and file downloader)
 * under Robolectric against a local HTTP server, and checks the broadcasts, cache states and files
 * they produce. setUp registers one receiver that records every broadcast whose action is in its
 * filter, and bindCacheService adds a second one that records status changes and download progress
 * maxima. Each test starts work through the service or through host, then waits with host.runUntil
 * on counts of recorded broadcasts. tearDown destroys what was started, unregisters receivers,
 * closes the server and clears both registered cache maps, since all tests share one process.
 */
package com.ixlerel.dev2092.app97370;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix joined to each action and extra name; count and last add it, so callers pass the
     * short name.
     */
    private static final String P = "com.ixlerel.dev2092.app97370.";
    private static final String CACHE = "audio_cache.dat";
    private static final String OTHER = "other_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts intents with start, waits on conditions with runUntil, finds a running service with
     * get and stops all with destroyAll.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final List<Integer> progressMaxima = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * serve gives a path a status, MIME type and body, url gives the full address of a path and
     * hits counts the requests for it.
     */
    private LoopbackServer server;
    /** Runs when the saver's SAVED reply comes, before the cache service sees it. */
    private Runnable whenSaved;

    @Before
    public void setUp() throws IOException {
        server = new LoopbackServer(0);
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : Arrays.asList("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.CANCELLED",
                "AudioCacheSaver.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "FileDownloader.broadcast.CANCELLED")) {
            filter.addAction(P + action);
        }
        receivers.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (whenSaved != null && intent.getAction().equals(P + "AudioCacheSaver.broadcast.SAVED")) {
                    whenSaved.run();
                }
            }
        });
        lbm.registerReceiver(receivers.get(0), filter);
    }

    @After
    public void tearDown() {
        // one process runs all tests: what they started must not answer the next test's broadcasts
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        host.destroyAll();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        server.close();
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService.registerCacheMap(OTHER, null);
    }

    private AudioCacheService bindCacheService() {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Kept so tearDown can destroy it and later tests see no stray receivers.
        services.add(controller);
        final AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent()))
                .serviceReference.get();
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // registered after the service's own receivers, so it sees what the service did with each broadcast
        receivers.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A PROGRESS broadcast records the maximum of the notification posted under
                // audio_download_notification; a status change records the file and status extras
                // as "url STATUS".
                if (intent.getAction().endsWith("PROGRESS")) {
                    final Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progressMaxima.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else {
                    statuses.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.STATUS"));
                }
            }
        });
        lbm.registerReceiver(receivers.get(receivers.size() - 1), new IntentFilter(P + "FileDownloader.broadcast.PROGRESS") {{
            addAction(P + "AudioCache.broadcast.STATUS_CHANGE");
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        return service;
    }

    /**
     * How many recorded broadcasts have the action P plus the given name.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The latest recorded broadcast with that action, or null when none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> statusesOf(String url) {
        final List<String> list = new ArrayList<>();
        for (String status : statuses) {
            if (status.startsWith(url + " ")) {
                list.add(status.substring(url.length() + 1));
            }
        }
        return list;
    }

    /**
     * Binds a service, points it at a cache file and waits until the loader answers LOADED or
     * FILE_NOT_FOUND; received is cleared before and after, so a test counts only broadcasts of
     * its own steps.
     */
    private AudioCacheService serviceWithCache(String filename) {
        final AudioCacheService service = bindCacheService();
        received.clear();
        service.setCurrentFile(filename);
        host.runUntil(() -> count("AudioCacheLoader.broadcast.LOADED") + count("AudioCacheLoader.broadcast.FILE_NOT_FOUND") > 0);
        received.clear();
        return service;
    }

    /**
     * Two good downloads, a repeat of a cached url, two failing urls and an overwrite, all on one
     * service and cache file.
     */
    @Test
    public void downloadsTracksIntoTheCacheAndSavesIt() throws Exception {
        server.serve("/one.mp3", 200, "audio/mpeg", new byte[1000]).serve("/two.mp3", 200, "audio/mpeg", new byte[3000])
                .serve("/page.mp3", "text/html", "<html></html>").serve("/gone.mp3", 404, "text/plain", new byte[0]);
        final String one = server.url("/one.mp3");
        final String two = server.url("/two.mp3");
        final AudioCacheService service = serviceWithCache(CACHE);

        assertTrue(service.downloadFile(one));
        assertTrue(service.downloadFile(two));
        // Both downloads finish before this first save is counted, so the saved file below holds
        // both.
        host.runUntil(() -> count("AudioCacheSaver.broadcast.SAVED") == 1);

        assertEquals(2, count("AudioCache.broadcast.DOWNLOADED"));
        // Each url reports QUEUED, DOWNLOADING and DOWNLOADED in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(one));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(two));
        // The progress maxima must include each body length, 1000 and 3000 bytes.
        assertTrue(progressMaxima.containsAll(Arrays.asList(1000, 3000)));
        final File file = new File(service.getFilePath(two));
        assertEquals(3000, file.length());
        // Cached files sit in an audio_cache folder under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache").getAbsolutePath(), file.getParent());
        final AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, CACHE, new CancelSignal());
        assertTrue(saved.isCached(one) && saved.isCached(two));

        // A url already cached answers ALREADY_IN_CACHE without starting any service, so the
        // server still counts one hit for /one.mp3.
        assertTrue(service.downloadFile(one));
        host.runUntil(() -> count("AudioCache.broadcast.ALREADY_IN_CACHE") == 1);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(1, server.hits("/one.mp3"));

        final String page = server.url("/page.mp3");
        final String gone = server.url("/gone.mp3");
        // An HTML reply and a 404 both end in ERROR, with messages naming the MIME type and the
        // HTTP status, and the HTML body leaves no file; the second save waited for here follows
        // them.
        service.downloadFile(page);
        service.downloadFile(gone);
        host.runUntil(() -> count("AudioCache.broadcast.ERROR") == 2 && count("AudioCacheSaver.broadcast.SAVED") == 2);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(gone).state);
        final List<String> messages = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast.ERROR")) {
                messages.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        assertTrue(messages.get(0), messages.get(0).startsWith(page + " Unacceptable MIME type text/html"));
        assertTrue(messages.get(1), messages.get(1).startsWith(gone + " HTTP 404"));
        assertFalse(new File(service.getFilePath(page)).exists());

        // asked to overwrite, the cache fetches a cached track again
        server.serve("/one.mp3", 200, "audio/mpeg", new byte[1500]);
        assertTrue(service.downloadWithOptions(one, true, false, null));
        host.runUntil(() -> count("AudioCache.broadcast.DOWNLOADED") == 3);
        // The new 1500-byte body replaces the 1000-byte file.
        assertEquals(1500, new File(service.getFilePath(one)).length());
    }

    @Test
    public void cancelsADownloadInFlightAndOneStillQueued() throws Exception {
        // 32 << 20 is 33,554,432 bytes, a body the blocker leaves unread.
        server.serve("/big.bin", 200, "audio/mpeg", new byte[32 << 20]).serve("/slow.mp3", 200, "audio/mpeg", new byte[100])
                .serve("/queued.mp3", 200, "audio/mpeg", new byte[100]).serve("/next.mp3", 200, "audio/mpeg", new byte[200]);
        final String slow = server.url("/slow.mp3");
        final String queued = server.url("/queued.mp3");
        final String next = server.url("/next.mp3");
        final AudioCacheService service = serviceWithCache(CACHE);
        // The server answers on one thread; a client that does not read a large body holds it.
        final HttpURLConnection blocker = (HttpURLConnection) new URL(server.url("/big.bin")).openConnection();
        assertEquals(200, blocker.getResponseCode());

        service.downloadFile(slow);
        service.downloadFile(queued);
        service.downloadFile(next);
        // Waits until the downloader runs and has its progress listener set, so slow's download is
        // in flight while the server is held.
        host.runUntil(() -> host.get(FileDownloader.class) != null
                && ((FileDownloader) host.get(FileDownloader.class)).progressListener != null);
        // slow is cancelled in flight and queued before it is fetched; only then is the server
        // freed.
        service.cancelDownload(slow);
        service.cancelDownload(queued);
        host.runUntil(() -> service.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        // Freeing the server lets next, queued behind the cancelled two, download.
        blocker.disconnect();
        host.runUntil(() -> count("AudioCache.broadcast.DOWNLOADED") == 1);

        // each cancel is answered once, and the download queued behind them goes on
        assertEquals(2, count("FileDownloader.broadcast.CANCELLED"));
        assertEquals(0, count("AudioCache.broadcast.ERROR"));
        assertEquals(1, server.hits("/slow.mp3"));
        // queued was never requested, while slow was requested once before its cancel.
        assertEquals(0, server.hits("/queued.mp3"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(queued).state);
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertEquals(200, new File(service.getFilePath(next)).length());
    }

    @Test
    public void aChangeWhileTheCacheIsSavingIsSavedNextTime() throws Exception {
        // A change made while a save is finishing must not be lost: it has to be written by the
        // next save.
        final AudioCacheService service = serviceWithCache(CACHE);
        final String late = server.url("/late.mp3");
        // This item gives the first save something to write.
        service.setItemState(server.url("/early.mp3"), CacheItem.CacheState.DOWNLOADED);
        whenSaved = () -> {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs inside the SAVED receiver, before the cache service handles that broadcast.
            service.setItemState(late, CacheItem.CacheState.QUEUED);
        };
        // Starts a save by handing the SAVE_CACHE action straight to onStartCommand.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host.runUntil(() -> count("AudioCacheSaver.broadcast.SAVED") == 1);
        whenSaved = null;

        // Destroying the service must save again, and the file that save writes must hold late as
        // QUEUED.
        services.remove(0).destroy();
        host.runUntil(() -> count("AudioCacheSaver.broadcast.SAVED") == 2);
        final AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, CACHE, new CancelSignal());
        assertEquals(CacheItem.CacheState.QUEUED, saved.getItemState(late));
    }

    @Test
    public void saverCancelStopsTheRunningSaveOnlyAndADestroyStopsItToo() throws Exception {
        // entered tells the test that the held save has begun; gate keeps it from writing until
        // released.
        final Semaphore entered = new Semaphore(0);
        final Semaphore gate = new Semaphore(0);
        final AudioCacheMap held = new AudioCacheMap() {
            @Override
            public void save(Context context, String filename, DownloadTask task) throws IOException {
                entered.release();
                gate.acquireUninterruptibly();
                super.save(context, filename, task);
            }
        };
        // Only OTHER's map blocks in save; CACHE's map saves at once.
        AudioCacheService.registerCacheMap(OTHER, held);
        AudioCacheService.registerCacheMap(CACHE, new AudioCacheMap());
        host.start(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", OTHER));
        entered.acquire();
        // While OTHER's save is held, a save of CACHE and a cancel are started; the cancel must
        // stop only OTHER's running save.
        host.start(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", CACHE));
        host.start(new Intent(P + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class));
        host.runUntil(() -> true);
        gate.release();
        // the cancel request itself names no file, so it is answered with ERROR
        host.runUntil(() -> count("AudioCacheSaver.broadcast.CANCELLED") == 1
                && count("AudioCacheSaver.broadcast.SAVED") == 1 && count("AudioCacheSaver.broadcast.ERROR") == 1);
        // CANCELLED names OTHER, no OTHER file is left, and CACHE is still saved.
        assertEquals(OTHER, last("AudioCacheSaver.broadcast.CANCELLED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(app.getFileStreamPath(OTHER).exists());
        assertTrue(app.getFileStreamPath(CACHE).exists());

        // A second held save of OTHER, stopped by destroyAll instead of a cancel, must also report
        // CANCELLED and leave no file.
        host.start(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", OTHER));
        entered.acquire();
        host.destroyAll();
        gate.release();
        host.runUntil(() -> count("AudioCacheSaver.broadcast.CANCELLED") == 2);
        assertFalse(app.getFileStreamPath(OTHER).exists());
    }

    @Test
    public void cacheSurvivesANewService() throws Exception {
        final String kept = server.url("/kept.mp3");
        // Built without binding: the first service finds no file, gets one item and saves it when
        // destroyed.
        final ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().setCurrentFile(CACHE);
        host.runUntil(() -> count("AudioCacheLoader.broadcast.FILE_NOT_FOUND") == 1);
        first.get().setItemState(kept, CacheItem.CacheState.DOWNLOADED);
        first.destroy();
        host.runUntil(() -> count("AudioCacheSaver.broadcast.SAVED") == 1);
        AudioCacheService.registerCacheMap(CACHE, null); // a new process has no maps in memory

        // OTHER is written directly, so loadAndMerge has a file to merge.
        final AudioCacheMap other = new AudioCacheMap();
        other.setItemState(server.url("/merged.mp3"), CacheItem.CacheState.QUEUED);
        other.save(app, OTHER, new CancelSignal());

        final AudioCacheService service = serviceWithCache(CACHE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(kept).state);
        service.loadAndMerge(OTHER);
        // After the merge, OTHER's file is deleted and its item shows both in the service and in
        // the registered CACHE map, beside the kept item.
        host.runUntil(() -> count("AudioCache.broadcast.LOADED") == 1 && !app.getFileStreamPath(OTHER).exists());
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(server.url("/merged.mp3")).state);
        assertTrue(service.hasItem(kept));
        assertTrue(AudioCacheService.getCacheMap(CACHE).hasItem(server.url("/merged.mp3")));

        // A missing merge file is remembered in the AudioCacheService preferences under
        // notfound_missing.dat, so asking again starts no service.
        service.loadAndMerge("missing.dat");
        host.runUntil(() -> count("AudioCacheLoader.broadcast.FILE_NOT_FOUND") == 1);
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_missing.dat", false));
        service.loadAndMerge("missing.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void updaterRecordsADownloadForAnotherCacheFile() throws Exception {
        server.serve("/late.mp3", 200, "audio/mpeg", new byte[500]);
        final String late = server.url("/late.mp3");
        final AudioCacheService service = serviceWithCache(CACHE);
        service.downloadFile(late);
        // The downloader's intent is taken off Robolectric's queue here, so it runs only when
        // host.start is called below, after the switch to OTHER.
        final Intent download = shadowOf(app).getNextStartedService();
        service.setCurrentFile(OTHER);
        host.runUntil(() -> count("AudioCacheSaver.broadcast.SAVED") == 1 && count("AudioCacheLoader.broadcast.FILE_NOT_FOUND") == 1);

        // The download finishes while the service uses OTHER, so the updater has to write it into
        // CACHE's file.
        host.start(download);
        host.runUntil(() -> count("AudioCacheUpdater.broadcast.SAVED") == 1);

        final AudioCacheMap updated = new AudioCacheMap();
        updated.load(app, CACHE, new CancelSignal());
        assertTrue(updated.isCached(late));
        assertEquals(CacheItem.CacheState.DOWNLOADED, updated.getItemState(late));
        // The saved record points at the downloaded 500-byte file, and the DOWNLOADED broadcast
        // names the url in FROM_URI.
        assertEquals(500, new File(updated.getFilePath(late)).length());
        assertEquals(late, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        final AudioCacheService service = bindCacheService();
        final String track = server.url("/track.mp3");
        // The file is made at the path the service derives, then flagged cached, with no download.
        final File file = new File(service.getFilePath(track));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setItemFlag(track, true);

        // Deleting removes the file, clears the cached flag and sends the item back to READY.
        assertTrue(service.deleteCachedFile(track));
        host.runUntil(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(track).cached);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(track).state);

        // a directory that is not empty cannot be deleted as a file
        final String stuck = server.url("/stuck.mp3");
        final File directory = new File(service.getFilePath(stuck));
        new File(directory, "inside").mkdirs();
        service.setItemFlag(stuck, true);
        assertTrue(service.deleteCachedFile(stuck));
        host.runUntil(() -> count("AudioCache.broadcast.ERROR") == 1);
        // The ERROR message is unable_to_delete_file formatted with the directory's path, and the
        // directory stays in place.
        assertEquals(app.getString(R.string.unable_to_delete_file, directory.getAbsolutePath()),
                last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(directory.exists());
    }
}
