/*
 * Shows one audio playlist with transport controls and keeps it in step with a bound AudioService
 * that plays it and an AudioCacheService that tracks downloaded copies. The playlist is either
 * built directly from resource arrays or, when expandable, loaded and expanded by the
 * PlaylistManager service, whose shared playlist arrives through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes this, so service fields and cached views are dependable only between those calls. Shuffle
 * and repeat modes persist in preferences that win over any playlist's own modes. Ringtone
 * requests pass a write-settings check, then a storage permission check, carried across the
 * asynchronous steps in two pending fields.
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
import android.content.res.AssetFileDescriptor;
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
 * Receives clicks from the transport buttons, plus the track selection and context menu callbacks
 * of PlaylistAdapter; refreshAdapter hands this activity to the adapter constructor three times.
 */
public class Audioplayer_1578574172_2b7edf3f25_f1ce63552e extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs: showing DIALOG_TRACK_INFO displays fetched details, while
     * showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start the fetch behind a progress
     * spinner.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set in onCreate and dereferenced without a null check by the service connections, receivers
     * and click handlers, so those callbacks rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to requestPermissions and kept in pendingRequestCode; requestStoragePermissionForSet
     * and onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * File name the PlaylistManager service is told to load from, save to and save into after
     * expanding; the load intent attached to download-and-play requests uses it too.
     */
    private static final String PLAYLIST_FILES = "Audioplayer_1578574172_2b7edf3f25_f1ce63552e_playlist.json";

    /**
     * Name given to the playlist expander both when onCreate builds the list directly and in
     * startExpandPlaylist, so both paths produce a playlist under the same name.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1578574172_2b7edf3f25_f1ce63552e/playlist_0";

    /**
     * Swatch colour from onToolbarSwatchReady, also painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether a
     * newer title may overwrite it, and kept across recreation under StatusText.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between the cache connection callback and the unbind in onStop, so onStart does not
     * bind the cache service twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Reconciliation pass started each time the cache service connects; onStop cancels it before
     * unbinding.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheListener pendingItem;

    /**
     * Stores the ringtone request in the pending fields, then asks for the write-settings
     * permission through a dialog. OK opens the system screen for this package with request code
     * 50, and onActivityResult resumes at requestStoragePermissionForSet once writing is allowed.
     * The other button or a cancel clears the pending fields, which ends the chain.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );
                                // The package URI opens the write-settings page of this app rather
                                // than the list of all apps.
                                intent.setData(
                                        Uri.parse("package:com.ixlerel.dev2092.app97370")
                                );
                                // Code 50 is the value onActivityResult matches to resume the
                                // request.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // -1 in both fields marks that no request is pending;
                                // onActivityResult tests both before resuming.
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone chain. Without storage permission it shows a rationale dialog or
     * requests directly, and the answer comes back to onRequestPermissionsResult, which reads the
     * track index from pendingRequestIndex. With permission already granted it sets the sound at
     * once and clears the pending fields, since no asynchronous answer will follow.
     */
    private void requestStoragePermissionForSet(
            final int requestCode, final int index) {

        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage permission is not granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field when the button is clicked; it was set
                                        // to requestCode at the top of the method.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted
            switch (requestCode) {
                // An unknown code sets nothing but still reaches the clearing below.
                case REQUEST_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Hold the request code and track index while a ringtone request is in flight; -1 in both
     * means none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Default until onStart reads the stored player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use in showToast and then reused, so a new message replaces the text of the
     * one toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyToolbarColors replaces them at the end of onCreate and again from
     * onToolbarSwatchReady, and the shuffle and repeat indicators are tinted with them.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * audioServiceBound is set by the connection callback; bindRequested is set before
     * bindService, so onStart does not issue a second bind while the first is still connecting.
     * onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches, all true here; they decide which context menu entries
     * onCreateTrackContextMenu adds and whether the share menu item becomes a toolbar action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * True while the track info dialog should be visible; cleared by its OK and cancel handlers,
     * restored after recreation, and required by onPrepareDialog before it fills the views.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live scroll view,
     * updateTrackInfoUi resets it to 0 for new info, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; onPrepareDialog hides the heading, divider and text of any
     * row whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled into saved state, and a restored value
     * makes onCreate request the playlist load with a max age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task; cancelled by the progress dialog's cancel handler and by onDestroy, and
     * dropped by hideProgressIndicator once a result arrives.
     */
    PlaylistLoadTask trackInfoTask;
    /**
     * Compared by hasNewHtml: a live stream whose url equals this value gets no metadata fetch and
     * shows empty info instead. Survives recreation under the LastBad7Html key; volatile, so a
     * write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Root of the info dialog layout, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Refresh item whose action view is expanded to show progress; null before the menu exists or
     * when needRefreshAction caused the item to be removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was asked for before refreshMenuItem existed; onCreateOptionsMenu then
     * starts it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist the PlaylistManager has to expand; drives the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Playlist on screen. onServiceConnected may replace it with the service's own instance and
     * PlaylistManagerReceiver with the manager's shared one, so the activity and the service can
     * hold the same object.
     */
    private Playlist playlist;

    /**
     * -1 until onCreate resolves it; its label is the share text fallback when no track text
     * exists.
     */
    int appIcon = -1;

    /**
     * Track index from the AutoPlayTrack extra, -1 when absent. Whichever of onServiceConnected
     * and refreshAdapter first finds both playlist and service present consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and autoPlayTrack is -1, the first track is played once playlist and service are
     * both present.
     */
    private boolean pendingAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedConfig;

    /**
     * Visibility the blink runnable applies next to the current-time view; it flips on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * through it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation at creation time, read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Looked up again in updateProgressControls and resetProgress, and set to null in onStop so
     * the next start finds it anew.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds share text for an item as the listening_to string around a label. With a title,
     * album, artist and year follow in brackets in that order, separated by commas: title Song, no
     * album, artist Band, year 1999 gives "Song (Band, 1999)". A shareable url is appended after a
     * space. Without a title the url alone is used, and a null item gives an empty label inside
     * the format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackName = title;
                // The bracket opens only when at least one of album, artist and year is non-empty,
                // so a title alone stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    //creating track title
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackName += artist;
                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        } else if (hasYear) {
                            trackName += year;
                        }
                    }
                    trackName += ")";
                }

                text = trackName;
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }

            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Answers whether the file behind a cache record exists on disk; a null service or empty name
     * counts as not ready. CacheSyncTask calls it off the UI thread.
     */
    private boolean isCacheFileReady(AudioCacheService cacheService, String fileName) {
        if (cacheService == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        final String cacheFile = cacheService.getCacheFilePath(fileName);
        return (new File(cacheFile)).exists();
    }

    /**
     * Saves the list scroll position, playback state and current index whenever the activity
     * leaves the foreground, and ends the retainedConfig window.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        retainedConfig = false;
    }

    /**
     * Writes the track info fields, fetch state and menu flags so onCreate can rebuild them. The
     * scroll offset is read from the live scroll view and written only while the info dialog is
     * shown; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // The key must match the one onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag afterwards.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when a service reference exists and holds a playlist with the same id as the one shown,
     * whatever its playback state. Receivers and controls use it to act only on events about this
     * playlist.
     */
    private boolean isItemPlaying() {
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * False only when telephony reports no phone type; notification and alarm sounds do not depend
     * on it. A missing TelephonyManager counts as able.
     */
    private boolean canSetRingtone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu has not been
     * created yet, it sets startProgressWhenReady so onCreateOptionsMenu does this later.
     */
    private void startRefreshProgress() {
        boolean delay = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    /**
     * Collapses the progress view and cancels any deferred start, so a menu created later shows no
     * progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect, takes the service from the binder, refreshes controls and blinking, then
     * reconciles playlists: a non-empty service playlist with the same id replaces the activity's,
     * keeping the service's order and current track; a missing or empty service playlist receives
     * the activity's. A non-empty playlist with another id is left alone. A pending auto-play then
     * runs and the shuffle and repeat indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceReference.get() can yield null; the checks below cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            updateProgressControls();

            if (audioService != null) {
                if (isItemPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same pair of resets follows the other points where the activity
                        // hands the service its playlist.
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setContinuePlayback(false);
                }

                // An explicit track wins over pendingAutoPlay; both are consumed here so
                // refreshAdapter does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Refresh indicators
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect, points the service at its main data file, merges this activity's own cache data
     * into it, gives the service to the adapter and starts CacheSyncTask to reconcile cache
     * records with the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audioplayer_1578574172_2b7edf3f25_f1ce63552e_cache.dat");

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // A fresh task per connection, since an AsyncTask instance executes only once; onStop
            // cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound false lets the next onStart bind again.
            cacheBound = false;
            pendingItem = null;
        }
    };

    /**
     * Blink tick: toggles the current-time view between visible and invisible while playback is
     * paused; stopBlinking restores it to visible.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Progress poll: copies the service position to the seek bar and time text, then re-posts
     * itself on the seek bar one second later for as long as the service reports playing, so the
     * chain ends by itself once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int secondsPlayed = audioService.getCurrentPosition();
                    if (secondsPlayed != -1) {
                        seekBar.setProgress(secondsPlayed);
                        setTimeCurrent(TimeFormat.format(secondsPlayed));
                    } else {
                        seekBar.setProgress(secondsPlayed);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Turns playback broadcasts from the service into control updates. Every broadcast is ignored
     * unless the service is on the playlist shown here, so playback of another playlist does not
     * change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only react to broadcasts about the playlist shown here
            if (!isItemPlaying()) {
                return;
            }

            if ("com.ixlerel.dev2092.app97370.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                final String stateName = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.STATE");

                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is preparing: its title and the pause button show, and the
                    // position resets to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Playing:
                        updateProgressControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // On stop the title is blanked unless it already is the no_track text, which
                    // is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev2092.app97370.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int seconds = intent.getIntExtra("com.ixlerel.dev2092.app97370.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setTimeCurrent(TimeFormat.format(seconds));
                }
            } else if ("com.ixlerel.dev2092.app97370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a real text is
                // shown only if the screen currently shows no_track; otherwise the title is
                // blanked, matching the Stopped case above.
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);

            } else if (!"com.ixlerel.dev2092.app97370.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev2092.app97370.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches this branch; TRACK_CHANGED is registered for but
                // changes nothing here. The message replaces the title, and a null message leaves
                // it as is.
                final String message = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to PlaylistManager results. A loaded or expanded playlist is taken from the manager's
     * shared slot, given the modes resolved from preferences, handed to the service and shown. A
     * missing saved copy starts an expansion, and an expansion error stops the refresh progress.
     * PLAYLIST_SAVED is registered for in onStart but matches no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentlyActive = true;
                // && binds tighter than ||, so the activity counts as inactive only when there is
                // no service or the service holds a non-null playlist with another id. A service
                // holding this id, or no playlist at all, leaves currentlyActive true.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().hasSameId(playlist)) {
                    currentlyActive = false;
                }
                // Modes are read before the playlist is replaced, because resolving can fall back
                // to the old playlist's modes.
                final Playlist.RepeatMode currentRepeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = resolveShuffleMode();

                final Playlist sharedPlaylist = Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    // use current repeat and shuffle modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // syncServicePlaylist carries the service's current track and playback state
                    // over to the new instance.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // Writes the adopted playlist back through the PlaylistManager.
                    savePlaylist();
                    if (currentlyActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateProgressControls();
                    if (audioService != null) {
                        if (isItemPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is expanded from the resource
                // arrays.
                startExpandPlaylist();

            } else if ("com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for a loaded playlist but without a save here, since
                // startExpandPlaylist already asked the manager to save after expanding. Progress
                // stops even when the shared playlist is null.
                boolean currentlyActive = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().hasSameId(playlist)) {
                    currentlyActive = false;
                }
                final Playlist.RepeatMode currentRepeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = resolveShuffleMode();

                final Playlist sharedPlaylist = Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    // use current repeat and shuffle modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (currentlyActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();

            } else if ("com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a name that is no PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect.
                final String statusName = intent.getStringExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the event name audio_event from the lower-cased activity type.
     */
    private static String trackingAnalyticsEvent() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills contentAdLayout after the base class's own delayed-ad handling.
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability through the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A swatch of -1 leaves the controls background untouched; the title text colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    /**
     * Picks textColor and accentColor and tints the controls. A title colour of -1 means derive
     * the text colour from the toolbar theme; if that attribute does not resolve, textColor keeps
     * its previous value. accentColor starts equal to textColor and becomes the theme's secondary
     * colour derived from it. Play, pause, prev, next and both times get textColor; shuffle and
     * repeat get accentColor until their indicators retint them per mode.
     */
    private void applyToolbarColors(final int titleTextColor) {
        if (titleTextColor == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveResourceId(
                    Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarThemeResId));
            }
        } else {
            this.textColor = titleTextColor;
        }
        accentColor = this.textColor;
        // Resolved again so accentColor comes from the theme even when the caller supplied the
        // title colour.
        final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeResId), this.textColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After returning from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED starts a new expansion and SAVED asks for the saved copy
     * with a one-day MAX_AGE_MILLISECS. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus playlistStatus = Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.readStatus(
                    Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this
            );
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Builds the screen, restores saved state and chooses where the playlist comes from. With the
     * manager idle, an expandable playlist is requested from the manager and any other is built at
     * once from the resource arrays. With the manager busy, only the flags are recomputed for a
     * fresh start and progress shows while it expands; the playlist then arrives by broadcast.
     * Colours are applied last so the inflated controls get tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_activity_title);

        final ImageButton next;
        final ImageButton prev;
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub replaces itself with the inflated layout, so the buttons looked up below come
        // from that layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields, and all of them send clicks to onClick, which branches on
        // the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter content changes do not change its own size, so it
        // skips relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIcon == -1) {
            appIcon = AppIcons.getIconId(this);
        }

        boolean startPlaylistOnLoad = false;
        // A restored info dialog or an unfinished fetch sets startPlaylistOnLoad, which requests
        // the playlist load below with a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            startPlaylistOnLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startPlaylistOnLoad;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                startPlaylistOnLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; consumed once playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // No second load starts while the manager is already loading or expanding.
        if (!Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_types, R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start without a dialog passes DAY_IN_MILLIS, 86,400,000 ms; a
                // recreation with the info dialog open passes 0.
                startPlaylistLoad(
                        !showingTrackInfo && !startPlaylistOnLoad ?
                                DateUtils.DAY_IN_MILLIS :
                                0L
                );
            } else {
                // not expandable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ID;
                expander = expander.loadResources(
                        this, R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_files,
                        R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_titles,
                        R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_descriptions,
                        R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_types
                );

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh instance recomputes the flags; a recreated one keeps the values read
            // from saved state.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_types, R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the text colour from the toolbar theme; a later swatch callback may replace
        // it.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo so recreation does not reopen
     * it. The progress dialog's cancel stops the fetch and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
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
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a fresh one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Delivers a finished fetch for item. The task and item fields are cleared at once; the rest
     * runs on the UI thread through handler, where the progress dialog is removed, the title and
     * stream metadata fields are filled, and showingTrackInfo is set before showDialog, because
     * onPrepareDialog fills views only while that flag is true.
     */
    void loadTrackInfo(final AudioItem item, final TrackInfo info) {
        hideProgressIndicator();
        resetTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metadata = "";
                    // The check is by reference against TrackInfo.empty(), the value
                    // onPrepareDialog passes when a fetch is skipped.
                    if (info != null && info != TrackInfo.empty()) {
                        final String separator = System.getProperty("line.separator"); // line separator
                        // Example: title Radio One with stream title Song X gives "Radio One", a
                        // blank line, then "Song X"; an empty stream title leaves the item title
                        // alone.
                        trackInfoTitle = info.getStreamTitle().length() > 0 ?
                                item.title + separator + separator + info.getStreamTitle() : item.title;
                        // One line each for online status, current and unique listeners, peak,
                        // maximum and bitrate, joined with the system line separator.
                        metadata = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadata;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoUi();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /** Drops the finished fetch, so cancelling the progress dialog no longer acts on it. */
    void hideProgressIndicator() {
        trackInfoTask = null;
    }

    /** Forgets the item whose info was being fetched, so recreation does not fetch it again. */
    void resetTrackInfo() {
        gettingTrackInfo = null;
    }

    /** Newly filled track info opens scrolled to the top. */
    void updateTrackInfoUi() {
        trackInfoScrollY = 0;
    }

    /**
     * Inflates the options menu. Share becomes a toolbar action with an icon or is removed;
     * refresh stays only while needRefreshAction holds, and a progress start deferred because the
     * item did not exist yet runs now. The final call goes to the base class's three-argument
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is stored before startRefreshProgress runs, so it expands now instead of
            // deferring again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fills a managed dialog each time it is shown. For track info, each of artist, album, year,
     * stream metadata and description shows its heading, divider and text only when its string is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog it starts
     * the fetch suited to the item, so every display of that dialog begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                        );
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore last scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout has measured the text;
                                // a ScrollView clamps scrollTo to its content size, which is still
                                // zero before layout. The offset is restored only when a
                                // description exists.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use MetadataTask on the url unless hasNewHtml rejects it, in which case
            // empty info is shown at once. Other items use AssetInfoTask on a bundled file or
            // LocalInfoTask on the url; results come back through the listener passed to each
            // task.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    String trackUrl = item.url;
                    if (hasNewHtml(trackUrl)) {
                        gettingTrackInfo = item;
                        final MetadataTask.AudioLoadListener listener = new Audioplayer_1578574172_2b7edf3f25_f1ce63552e_ItemAudioLoadListener(this, item);

                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(trackUrl);
                    } else {
                        // Empty info shows just the item title and description.
                        loadTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    final TrackInfoCallback listener = new Audioplayer_1578574172_2b7edf3f25_f1ce63552e_ItemTrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.url;
                            String assetFolder = playlist.assetFolder;
                            String trackPath;
                            // Example: asset folder tracks and url a.mp3 open tracks/a.mp3; a null
                            // or empty folder opens a.mp3.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                trackPath = assetFolder + "/" + fileName;
                            } else {
                                trackPath = fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Audioplayer_1578574172_2b7edf3f25_f1ce63552e_TrackInfoErrorRunnable(this));
                            }
                        }

                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(item.url);
                    }
                }
            } else {
                // No item to fetch: the dialog is removed and a toast shown, posted so it runs
                // after the current dialog preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(
                                    Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio entries matching the modes from resolveShuffleMode and resolveRepeatMode;
     * any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            final SubMenu shuffleModes = shuffleSubmenu.getSubMenu();
            if (shuffleModes != null) {
                MenuItem activeItem = shuffleModes.findItem(
                        resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            final SubMenu repeatModes = repeatSubmenu.getSubMenu();
            if (repeatModes != null) {
                int modeItemId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatModes.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. notify true marks the item as handled; shuffle entries leave it
     * false, so the base class also sees them after the mode changes. Repeat entries apply only
     * while a playlist exists. Mode changes are applied after the switch, with no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean notify = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveListState();

                startExpandPlaylist();
                trackingAnalyticsEvent();
                getActivityTitleForAnalytics();
                notify = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()
                    );
                    startService(intent);
                }
                notify = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies its now-playing text, skipped when empty or equal to
                // no_track, plus the current item's shareable url. Otherwise the text is built
                // from the playlist's current item, and an empty result falls back to the app
                // label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppIcons.getLabel(this, appIcon));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                notify = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                notify = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    notify = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    notify = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    notify = true;
                }
                break;
            default:
                break;
        }
        if (shuffleMode != null) {
            setShuffleMode(shuffleMode, null);
        } else if (repeatMode != null) {
            setRepeatMode(repeatMode, null);
        }
        return notify || super.onOptionsItemSelected(item);
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, the chain continues with the storage step; otherwise the pending
     * fields are cleared. Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingRequestIndex != -1) {
                    requestStoragePermissionForSet(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes the storage step: a grant of the first permission sets the sound for
     * pendingRequestIndex with the type matching the request code. The pending fields are cleared
     * after any answer, including codes handed to the base class, so a refusal ends the chain.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Binds the audio service with its START action unless already bound or connecting, binds the
     * cache service unless bound, and registers local receivers for service, ringtone and playlist
     * manager broadcasts. Each receiver is registered only while its field is null, and onStop
     * nulls them, so registration happens once per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.ixlerel.dev2092.app97370.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only in the connection callback, so a bind is issued each start
        // until the first connection arrives.
        if (!cacheBound) {
            bindService(new Intent("com.ixlerel.dev2092.app97370.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev2092.app97370.broadcast.STATE_CHANGED");
            iFilter.addAction("com.ixlerel.dev2092.app97370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.ixlerel.dev2092.app97370.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.ixlerel.dev2092.app97370.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.ixlerel.dev2092.app97370.broadcast.ERROR");

            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev2092.app97370.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.ixlerel.dev2092.app97370.SetRingtoneService.ERROR");

            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.broadcast.ERROR");

            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        updateProgressControls();
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service is missing
     * or on another playlist, everything resets to zero and no_track and the list is redrawn.
     * Otherwise the bar is enabled and, once the service is prepared, its max, position and times
     * come from the service, and the progress poll starts if it is playing.
     */
    private void updateProgressControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isItemPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop or playTrackAt, so in those cases, or
                    // when no title or only no_track is shown, the service's now-playing text
                    // replaces the title.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int secondsPlayed = audioService.getCurrentPosition();
                    String trackTime = "0:00";
                    if (secondsPlayed != -1) {
                        seekBar.setProgress(secondsPlayed);
                        trackTime = TimeFormat.format(secondsPlayed);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(trackTime);
                    int secondsTotal = audioService.getDuration();
                    trackTime = "0:00";
                    // A duration of -1 shows 0:00.
                    if (secondsTotal != -1) {
                        trackTime = TimeFormat.format(secondsTotal);
                    }
                    setTimeTotal(trackTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener per call. A drag by the user seeks only while the service is on
                // this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
                        if (fromUser) {
                            if (audioService == null) {
                                return;
                            }
                            if (isItemPlaying()) {
                                audioService.seekTo(seekPos);
                            }
                            setTimeCurrent(TimeFormat.format(seekPos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = playing && isItemPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so comparisons and saved state see the
     * latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(final String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTimeTotal(final String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Without a looked-up time view the handler is left as is; its tick does nothing until the
     * view exists.
     */
    private void stopBlinking() {
        if (blinkHandler != null) {
            if (timeCurrentView != null) {
                blinkHandler.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds both services, unregisters the receivers and drops cached views. The
     * cache task is cancelled first so its loop stops between items.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again. A bind still waiting for its
        // connection is released too.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch and stops blinking before the base class tears the activity
     * down.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        super.onDestroy();
    }

    /**
     * Applies a shuffle mode to both playlists and stores it as PLAYLIST_MODE, which
     * resolveShuffleMode reads first. The service's list is shuffled only when there is no local
     * playlist or hasSameOrderAs reports a different order from the local one. A message, when
     * given, is shown as a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrderAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any later read.
                editor.commit();
            }
        }

        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with textColor; SEQUENTIAL and any other
     * value reset the shuffle drawable and use accentColor, so the active mode stands out.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color = accentColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores it as REPEAT_MODE for
     * resolveRepeatMode; a message, when given, is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in textColor. The last setColorFilter decides the final
     * tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = textColor;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = textColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is no live stream and, for ringtones only, that the device has a phone type. The first
     * failure shows a toast and stops; otherwise SetRingtoneService receives the item, the
     * playlist's asset folder and the type.
     */
    private void setRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtypeLabel(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    String ringTypeString = getRingtypeLabel(ringtoneType);
                    String toastText = getString(R.string.unable_to_set_live_stream, ringTypeString);
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    return;
                } else if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev2092.app97370.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev2092.app97370.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.ixlerel.dev2092.app97370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes index current in the local playlist, reads the item through the adapter, then hands
     * the playlist to the service and sends a PLAY intent with the index. trackTitleView is
     * cleared so the next control update takes the new title. Without a live binding the same
     * intent is used to bind; otherwise the controls update at once. Nothing is sent without an
     * item or a service.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setContinuePlayback(false);

            final Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this, audioService.getClass()
            );
            intent.putExtra("com.ixlerel.dev2092.app97370.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressControls();
            }
        }
    }

    @Override
    public final void onTrackSelected(final int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        trackingAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlerel.dev2092.app97370.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev2092.app97370.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtypeLabel(int ringtoneType) {
        int labelId = R.string.alarm_sound;
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            labelId = R.string.ringtone;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            labelId = R.string.alarm_sound;
        } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            labelId = R.string.notification_sound;
        } else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Builds the long-press menu for one track. The group id encodes the action and the item id
     * carries the track index, which onContextItemSelected reads back. Group 6 for info appears
     * only for a non-null item, group 1 for ringtone only on a phone-capable device; groups 2, 3
     * and 4 follow their option flags. An invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                if (canSetRingtone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track and goes to the base class.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean notify = true;

        // Groups 1 to 4 and 6 come from onCreateTrackContextMenu; the switch also handles 11 to
        // 19. Example: the alarm entry on track 3 arrives as group 3, id 3, and leads to
        // setRingtoneOrSound(3, TYPE_ALARM) once both permission steps pass.
        final int groupId = item.getGroupId();
        AudioItem audioItem;
        Intent intent;
        switch (groupId) {
            // Without write-settings permission the settings screen comes first; with it, the
            // chain goes straight to the storage check.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForSet(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForSet(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForSet(REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Shares the track's text from buildNowPlayingText, falling back to the app label if
            // empty; a missing playlist or item shows a toast instead.
            case 4:
                if (showShareOption) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppIcons.getLabel(this, appIcon));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the fetch
            // for it.
            case 6:
                //track_info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play a cacheable, non-live track. A PLAY intent for the audio service
            // carries the track index, playlist id, manager prefix, title and a PendingIntent that
            // loads the playlist file; it is itself wrapped in a PendingIntent given to the cache
            // service, directly when bound or through a DOWNLOAD intent otherwise. Fresh
            // IdGenerator request codes keep both from matching an existing PendingIntent with
            // older extras.
            case 11:
                //Download and play track
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() &&
                                !audioItem.streamType.isLiveStream()) {
                            int reqCode = IdGenerator.nextId();
                            String playlistId = playlist != null ? playlist.id : null;
                            String trackTitle = audioItem.title;
                            final Intent serviceIntent = new Intent("com.ixlerel.dev2092.app97370.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.ixlerel.dev2092.app97370.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYLIST_ID", playlistId);
                            }
                            serviceIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.ixlerel.dev2092.app97370.extra.TITLE", trackTitle);
                            }
                            final Intent loadIntent = Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILES
                            );
                            serviceIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this,
                                    IdGenerator.nextId(),
                                    loadIntent, 0
                            ));
                            PendingIntent resultPendingIntent = PendingIntent.getService(this, reqCode, serviceIntent, 0);
                            if (resultPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.url, false, true, resultPendingIntent);
                                } else {
                                    intent = new Intent("com.ixlerel.dev2092.app97370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                    startService(intent);
                                }
                                trackingAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only, with autoplay off; falls back to a DOWNLOAD intent while the cache
            // service is not bound.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() &&
                                !audioItem.streamType.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url);
                            } else {

                                intent = new Intent("com.ixlerel.dev2092.app97370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null &&
                        audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both groups play the track the same way a tap does, through playTrackAt.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                trackingAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service is on this playlist and this track is its current one.
            case 16:
                //Pause
                if (audioService != null &&
                        playlist != null) {
                    boolean isItemPlaying = playlist.hasSameId(audioService.getPlaylist());
                    if (isItemPlaying &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);

                        intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop, under the same condition as pause.
            case 17:
                //Stop
                if (audioService != null &&
                        playlist != null) {
                    boolean isItemPlaying = playlist.hasSameId(audioService.getPlaylist());
                    if (isItemPlaying &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);

                        intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track of this playlist on the service, seeks to the start and sets
            // the cached item size to 0; for any other track only the size is reset, and only with
            // the cache service bound. The list is redrawn when anything changed.
            case 18:
                if (audioService != null &&
                        playlist != null) {
                    boolean isItemPlaying = playlist.hasSameId(audioService.getPlaylist());
                    boolean needNotify = false;
                    if (isItemPlaying &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUriAt(trackIndex), 0);
                        }
                        needNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUriAt(trackIndex), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19:
                //Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {

                            intent = new Intent("com.ixlerel.dev2092.app97370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class.
            default:
                notify = false;
                break;
        }
        return notify || super.onContextItemSelected(item);
    }

    /**
     * Creates the adapter on first use, handing it the cache service, which stays null until the
     * cache connection sets it, or else swaps in the current playlist, then restores the scroll
     * position. With playlist and service present, a pending auto-play starts only when the
     * service is stopped or paused on another playlist, so current playback is not interrupted;
     * the request is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1578574172_2b7edf3f25_f1ce63552e
            ));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isItemPlaying = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isItemPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isItemPlaying = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isItemPlaying)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Stores the first fully visible row, -1 mapped to 0, plus the playlist's state and current
     * index in the activity's private preferences; restoreListScroll reads the row back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }
            editor.putInt("listIndex", first);
            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the per-activity file
     * used by saveListState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev2092.app97370.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. Since readSavedShuffleMode returns SEQUENTIAL by default
     * whenever preferences exist, the playlist, service and SEQUENTIAL fallbacks apply only when
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as resolveShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    /**
     * Asks the PlaylistManager to expand the playlist from the resource arrays. A new playlist
     * with this activity's name, modes and class goes into the manager's shared slot first; the
     * resource ids and file name travel as extras, with SAVE_AFTER_EXPANDING set. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
     */
    private void startExpandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this
        );
        expander.name = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.className = getClass().getName();
        final Playlist playlist = expander.build();
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.setSharedPlaylist(playlist);
        intent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_files
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_titles
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_descriptions
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1578574172_2b7edf3f25_f1ce63552e_track_types
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILES
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file with the given MAX_AGE_MILLISECS;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an
     * expansion.
     */
    private void startPlaylistLoad(final long millisecs) {
        final Intent intent = new Intent(
                "com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.action.LOAD", null,
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this,
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILES
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecs
        );
        startService(intent);
    }

    /**
     * Puts the current playlist into the manager's shared slot, then starts the SAVE action with
     * the playlist file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.action.SAVE", null,
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e.this,
                Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class);
        intent.putExtra(
                "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILES
        );
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the track and state the service is on
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service has a playlist that is not the activity's and has another id than
        // newPlaylist, nothing is handed over. Otherwise the service's current index is kept when
        // its item is the service's current item; if not, the playing item is looked up in
        // newPlaylist by item, then by url. A valid index becomes newPlaylist's current one, and
        // the service's playback state is copied before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.isSame(playlist)) {
                    if (!current.hasSameId(newPlaylist)) {
                        return;
                    }
                    int trackIndex = current.getCurrentIndex();
                    // Example: index 4 whose item matches the playing one stays 4; index -1 with
                    // the playing track at position 6 of the new list gives 6; no match by item or
                    // url gives -1, leaving newPlaylist's index unchanged.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True for a non-null url other than lastBadHtml; a null url counts as nothing to fetch.
     */
    private boolean hasNewHtml(final String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Reconciles the cache records of the playlist's items with cache settings, files on disk and
     * the service's playback, on a background thread, reading the activity's fields through
     * activity. It returns whether any record changed, and onPostExecute then redraws the list
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1578574172_2b7edf3f25_f1ce63552e activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean needNotify = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Per item with a cache record: a cached flag is cleared when caching is off or
                // the file is gone; a DOWNLOADED record becomes cached when caching is on and the
                // file exists, else its state resets to NONE. Example: caching off with a cached
                // record leads to setItemFlag(url, false).
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean cacheRetry = CacheSettings.isRetryEnabled();
                if (activity.audioService != null) {
                    boolean isItemPlaying = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    final AudioItem selectedItem =
                            isItemPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        // Checked per item so cancel(true) from onStop ends the pass between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.url;
                            boolean isSelectedItem = item.isSameAs(selectedItem);
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled ||
                                            !isCacheFileReady(activity.audioCacheService, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled &&
                                            isCacheFileReady(activity.audioCacheService, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With retry enabled, queued downloads of cacheable, non-live
                                // items are restarted; PLAYING or STREAMING records are marked
                                // STOPPED unless they belong to the service's current item on this
                                // playlist.
                                if (cacheRetry &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() &&
                                            !item.streamType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isItemPlaying || !isSelectedItem)) {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
                                    needNotify = true;
                                }
                            }
                            // The service's current item then gets STREAMING, PLAYING or PAUSED
                            // from the live service state; any other state leaves the record
                            // alone.
                            if (isItemPlaying &&
                                    isSelectedItem) {
                                CacheItem.CacheState itemState = null;
                                if (activity.audioService.isPlaying()) {
                                    itemState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                if (itemState != null) {
                                    activity.audioCacheService.setItemState(trackUrl, itemState);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag and DOWNLOADED rules apply; playback
                    // states are left untouched.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.url;
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled ||
                                            !isCacheFileReady(activity.audioCacheService, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled &&
                                            isCacheFileReady(activity.audioCacheService, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
            }
            return needNotify;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a boxed boolean, so the cast holds.
            final Boolean needNotify = (Boolean) result;
            if (!isCancelled() &&
                    needNotify &&
                    activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and plays its current
     * index, 0 without a playlist. Prev and next go through the service when it is on this
     * playlist; otherwise they only move the local cursor and redraw, with no playback. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            // The current index goes out unchanged, including -1 when the playlist has no current
            // track.
            final int index = playlist != null ? playlist.getCurrentIndex() : 0;
            final Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass()
            );
            intent.putExtra("com.ixlerel.dev2092.app97370.extra.TRACK_INDEX", index);
            intent.putExtra("com.ixlerel.dev2092.app97370.extra.PLAYER_TYPE", 0);
            startService(intent);

            trackingAnalyticsEvent();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            final Intent intent = new Intent(
                    audioService.getPauseAction(), null,
                    this, audioService.getClass()
            );
            startService(intent);

        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            final Intent intent = new Intent(
                    audioService.getStopAction(), null,
                    this, audioService.getClass()
            );
            startService(intent);

        } else if (id == R.id.prev) {
            //SKIP_PREVIOUS
            if (isItemPlaying()) {
                final Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass()
                );
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            //SKIP_NEXT
            if (isItemPlaying()) {
                final Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass()
                );
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.next(Playlist.NavigationSource.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            if (resolveShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }

        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = resolveRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single toast gets the text and is shown
     * again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on which; dismissing with the back
     * key goes to cancelListener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
}
