/*
 * Runs as a queued background service that loads a playlist from a file, builds an expanded
 * playlist from the current one plus tracks from string-array resources, and saves a playlist to a
 * file, handling one request at a time. Each step records a status both in the instance and in
 * shared preferences, so static helpers such as isExpanding can check progress from any
 * ContextWrapper, and each outcome is announced through local broadcasts. A loaded or expanded
 * playlist becomes the static current playlist, which EXPAND and SAVE then read, so they need a
 * prior load or setCurrentPlaylist. A CANCEL request is acted on before it is queued: it raises a
 * flag and cancels the active file reader or expander, which the handler checks after each long
 * step.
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

public class Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives each service instance; written by onHandleIntent on the worker thread
    * and read by callers through getCurrentPlaylist.
    */
   static private Playlist currentPlaylist;

   private LocalBroadcastManager broadcastManager;
   /**
    * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
    * nothing in this class clears it once set.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistFile loader;
   /**
    * Mirrors the last value passed to setStatus; broadcasts copy its name into the STATUS extra.
    */
   private volatile PlaylistStatus status;


   public Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager() {
      super("Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager");
      // Only the in-memory value starts as UNKNOWN; the persisted status keeps its old value until
      // the first setStatus.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns the staleness check off, unlike a LOAD intent without the extra, which
    * onHandleIntent gives a one-day limit.
    */
   static Intent buildLoadIntent(Context ctx, String filename) {
      Intent intent = new Intent("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1578575652_91181d9aa0_64d5cacf00_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns a playlist only when the file was read in full and is fresh; in that case it also
    * sets FRESH and notifies AudioService before the caller broadcasts. A read that reports
    * cancellation or failure without throwing returns null and leaves the status at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistFile();
      if(this.loader != null) {
         long startTime;
         try {
            // Taken before the read so the file's age is measured from the start of the request.
            startTime = System.currentTimeMillis();
            this.loader.read(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: a file saved 30 hours before startTime with a one-day limit gives an age
               // above 24 hours, so the result is STALE and null; a saved time later than
               // startTime gives a negative age, also STALE.
               long fileAgeMillisecs = startTime - this.loader.savedTimeMillis;
               // A non-positive maximum age accepts a playlist file of any age.
               if(maxAgeMillisecs > 0L && (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.createPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
         }
      }

      return playlist;
   }

   /**
    * Reads the preferences file that saveStatus writes; a missing key gives UNKNOWN, and a stored
    * name that matches no constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper cw) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = cw.getSharedPreferences("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager", Context.MODE_PRIVATE);
      if(sp != null && sp.contains("STATUS")) {
         status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Every action and broadcast string used in this class starts with this prefix.
    */
   public static String getActionPrefix() {
      return "com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException from the write all end in
    * ERROR_SAVING plus an error broadcast naming the file; only a completed write gives SAVED and
    * PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistFile(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Updates both copies so broadcasts from this instance and readStatus callers report the same
    * step.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences sp = this.getSharedPreferences("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager", Context.MODE_PRIVATE);
      if(sp != null) {
         SharedPreferences.Editor ed = sp.edit();
         if(ed != null) {
            ed.putString(key, status.name());
            // commit writes synchronously, so the new status is stored before the handler goes on
            // to its next step.
            ed.commit();
         }
      }

   }

   /**
    * The STATUS extra tells receivers which step failed; the filename and playlist id extras are
    * added only when given.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper cw) {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw) {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper cw) {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy() {
      // A load or expansion still pending or running is marked cancelled, but the loader is left
      // alone while the status is SAVING.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.action.LOAD".equals(action)) {
            // Set before the filename is checked, so observers see LOADING even for a request that
            // is rejected at once.
            this.setStatus(PlaylistStatus.LOADING);
            String loadFilename = intent.getStringExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day; buildLoadIntent always sends 0, which
            // accepts any age.
            long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(loadFilename == null || "".equals(loadFilename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(loadFilename, null);
               return;
            }

            Playlist loadedPlaylist = this.loadPlaylist(loadFilename, maxAgeMillisecs);
            // A cancel raised before or during the read makes the outcome CANCELLED_LOADING and
            // discards any playlist that was read.
            if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(loadFilename, null);
               return;
            }

            if(loadedPlaylist != null) {
               if(loadedPlaylist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  // Replaced before the broadcast is sent, so a receiver that calls
                  // getCurrentPlaylist sees the new playlist.
                  currentPlaylist = loadedPlaylist;
                  loadedIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", loadFilename);
                  loadedIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                  this.broadcastManager.sendBroadcast(loadedIntent);
               }
            } else {
               Intent bcIntent = new Intent();
               bcIntent.setAction("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               bcIntent.addCategory("android.intent.category.DEFAULT");
               // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the reader
               // reported failure without throwing.
               bcIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.STATUS", this.status.name());
               bcIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME", loadFilename);
               this.broadcastManager.sendBroadcast(bcIntent);
            }
         } else {
            if("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Expansion starts from whatever playlist is current, so without an earlier load or
               // setCurrentPlaylist it ends in ERROR_EXPANDING.
               Playlist sourcePlaylist = currentPlaylist;
               if(sourcePlaylist == null) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
                  return;
               }

               String playlistId = sourcePlaylist.id;
               // The four ids default to 0, which names no resource, so getStringArray below
               // throws Resources.NotFoundException unless the caller supplies all of them.
               int filesResId = intent.getIntExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFilename = intent.getStringExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME");
               // An empty filename turns saving off even if the flag is true; a null filename
               // passes here, but savePlaylist then rejects it with ERROR_SAVING.
               boolean savePlaylistAfterExpanding = "".equals(saveFilename)?false:intent.getBooleanExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourcePlaylist.id);
                  return;
               } else if(sourcePlaylist != null) {
                  Resources res = this.getResources();
                  if(res != null) {
                     // The new playlist keeps the source's id, name and metadata, and its tracks
                     // come from the four resource arrays.
                     this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                     if(this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        this.expander.description = sourcePlaylist.description;
                        this.expander.artwork = sourcePlaylist.artwork;
                        this.expander.author = sourcePlaylist.author;
                        this.expander.category = sourcePlaylist.category;
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }

               // Checked after build because a CANCEL arriving during addTracks cancels this
               // expander; the built playlist is then dropped.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is notified before the current playlist is replaced and the
                  // broadcast is sent.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if(expandedPlaylist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expandedPlaylist;
                     expandedIntent.putExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // Saving runs within the same request, so the status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if(savePlaylistAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, saveFilename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else if("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.action.SAVE".equals(action)) {
               // Saves the current playlist; with none set, savePlaylist ends in ERROR_SAVING.
               this.setStatus(PlaylistStatus.SAVING);
               String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.PlaylistManager.extra.FILENAME");
               this.savePlaylist(currentPlaylist, filename);
            } else if("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.action.CANCEL".equals(action)) {
               // Cancelling is handled in onStartCommand.
            }

         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    * earlier request is still inside onHandleIntent. The CANCEL intent is still passed to super,
    * which queues it, and it then reaches the empty CANCEL branch in onHandleIntent.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.ixlerel.dev2092.app97370.Audioplayer_1578575652_91181d9aa0_64d5cacf00.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Ending the service triggers onDestroy, which cancels any pending or running work
            // again.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
