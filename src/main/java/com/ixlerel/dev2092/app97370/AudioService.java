/*
 * Plays playlist tracks for screens that start it with intents. A PLAY that names a playlist other
 * than the one held fires the intent's PendingIntent so a manager loads that list. The manager
 * hands the list back through the static methods, which reach the running instance on the main
 * thread. Each track runs the same chain: startTrack builds a new player, prepareAsync, onPrepared
 * starts it, and onCompletion moves to the next index. A failure retries the track once and then
 * stops. Every state change is copied into the playlist's playbackState and broadcast.
 */
package com.ixlerel.dev2092.app97370;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current playlist, one track at a time, with a {@link MediaPlayer}. Screens bind to
 * it to read its state and send it the actions below; it tells them what happens through local
 * broadcasts. Positions and durations are in seconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant's name() is what EXTRA_STATE carries, so renaming a constant changes what
     * receivers read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev2092.app97370.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * A missing index reads as -1, which play treats as resume, or start the current track.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Every broadcast is built by broadcast(), so each one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** How often a track that fails is tried again before ERROR is sent. */
    static final int MAX_RETRIES = 1;

    /** The running service, touched on the main thread only. */
    private static AudioService instance;

    /** Tries of the current track after a failure; screens reset it when they hand over a list. */
    public int retryCount;

    /**
     * Null until a list is handed over; every method that reads it checks for null first.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until releasePlayer, so the position, duration and seek methods
     * touch the player only in that window.
     */
    private boolean prepared;
    /** Whether the service may start a track by itself, once the playlist a PLAY waits for arrives. */
    private boolean continuePlayback;
    /**
     * Set by loadAndPlay and matched by playPending; cleared once the list arrives or the load
     * request cannot be sent.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /** A manager loaded a playlist; safe from its worker thread, with or without a service. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A manager expanded the playlist with this id; same as {@link #onPlaylistLoaded}. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // The post moves the handover to the main thread, where instance is read; a list that
        // arrives when no service is running is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playPending(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static handover methods find this service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Without an id, or with the id of the list already held, the index plays against the
            // current list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When no next track exists, next gives -1, and skipTo ignores it.
            skipTo(playlist != null ? playlist.next(Playlist.NavigationSource.MANUAL) : -1);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skipTo(playlist != null ? playlist.previous() : -1);
        }
        // If the system kills the service, it is not restarted until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it still points here, so a newer instance is never unset.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track playing goes on; the new list decides what comes next. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network, not from the app or the audio cache. */
    public boolean isStreaming() {
        // A STREAM track that is in the cache gives false and plays from its file; a LIVE_STREAM
        // gives true; ASSET and FILE tracks give false.
        return currentItem != null && ((currentItem.streamType == AudioItem.TrackType.STREAM
                && cachedFile(currentItem) == null) || currentItem.streamType.isLiveStream());
    }

    /** The audio cache's file of a remote track it holds, else null. */
    private static String cachedFile(AudioItem item) {
        // When getCacheMap gives null, every track counts as not cached and plays from its url.
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return item.isCacheable() && cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : null;
    }

    public int getCurrentPosition() {
        // Integer division truncates: 61500 ms reads as 61.
        return prepared ? player.getCurrentPosition() / 1000 : -1;
    }

    public int getDuration() {
        // A negative duration, which the player reports when it has none, becomes -1; 185250 ms
        // reads as 185.
        final int millis = prepared ? player.getDuration() : -1;
        return millis < 0 ? -1 : millis / 1000;
    }

    public void seekTo(int seconds) {
        if (prepared) {
            player.seekTo(seconds * 1000);
            // The broadcast carries the seconds asked for, not where the player lands.
            final Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, seconds);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A track with an empty title shows its url instead.
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode lives on the playlist, so without one the call is dropped and getRepeatMode
            // reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Asks for the playlist a PLAY names; its track plays once the manager hands it over. */
    private void loadAndPlay(String playlistId, int index, PendingIntent loadIntent) {
        // Without a load intent, nothing can bring the list, so the PLAY fails at once.
        if (loadIntent == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Arms playPending; without this flag a later handover is ignored.
        continuePlayback = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // Clearing the id keeps a later handover from starting a track nobody is waiting for.
            pendingPlaylistId = null;
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void playPending(Playlist loaded) {
        // Any mismatch leaves the pending request in place. For example, if index 3 is pending for
        // list "a" and list "a" arrives with an index it rejects, nothing plays.
        if (continuePlayback && loaded != null && loaded.id != null
                && loaded.id.equals(pendingPlaylistId) && loaded.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            continuePlayback = false;
            retryCount = 0;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /** -1 resumes a paused track, or starts the playlist's current track, or its first. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // When the track asked for is the prepared one, or -1 is given, it is resumed or left
        // playing rather than restarted.
        if (prepared && (index == -1 || AudioItem.areSame(item, currentItem))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            if (state == PlaybackState.Playing) {
                return;
            }
        }
        if (index == -1) {
            // When the list has no current index, it starts at the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        skipTo(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only a playing track pauses; during Preparing the call is ignored, and onPrepared
            // still starts playback.
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // onDestroy then calls releasePlayer again, which finds the player already null.
        stopSelf();
    }

    /** Starts the track at this index of the playlist; -1 leaves playback as it is. */
    private void skipTo(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is set before the track starts so that next and previous count from it.
        playlist.setCurrentIndex(index);
        startTrack(playlist.getItem(index));
    }

    private void startTrack(AudioItem item) {
        // Releasing first clears prepared, so the position getters never read a player that is
        // still preparing.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED goes out before the Preparing state, so receivers learn the new track
        // before its state.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        final Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The folder is joined with "/": folder "music" and url "a.mp3" open
                // "music/a.mp3"; an empty folder opens "a.mp3".
                final String folder = playlist.assetFolder;
                // The descriptor closes as soon as setDataSource returns; the player keeps its own
                // reference to the data.
                try (AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder)
                        ? item.url : folder + "/" + item.url)) {
                    player.setDataSource(afd);
                }
            } else {
                // A cached copy is preferred over the network url.
                final String cached = cachedFile(item);
                player.setDataSource(cached != null ? cached : item.url);
            }
            // Returns at once; onPrepared or onError carries the start forward.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            trackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start so the getters work as soon as Playing is broadcast.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that played through gives the next one its own retries.
        retryCount = 0;
        // AUTOMATIC, unlike the MANUAL of a NEXT action, lets the playlist apply its own rule for
        // what follows; -1 means the list is over.
        final int index = playlist != null ? playlist.next(Playlist.NavigationSource.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            skipTo(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackFailed();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    /** Tries the track again while retries are left, then stops and tells the screens. */
    private void trackFailed() {
        // With MAX_RETRIES 1, the first failure raises retryCount to 1 and restarts the track; a
        // second failure stops it.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            // Restarts the same item without moving the playlist's index.
            startTrack(currentItem);
            return;
        }
        releasePlayer();
        // Unlike stop(), this leaves the service running, so a later PLAY can start again.
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.unable_to_play_track, getNowPlayingText()));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        final Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // Every state broadcast from this service names the STREAM player type.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        final Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
