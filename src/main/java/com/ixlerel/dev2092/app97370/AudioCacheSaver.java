/*
 * Writes, on a worker thread, the cache map found under the intent's filename extra back to
 * storage. It then reports the result as a local broadcast that copies the request's extras:
 * SAVED, CANCELLED when the save was interrupted, or ERROR when no map is found, the filename is
 * empty or the write throws. onStartCommand runs on the main thread before each intent is queued,
 * and a CANCEL action there signals the running save through the volatile cacheTask field, which
 * onDestroy also cancels.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * The updater service creates a channel with the same id, so both services post into one
     * low-importance channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    /**
     * Set on the worker thread and cancelled from the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile DownloadTask cacheTask;
    /**
     * True only while startForeground is in effect, which happens only on Android O and later.
     */
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // Cancelling here signals a save still running on the worker; once save returns, the
        // worker finds the flag set and broadcasts CANCELLED.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same extra is both the key for the cache map lookup and the file name the map is
        // saved under.
        String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        boolean commandProcessed = false;

        if (cacheMap != null) {
            // A missing map or an empty filename skips the save, leaving commandProcessed false so
            // ERROR is sent.
            if (filename != null && filename.length() > 0) {
                // The worker keeps its own reference, since onDestroy clears the field.
                final DownloadTask task = new CancelSignal();
                cacheTask = task;
                try {
                    cacheMap.save(this, filename, task);

                    Intent in;
                    // When save returns, the task's flag decides between the CANCELLED and SAVED
                    // broadcasts.
                    if (task.isCancelled()) {
                        in = new Intent();
                        in.setAction("com.ixlerel.dev2092.app97370.AudioCacheSaver.broadcast.CANCELLED");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            in.putExtras(intent.getExtras());
                        }
                        broadcaster.sendBroadcast(in);
                    } else {
                        in = new Intent();
                        in.setAction("com.ixlerel.dev2092.app97370.AudioCacheSaver.broadcast.SAVED");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            in.putExtras(intent.getExtras());
                        }
                        broadcaster.sendBroadcast(in);
                    }
                    // Reached only after a broadcast; an IOException skips it, so the ERROR block
                    // below still runs.
                    commandProcessed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!commandProcessed) {
            Intent in = new Intent();
            in.setAction("com.ixlerel.dev2092.app97370.AudioCacheSaver.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null) {
                in.putExtras(intent.getExtras());
            }
            broadcaster.sendBroadcast(in);
        }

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
            // CANCEL acts here on the main thread, since the worker is busy with the running save.
            if (action != null && action.equals("com.ixlerel.dev2092.app97370.AudioCacheSaver.action.CANCEL")) {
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
}
