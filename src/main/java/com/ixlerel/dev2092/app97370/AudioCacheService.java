/*
 * Keeps an in-memory map of cached audio items keyed by URL, one map per cache file name, with
 * every map held in a static registry that outlives any single service instance. Reading, writing
 * and downloading are handed to other services (AudioCacheLoader, AudioCacheSaver, FileDownloader,
 * AudioCacheUpdater), and their results come back as local broadcasts caught by four inner
 * receivers that onCreate registers and onDestroy removes. Each outcome is announced again as the
 * service's own local broadcast. Item state changes pass through statusChangeListener, which
 * stamps lastChangeTime so that hasChanged can compare it with lastSaveTime and decide whether a
 * save is due. Downloads run the service in the foreground and are counted in activeDownloads;
 * when the count drops to zero, the service saves if anything changed and leaves the foreground.
 * onCreate must run before any other method, because every broadcast goes through
 * localBroadcastManager, which is set there.
 */
package com.ixlerel.dev2092.app97370;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for saving, loading, downloading and deleting cached audio files.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * The same id is used by startForeground and by the progress notify call, so each progress
     * update replaces the foreground notification rather than adding a second one.
     */
    private static final int ACTIVE_DOWNLOAD_FOREGROUND_NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Size argument passed to every AudioCacheMap this service builds, and also returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Registry of maps by cache file name, shared by every instance because it is static; it stays
     * null until the first registerCacheMap call creates it as a ConcurrentHashMap.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every broadcast helper dereferences it without a check, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file whose map is cacheMap; while it is "" no file has been selected, and
     * setCurrentFile takes that as the cue to merge the in-memory map instead of saving it.
     */
    private String currentFileName = "";

    // queue filename to be loaded after the current filename currently being saved has been saved
    private String queuedFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the save in flight; startSaving drops a second request for the same name, and the
     * saver receiver only reacts to broadcasts carrying this name, clearing it afterwards.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight; loadFile drops repeats of it, and the loader receiver
     * clears it once that load reports a result. Merge loads started by loadAndMerge do not set
     * it.
     */
    private String loadingFileName;

    /**
     * Number of downloads holding the service in the foreground: showForeground adds one per
     * started download, each finishing broadcast takes one off, and the value is clamped so it
     * never goes below zero.
     */
    private int activeDownloads;

    /**
     * Millisecond wall-clock stamps compared by hasChanged; lastChangeTime moves on every item
     * state change and after each load or merge.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    // When the save now running started; it becomes lastSaveTime once that save succeeds.
    private long saveStartTime;

    /**
     * URLs whose download was started here or reported as downloading; the set is created lazily
     * and reset to null whenever it becomes empty, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Extra listener that receives every status change after the STATUS_CHANGE broadcast, but only
     * while it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Given to every map the service builds or adopts, it turns a map's deletion result into
     * either a DELETED broadcast or an ERROR broadcast that carries a readable message.
     */
    private AudioCacheMap.CacheListener deleteCallback = new AudioCacheMap.CacheListener() {
        @Override
        public void onDeleted(String url, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
            } else {
                // The message is built from a string resource with the file path inserted, so the
                // receiver of the ERROR broadcast can show it as it is.
                final String error = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(url, error);
            }
        }
    };

    /**
     * Map used before any cache file is selected; onCreate replaces it when it is null or the
     * shared EMPTY instance.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * Attached as statusListener to whichever map is current, so every item state change in that
     * map passes through here.
     */
    private StatusListener statusChangeListener = new StatusListener() {

        @Override
        public void onStatusChanged(String url, CacheItem.CacheState state) {
            // Stamping before broadcasting means hasChanged already reports true when a listener
            // reacts to this change, and any later save or downloads ending will write it out.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name, so receivers must turn it back with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.ixlerel.dev2092.app97370.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev2092.app97370.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (null != statusListener) {
                statusListener.onStatusChanged(url, state);
            }
        }
    };

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Increments on every call, even when the service is already in the foreground, so each
     * started download must be matched by exactly one decrement in a receiver before
     * stopForeground runs.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(ACTIVE_DOWNLOAD_FOREGROUND_NOTIFICATION_ID, notification);
    }

    /**
     * An empty or null name is ignored; a null map removes the entry, and any other map replaces
     * the entry for that name. For example, registering "a" twice keeps only the second map.
     */
    static public void registerCacheMap(String filename, AudioCacheMap map) {
        if (null == filename || 0 == filename.length()) {
            return;
        }

        if (null == cacheMaps) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (null != cacheMaps) {
            if (null != map) {
                cacheMaps.put(filename, map);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, when nothing has ever been registered, or when the name has
     * no entry; callers use null to mean the file has not been loaded yet.
     */
    static public AudioCacheMap getCacheMap(String filename) {
        if (null == filename || 0 == filename.length()) {
            return null;
        }

        if (null == cacheMaps) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Records in the private "AudioCacheService" preferences that this cache file is gone;
     * loadAndMerge reads the same "notfound_" key and skips any later merge of it. apply writes
     * the value in the background, so the call does not block.
     */
    private static void markNotFound(Context context, String filename) {
        if (null == filename || 0 == filename.length()) {
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null == prefs) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        if (null == editor) {
            return;
        }

        final String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for the named file; the intent carries only the name, so the map is
     * registered under that name first.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (null == filename || 0 == filename.length()) {
            return;
        }

        if (null == map) {
            return;
        }

        // A repeat request for the name already being saved is dropped. A different name
        // overwrites savingFileName, so the saver's result for the earlier name no longer matches
        // and is ignored.
        if (filename.equals(savingFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(filename, map);

        intent.putExtra("com.ixlerel.dev2092.app97370.extra.FILENAME", filename);

        savingFileName = filename;
        // Taken just before the saver starts; when the SAVED broadcast arrives it becomes
        // lastSaveTime, so changes made during the save still count as unsaved.
        saveStartTime = System.currentTimeMillis();

        // ContextCompat picks startForegroundService on Android O and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map for filename current. If none is registered yet, a fresh empty map is
     * registered and the loader is asked to fill it; the LOADED broadcast for the current name
     * then calls this again with merge true, and this time it finds a registered map. An existing
     * map is rebound to this service's listeners and, when merge is true, takes in the previous
     * current map.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);

        if (null == map) {
            // no map already exists for this filename yet, so initialize current cache
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            cacheMap.statusListener = statusChangeListener;

            // Registered before loadFile, so a later getCacheMap for this name already returns
            // this map while the load is still running.
            registerCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            // use existing map found

            map.deleteListener = deleteCallback;
            map.statusListener = statusChangeListener;

            // Merging only happens when both maps exist and are different objects; the old current
            // map is the source and the registered map receives its items.
            if (merge) {
                if (null != cacheMap && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }

            cacheMap = map;
        }

        // Set in both branches after cacheMap, so currentFileName and cacheMap always change
        // together here.
        currentFileName = filename;
    }

    /**
     * Saves under currentFileName; if no file is selected, that name is "" and startSaving returns
     * without doing anything.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String url, String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", url);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change stamped at 1000 and a save that started at 900 leave lastSaveTime at 900,
     * so 1000 > 900 and the cache still counts as changed.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the foreground notification and every progress update, so content
     * text and progress persist from one use to the next until they are set again. The
     * "audio_cache" channel is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever name is given; the name only decides the file and
     * registry entry it is written under.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The set ignores a URL that is already in it, so reporting the same download twice leaves a
     * single entry.
     */
    private void addPendingDownload(String url) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Starts AudioCacheLoader for the named file and records the name so repeats are dropped until
     * the loader receiver clears it. If the name matches queuedFileName, the queue is emptied
     * because that load is now running.
     */
    final void loadFile(String filename) {
        if (null == filename || 0 == filename.length()) {
            return;
        }

        if (filename.equals(loadingFileName)) {
            return;
        }

        final Intent newIntent = new Intent(this, AudioCacheLoader.class);
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(newIntent);

        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    @Override
    public final void setItemSize(String uri, int sizeInBytes) {
        // cacheMap is null only after onDestroy, and then item updates are silently dropped.
        if (null == cacheMap) {
            return;
        }

        cacheMap.setItemSize(uri, sizeInBytes);
    }

    @Override
    public final void setItemSizeAndState(final String uri, final int sizeInBytes, final CacheItem.CacheState state) {
        if (null == cacheMap) {
            return;
        }

        cacheMap.setItemSizeAndState(uri, sizeInBytes, state);
    }

    @Override
    public final void setItemState(String uri, CacheItem.CacheState state) {
        if (null == cacheMap) {
            return;
        }

        cacheMap.setItemState(uri, state);
    }

    final void broadcastDownloaded(String url, String destFilePath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", url);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH", destFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (null == cacheMap) {
            return;
        }

        cacheMap.setItemFlag(uri, flag);
    }

    /**
     * Same as downloadWithOptions with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean downloadFile(String url) {
        return downloadWithOptions(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a new
     * download was started. Returns false when there is no map, the URL is empty, or CacheSettings
     * forbids downloading.
     */
    public final boolean downloadWithOptions(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked before the null and empty checks; isPending itself returns false for a null URL.
        if (isPending(url)) {
            return true;
        }

        if (null == cacheMap) {
            return false;
        }

        if (null == url || url.length() == 0) {
            return false;
        }

        // A cached entry whose file is still on disk is reported as READY without downloading,
        // unless overwrite is set. If the file has vanished, the code falls through and downloads
        // it again.
        if (!overwrite && cacheMap.isCached(url)) {
            final String currentPath = cacheMap.getFilePath(url);
            final boolean fileExists = new File(currentPath).exists();
            if (fileExists) {
                // item already available in the cache
                cacheMap.setItemState(url, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(url, currentPath);
                return true;
            }
        }

        // Checked after the cache lookup, so files already cached are still served while
        // downloading is not allowed.
        if (!CacheSettings.canDownload()) {
            return false;
        }

        // need to download it, either because it doesn't exist in cache,
        // or it should be overwritten
        // or because the file is no longer at the specified path
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());

        // Setting QUEUED runs statusChangeListener, which stamps lastChangeTime and broadcasts
        // STATUS_CHANGE.
        cacheMap.setItemState(url, CacheItem.CacheState.QUEUED);
        final String cacheDirectory = cacheMap.getCacheDirectory();
        // mkdirs creates any missing parent folders, and its result is ignored when the directory
        // already exists.
        new File(cacheDirectory).mkdirs();
        // The temp path is stored on the item, while TO_PATH tells the downloader the item's final
        // file path.
        final String tempPath = cacheMap.createTempPath(url);
        cacheMap.setTempPath(url, tempPath);
        final Intent newIntent = new Intent(this, FileDownloader.class);
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", url);
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH", cacheMap.getFilePath(url));
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.ACCEPT_HEADER", "audio/*");
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY", autoplay);
        // The FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME on the downloader's
        // broadcasts with currentFileName to tell whether a download still belongs to the current
        // cache file.
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.AUDIO_CACHE_FILENAME", currentFileName);
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoplayIntent) {
            newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.OVERWRITE", overwrite);
        // text/html is listed as a MIME type the downloader must not accept.
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        newIntent.putStringArrayListExtra("com.ixlerel.dev2092.app97370.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(newIntent);

        // Added after the downloader is started; a second call for the same URL then returns true
        // at the first check without starting another download.
        addPendingDownload(url);

        return true;
    }

    /**
     * Returns "" when there is no current map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        return (null == cacheMap) ? "" : cacheMap.getCacheDirectory();
    }

    final void broadcastDeleted(final String url, final String deletedFilePath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", url);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH", deletedFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when there is no message or URL to report.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a merge load of another cache file into the current one, unless that file is the
     * current one or was flagged as not found. The name must not be null, because length() is
     * called on it first.
     */
    @Override
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (null != prefs) {
                    final String key = "notfound_" + filename;
                    notFound = prefs.getBoolean(key, false);
                }
            }

            if (!notFound && !filename.equals(currentFileName)) {
                final Intent newIntent = new Intent(this, AudioCacheLoader.class);
                newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.FILENAME", filename);
                // MERGE_AND_DELETE sends the loader's result to the merge branch of
                // AudioCacheLoaderReceiver instead of the normal load path.
                newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.MERGE_AND_DELETE", true);
                startService(newIntent);
            }
        }
    }

    final void broadcastErrorMessage(String url, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches to another cache file; the name must not be null. Example: with "a" current,
     * setCurrentFile("b") registers and saves the "a" map, then selects "b" without merging. With
     * no file selected yet, the in-memory map is kept for merging instead. If cacheMap is null,
     * the code goes straight to selecting without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (null != cacheMap) {
            // Selecting the file that is already current does nothing, so it triggers no save and
            // no reload.
            if (filename.equals(currentFileName)) {
                return;
            }

            if (null != currentFileName && currentFileName.length() > 0) {
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            } else {
                // current filename is empty -> don't save

                // no current file selected so far
                // -> merging with any current in-memory cache needed
                selectCache(filename, true);
                return;
            }
        }

        selectCache(filename, false);
    }

    /**
     * False when the set is null or the URL is null; otherwise a plain membership test.
     */
    final boolean isPending(String url) {
        return null != pendingDownloads && null != url && pendingDownloads.contains(url);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The item's state changes later,
     * when FileDownloader answers with a CANCELLED broadcast.
     */
    @Override
    public final void cancelDownload(String url) {
        if (null == cacheMap || null == url || 0 == url.length()) {
            return;
        }

        final CacheItem.CacheState state = cacheMap.getItemState(url);

        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }

        // The CANCEL action is sent to FileDownloader together with the URL, a timestamp and the
        // current cache file name.
        final Intent newIntent = new Intent("com.ixlerel.dev2092.app97370.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", url);
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.TIMESTAMP", System.currentTimeMillis());
        newIntent.putExtra("com.ixlerel.dev2092.app97370.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(newIntent);
    }

    /**
     * Returns false when there is no map, the URL is empty, downloading is forbidden, or the URL
     * is not cached. Otherwise it returns true at once, even though deleting the file happens
     * later, and a failure is then reported only by broadcast.
     */
    public final boolean deleteCachedFile(final String url) {
        if (null == cacheMap || null == url || 0 == url.length()) {
            return false;
        }

        if (!CacheSettings.canDownload()) {
            return false;
        }

        if (!cacheMap.isCached(url)) {
            return false;
        }

        final String pathToDelete = cacheMap.getFilePath(url);
        // An empty stored path skips deletion entirely, yet the method still returns true.
        if (null != pathToDelete && pathToDelete.length() > 0) {
            if (new File(pathToDelete).exists()) {
                // The callback may come after onDestroy has cleared cacheMap.
                final AudioCacheMap map = cacheMap;
                final AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        if (deleted) {
                            // After a successful delete the item is kept, but its flag is cleared
                            // and its state reset to READY.
                            map.setItemFlag(url, false);
                            map.setItemState(url, CacheItem.CacheState.READY);
                            broadcastDeleted(url, pathToDelete);
                        } else {
                            final String error = getString(R.string.unable_to_delete_file, pathToDelete);
                            broadcastErrorMessage(url, error);
                        }
                    }
                });
                // The file is deleted off the calling thread, and onDeleted reports the result
                // back to this service.
                deleter.execute(pathToDelete);
            } else {
                // the file is already gone, only the cache entry needs resetting
                cacheMap.setItemFlag(url, false);
                cacheMap.setItemState(url, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Without a map, CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getCacheItem(String uri) {
        return null != cacheMap ? cacheMap.getCacheItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return null != cacheMap && cacheMap.hasItem(uri);
    }

    public final boolean isCached(String uri) {
        return null != cacheMap && cacheMap.isCached(uri);
    }

    public final String getFilePath(String uri) {
        if (null != cacheMap) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * The absolute path of a cache item's stored file path. A relative one is taken from the cache
     * directory; an empty one gives "".
     */
    public final String getCacheFilePath(String storedPath) {
        if (null == storedPath || 0 == storedPath.length()) {
            return "";
        }
        final File file = new File(storedPath);
        // Example: a stored path "a.mp3" with cache directory "/files/audio_cache" gives
        // "/files/audio_cache/a.mp3", while "/x/a.mp3" is returned unchanged.
        return file.isAbsolute() ? file.getAbsolutePath() : new File(getCacheDirectory(), storedPath).getAbsolutePath();
    }

    public final String getTempPath(String uri) {
        if (null != cacheMap) {
            return cacheMap.getTempPath(uri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app97370.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Order matters: the broadcast manager is set first because the later steps rely on it, the
     * notification channel exists before any download notification, and each receiver is
     * registered only once thanks to the null guards.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A static setter, so every AudioCacheMap uses the audio_cache folder inside the app's
        // private files directory.
        AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio_cache"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence name = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps these download notifications off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is swapped out, so this service never writes into it.
        if (null == cacheMap || AudioCacheMap.EMPTY == cacheMap) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }

        cacheMap.statusListener = statusChangeListener;

        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app97370.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the saver receiver clears any saving name left from an earlier
                // instance, whose result could never reach this receiver.
                savingFileName = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app97370.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app97370.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev2092.app97370.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so no late broadcast reaches a service being torn down.
     * savingFileName is cleared before saveIfChanged, so the final save is not dropped as a
     * duplicate, although its result broadcast then finds no receiver.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (null != cacheMap) {
            // The map stays reachable through the static registry, so its listeners are detached
            // to stop it calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With cacheMap null, the forwarding methods return early and the getters fall back to
        // empty values.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action: START only makes sure the service exists, SAVE_CACHE and
     * LOAD_CACHE fall back to the current file name, DOWNLOAD and DELETE pass their extras on, and
     * any other action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.ixlerel.dev2092.app97370.AudioCache.action.START")) {
            // starting only needs the service to be created
        } else if (action.equals("com.ixlerel.dev2092.app97370.AudioCache.action.SAVE_CACHE")) {
            // save the given cache, or the current one if none is given
            String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
            // When no name is given and no file is current, filename stays empty and startSaving
            // ignores it.
            if ((null == filename || 0 == filename.length())
                    && null != currentFileName && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev2092.app97370.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev2092.app97370.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
            if ((null == filename || 0 == filename.length())
                    && null != currentFileName && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            loadFile(filename);
        } else if (action.equals("com.ixlerel.dev2092.app97370.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.ixlerel.dev2092.app97370.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev2092.app97370.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY_INTENT");
            downloadWithOptions(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev2092.app97370.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Handles the outcome of a save started by startSaving. Broadcasts for any name other than
     * savingFileName are ignored. Every matching outcome clears savingFileName and then starts the
     * queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev2092.app97370.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save is stamped with its start, so a change made while the save was
                    // running still counts as unsaved in hasChanged.
                    lastSaveTime = saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev2092.app97370.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev2092.app97370.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev2092.app97370.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A save error is reported as the generic ERROR broadcast, with no file name
                    // or message.
                    broadcastError();
                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for both plain loads and merge loads, telling them apart by the
     * MERGE_AND_DELETE extra. Every action other than LOADED is handled first and returns early.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev2092.app97370.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                if ("com.ixlerel.dev2092.app97370.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev2092.app97370.extra.MERGE_AND_DELETE", false);
                    // A missing file during a merge is flagged so that loadAndMerge never tries it
                    // again. A missing file during a plain load is reported as an error, but only
                    // for the load that is running.
                    if (mergeAndDelete) {
                        markNotFound(AudioCacheService.this, filename);
                    } else {
                        if (filename != null && filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                    return;
                } else if ("com.ixlerel.dev2092.app97370.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                } else if ("com.ixlerel.dev2092.app97370.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev2092.app97370.extra.MERGE_AND_DELETE", false);
                    // Errors during a merge load are dropped, so the current cache simply stays as
                    // it was.
                    if (mergeAndDelete) {
                        // ignore errors
                    } else {
                        if (filename != null && filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }

                return;
            }

            String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
            if (null == filename || 0 == filename.length()) {
                return;
            }

            boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev2092.app97370.extra.MERGE_AND_DELETE", false);

            // Example: with "main" current and "old" merged, the "old" map takes in the items of
            // "main", becomes cacheMap and is registered as "main". The "old" file is then
            // deleted, flagged as not found and removed from the registry. Stamping lastChangeTime
            // means the merged items get saved under "main".
            if (mergeAndDelete) {
                if (filename.length() > 0) {
                    if (!filename.equals(currentFileName)) {
                        // Nothing happens if the loader left no map registered under this name.
                        AudioCacheMap mapToMergeFrom = getCacheMap(filename);
                        if (null != mapToMergeFrom) {
                            mapToMergeFrom.deleteListener = deleteCallback;
                            mapToMergeFrom.statusListener = statusChangeListener;

                            if (mapToMergeFrom != cacheMap) {
                                if (null != cacheMap) {
                                    mapToMergeFrom.mergeFrom(cacheMap);
                                }
                            }

                            cacheMap = mapToMergeFrom;
                            registerCacheMap(currentFileName, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where openFileOutput writes.
                            File fileToDelete = getFileStreamPath(filename);
                            String pathToDelete = fileToDelete.getAbsolutePath();

                            if (fileToDelete.exists()) {
                                final AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                        // nothing to do once the merged file is deleted
                                    }
                                });
                                deleter.execute(pathToDelete);
                            }

                            markNotFound(AudioCacheService.this, filename);
                            if (null != cacheMaps) {
                                cacheMaps.remove(filename);
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                }

                return;
            }

            // A plain load result is applied only if the file is still current. If the user has
            // switched files in the meantime, the loaded map stays registered but is not selected.
            if (filename.equals(currentFileName)) {
                // selectCache now finds whatever map is registered under this name and merges the
                // in-memory map into it when it is a different object.
                selectCache(filename, true);

                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
                // Stamped so that the loaded and merged content counts as changed and is saved
                // later.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFileName = "";
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads that belong to a cache file other than the
     * current one. Each outcome for a pending URL removes it from the pending set and releases one
     * foreground slot; only SAVED also sends a DOWNLOADED broadcast and can trigger autoplay.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev2092.app97370.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.KEY");
                if (null == url || 0 == url.length()) {
                    return;
                }
                final String toFilePath = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.PATH");
                final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY", false);
                // The autoplay intent is sent before any bookkeeping, and a target that is no
                // longer available is silently ignored.
                if (autoplay) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY_INTENT");
                    if (null != pendingIntent) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // the autoplay target is no longer available
                        }
                    }
                }

                // Decrementing only for URLs that are still pending means a second result for the
                // same URL cannot release the foreground slot twice.
                if (isPending(url)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, toFilePath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // When the last download ends, a changed cache is saved before the
                        // notification is removed.
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(url, toFilePath);
                }
            } else if ("com.ixlerel.dev2092.app97370.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.KEY");
                if (null == url || 0 == url.length()) {
                    return;
                }
                if (isPending(url)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev2092.app97370.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.KEY");
                if (null == url || 0 == url.length()) {
                    return;
                }
                if (isPending(url)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader broadcasts. isCurrent is true when the download was started for the
     * current cache file. Events for other files are still applied when the current map happens to
     * hold the same URL, and finished downloads for other files are also passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = null != filename && filename.equals(currentFileName);

            if ("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // set state of the item according to the intent argument
                final String url = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI");
                if (null == url || 0 == url.length()) {
                    return;
                }

                if (!isCurrent) {
                    // A download for another cache file that the current map does not know about
                    // is ignored.
                    if (!cacheMap.hasItem(url)) {
                        return;
                    }
                }

                final String destFilePath = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH");
                cacheMap.setItemState(url, CacheItem.CacheState.DOWNLOADING);
                // The URL is added to the pending set even if this instance did not start it, so
                // its later result still releases a foreground slot.
                addPendingDownload(url);
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.ixlerel.dev2092.app97370.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI", url);
                downloadingIntent.putExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH", destFilePath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // set state of the item according to the intent argument
                final String url = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI");
                if (null == url || 0 == url.length()) {
                    return;
                }

                // Downloads for the current file always release a foreground slot; for others, the
                // slot is released only when the URL was pending.
                boolean decrementActiveDownloads = isCurrent;

                if (isCurrent || cacheMap.hasItem(url)) {
                    final String destFilePath = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH");
                    // The flag and the DOWNLOADED state are set together, and each setter call
                    // reaches statusChangeListener.
                    cacheMap.setItemFlag(url, true);
                    cacheMap.setItemState(url, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app97370.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is no longer available
                            }
                        }
                    }

                    // The pending check must come before the removal below, because it reads the
                    // same set.
                    if (!decrementActiveDownloads) {
                        decrementActiveDownloads = isPending(url);
                    }

                    if (null != pendingDownloads) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(url, destFilePath);

                    if (decrementActiveDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For another cache file, all downloader extras are forwarded to AudioCacheUpdater
                // together with that file's name, the URL as KEY and the destination PATH, so the
                // download is recorded in that file. AudioCacheUpdaterReceiver receives the
                // result. This also runs when the branch above already updated the current map.
                if (!isCurrent) {
                    final String destPath = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH");
                    if (null != filename && 0 != filename.length()
                            && null != url && 0 != url.length()
                            && null != destPath && 0 != destPath.length()) {

                        // let the updater record the download in the cache file it was started for
                        final Intent updaterIntent = new Intent("com.ixlerel.dev2092.app97370.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (null != intent) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.ixlerel.dev2092.app97370.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.ixlerel.dev2092.app97370.extra.KEY", url);
                        updaterIntent.putExtra("com.ixlerel.dev2092.app97370.extra.PATH", destPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // set/update progress of download according to argument
                final String url = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI");
                if (null == url || 0 == url.length()) {
                    return;
                }

                if (!isCurrent) {
                    if (!cacheMap.hasItem(url)) {
                        return;
                    }
                }

                // Both byte counts default to 0 when the downloader leaves them out.
                final long progress = intent.getLongExtra("com.ixlerel.dev2092.app97370.extra.PROGRESS_BYTES", 0);

                final long totalSize = intent.getLongExtra("com.ixlerel.dev2092.app97370.extra.TOTAL_BYTES", 0);
                String destFilePath = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH");

                // Example: "/files/audio_cache/a.mp3" becomes "a.mp3". A backslash is used only
                // when the path has no slash, and a path with neither is shown whole.
                if (null == destFilePath) {
                    destFilePath = "";
                } else {
                    // show only the file name of the path
                    final int lastSlashIndex = destFilePath.lastIndexOf('/');
                    int actualLastSlashIndex = lastSlashIndex >= 0 ? lastSlashIndex : destFilePath.lastIndexOf('\\');
                    if (actualLastSlashIndex >= 0) {
                        destFilePath = destFilePath.substring(actualLastSlashIndex + 1);
                    }
                }

                // Progress is shown as determinate, scaled as progress out of totalSize, and the
                // builder keeps these values for its next use.
                Notification notification = getNotificationBuilder()
                        .setContentText(destFilePath)
                        .setProgress((int) totalSize, (int) progress, false)
                        .build();

                // Notifying with the foreground id updates the existing foreground notification in
                // place.
                notificationManager.notify(ACTIVE_DOWNLOAD_FOREGROUND_NOTIFICATION_ID, notification);
            } else if ("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI");
                if (null == url || 0 == url.length()) {
                    return;
                }

                if (!isCurrent) {
                    if (!cacheMap.hasItem(url)) {
                        return;
                    }
                }

                // The state is set before the bookkeeping, so listeners see CANCELLED even when no
                // foreground slot is released.
                cacheMap.setItemState(url, CacheItem.CacheState.CANCELLED);

                // Same rule as for DOWNLOADED: the current file or a pending URL releases one
                // slot, and the URL leaves the pending set.
                if (isCurrent || isPending(url)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev2092.app97370.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI");
                if (null == url || 0 == url.length()) {
                    return;
                }

                if (!isCurrent) {
                    if (!cacheMap.hasItem(url)) {
                        return;
                    }
                }

                // The downloader's message is passed on when it has one; otherwise the generic
                // error without a file name is sent.
                cacheMap.setItemState(url, CacheItem.CacheState.ERROR);
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.ERROR_MESSAGE");
                if (null != errorMessage && errorMessage.length() > 0) {
                    broadcastErrorMessage(url, errorMessage);
                } else {
                    broadcastError();
                }

                if (isCurrent || isPending(url)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
