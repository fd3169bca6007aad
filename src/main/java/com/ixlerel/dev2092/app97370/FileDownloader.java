package com.ixlerel.dev2092.app97370;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Intents are handled one at a time on a worker thread. onStartCommand runs on the main thread, so
 * a CANCEL arrives while a download is running. That is why the shared fields are volatile.
 */
public class FileDownloader extends IntentService {
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    volatile DownloadProgressListener progressListener;
    private volatile boolean cancelled;
    // Set once a cancel request for the running download has been answered with CANCELLED.
    private volatile boolean cancelAnswered;
    // Cancel requests for downloads still queued: url to the cancel's timestamp.
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand when it arrived.
        if (("com.ixlerel.dev2092.app97370" + ".FileDownloader.action.CANCEL").equals(intent.getAction()))
            return;
        cancelled = false;
        cancelAnswered = false;

        // Gather parameters
        fromUri = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev2092.app97370.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev2092.app97370.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev2092.app97370.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev2092.app97370.extra.OVERWRITE", true);

        // Check parameters
        if (fromUri != null && toPath != null) {
            // A cancel that came while this download was queued applies by the same timestamp rule
            // as one for a running download.
            Long cancelTimestamp = queuedCancels.remove(fromUri);
            if (cancelTimestamp != null && cancelMatches(cancelTimestamp, timestamp)) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes priority, even when downloadFile returned a file. A null result
            // means an error was already broadcast, and a cancel request was already answered.
            if (cancelled) {
                if (!cancelAnswered)
                    broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent originalIntent) {

        // Check parameters
        if (fromUri == null || toPath == null)
            return null;

        // Initialize return value
        File returnValue = null;

        // Determine filename
        File toFile = new File(toPath);
        // When the target is a directory, the file name is guessed from the URL.
        if (toFile.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename != null)
                toFile = new File(toFile, guessedFilename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        // Return if file already exists and overwrite is false
        if (!overwrite && toFile.exists())
            return toFile;

        // Acquire a lock on the Wifi radio
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
        if (wifiLock != null) {
            // With no reference counting, one release frees the lock however many times it was
            // acquired.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            }
            catch (UnsupportedOperationException e) {
                // If acquiring fails, the download still proceeds without the lock.
                e.printStackTrace();
            }
        }

        try {
            // Send broadcast for starting download
            broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);

            // Do the work
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // The listener is kept in a field so cancel requests and onDestroy can flag it
            // mid-transfer.
            DownloadUtil.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            // Reached only if download returned without an IOException. Otherwise null is
            // returned.
            returnValue = toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // isHeld guards against the case where acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return returnValue;
    }

    final class DownloadProgressListener implements DownloadUtil.Callback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * For example, 100 MB gives 5 MB and 10 MB gives 2 MB. An unset total of 0 also gives 2
         * MB, and 160 MB or more gives 8 MB.
         */
        @Override
        public final int getBufferSize() {
            // Use 5% of total file size or 2MB, whichever is larger, up to 8MB
            return (int) Math.min(Math.max((long) (0.05 * (double) totalBytes), 2 * 1024 * 1024), 8 * 1024 * 1024);
        }

        /**
         * Every cancel check doubles as a progress broadcast. None are sent once cancelled.
         */
        @Override
        public final boolean isCancelled(long progressBytes) {
            // Send a progress update
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);

            // Return cancelled var
            return cancelled;
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        // Create the broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.FileDownloader.broadcast" + ".DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add all the extras from the original intent
        if (originalIntent != null && originalIntent.getExtras() != null) {
            // Original extras are copied first so the keys set below override them. A TO_PATH that
            // named a directory is replaced by the resolved file path.
            intent.putExtras(originalIntent.getExtras());
        }

        // Add download data
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.TO_PATH", toPath);

        // Send it
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(
            String fromUri,
            long progressBytes,
            long totalBytes,
            Intent originalIntent) {

        // Create the broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.FileDownloader.broadcast" + ".PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add all the extras from the original intent
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Add progress data
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.TOTAL_BYTES", totalBytes);

        // Send it
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        // Create the broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.FileDownloader.broadcast" + ".DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add all the extras from the original intent
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Add download data
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.TO_PATH", toPath);

        // Send it
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        // Create the broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.FileDownloader.broadcast" + ".CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add all the extras from the original intent
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Add download data
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.FROM_URI", fromUri);

        // Send it
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        // Create the broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app97370.FileDownloader.broadcast" + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add all the extras from the original intent
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Add error data
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app97370" + ".extra.ERROR_MESSAGE", errorMessage);

        // Send it
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev2092.app97370" + ".FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app97370" + ".extra.FROM_URI");
                    long ts = intent.getLongExtra("com.ixlerel.dev2092.app97370" + ".extra.TIMESTAMP", 0);
                    boolean tsMatch = cancelMatches(ts, this.timestamp);
                    // A missing FROM_URI cancels whatever is running. An empty one never matches
                    // anything.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && tsMatch)) {
                        cancelAnswered = true;
                        cancelled = true;
                        // The listener's own flag is what stops the transfer, at its next
                        // isCancelled check.
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        // The broadcast reports the running download's URI, not the one sent in
                        // the cancel request. Downloads still queued go on.
                        broadcastCancelled(this.fromUri, intent);
                    } else if (fromUri.length() > 0) {
                        queuedCancels.put(fromUri, ts);
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel is ignored only when both timestamps are non-zero and the cancel is older than the
     * download. For example, download 2000 and cancel 1500 is ignored, while a cancel with 0 always
     * matches.
     */
    private static boolean cancelMatches(long cancelTimestamp, long downloadTimestamp) {
        return !(cancelTimestamp != 0 && downloadTimestamp != 0 && cancelTimestamp < downloadTimestamp);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is set before any intent is handled, because every broadcast depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running transfer at its next progress check.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }
}
