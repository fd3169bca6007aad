/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker and reports
 * each outcome through in-process broadcasts. Each status change is kept both in a field and in a
 * private preferences file, so other components can query it through the static getStatus-based
 * helpers without binding to the service. A loaded or expanded playlist becomes the static
 * currentPlaylist, which a later expand or save intent takes as its input, so an expand needs a
 * prior load or setCurrentPlaylist. A cancel intent is handled in onStartCommand on the calling
 * thread. It sets the cancelled flag and cancels the running loader or expander, so the queued job
 * stops early.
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

public class Audioplayer_1578574870_1c0d9bdb43_610cf5c844_PlaylistManager extends IntentService
{

    /**
     * Broadcast sent for every failure or cancellation; EXTRA_STATUS carries the status name, and
     * the filename or playlist id is added when it is known.
     */
    public static final String BROADCAST_ERROR = "com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.STATUS";

    /**
     * Key under which the status enum name is stored, shared by saveStatus and getStatus.
     */
    private static final String KEY_STATUS = "STATUS";

    public Audioplayer_1578574870_1c0d9bdb43_610cf5c844_PlaylistManager()
    {
        super("Audioplayer_1578574870_1c0d9bdb43_610cf5c844_PlaylistManager");
        // The field starts as UNKNOWN; the persisted value stays unchanged until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.action.LOAD", null, context, Audioplayer_1578574870_1c0d9bdb43_610cf5c844_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the read was neither cancelled nor failed and the stored copy is
     * not too old, otherwise null. A maxAgeMilliSecs of 0 or less skips the age check. Sets FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, but a cancelled or failed read sets nothing and leaves
     * the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        fileLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(fileLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                fileLoader.read(this, filename);
                if(!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // age of the stored playlist
                    long ageMilliSecs = currentTimeMilliSecs - fileLoader.savedTimeMillis;
                    // Example: with a max of 86,400,000 ms, a copy saved 90,000,000 ms ago gives
                    // STALE and null. A negative age, from a saved time later than now, is also
                    // treated as stale.
                    if(maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = fileLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist as
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch(FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch(IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so the result survives the service being destroyed; with no
     * stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = wrapper.getSharedPreferences("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager", Context.MODE_PRIVATE);
        if(pref != null && pref.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the start of the action and broadcast names used in this class.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during the write ends in
     * ERROR_SAVING and an error broadcast with the filename; otherwise the status becomes SAVED
     * and PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if(fileLoader == null)
                return;
            try {
                fileLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All status changes go through here, so the field used for broadcast extras and the stored
     * copy read by the static helpers stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager", Context.MODE_PRIVATE);
        if(pref != null) {
            android.content.SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning; every caller of setStatus runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Reads the status field, so callers set the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only when the stored status is LOADING or EXPANDING; UNKNOWN, the value when nothing is
     * stored, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean loadingOrExpanding = true;
        PlaylistStatus status = getStatus(wrapper);
        if(status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING)
            loadingOrExpanding = false;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean savingOrExpanding = true;
        PlaylistStatus status = getStatus(wrapper);
        if(status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING)
            savingOrExpanding = false;
        return savingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and the broadcast code
        // needs it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load or expansion that is still running or pending is cancelled. The loader is left
        // alone while the status is SAVING, so a write in progress is not cut off.
        if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
            fileLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME");
                // Default limit of one day, 86,400,000 ms. It applies only
                // when the extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over a result: if the cancel flag, the loader or the
                    // expander shows cancelled, the outcome is CANCELLED_LOADING even when a
                    // playlist was read.
                    if(!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The playlist replaces currentPlaylist before the broadcast, so
                                // receivers that call getCurrentPlaylist see it.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // With no playlist and no cancellation, PLAYLIST_NOT_LOADED carries the
                        // status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING after a failed read.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist the job ends with ERROR_EXPANDING and an error
                // broadcast that carries neither filename nor id.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each array resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is
                    // not empty. A null filename passes this test, and savePlaylist later rejects
                    // it with ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    Playlist playlist;
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else
                    if(sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if(expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // id and name come from the constructor. The remaining metadata
                                // is copied so the expanded playlist keeps it.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                playlist = null;
                            }
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // The expander is checked after build, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces currentPlaylist, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if(saveAfterExpanding)
                        {
                            // savePlaylist moves the status on to SAVING, then to SAVED or
                            // ERROR_SAVING, replacing EXPANDED in the stored value.
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME"));
                return;
            }
            // cancelling is handled in onStartCommand
            "com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. A
     * CANCEL therefore takes effect while an earlier job is still running, instead of waiting its
     * turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.ixlerel.dev2092.app97370.Audioplayer_1578574870_1c0d9bdb43_610cf5c844.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(fileLoader != null)
                    fileLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // The CANCEL intent is still passed to the superclass below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status;
}
