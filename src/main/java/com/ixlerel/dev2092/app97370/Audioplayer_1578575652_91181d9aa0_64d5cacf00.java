/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, while a
 * bound AudioCacheService keeps the download state of each track. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded, expanded and saved by a
 * PlaylistManager service that reports back through local broadcasts. onStart binds both services
 * and registers three local receivers, and onStop undoes all of it, saves an expandable playlist
 * and cancels the background cache reconcile task. The playlist field, the two service references
 * and statusText are shared: receivers, service connections, menu handlers and click handlers all
 * read or replace them. Context menu actions, keyed by group id, cover track info lookups, setting
 * a track as a ringtone, notification or alarm sound after permission checks, sharing, and cache
 * downloads.
 */
package com.ixlerel.dev2092.app97370;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for its own control buttons, for track taps from the PlaylistAdapter and
 * for the adapter's per-row context menu requests, so all three kinds of input end up in the
 * methods below.
 */
public class Audioplayer_1578575652_91181d9aa0_64d5cacf00
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.ContextMenuListener
{
    // Static fields.

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Playlist file name handed to the PlaylistManager for load, expand and save requests, and
     * used to build the load intent sent along with download-then-play requests.
     */
    private static final String PLAYLIST_NAME = "Audioplayer_1578575652_91181d9aa0_64d5cacf00_playlist.json";
    /**
     * This screen's cache record file; the cache connection merges it into the service after the
     * service's current file is set.
     */
    private static final String CACHE_NAME = "Audioplayer_1578575652_91181d9aa0_64d5cacf00_cache.dat";

    // Inner classes.

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }
        
        /**
         * Handles broadcasts from the audio service. Every broadcast is ignored unless the service
         * holds a playlist with the same id as this screen's, so playback of another playlist
         * never changes this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (isPlaylistActive() == false) {
                return;
            }
            // The state arrives as an enum constant name; PlaybackState.valueOf throws if the
            // extra is missing or does not name a constant, so the service must always send one.
            if ("com.ixlerel.dev2092.app97370.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.STATE");
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // seekBar is cleared in onStop and may not have been looked up again yet,
                        // so it is fetched here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        // The title is blanked only when it is not already the "no track" text, so
                        // a stop with nothing loaded keeps that text visible.
                        if (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reloads duration, position and title from the service and
                    // schedules the one-second progress ticker.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    // Paused is the only state that starts the blinker, which toggles the current
                    // time label on each tick; Stopped, Playing and Preparing call stopTimeBlink,
                    // which also leaves the label visible.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    // While the service prepares the next track the pause button is shown and the
                    // position resets to zero, so the old track's time does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter can mark the active track;
                // recyclerView is set in onCreate, before onStart registers this receiver.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev2092.app97370.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum (the service's
                // duration) and is formatted for the label; a missing extra reads as 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlerel.dev2092.app97370.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.ixlerel.dev2092.app97370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the "no track" placeholder. Non-empty text is
                // blanked instead when the service is stopped and a real title is showing, so a
                // stopped player clears its title rather than showing new text.
                String text = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.ixlerel.dev2092.app97370.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev2092.app97370.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; an error without a message leaves the
                // title as it was.
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass started each time the cache service connects. It walks the playlist and
     * brings each track's cache record in line with the files on disk, the cache setting and what
     * the audio service is playing. It reads the activity's playlist and service fields from its
     * worker thread and returns whether any record changed, so onPostExecute knows to redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true whenever a record is changed in a way the list should show.
            boolean changed = false;

            // With no playlist or no cache service there is nothing to reconcile and the result is
            // false.
            if (playlist != null && audioCacheService != null) {
                // Both settings are read once and apply to every track of this pass.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoQueueDownloads = CacheSettings.isRetryEnabled();

                if (audioService != null) {
                    // Playback marks only apply when the service holds this playlist; otherwise
                    // each item is compared with AudioItem.empty() instead of the service's
                    // current item.
                    final boolean playlistActive = playlist.hasSameId(audioService.getPlaylist());
                    final AudioItem playingTrack = playlistActive
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked before each item so cancel(true) from onStop ends the walk
                        // without finishing the playlist.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isPlayingTrack = item.isSameAs(playingTrack);

                            // Only tracks that already have a cache record are reconciled here;
                            // the playing track is marked further down even without one.
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when caching is turned
                                // off or its file is gone; for example, with caching off the flag
                                // is cleared even though the file still exists.
                                if (cacheItem.cached) {
                                    if ((cacheEnabled && isCachedFilePresent(cacheItem.fileName)) == false) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record that is not yet flagged is flagged when
                                    // caching is on and the file exists, and otherwise falls back
                                    // to NONE; both outcomes count as a change.
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state used below is read from the same record object fetched
                                // at the start of this item.
                                final CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are restarted only when the retry setting is on
                                // and the track is cacheable and not a live stream; this does not
                                // set changed, as the cache service updates the record itself.
                                if (autoQueueDownloads &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.streamType.isLiveStream()) {
                                        audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked PLAYING or STREAMING for a track the
                                    // service is no longer playing, or while the service holds
                                    // another playlist, is set to STOPPED.
                                    if (!playlistActive || isPlayingTrack == false) {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The record of the track now playing mirrors the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; any other service
                            // state leaves the record alone.
                            if (playlistActive && isPlayingTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService
                                                .setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService
                                                .setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only file presence and the cache setting are
                    // reconciled; playback marks are left untouched.
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;

                            if (audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if ((cacheEnabled && isCachedFilePresent(cacheItem.fileName)) == false) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed as AsyncTask's result type; onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task cancelled in onStop never touches the list, even if its result arrives
            // afterwards.
            if (isCancelled()) {
                return;
            }

            // The list is redrawn only when at least one record changed during the pass.
            if (result && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the PlaylistManager's results for requests made by loadPlaylist, expandPlaylist and
     * savePlaylist, and installs the resulting playlist into this screen and, when allowed, into
     * the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // PLAYLIST_LOADED: the manager's current playlist replaces this screen's, gets the
            // stored repeat and shuffle modes, is pushed to the service, redrawn and saved back.
            if ("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service takes the playlist only when it exists and holds either no playlist
                // or one with the same id as this screen's old playlist. Since && binds tighter
                // than ||, a service playing another playlist keeps it; for example, with the
                // service on playlist B and this screen on A, the loaded A is not pushed.
                boolean serviceTakesPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    serviceTakesPlaylist = false;
                }
                // getRepeatMode and getShuffleMode read the stored preferences first, so the
                // loaded file's own modes are replaced by the user's last choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager
                                .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // reconfigureService may move the new playlist's cursor to the service's
                    // current track before handing it over, and leaves the service alone when it
                    // holds a playlist with another id.
                    reconfigureService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The playlist, now carrying the reapplied modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        // audioService cannot be null here, because serviceTakesPlaylist is false
                        // whenever it is null.
                        audioService.setPlaylist(playlist);
                        // The retry count restarts at zero for the newly installed playlist.
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blinker, so a service already paused on
                    // this playlist restarts it here.
                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that no playlist was loaded, this falls back to
                // expanding it from the resource arrays, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // PLAYLIST_EXPANDED installs the new playlist like PLAYLIST_LOADED, but it neither
                // saves it (the expand request already asked for a save) nor refreshes the
                // playback controls.
                boolean serviceTakesPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    serviceTakesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager
                                .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconfigureService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshSpin();
            }
            else if ("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // ERROR carries a PlaylistStatus constant name, and valueOf throws on any other
                // text. Only ERROR_EXPANDING has an effect: it stops the spinner started by
                // expandPlaylist.
                final String statusStr = intent
                        .getStringExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app97370.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlerel.dev2092.app97370.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // -------------------------------------------------------------------------
    // Package properties.
    // -------------------------------------------------------------------------

    int appIcon = -1;

    // -------------------------------------------------------------------------
    // Protected properties and constants.
    // -------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in onPause and on refresh, and to scroll back to it
     * in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    // -------------------------------------------------------------------------
    // Private properties and constants.
    // -------------------------------------------------------------------------

    private static final String SETTINGS_NAME = "com.ixlerel.dev2092.app97370.AudioActivity";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate;
     * STATE_PENDING_TRACK_INFO holds a parcelable AudioItem, and the others hold strings, booleans
     * or the scroll offset.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST= "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Toolbar swatch color, painted onto the music controls container when a swatch is supplied.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing; compared with
     * the "no track" string to decide whether to overwrite the title, and saved in the instance
     * state bundle.
     */
    private String statusText;

    /**
     * Play and pause share one slot: setPlayPauseVisible shows exactly one of them when both
     * exist.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Null until the first service connection and set back to null in onDestroy; the code below
     * checks it before each use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. It is
     * consumed once, by whichever of onServiceConnected or refreshList first sees both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no index is set, playback starts at track 0; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Whether the refresh menu item is kept; it is true exactly when the playlist comes from the
     * manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Null when the refresh item was removed or the menu is not built yet; startRefreshSpin then
     * records the request in refreshPending.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * A spin asked for before the menu existed; onCreateOptionsMenu starts it once the item
     * exists, and it survives recreation through the bundle.
     */
    private boolean refreshPending;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Flags that decide which context menu entries are offered and acted on; all start as true.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;

    /**
     * Both colors are overwritten by applyThemeColors, called at the end of onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean timeBlinkVisible = false;
    private TextView trackTitleView;

    /**
     * Created with the activity on the UI thread, so runnables posted to it run there; used to
     * defer dialog changes in onPrepareDialog and showTrackInfo.
     */
    private final Handler handler =  new Handler();
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the cache connection arrives and cleared by onStop's unbind or by a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheListener cacheListener;
    private Playlist playlist;

    /**
     * The reconcile pass of the current cache connection; cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The running track info lookup (stream metadata, asset or local file); cancelling the
     * progress dialog or destroying the activity cancels it.
     */
    private PlaylistLoadTask infoTask;
    /**
     * URL compared by isDifferentFromLastBad; volatile so that a write made on another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    String trackInfoArtist, trackInfoAlbum, trackInfoShoutcast;
    String trackInfoDescription, trackInfoTitle, trackInfoYear;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and it is restored after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured when saving state and applied after the
     * description is filled in.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up for dialog 3; a non-null value after recreation means a
     * lookup was underway.
     */
    AudioItem pendingItem;

    /**
     * Cleared in onStop; refreshPlaybackUi looks it up again on every call.
     */
    private SeekBar seekBar;

    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, with the track
     * index beside it; -1 in both means nothing is waiting.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * serviceBound is set once connected; serviceBinding is set when bindService is called and
     * cleared only in onStop. onStart skips binding while either is set, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The service is reached through the binder's reference; the checks below allow for a
            // null result.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null
                    && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }
            // When the service has no tracks it takes this playlist without continuing playback.
            // When it already holds a playlist with the same id, this screen adopts the service's
            // object, so cursor and shuffle order match what is playing. A playlist with a
            // different id is left in the service.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setContinuePlayback(false);
                }
                else {
                    if (playlist.hasSameId(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Auto-play runs only after the playlists are synced; an explicit index wins over
                // a pending start from track 0, and both are consumed.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn now that the service can also supply the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The service's current file is set before this screen's cache records are merged in
            // from CACHE_NAME.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_NAME);
            // The adapter shows download states from the cache service; if no adapter exists yet,
            // refreshList hands the service over when it creates one.
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // Every connection starts a fresh reconcile pass, and onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheListener is cleared along with the flag.
            cacheListener = null;
        }
    };

    // Blinks the current time label while playback is paused.
    private BlinkHandler statusBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Applies the stored visibility and then inverts it, so successive ticks alternate
            // visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = (timeBlinkVisible == false);
            }
        }
    });

    /**
     * Progress ticker: updates the seek bar and time label from the service and reposts itself
     * every 1000 ms only while the service is playing, so after a pause or stop the chain ends
     * after one more tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            final int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the label then shows 0:00.
            if (position == -1) {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    // -------------------------------------------------------------------------
    // Activity lifecycle methods.
    // -------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up before anything else in onCreate so the receivers registered in onStart can use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean loadRunning = false;
        boolean showingInfo = false;

        setToolbarTitle(R.string.Audioplayer_1578575652_91181d9aa0_64d5cacf00_activity_title);

        // Inflate the media control stub. Assign listeners to buttons.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub becomes the music_controls layout; setInflatedId(View.NO_ID) lets the inflated
        // root keep its own id, which onToolbarSwatchReady looks up as R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisible toggles them; the other
        // buttons are only wired up.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all report to onClick, which tells them apart by view
        // id.
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Setup the list.

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since recyclerView is used here and later without
        // a null check.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app icon has not been resolved yet.
        if (appIcon == -1) {
            appIcon = AppIcons.getIconId(this);
        }
        
        // Restores track info, flags and the status text after recreation; a restored pending
        // lookup counts as showing info, which forces a fresh playlist load further down.
        if (savedInstanceState != null) {
            String savedStatusText;
            showingInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO);
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            savedStatusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored status text is shown at once so the title does not flash the
            // placeholder.
            statusText = savedStatusText;
            if (savedStatusText != null) {
                setTrackTitle(savedStatusText);
            }
            refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Row to play on launch; -1 when the intent does not ask for one.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager job already loading or expanding is not started again; only the flags and the
        // spinner are restored, and its result arrives through playlistReceiver once onStart
        // registers it.
        if (Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager.isLoadingOrExpanding(this)) {
            // A fresh launch works out expandability from the resources; a recreated instance
            // already restored both flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_types,
                        R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager
                    .isExpanding(this))
            {
                startRefreshSpin();
            }

            loadRunning = true;
        }

        // Expandable playlists are loaded by the manager with a maximum age of one day, or 0 when
        // track info was showing or pending; other playlists are built here straight from the four
        // resource arrays and shown at once.
        if (loadRunning == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_types,
                    R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || showingInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audioplayer_1578575652_91181d9aa0_64d5cacf00/playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.loadResources(this,
                        R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_files,
                        R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_titles,
                        R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_descriptions,
                        R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_types);
                // The builder gets the stored modes and this class name, the same settings
                // expandPlaylist uses.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Only the rotation is recorded here; the rest of the display is not used.
            lastRotation = display.getRotation();
        }

        // Apply theme colors that may have been previously set.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item, when enabled, always shows in the toolbar with its own icon, and is
        // removed otherwise. The refresh item is kept only for manager playlists, and a spin
        // requested before the menu existed starts now.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem;
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                // The item exists now, so startRefreshSpin expands it and clears refreshPending.
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad again once delayed ad loading finishes.
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart()
    {
        // Binds the audio and cache services, registers the three local receivers and refreshes
        // the controls; onStop reverses each step.
        super.onStart();

        // Re-read on every start so a preference change is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false)
        {
            // Set before bindService so a second start before the connection arrives does not bind
            // twice.
            serviceBinding = true;
            final Intent startIntent = new Intent(
                    "com.ixlerel.dev2092.app97370.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its START action; cacheBound becomes true only when the
        // connection arrives.
        if (cacheBound == false) {
            bindService(new Intent("com.ixlerel.dev2092.app97370.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter =
                    new IntentFilter("com.ixlerel.dev2092.app97370.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev2092.app97370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev2092.app97370.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev2092.app97370.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev2092.app97370.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.ixlerel.dev2092.app97370.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev2092.app97370.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter =
                    new IntentFilter("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // If the service is not connected yet this shows the "no track" state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        // For manager playlists the last saved manager status decides what to do: EXPANDED expands
        // again, SAVED reloads the file with a one-day maximum age, and any other status does
        // nothing. Ads are refreshed as well.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus plStatus =
                    Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and playlist cursor are written to preferences each time the screen
        // loses focus.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded when the framework keeps a non-configuration instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Remember the title/artist/album dialog info.
        if (pendingItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise no
        // offset is written and onCreate reads back 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // refreshPending is saved so a spin asked for before the menu existed is resumed after
        // recreation.
        outState.putBoolean(STATE_START_PROGRESS, refreshPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStop()
    {
        // Saves a manager playlist unless the manager is already saving or expanding, cancels the
        // reconcile pass, unbinds both services, unregisters the receivers and drops cached views.
        super.onStop();

        if (playlistExpandable && Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager
                .isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // The reconcile pass is cancelled before the cache service is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Only an established cache connection is unbound here.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the views are looked up again after restart; a null title view also lets
        // refreshPlaybackUi take the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Stopping also clears refreshPending, so a pending spin is not carried past this stop.
        stopRefreshSpin();
    }

    @Override
    public void onDestroy()
    {
        // Any running info lookup is cancelled and the pending item dropped; the blinker is
        // stopped so it stops changing the time label.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // -------------------------------------------------------------------------
    // AndromoActivity overrides.
    // -------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the localized activity title.
        return getString(R.string.Audioplayer_1578575652_91181d9aa0_64d5cacf00_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    // -------------------------------------------------------------------------
    // Protected methods.
    // -------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // All views looked up in this class come from the audio_main layout and the music_controls
        // stub inflated into it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        // A swatch of -1 means none was found, so only the icon color is applied; applyThemeColors
        // also treats an icon color of -1 as "resolve from the theme".
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout controlsContainer = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3, the
        // progress dialog, starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        View line;
        View heading;
        TextView text;

        switch (id) {
            case 2:
                // Only filled while track info is meant to be showing and onCreateDialog has
                // inflated its view.
                if (showingTrackInfo && trackInfoView != null) {
                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing or empty title shows the "track has no title" string.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            text.setText(trackInfoTitle);
                        }
                    }

                    // Update the info rows. If empty, hide them.

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // Album, year, stream status and description follow the same rule as the
                    // artist rows: an empty value hides heading, divider and text.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the new description is laid out; ScrollView clamps scrollTo to the
                            // current content height. The offset is only restored when a
                            // description is shown.
                            final ScrollView scroll =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Starts the lookup that suits the item. Live streams fetch stream metadata unless
            // their URL equals lastBadHtml, in which case empty info is shown at once. Assets are
            // read through an AssetFileDescriptor, and anything else goes to LocalInfoTask by URL.
            case 3:
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.streamType.isLiveStream()) {
                        // For example, with lastBadHtml equal to the item URL this is false, and
                        // the dialog opens with TrackInfo.empty() instead of querying the stream.
                        if (isDifferentFromLastBad(requestedItem.url)) {
                            pendingItem = requestedItem;
                            final MetadataTask.AudioLoadListener streamCallback = new Audioplayer_1578575652_91181d9aa0_64d5cacf00_ItemAudioLoadListener(this, requestedItem);
                            final MetadataTask streamTask = new MetadataTask(streamCallback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{requestedItem.url});
                            return;
                        }
                        showTrackInfo(requestedItem, TrackInfo.empty());
                        return;
                    }
                    pendingItem = requestedItem;
                    final TrackInfoCallback trackInfoCallback = new Audioplayer_1578575652_91181d9aa0_64d5cacf00_ItemTrackInfoCallback(this, requestedItem);
                    if (requestedItem.isAsset()) {
                        // It's an asset. Open the AssetFileDescriptor here.
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        infoTask = assetTask;
                        try {
                            final String url = requestedItem.url;
                            // An asset folder is joined with "/": folder "tracks" and URL "a.mp3"
                            // give "tracks/a.mp3"; a null or empty folder uses the URL alone.
                            final String folder = playlist.assetFolder;
                            final String fullPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + url
                                    : url;
                            assetTask.execute(getAssets().openFd(fullPath));
                            return;
                        }
                        catch (IOException ioe) {
                            // If the asset cannot be opened there is no task and no pending item,
                            // and an error runnable is posted to the UI thread.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1578575652_91181d9aa0_64d5cacf00_TrackInfoErrorRunnable(this));
                            }
                            return;
                        }
                    }
                    final LocalInfoTask localTask = new LocalInfoTask(trackInfoCallback);
                    infoTask = localTask;
                    localTask.execute(new String[]{requestedItem.url});
                    return;
                }
                // With nothing to look up, the dialog is removed on a later pass of the message
                // loop, after the current showDialog call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        switch(id) {
            case 2:
                // Inflated each time the dialog is created, and kept in a field so onPrepareDialog
                // and onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog pDialog =
                        new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // creates a new one; a cancel while no task is running does nothing.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Handled items return true; anything not marked handled falls through to the superclass.
    	final int itemId = item.getItemId();
        boolean handled = false;

        // Handle item selection
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        	// Refresh saves the scroll position and asks the manager to rebuild the playlist from
        	// resources, which also starts the spinner.
        	case R.id.refresh:
        		saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat mode items act only when a playlist exists; otherwise they pass to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies the text: "listening to" with its now-playing text
                // (unless that is the placeholder), followed by the current item's URL when it may
                // be shared. Otherwise the playlist's current item is described, and the app label
                // is the last resort.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && false == trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppIcons.getLabel(this, appIcon));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle items change the mode without a toast and are not marked handled, so the
            // superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service's own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled == false) {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes before the
        // menu opens; OFF and any other mode fall back to the "off" entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu sub = shuffleMenuItem.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu sub = repeatMenuItem.getSubMenu();
            if (sub != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each item's id is a playlist index and its group id the action; an id of -1 is not one
        // of these and goes straight to the superclass.
        final int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Group 6 opens the progress dialog, whose preparation starts the info lookup for this
            // item.
            case 6:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(playlistIndex);
                    if (playlistItem != null) {
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // Groups 1 to 3 set ringtone, notification or alarm sound. Without system
                    // write-settings access the user is first sent to the settings screen, and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        startRingtoneRequest(1, playlistIndex);
                    }
                    else {
                        requestWriteSettings(1, playlistIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(2, playlistIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, playlistIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(3, playlistIndex);
                    }
                    else {
                        requestWriteSettings(3, playlistIndex);
                    }
                }
                break;
            case 4:
                // Group 4 shares a description of this row's track, not the playing one, or toasts
                // when there is no playlist or item.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            String nowPlaying = buildNowPlayingText(playlistItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppIcons.getLabel(this, appIcon));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen row.
                playTrackAt(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses only when the row is the service's current track of this same
            // playlist; any other row is ignored.
            case 16:
                if (audioService != null) {
                    boolean isActiveTrack;
                    if (playlist != null) {
                        isActiveTrack = playlist.hasSameId(audioService.getPlaylist());
                        if (isActiveTrack) {
                            isActiveTrack = playlist.isCurrentIndex(playlistIndex);
                        }
                    }
                    else {
                        isActiveTrack = false;
                    }
                    if (isActiveTrack) {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isActiveTrack;
                    if (playlist != null) {
                        isActiveTrack = playlist.hasSameId(audioService.getPlaylist());
                        if (isActiveTrack) {
                            isActiveTrack = playlist.isCurrentIndex(playlistIndex);
                        }
                    }
                    else {
                        isActiveTrack = false;
                    }
                    // Group 17 stops on the same condition as pause, after resetting the retry
                    // count and turning off continued playback.
                    if (isActiveTrack) {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Group 18 rewinds the current track to 0 and sets its cached size to 0; any other
                // row only has its size reset, and then only when the cache service is bound. The
                // list is redrawn if either happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUriAt(playlistIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUriAt(playlistIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 13:
                if (audioCacheService != null && playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(playlistIndex);
                    if (playlistItem != null) {
                        // Group 13 cancels the download of this row's URL through the bound cache
                        // service.
                        audioCacheService.cancelDownload(playlistItem.url);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(playlistIndex);
                    if (playlistItem != null) {
                        // Group 19 deletes the cached file directly when the cache service is
                        // bound, and otherwise sends it a DELETE intent with the URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(playlistItem.url);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.ixlerel.dev2092.app97370.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", playlistItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(playlistIndex);
                    if (playlistItem != null) {
                        // Group 12 downloads only cacheable, non-live tracks, either directly or
                        // through a DOWNLOAD intent that does not play afterwards.
                        if (playlistItem.isCacheable()
                                && playlistItem.streamType.isLiveStream() == false)
                        {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(playlistItem.url);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev2092.app97370.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI",
                                        playlistItem.url);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev2092.app97370.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(playlistIndex);
                    if (playlistItem != null) {
                        // Group 11 downloads the track and then plays it: the cache service
                        // receives a PendingIntent wrapping a PLAY intent for this row, which
                        // carries the playlist id, the manager's action prefix, the title and a
                        // PendingIntent that reloads the playlist file.
                        if (playlistItem.isCacheable()
                                && playlistItem.streamType.isLiveStream() == false) {
                            // Pending intents that differ only in extras count as the same, so
                            // each one gets a fresh request code from IdGenerator to keep them
                            // apart.
                            int requestCode = IdGenerator.nextId();
                            final String title = playlistItem.title;

                            final Intent playIntent = new Intent(
                                    "com.ixlerel.dev2092.app97370.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev2092.app97370.extra.TRACK_INDEX", playlistIndex);
                            playIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYER_TYPE", 0);
                            // Save the playlist id so the audio service can restore it later.
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager.getActionPrefix());
                            if (title != null && title.isEmpty() == false) {
                                playIntent.putExtra("com.ixlerel.dev2092.app97370.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager
                                    .buildLoadIntent(this, PLAYLIST_NAME);

                            final PendingIntent loadPending = PendingIntent.getService(
                                    this, IdGenerator.nextId(), loadIntent, 0);

                            playIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYLIST_LOAD_INTENT",
                                    loadPending);
                            final PendingIntent playPending = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);

                            // A null pending intent means the service cannot be asked to play, so
                            // a toast reports it instead of downloading.
                            if (playPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(
                                            playlistItem.url, false, true, playPending);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.ixlerel.dev2092.app97370.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI",
                                            playlistItem.url);
                                    downloadIntent.putExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY_INTENT",
                                            playPending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // -------------------------------------------------------------------------
    // View.OnClickListener methods.
    // -------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Play hands this screen's playlist to the service and starts the current index, or 0
            // without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startIntent.putExtra("com.ixlerel.dev2092.app97370.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn, and with no
                // playlist a toast appears.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    // A manual next moves the local cursor, as for previous.
                    playlist.next(Playlist.NavigationSource.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // PlaylistAdapter.TrackSelectListener methods.
    // -------------------------------------------------------------------------

    @Override
    public void onTrackSelected(int trackNumber) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (trackNumber < 0) {
            return;
        }

        playTrackAt(trackNumber);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // -------------------------------------------------------------------------
    // PlaylistAdapter.ContextMenuListener methods.
    // -------------------------------------------------------------------------

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as item id and the action as group id, which
        // onContextItemSelected decodes. An invalid position adds nothing, a missing item gets a
        // generic title and no info entry, and the ringtone entry also needs a phone radio.
        AudioItem playlistItem;
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Private methods.
    // -------------------------------------------------------------------------

    private String buildNowPlayingText(AudioItem item) {
        // Builds "listening to" text from title, details and URL. For example, title "T", artist
        // "A", no album and year "Y" give "T (A, Y)", followed by a space and the URL when it may
        // be shared. Without a title the URL alone is used, and with neither the resource is
        // filled with an empty string.
        String contentText = "";
        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    itemText += " (";
                    if (haveArtist) {
                        itemText += artist;
                        if (haveAlbum) {
                            itemText += ", ";
                            itemText += album;
                        }
                        if (haveYear) {
                            itemText += ", ";
                            itemText += year;
                        }
                    }
                    else if (haveAlbum) {
                        itemText += album;
                        if (haveYear) {
                            itemText += ", ";
                            itemText += year;
                        }
                    }
                    else if (haveYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                // The URL is only added when the item says it may be shared.
                if (item.hasShareableUrl()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.url;
                }
                contentText = itemText;
            }
            else {
                String uriText = item.url;
                if (uriText != null && uriText.length() > 0) {
                    contentText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, contentText);
    }

    private void startRingtoneRequest(int requestType, int playlistIndex) {
        // Remembers the request so the permission result or the rationale dialog can finish it.
        // Without storage permission the user either sees the rationale first or is asked
        // directly, with the request type as request code. With permission the sound is set at
        // once and the request cleared.
        pendingPermissionCode = requestType;
        pendingTrackIndex = playlistIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The positive button asks for the permission using the remembered type as request
                // code; the negative button or a cancel drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1578575652_91181d9aa0_64d5cacf00.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // Permission has already been granted.
            switch (requestType) {
                case 1:
                    setSoundForTrack(playlistIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForTrack(playlistIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForTrack(playlistIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed to requestPermissions. An empty grant
        // array, as for an interrupted request, counts as denied, and the pending request is
        // cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; write access is checked again directly. When granted, the
        // saved request goes on through startRingtoneRequest, which then checks storage
        // permission; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    startRingtoneRequest(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettings(int requestType, int playlistIndex) {
        // The request is stored before the dialog opens, so onActivityResult can resume it after
        // the settings screen returns.
        pendingPermissionCode = requestType;
        pendingTrackIndex = playlistIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens this package's page of the system write-settings screen.
                                intent.setData(Uri.parse("package:com.ixlerel.dev2092.app97370"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M apps do not need to ask for write-settings access, so the answer is
        // true.
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? android.provider.Settings.System.canWrite(this)
                : true;
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the button id it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void setPlayPauseVisible(boolean playing) {
        // The pause button only shows when playback belongs to this playlist; for example, while
        // the service plays another playlist the play button shows even if playing is true.
        playing = (playing && isPlaylistActive());
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing == false ? View.VISIBLE : View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing == true ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up the time label; otherwise stops the blinker
     * and leaves the label visible.
     */
    private void stopTimeBlink() {
        if (statusBlinker == null) {
            return;
        }

        if (currentTimeView == null) {
            return;
        }

        statusBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private boolean isCachedFilePresent(String path) {
        // True only when the cache service is bound, the name is non-empty, and the path the
        // service builds from it exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the playlist file if it is no older than maxAgeMillis; the
        // result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent startIntent = new Intent(
                "com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager.class);
        startIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        startIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    private void expandPlaylist() {
        final Intent startIntent = new Intent(
                "com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager.class);
        // The manager's current playlist is set to a builder result carrying name, modes and class
        // name; the track resources are passed as resource ids, and the result is saved after
        // expanding and returns as PLAYLIST_EXPANDED.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audioplayer_1578575652_91181d9aa0_64d5cacf00/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager
                .setCurrentPlaylist(builder.build());
        startIntent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_files);
        startIntent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_titles);
        startIntent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_descriptions);
        startIntent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1578575652_91181d9aa0_64d5cacf00_track_types);
        startIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        startIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(startIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpin();
    }

    private void savePlaylist() {
        final Intent startIntent = new Intent(
                "com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager.class);
        // The SAVE intent carries only the file name; the playlist itself reaches the manager
        // through setCurrentPlaylist.
        startIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with the cache service, which may still be null until
        // the cache connection hands it over; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audioplayer_1578575652_91181d9aa0_64d5cacf00);
            recyclerView.setAdapter(adapter);
            adapter.setCacheService(audioCacheService);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts playback. For example, with the service playing this playlist nothing
        // starts, yet autoPlayTrack is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistActive)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending start the method returns early, leaving the flag as it is.
                if (autoPlayPending == false) {
                    return;
                }
                boolean playlistActive = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistActive)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            // The cursor moves even when the adapter has no item at that index.
            playlist.setCurrentIndex(playlistIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(playlistIndex) : null;
        if (item != null && audioService != null) {
            // The service takes this playlist, resets its retries and turns off continued playback
            // before the play intent names the index.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setContinuePlayback(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(
                    "com.ixlerel.dev2092.app97370.extra.TRACK_INDEX", playlistIndex);
            startService(intent);
            // Clearing the view makes refreshPlaybackUi take the title from the service instead of
            // keeping the old one.
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                // If the service is not bound yet, the play intent doubles as the bind intent and
                // onServiceConnected refreshes the controls later.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the text can be saved
        // and compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop clears the field. Without this playlist in the
        // service, the controls reset to the "no track" state; otherwise duration, position, title
        // and total time come from a prepared service, and the ticker runs while it plays.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlaylistActive() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                final int dur = audioService.getDuration();
                seekBar.setMax(dur);
                // The title is taken from the service only when the view was cleared, no text is
                // set, or the placeholder is showing, so an error or blank title set by a receiver
                // stays.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the seek bar and label show zero.
                if (pos == -1) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                final int totalTime = audioService.getDuration();
                setTotalTime(totalTime == -1 ?
                        "0:00" : TimeFormat.format(totalTime));
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // Replaced on every refresh. Dragging seeks the service only while this playlist is
            // active, while the label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress,
                                              boolean fromUser)
                {
                    // Update the time label while dragging.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    private void restoreListPosition()
    {
        // getPreferences uses this activity's private file, separate from the modes file; a
        // missing "listIndex" scrolls to row 0.
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the repeat and shuffle modes, shared by every instance of
        // this screen.
        return getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    private void saveListPosition()
    {
        int firstPosition;
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible, plus the
            // playlist's playback state and cursor; commit writes synchronously.
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.playbackState.name());
                        final int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference comes first; the playlist, then the service, then OFF are used
        // only when no stored value can be read.
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Shuffle mode is stored under "PLAYLIST_MODE"; a missing key reads as SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The finished task and pending item are dropped at once, so a cancel or recreation no
        // longer acts on them; the dialog work is posted to the UI thread.
        hideProgressIndicator();
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.

                    removeDialog(3);

                    // Fill in and show the track info dialog.

                    String metaStatus = "";
                    // No info, or the TrackInfo.empty() instance itself (compared by reference),
                    // shows only the item title and no stream status.
                    if (info == null
                            || info == TrackInfo.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else {
                        final String newLine = System.getProperty("line.separator");
                        final String trackName = info.getStreamTitle();
                        // A stream title goes on its own paragraph: item title "T" and stream
                        // title "S" give "T", two line breaks, then "S".
                        if (trackName.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine  + trackName;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 reads as offline, any other value as online; listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        metaStatus = getString(
                                info.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online);
                        metaStatus += newLine;
                        metaStatus += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        metaStatus += newLine;
                        metaStatus += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        metaStatus += newLine;
                        metaStatus += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        metaStatus += newLine;
                        metaStatus += getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = metaStatus;
                    // Artist, album and year are emptied so their rows are hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoUi();
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /** Drops the finished lookup, so cancelling the progress dialog no longer acts on it. */
    void hideProgressIndicator() {
        infoTask = null;
    }

    /** Forgets the item whose info was being looked up, so recreation does not look it up again. */
    void resetTrackInfo() {
        pendingItem = null;
    }

    /** Newly filled track info opens scrolled to the top. */
    void updateTrackInfoUi() {
        trackInfoScrollY = 0;
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different; for example, with lastBadHtml "u" the URL "u" gives
        // false and "v" gives true.
        return url != null && url.equals(lastBadHtml) == false;
    }

    private void startRefreshSpin() {
    	// With the refresh item present its action view is expanded; otherwise the request is kept
    	// in refreshPending for onCreateOptionsMenu.
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
        	refreshPending = false;
    	} 
    	else {
    		refreshPending = true;
    	}
    }

    private void stopRefreshSpin() {
    	// refreshPending is cleared whether or not the item exists.
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	refreshPending = false;
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // If unable to determine, do not prevent.
        if (telephonyManager == null) {
            return true;
        }

        // PHONE_TYPE_NONE means the device has no voice radio.
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    private void setSoundForTrack(int playlistIndex, int type) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone radio for ringtones. Each failure shows a toast and stops; otherwise
        // SetRingtoneService receives the item, asset folder and sound type.
        if (isExternalStorageMounted() == false) {
            Toast.makeText(Audioplayer_1578575652_91181d9aa0_64d5cacf00.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        final AudioItem item;
        if (playlist == null) {
            Toast.makeText(Audioplayer_1578575652_91181d9aa0_64d5cacf00.this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(playlistIndex)) {
            item = playlist.getItem(playlistIndex);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(Audioplayer_1578575652_91181d9aa0_64d5cacf00.this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.streamType.isLiveStream()) {
            Toast.makeText(Audioplayer_1578575652_91181d9aa0_64d5cacf00.this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (isCellularPhone() == false && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audioplayer_1578575652_91181d9aa0_64d5cacf00.this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Audioplayer_1578575652_91181d9aa0_64d5cacf00.this,
            SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev2092.app97370.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev2092.app97370.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.ixlerel.dev2092.app97370.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getSoundTypeName(int type) {
        final int resId;
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private void applyThemeColors(int iconColor) {
        // An icon color of -1 takes the text color of the toolbar theme; a theme that cannot be
        // resolved (id 0) keeps the previous activeColor. The secondary color derived from it
        // tints the shuffle and repeat indicators.
        if (iconColor == -1) {
            // Apply the base theme colors to the play, etc. buttons.
            final int themeResId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemeContext(this, themeResId));
            }
        }
        else {
            activeColor = iconColor;
        }
        // inactiveColor defaults to activeColor and only changes when the toolbar theme resolves.
        inactiveColor = activeColor;
        final int colorThemeResId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeContext(this, colorThemeResId), activeColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; otherwise the one shared toast shows the new text.
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String changeMsg) {
        // Applies the mode to the service, the playlist, the indicator and the stored preference;
        // a null or empty message skips the toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        // Show toast if applicable.
        if (changeMsg != null && changeMsg.length() > 0) {
            showToast(changeMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatControl = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            // OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon, and ALL_TRACKS the
            // repeat icon in the active color.
            switch (repeatMode) {
                case OFF:
                    repeatControl.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatControl.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatControl.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatControl.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String changeMsg) {
        // Switching to SHUFFLE reshuffles this screen's playlist. The service's playlist is
        // reshuffled only when its order differs from this screen's or there is none here; when
        // both are the same object it is shuffled just once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (playlist == null);
                if (needsShuffle == false) {
                    needsShuffle = (servicePlaylist.hasSameOrderAs(playlist) == false);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored under "PLAYLIST_MODE", which getStoredShuffleMode reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // Show toast if applicable.
        if (changeMsg != null && changeMsg.length() > 0) {
            showToast(changeMsg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleControl = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; other modes reset to
            // the shuffle icon, dimmed.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleControl.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleControl.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void reconfigureService(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service, keeping the service's current track when possible. If
        // the service holds a different playlist object with another id than newPlaylist, nothing
        // is changed.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist svcList = audioService.getPlaylist();
        if (svcList != null) {
            Playlist.checkState();
            // When the service's playlist is not the same as this screen's current one, the cursor
            // of newPlaylist is moved to the track the service is actually playing.
            if (svcList.isSame(playlist) == false) {
                if (svcList.hasSameId(newPlaylist) == false) {
                    return;
                }
                // The service may have an active track that isn't the current one of its
                // playlist. If so, look that track up in the new playlist.

                int index = svcList.getCurrentIndex();
                // If the service's cursor is -1 or points at a different item than the one
                // playing, the playing item is searched in newPlaylist, first as an item and then
                // by URL. For example, a playing track found only by URL at row 4 makes the index
                // 4; a track not found leaves it at -1, and the cursor stays as it was.
                if (index == -1
                        || AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem()) == false) {
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        index = newPlaylist.indexOf(serviceItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(serviceItem.url);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes over the service's playback state.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    private boolean isPlaylistActive() {
        // True only when service and playlist both exist and the service holds a playlist with
        // this one's id; most control and receiver logic depends on it.
        return audioService != null
            && playlist != null
            && playlist.hasSameId(audioService.getPlaylist());
    }
}
