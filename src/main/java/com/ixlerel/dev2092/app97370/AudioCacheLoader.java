package com.ixlerel.dev2092.app97370;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name, then sends one local broadcast with the starting intent's
 * extras: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;
    private volatile DownloadTask cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling lets a load still running on the worker thread stop early.
        final DownloadTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            final AudioCacheMap cacheMap = new AudioCacheMap();
            final DownloadTask task = new CancelSignal();
            cacheTask = task;
            try {
                cacheMap.load(this, filename, task);
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, cacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cacheTask = null;
        }

        final Intent in = new Intent("com.ixlerel.dev2092.app97370.AudioCacheLoader.broadcast." + result);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            in.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(in);
    }
}
