/*
 * Runs DownloadUtil.download against a LoopbackServer on a free port to check three outcomes: a
 * refused content type, a cancelled download, and a complete one. It also checks how the buffer
 * size of FileDownloader's progress listener grows with the total size of the file.
 */
package com.ixlerel.dev2092.app97370;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Cancels once the given number of bytes has arrived. */
    private static DownloadUtil.Callback cancelAt(long bytes) {
        return new DownloadUtil.Callback() {
            @Override
            public void setTotalBytes(long totalBytes) {
            }

            @Override
            public int getBufferSize() {
                // A 1024-byte buffer splits the 100000-byte body into about 98 reads, so progress
                // is reported many times.
                return 1024;
            }

            @Override
            public boolean isCancelled(long progressBytes) {
                // cancelAt(1) cancels as soon as any bytes have arrived; cancelAt(Long.MAX_VALUE)
                // never cancels.
                return progressBytes >= bytes;
            }
        };
    }

    @Test
    public void refusesAnUnacceptableTypeAndRemovesACancelledFile() throws IOException {
        try (LoopbackServer server = new LoopbackServer(0)) {
            server.serve("/page", "text/html; charset=utf-8", "<html></html>")
                    .serve("/track.mp3", 200, "audio/mpeg", new byte[100000]);
            final File file = new File(app.getFilesDir(), "track.mp3");
            try {
                // The page answers with text/html, which is in the refused set, so the call must
                // throw an IOException that names that type and must leave no file.
                DownloadUtil.download(server.url("/page"), file, "audio/*", Collections.singleton("text/html"), cancelAt(Long.MAX_VALUE));
                fail();
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("text/html"));
            }
            assertFalse(file.exists());

            // A cancelled download returns without an exception, but the partly written file is
            // deleted.
            DownloadUtil.download(server.url("/track.mp3"), file, "audio/*", Collections.singleton("text/html"), cancelAt(1));
            assertFalse(file.exists());

            // Without cancelling, all 100000 bytes end up in the file.
            DownloadUtil.download(server.url("/track.mp3"), file, "audio/*", Collections.singleton("text/html"), cancelAt(Long.MAX_VALUE));
            assertEquals(100000, file.length());
        }
    }

    @Test
    public void theDownloaderBufferGrowsWithTheFileUpToABound() {
        // DownloadProgressListener is an inner class, so it is created through a FileDownloader
        // instance.
        final FileDownloader.DownloadProgressListener listener =
                new FileDownloader().new DownloadProgressListener("http://localhost/a.mp3", new Intent());
        listener.setTotalBytes(100L << 20);
        assertEquals(5 << 20, listener.getBufferSize());
        // 100 MiB gets a 5 MiB buffer, but 1 GiB, ten times larger, gets only 8 MiB: this is the
        // upper bound.
        listener.setTotalBytes(1L << 30);
        assertEquals(8 << 20, listener.getBufferSize());
    }
}
