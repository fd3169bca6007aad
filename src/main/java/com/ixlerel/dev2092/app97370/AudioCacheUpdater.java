/*
 * Records on a worker thread that one item of a stored cache map has been downloaded to a given
 * path. For a SET_DOWNLOADED intent with non-empty cache file name, key and path extras, it loads
 * the stored map, or starts an empty one when the file is absent, marks that key downloaded at
 * that path, and writes the map back. Results go out as local broadcasts carrying the request's
 * extras: SAVED, CANCELLED when the load or save was interrupted, or ERROR on a missing extra or
 * I/O failure. onStartCommand, on the main thread, signals the current task for a CANCEL action
 * through the volatile cacheTask field.
 */
package com.ixlerel.dev2092.app97370;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    /**
     * Holds the load task, then the save task; written on the worker and cancelled from the main
     * thread, hence volatile.
     */
    private volatile DownloadTask cacheTask;
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mgr.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals whichever phase is running, so the worker broadcasts CANCELLED when its load or
        // save returns.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The label lets the cancel and I/O-error paths leave the whole branch with break,
            // skipping the abort check so no second ERROR follows.
            handleAction:
            if ("com.ixlerel.dev2092.app97370.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // Gathers failures of the extra checks and of the save, so one ERROR broadcast
                // goes out at the end.
                boolean abort = false;
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.AUDIO_CACHE_FILENAME");
                // The extras are checked in order and each must be non-empty; for example a
                // missing KEY sets abort, nothing is read or written, and only ERROR is sent.
                if (filename == null || filename.length() <= 0) {
                    abort = true;
                } else {
                    String key = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.KEY");
                    if (key == null || key.length() <= 0) {
                        abort = true;
                    } else {
                        String audioFilePath = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.PATH");
                        if (audioFilePath == null || audioFilePath.length() <= 0) {
                            abort = true;
                        } else {
                            // Open or create cache map.
                            AudioCacheMap cacheMap = new AudioCacheMap();

                            // Load the existing cache map, if it exists. The worker keeps its own
                            // reference, since onDestroy clears the field.
                            DownloadTask task = new CancelSignal();
                            cacheTask = task;
                            try {
                                // Loading first means the map written back still holds the entries
                                // read from the file, not just this key; FileNotFoundException
                                // must be caught before IOException because it is its subclass.
                                cacheMap.load(this, filename, task);
                                // A cancelled load skips the update and the save and answers
                                // CANCELLED.
                                if (!task.isCancelled()) {
                                    cacheTask = null;
                                } else {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    break handleAction;
                                }
                            } catch (FileNotFoundException e) { // file doesn't exist
                                // Nothing to load; continue with the new map.
                            } catch (IOException e) {
                                // Any other read failure sends ERROR at once; the break then skips
                                // the abort check so it is not sent twice.
                                e.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                break handleAction;
                            }

                            // Update the appropriate map entry with the downloaded state and path.
                            cacheMap.setPath(key, audioFilePath);
                            cacheMap.setItemFlag(key, true);
                            cacheMap.setItemState(key, CacheItem.CacheState.DOWNLOADED);

                            if (filename != null && filename.length() > 0) {

                                // Write the map data to the filesystem.
                                task = new CancelSignal();
                                cacheTask = task;
                                try {
                                    cacheMap.save(this, filename, task);

                                    // A cancelled save answers CANCELLED and leaves through the
                                    // label, bypassing the abort check.
                                    if (task.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handleAction;
                                    } else {
                                        cacheTask = null;
                                        // Success: SAVED, with the request's extras so receivers
                                        // can match it to their request.
                                        Intent in = new Intent();
                                        in.setAction("com.ixlerel.dev2092.app97370.AudioCacheUpdater.broadcast.SAVED");
                                        in.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            in.putExtras(intent.getExtras());
                                        }
                                        broadcaster.sendBroadcast(in);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed write sets abort, so the check below sends ERROR.
                                    abort = true;
                                }
                            }
                        }
                    }
                }
                if (abort) {
                    broadcastError(intent);
                }
            } else if ("com.ixlerel.dev2092.app97370.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
        // Drops the notification after each intent, CANCEL and unknown actions included; the flag
        // skips the call when the service never went foreground.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On Android O and later, every non-null intent, CANCEL included, promotes the service
            // to the foreground before it is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // Cancel must act here on the main thread because the worker is blocked in the current
            // load or save; it signals that task and drops the notification at once.
            if (action != null && action.equals("com.ixlerel.dev2092.app97370.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopForeground(true);
                isForeground = false;
            }
        }
        // The base class queues the intent, a CANCEL included, for onHandleIntent, and stops the
        // service once every queued intent is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the originator's extras into the CANCELLED broadcast so receivers can tell which
     * request ended.
     */
    private void broadcastCancelled(Intent originator) {
        Intent in = new Intent();
        in.setAction("com.ixlerel.dev2092.app97370.AudioCacheUpdater.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        if (originator != null) {
            in.putExtras(originator.getExtras());
        }
        broadcaster.sendBroadcast(in);
    }

    /**
     * Same as broadcastCancelled but with the ERROR action, and extras are copied only when the
     * originator has any.
     */
    private void broadcastError(Intent originator) {
        Intent in = new Intent();
        in.setAction("com.ixlerel.dev2092.app97370.AudioCacheUpdater.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        if (originator != null && originator.getExtras() != null) {
            in.putExtras(originator.getExtras());
        }
        broadcaster.sendBroadcast(in);
    }
}
