/*
 * Drives the two player screens through their row menus inside a PlayerScreenHost, which each test
 * builds fresh and closes afterwards, and checks what reaches the user: dialogs, toasts, started
 * settings activities, permission requests, default sounds in RingtoneManager and rows in the
 * media store. Services the screens start only run when a test calls host.services.runUntil or
 * host.idle, so most checks wait on a condition instead of asserting at once. Background lookups
 * go through AsyncTask, and one test holds them on a paused executor so it can cancel a lookup
 * before it finishes. Request counts on host.server show whether a page or file was fetched.
 */
package com.ixlerel.dev2092.app97370;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_COMPOSER;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** The screens' row actions, from a long press on a row to what the user sees. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest {
    /**
     * Class literals of the two screen activities, passed to host.start.
     */
    private static final Class<Audioplayer_1578574172_2b7edf3f25_f1ce63552e> A1 = Audioplayer_1578574172_2b7edf3f25_f1ce63552e.class;
    private static final Class<Audioplayer_1578575652_91181d9aa0_64d5cacf00> A2 = Audioplayer_1578575652_91181d9aa0_64d5cacf00.class;
    /**
     * Built in startHost and closed in stopHost, so no screen, service or served state carries
     * from one test to the next.
     */
    private PlayerScreenHost host;

    @Before
    public void startHost() throws Exception {
        host = new PlayerScreenHost();
    }

    @After
    public void stopHost() {
        host.close();
        // Drops any cache map a test registered under this name, so a later test does not find
        // cached tracks it never made.
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // one process runs all tests
    }

    /** Waits for the track-info dialog and returns its texts. */
    private List<String> trackInfo() {
        // The dialog may be shown only after a service answers, so this runs services and the main
        // looper until the latest dialog is a showing support AlertDialog; a progress dialog of
        // another type does not end the wait.
        host.services.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return PlayerScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Clicks one of the dialog's buttons, then idles the main looper so the click's handlers and
     * whatever they post run before the test goes on.
     */
    private static void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamInfoShowsListenersAndStreamTitle() {
        // The screen is started and its row list is filled before choose is called.
        Activity screen = host.start(A1, 5).get();
        PlayerScreenHost.choose(screen, 2, 6);
        List<String> texts = trackInfo();
        // The first text is the row title, a blank line, then the stream title taken from the
        // status page.
        assertEquals("Morning radio\n\nMorning News, Live", texts.get(0));
        assertTrue(texts.toString(), texts.contains("Stream is online\nListeners: 7 (unique: 5)\nPeak listeners: 12\n"
                + "Max listeners: 100\nBitrate: 128 kbps"));
        // The status page is fetched exactly once for one info request.
        assertEquals(1, host.server.hits("/7.html"));
    }

    @Test
    public void assetInfoShowsItsTagsAndCancellingStopsTheLookup() throws Exception {
        // The retriever knows the tags of the one asset a descriptor is opened for here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "evening_tone.wav");
        // With the transform set, a data source built from any descriptor resolves to the same
        // name, so this one, made from a null descriptor, carries the key the screen's own
        // descriptor lookup gets too.
        DataSource asset = DataSource.toDataSource(null, 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Dusk Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Evenings");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2020");
        // The composer tag is set but, as the last assertion shows, the dialog does not list it.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_COMPOSER, "Night Owl");
        Activity screen = host.start(A2, 5).get();
        // A paused executor holds AsyncTask background work until runAll, so the progress dialog
        // can be cancelled while the lookup has not yet run.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        try {
            PlayerScreenHost.choose(screen, 0, 6);
            // While the lookup is held, the latest dialog is the progress dialog.
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            host.idle();
            // The held lookup now finishes after the cancel; the assertions below require that its
            // result opens no new dialog, so the latest dialog is still the hidden progress one.
            lookups.runAll();
            host.idle();
            assertFalse(progress.isShowing());
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        } finally {
            // Restored in finally so a failed assertion does not leave later tasks, here and in
            // other tests, held on the paused executor.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }

        // With the default executor back, the same choice now runs to the info dialog.
        PlayerScreenHost.choose(screen, 0, 6);
        List<String> texts = trackInfo();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Evening tone", "Dusk Choir", "Evenings", "2020")));
        assertFalse(texts.contains("Night Owl"));
    }

    @Test
    public void unreachableStreamIsNotAskedAgain() {
        // Makes the status page fail, so the info dialog falls back to the row title alone.
        host.statusPageUnreachable();
        Activity screen = host.start(A2, 5).get();
        PlayerScreenHost.choose(screen, 2, 6);
        List<String> texts = trackInfo();
        assertEquals("Evening radio", texts.get(0));
        // One fetch was tried for the first request.
        assertEquals(1, host.server.hits("/7.html"));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // Asking for the same row's info again must not fetch the page again: the hit count stays
        // at 1, so the failure is remembered for the stream.
        PlayerScreenHost.choose(screen, 2, 6);
        assertEquals("Evening radio", trackInfo().get(0));
        assertEquals(1, host.server.hits("/7.html"));
    }

    /** The default sound of a type is the media store row the service made for the track. */
    private void assertDefaultSound(int type, String flag, String title) {
        host.services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.TITLE, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title + " 1", row.getString(0) + " " + row.getInt(1));
        }
    }

    @Test
    public void ringtoneSetFromARowThroughThePermissionSteps() {
        // Storage must read as mounted or the screen refuses with a toast instead of starting the
        // service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // With the write-settings op denied, choosing the ringtone first shows a dialog whose
        // positive button sends the user to the system's write-settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Activity screen = host.start(A1, 5).get();
        PlayerScreenHost.choose(screen, 0, 1);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The screen starts that settings activity for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The result code is cancelled, yet the flow goes on: the test requires the screen to go
        // by the op, now allowed, rather than by the result code.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Next the screen asks for the storage permission; its request code is needed to answer
        // the request.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request itself, so the grant is delivered to the screen
        // directly.
        screen.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Morning tone");
    }

    @Test
    public void notificationAndAlarmSoundsSetFromRows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both storage checks pass beforehand, so no dialog or permission step comes between the
        // choice and the service.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = host.start(A2, 5).get();
        PlayerScreenHost.choose(screen, 1, 2);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Sunset");
        // The remote track was downloaded once to make the notification sound.
        assertEquals(1, host.server.hits("/files/sunset.wav"));
        PlayerScreenHost.choose(screen, 0, 3);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Evening tone");
    }

    @Test
    public void refusedSoundsSayWhy() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = host.start(A1, 5).get();
        // Choosing the alarm for the live-stream row is refused with a toast and starts no
        // service.
        PlayerScreenHost.choose(screen, 2, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // Unmounting storage makes the next choice fail with the storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PlayerScreenHost.choose(screen, 0, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) host.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A device without a phone is not offered the ringtone at all.
        for (MenuItem item : PlayerScreenHost.longPress(screen, 0)) {
            assertTrue(item.getGroupId() != 1);
        }
        // After idling, neither refused choice may have set a default sound.
        host.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Joins the texts of the row view at an adapter position; the row must be laid out, since
     * findViewHolderForAdapterPosition gives null for a row that is not bound.
     */
    private static String rowStatus(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return PlayerScreenHost.texts(list.findViewHolderForAdapterPosition(row).itemView).toString();
    }

    @Test
    public void remoteTrackDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        Activity screen = host.start(A2, 5).get();
        AudioCacheService cache = (AudioCacheService) host.services.get(AudioCacheService.class);
        String url = "http://localhost:8089/files/sunset.wav";
        PlayerScreenHost.choose(screen, 1, 12);
        // Downloading runs in the cache service, so this waits until the cache marks the url as
        // cached.
        host.services.runUntil(() -> cache.getCacheItem(url).cached);
        File file = new File(cache.getFilePath(url));
        // One fetch, and the stored file must have the length of audio/morning_tone.wav, the bytes
        // this assertion requires the host to serve for sunset.wav.
        assertEquals(host.server.hits("/files/sunset.wav") + " " + file.length(), "1 " + host.asset("audio/morning_tone.wav").length);
        // ShadowMediaPlayer only plays data sources it has info for, here 3000 ms long with no
        // preparation delay, keyed by the cached file's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new MediaInfo(3000, 0));
        PlayerScreenHost.choose(screen, 1, 14);
        host.idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the player prepares
        host.services.runUntil(() -> ((AudioService) host.services.get(AudioService.class)).isPlaying());
        assertTrue(rowStatus(screen, 1).contains("Playing · Saved for offline play"));
        // Playing from the cached file is not streaming.
        assertFalse(((AudioService) host.services.get(AudioService.class)).isStreaming());
        PlayerScreenHost.choose(screen, 1, 19);
        // The chosen action removes the cached file; the test waits until it is gone from disk.
        host.services.runUntil(() -> !file.exists());
        PlayerScreenHost.choose(screen, 1, 17);
        host.services.runUntil(() -> rowStatus(screen, 1).endsWith("Current track]"));
        // After the row is updated, the cache no longer counts the url as cached.
        assertFalse(cache.getCacheItem(url).cached);
    }
}
