package com.ixlerel.dev2092.app97370;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixlerel.dev2092.app97370.Playlist.PlaylistExpander;
import com.ixlerel.dev2092.app97370.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * The actions LOAD, EXPAND, SAVE and CANCEL can be specified.
 */
public class Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below starts with this prefix, and getActionPrefix returns
	 * it, so changing it renames all of them at once.
	 */
	public static final String ACTION_PREFIX = "com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager.";
	

	// Actions this IntentService can perform
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast actions sent by this service
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extra data sent with intents
	public static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app97370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// One loaded/expanded playlist can be shared among activities
	private static Playlist sharedPlaylist = null;
	
	// Fields used for managing loading and expansion tasks
	private volatile boolean cancelled = false;
	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. A CANCEL must be seen without locking.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	
	// Preferences are used to store last known status of loading or expansion
	static final String PREFS_NAME = "com.ixlerel.dev2092.app97370.Audioplayer_1578574172_2b7edf3f25_f1ce63552e.PlaylistManager";
	/**
	 * Holds a PlaylistStatus constant name; readStatus parses it with valueOf, so only enum names
	 * may be stored here.
	 */
	static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;


	/**
	 * The name is used for the worker thread. Status stays UNKNOWN until the first setStatus, and
	 * only that call persists it.
	 */
	public Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager() {
		super("Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that starts this service to load the given playlist file
	 * regardless of its age.
	 *
	 * @see android.app.IntentService
	 */
	static android.content.Intent createLoadIntent(Context context, String aFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, aFilename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;

	}
	
	/**
	 * Loads a playlist and returns it.
	 * 
	 * @param filename The name of the playlist file to load.
	 * @param maxAgeMilliSecs If the age of the file exceeds this
	 * value when the file is loaded its status will be set to PlaylistStatus.STALE. File's age is
	 * not checked if the given value for this parameter is 0 or negative.
	 * @return the loaded playlist, or null if it is stale or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		try {
			playlistFile = new PlaylistFile();
			if (playlistFile != null) {
				// The age is measured from when the read started. For example, readAt 10000 and
				// savedTimeMillis 4000 give an age of 6000, which is STALE when the limit is 5000. A
				// negative age (a future timestamp) is also STALE whenever a limit is set.
				final long readAt = System.currentTimeMillis();
				playlistFile.read(this, filename);	
				long playlistAge = 0;
				Playlist playlist = null;
				// Status is not changed on this path, so it keeps LOADING as set by the caller,
				// and null is returned.
				if (playlistFile.isCancelled() 
						|| playlistFile.hasFailed()) {
					// loading has been canceled or has failed
				} else {
					playlistAge = readAt - playlistFile.savedTimeMillis;
					if (maxAgeMilliSecs <= 0 
							|| (0 <= playlistAge 
							&& playlistAge <= maxAgeMilliSecs)) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller publishes sharedPlaylist or
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}		
				}
				return playlist;
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, separate from other IO errors; both return
			// null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a constant
				// name.
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * Sets the playlist shared by this service.
	 * @param sharedPlaylist
	 */
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		// It is simpler (and sufficient for now) to have all static
		// references to sharedPlaylist in this class.
		Audioplayer_1578574172_2b7edf3f25_f1ce63552e_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	private void savePlaylist(Playlist aPlaylist, String filename) {
		if (aPlaylist == null
				|| filename == null
				|| "".equals(filename)) {
			// A null or empty playlist or filename ends here with ERROR_SAVING; broadcastError
			// leaves out a null filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is persisted before writing, so onDestroy and isSavingOrExpanding can see a save
		// in progress.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new PlaylistFile(aPlaylist);
		if (playlistFile != null) {
			try {
				playlistFile.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}	catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status of this playlist manager. Also takes care of persisting the
	 * new playlist status.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is written to preferences, so the static readStatus helpers reflect the
		// latest value.
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);		
	}

	private void saveStatus(String name, PlaylistStatus status) {
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString(name, status.name());
	    		// commit writes synchronously, so the value is stored before the next broadcast
	    		// goes out.
	    		editor.commit();
	    	}
	    }
	}
	
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The current status is read at send time, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);	
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they work without a
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy; loads and expansions are.
		if (PlaylistStatus.SAVING != status 
				&& playlistFile != null 
				&& (playlistFile.isRunning()
						|| playlistFile.isPending())) {
			playlistFile.loadState = PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()
					|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}     

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; 0 or negative disables the age
				// check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation takes priority over a loaded playlist, which is then discarded.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// there is no status change
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before broadcasting so receivers can
							// fetch it with getSharedPlaylist.
							sharedPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);	
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
						// the read failed without an exception.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

						if (filename != null) {
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						}

						localBroadcastManager.sendBroadcast(notLoadedIntent);	
					}

				}	// else of if (filename == null

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a previously loaded playlist. The static reference is read once
				// so this run uses one snapshot.
				Playlist oldPlaylist = sharedPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean isSave = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the old playlist so the expanded one
								// keeps its timestamps, version and link.
								playlistExpander.loadedAt = oldPlaylist.loadedAt;
								playlistExpander.lastModified = oldPlaylist.lastModified;
								playlistExpander.version = oldPlaylist.version;
								playlistExpander.channelLink = oldPlaylist.channelLink;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// expanded playlist should be accessed by a getter
						// instead of posted with the broadcast
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; sharedPlaylist is replaced
						// only afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						if (isSave) {
							// Saving starts after the EXPANDED broadcast, moving the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist thisPlaylist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(thisPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches work already
		// in progress. cancelled is never reset, so later expansions in this instance report as
		// cancelled.
		if (intent != null) {
    		final String action = intent.getAction();
    		if (action != null) {
    			if (action.equals(ACTION_CANCEL)) {
    				cancelled = true;
    				if (playlistFile != null) {
    					playlistFile.loadState = PlaylistFile.LoadState.CANCELLED;
    				}
    				if (playlistExpander != null) {
    					playlistExpander.cancel();
    				}
    				stopSelf();
    			}
    		}
    	}

		// Every intent is queued, CANCEL included; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
