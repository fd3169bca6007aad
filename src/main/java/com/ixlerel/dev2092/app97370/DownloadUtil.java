/*
 * One static method runs a download through several checks in turn: the status code must be 2xx,
 * then the MIME type is checked, then the body is copied in a loop that asks the callback before
 * each read whether to stop. Each exit path disconnects.
 */
package com.ixlerel.dev2092.app97370;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url over HTTP into a file. A cancelled download returns normally; a failed one
 * throws. Either way the partial file is removed.
 */
final class DownloadUtil {

    /**
     * The calls arrive in this order: setTotalBytes once, getBufferSize once, then isCancelled
     * repeatedly.
     */
    interface Callback {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Called with the bytes written so far, before the first read and after each one. */
        boolean isCancelled(long progressBytes);
    }

    private DownloadUtil() {
    }

    static void download(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Callback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (null != acceptHeader) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Redirect and not-modified codes such as 304 throw here too.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            final String contentType = connection.getContentType();
            if (null != contentType && null != unacceptableMimeTypes) {
                // Parameters are dropped and case is folded, so "Audio/MPEG; charset=x" is matched
                // as "audio/mpeg".
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + url);
                }
            }
            // An unknown length comes back as -1 and is reported as 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                // A negative size throws before any byte is read. The finally block still removes
                // the file that was just opened.
                final byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                // Checked before the first read, so a task already cancelled reads nothing.
                boolean cancelled = callback.isCancelled(progress);
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    cancelled = callback.isCancelled(progress);
                }
                // This is true only when the loop ended at end of stream. An exception skips it,
                // and the file is then deleted.
                complete = !cancelled;
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            // Runs after the inner finally, even when a status or MIME check throws.
            connection.disconnect();
        }
    }
}
