/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action is getActionPrefix() plus a
 * BR_ suffix. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can query progress through the static helpers without binding.
 * LOAD reads a file, checks its age, notifies AudioService and stores the result as the static
 * current playlist. EXPAND builds a full playlist from that current playlist and four string-array
 * resources, replaces it, and can then save it. SAVE writes the current playlist. CANCEL acts in
 * onStartCommand, on the main thread, so it can interrupt work already running.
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

/**
 * Only onStartCommand, onCreate and onDestroy run on the main thread; the fields they share with
 * onHandleIntent are volatile so that a cancel is seen by the worker thread.
 */
public class Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager extends IntentService {
    /**
     * Actions a caller sets on the start intent; onHandleIntent dispatches by exact string match,
     * so an unknown action is ignored.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev2092.app97370.Audioplayer_1578575263_f1a474a1af_d8c49cd799.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev2092.app97370.Audioplayer_1578575263_f1a474a1af_d8c49cd799.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev2092.app97370.Audioplayer_1578575263_f1a474a1af_d8c49cd799.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev2092.app97370.Audioplayer_1578575263_f1a474a1af_d8c49cd799.PlaylistManager.action.CANCEL";

    /**
     * Suffixes only; each broadcast action is getActionPrefix() followed by one of these, and
     * receivers must register for the full string.
     */
    private static final String BR_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BR_ERROR = "broadcast.ERROR";
    private static final String BR_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BR_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BR_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the last status under KEY_STATUS, written by setStatus and read
     * by getStatus.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev2092.app97370.Audioplayer_1578575263_f1a474a1af_d8c49cd799.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Held in fields so that onStartCommand and onDestroy can cancel the current read or expansion
     * from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so a later LOAD or EXPAND handled
     * by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and other classes reach it through the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager() {
        super("Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file and returns it. Sets the status to
     * {@link PlaylistStatus#NOT_FOUND} or {@link PlaylistStatus#ERROR_LOADING} if loading fails,
     * to {@link PlaylistStatus#STALE} if the playlist is too old, and to
     * {@link PlaylistStatus#FRESH} if the playlist is returned.
     *
     * @param filename        the file name of the playlist to load
     * @param maxAgeMillisecs the maximum age of the playlist; a value of zero or less disables the check
     * @return the loaded playlist, or null if none can be returned
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return result;
        }

        try {
            // Taken before the read, so the time the read takes does not count toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.read(this, filename);

            // If the loader reports cancelled or failed without throwing, the status stays LOADING
            // and null is returned; onHandleIntent then reports either a cancellation or a
            // not-loaded broadcast.
            if (!loader.isCancelled() && !loader.hasFailed()) {

                // Example: with a max age of 86,400,000 ms (one day), a file saved 90,000,000 ms
                // ago is STALE and one saved 1,000 ms ago is FRESH. A negative age, meaning a
                // saved time in the future, is also treated as stale.
                long ageMillisecs = currentTimeMillis - loader.savedTimeMillis;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // playlist is considered too old
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets the current playlist and
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static  PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The shared prefix of every broadcast action this service sends.
     */
    public static  String getActionPrefix() {
        return "com.ixlerel.dev2092.app97370.Audioplayer_1578575263_f1a474a1af_d8c49cd799.PlaylistManager.";
    }

    static  void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * without writing anything.
     */
    private  void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy leaves this loader alone while the file
        // is being written.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Persists every change, so the static status queries match the field once this returns.
     */
    private  void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private  void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BR_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling worker thread, and its boolean result is not
     * checked.
     */
    private  void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the field's current value, so every caller calls setStatus just before
     * this.
     */
    private  void broadcastError(String filename, String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BR_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static  Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The status helpers read the persisted value, so any ContextWrapper can check progress
     * without a reference to the service.
     */
    static  boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static  boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static  boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this instance; onCreate runs before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // ensure the loader isn't hanging
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // ensure the expander isn't hanging
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted before the filename is validated, so a bad request briefly
            // shows LOADING and then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day is only a fallback; createLoadIntent always supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillisecs);

            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
                    && expander.isCancelled())) {
                // the loading or a previous expansion was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Null here means missing file, read error, stale file or failed read; the status in
            // the extra tells receivers which.
            if (playlist == null) {
                // not loaded, or too old to be returned
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + BR_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else {
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + BR_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new one.
                    Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager.setCurrentPlaylist(playlist);

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works only on the playlist left by an earlier LOAD or EXPAND; without one
            // it ends with ERROR_EXPANDING and no id.
            Playlist skeletalPlaylist = Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager.getCurrentPlaylist();
            String idToExpand = null;
            Playlist expandedPlaylist = null;

            if (skeletalPlaylist != null) {
                idToExpand = skeletalPlaylist.id;

                // The caller must supply all four IDs; getStringArray throws
                // Resources.NotFoundException for an ID, such as the default 0, that names no
                // array.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" makes this false whatever the flag. A null filename
                // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                String[] titles = null;
                String[] descriptions = null;
                String[] files = null;
                String[] trackTypes = null;

                if (cancelled) {
                    // cancelled before the expansion started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, idToExpand);
                    return;
                } else if (skeletalPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // kept in a field so that the expansion can be cancelled
                        expander = new Playlist.PlaylistExpander(skeletalPlaylist.id,
                                skeletalPlaylist.name);
                        if (expander != null) {

                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            // copy the properties of the skeletal playlist
                            expander.category = skeletalPlaylist.category;
                            expander.author = skeletalPlaylist.author;
                            expander.description = skeletalPlaylist.description;
                            expander.artwork = skeletalPlaylist.artwork;

                            // now we can proceed with the expansion
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel from onStartCommand can arrive while addTracks runs on this thread, so
                // the expander is checked again after it returns.
                if (expander != null && expander.isCancelled()) {
                    // the expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, idToExpand);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order matters: AudioService is notified, the current playlist is replaced,
                    // the EXPANDED broadcast goes out, and only then does an optional save move
                    // the status on to SAVING and SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + BR_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, newFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, idToExpand);
                }
            } else {
                // current playlist is not available so do nothing
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and turns it into ERROR_SAVING when there is no
            // current playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    Audioplayer_1578575263_f1a474a1af_d8c49cd799_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a load or
        // expansion already running on the worker. stopSelf then ends the service, and onDestroy
        // repeats the cancellation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // flag the loader to stop
            cancelled = true;
            if (loader != null) {
                // The read is stopped by marking the loader's state as CANCELLED.
                loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
