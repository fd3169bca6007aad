/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a saved playlist file, treats it as
 * stale when older than the requested age, and otherwise makes it the shared current playlist. An
 * expand builds a larger playlist from the current one plus string-array resources named in the
 * intent and can save it afterwards. A save writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so static helpers
 * can query progress from other components.
 */
package com.ixlerel.dev2092.app97370;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ixlerel.dev2092.app97370.Audioplayer_1578574557_7cd5ca6164_4ae0718fc1.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev2092.app97370.PlaylistManager.";
    /**
     * The string passed to super names the worker thread; status starts as UNKNOWN in memory only,
     * and the stored copy is untouched until the first setStatus.
     */
    public Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_PlaylistManager() {
        super("Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    /**
     * Builds and returns an intent to load a playlist from a given local file.
     *
     * @param context  Context which is the source of the intent.
     * @param filename The name of the file.
     * @return The intent.
     */
    static Intent buildLoadIntent(Context context, final String filename) {
        // The explicit component sends the intent to this service, and onHandleIntent dispatches
        // on the action; no data URI is set.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The cast makes the extra a long, as getLongExtra in onHandleIntent expects; a value of 0
        // turns off the age check in loadPlaylist, so a file of any age is accepted instead of the
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    // Reads cached status
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the value persisted by storeStatus under the same preferences name and key, so it
        // works without a running service instance; UNKNOWN is returned when nothing has been
        // stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.ixlerel.dev2092.app97370.Audioplayer_1578574557_7cd5ca6164_4ae0718fc1.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Sets the playlist that ACTION_EXPAND and ACTION_SAVE work on; being static, it outlives any
     * one service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    /**
     * These volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread running onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest file reader or writer created by loadPlaylist or savePlaylist, so a cancel
     * can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by all instances; set through setCurrentPlaylist and replaced after each successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    // Caches playlist status
    private volatile PlaylistStatus status;
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is allowed to complete.
        if (status != PlaylistStatus.SAVING) {
            // The reader is cancelled by setting its load state directly, and only while it is
            // pending or running.
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action, so it is ignored without touching the status.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
            // the request as soon as it starts.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename ends with ERROR_LOADING and an error broadcast that has
            // no filename extra when the name is null.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist loadedPlaylist = loadPlaylist(filename,
                    maxAgeMillis);

            // Any of three cancel signals outranks the load result, even when a playlist was read:
            // the flag set by onStartCommand, a cancelled reader, or a cancelled expander.
            if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the not-loaded
            // broadcast carries whichever status loadPlaylist left.
            if (null != loadedPlaylist) {
                notifyPlaylistLoaded(filename, loadedPlaylist);
            } else {
                notifyPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The source is read once, so a later setCurrentPlaylist cannot change it during the
            // expand; with no current playlist the request ends in ERROR_EXPANDING with no
            // playlist id.
            final Playlist sourcePlaylist = currentPlaylist;
            String playlistId = null;
            Playlist expandedPlaylist = null;

            if (null != sourcePlaylist) {
                playlistId = sourcePlaylist.id;
                int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs both the flag and a filename other than the empty string;
                // savePlaylist still rejects a null filename with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before the work began stops here, before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                } else if (null != sourcePlaylist) {
                    Resources res = getResources();
                    if (null != res) {
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.name);
                        if (null != expander) {
                            String[] files = res.getStringArray(resFilesId);
                            String[] titles = res.getStringArray(resTitlesId);
                            String[] descriptions = res
                                    .getStringArray(resDescriptionsId);
                            String[] types = res.getStringArray(resTrackTypesId);
                            // The source playlist's title, author, description and artwork are
                            // copied onto the expander before build is called.
                            expander.title = sourcePlaylist.title;
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel that reached the expander during addTracks or build is reported as
                // CANCELLED_EXPANDING, even when a playlist came back.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // On success AudioService is told first, then the broadcast goes out, and any
                // requested save follows on this same worker thread.
                if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    notifyPlaylistExpanded(filename, expandedPlaylist,
                            saveAfterExpanding);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current right now; a null playlist or a missing filename
            // ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
            ;
        }
    }
    // Sets cached status
    private void setStatus(PlaylistStatus status) {
        // The field supplies the status extra of later broadcasts, and the stored copy serves the
        // static readers.
        this.status = status;
        storeStatus("STATUS", status);
    }
    // Stores cached status
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.ixlerel.dev2092.app97370.Audioplayer_1578574557_7cd5ca6164_4ae0718fc1.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a static reader sees the
                // new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }
    private void notifyPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before broadcasting, so receivers calling
            // getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void notifyPlaylistExpanded(String filename, Playlist playlist,
                                        boolean saveAfterExpanding) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as in notifyPlaylistLoaded; unlike that broadcast, this one carries no
            // filename.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }

        // The save runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
        // and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
        }
    }
    private void notifyPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell the failures apart, for example STALE from
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id are added only when non-null, so receivers must allow for
        // either being absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    private void sendSavedBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for its worker thread, which would hold a cancel until the
        // current job ends; handling it here, on the main thread, stops the running job at once.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf asks for the service to be destroyed, which runs onDestroy.
            stopSelf();
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before the file, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // If the reader reports cancellation or failure without throwing, no status is set
                // here and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.savedTimeMillis;
                    // A maxAgeMillis of zero or less turns off the check, and a saved time in the
                    // future (negative age) counts as stale. Example: with a max age of 86,400,000
                    // ms and a file saved 90,000,000 ms ago, the status becomes STALE and null is
                    // returned.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of a fresh playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These checks read the persisted status, so they show the last recorded step even when no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or a failed write all reach the ERROR_SAVING
        // path below.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces loader, so a cancel from onStartCommand marks it CANCELLED;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here skips the error status and broadcast after the if block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
}
