/*
 * Runs SetRingtoneService directly, as the screens start it, and checks both its answer and its
 * effect. setSound builds the service with the track, folder and sound type, drains the service's
 * own looper and then the main looper, and collects the single local broadcast it sends.
 * assertSoundSet then follows RingtoneManager's default for the type to its media store row and
 * checks the row's folder, flags and bytes. The tests cover an asset with and without a folder, a
 * remote download, a copy taken from a registered audio cache, and failures that must leave no
 * default and no media row.
 */
package com.ixlerel.dev2092.app97370;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The Robolectric application, used for the receiver, content resolver and RingtoneManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do and returns the broadcast it answers with. */
    private String setSound(AudioItem item, String folder, int type) {
        // Filled by the receiver below with each broadcast action in arrival order.
        final List<String> answers = new ArrayList<>();
        // One filter catches both the success and the error broadcast, so any single answer
        // counts.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Creating and starting the service with start id 1 hands the intent to the service but
        // does not run its work yet.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent)
                .create().startCommand(0, 1).get();
        // The work runs on the service's own looper, read from its mServiceLooper field; idling it
        // runs the job, which then posts its broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // LocalBroadcastManager delivers on the main looper, so only this idle fills answers.
        shadowOf(getMainLooper()).idle();
        // Exactly one broadcast is expected per start; zero or two fail here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /**
     * Reads an asset's whole content, to compare with the bytes the service stored.
     */
    private static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** The default sound of the type is a media store row of that type with the track's bytes. */
    private void assertSoundSet(int type, String directory, String flag, byte[] content) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{
                MediaStore.MediaColumns.DATA, flag, MediaStore.Audio.AudioColumns.IS_MUSIC}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The public folder of that kind of sound.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory),
                    new File(row.getString(0)).getParentFile());
            assertEquals("1 0", row.getInt(1) + " " + row.getInt(2));
        }
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void assetTracksBecomeRingtoneAndAlarm() throws Exception {
        // With folder "audio", the asset read is audio/morning_tone.wav.
        AudioItem morning = new AudioItem("morning_tone.wav", "Morning", "", AudioItem.TrackType.ASSET);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setSound(morning, "audio", RingtoneManager.TYPE_RINGTONE));
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, asset("audio/morning_tone.wav"));

        // With no folder the url alone is the asset's path.
        AudioItem evening = new AudioItem("audio/evening_tone.wav", "Evening", "", AudioItem.TrackType.ASSET);
        // An empty folder leaves the url, audio/evening_tone.wav, as the full asset path.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setSound(evening, "", RingtoneManager.TYPE_ALARM));
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, asset("audio/evening_tone.wav"));
    }

    @Test
    public void remoteTrackIsDownloadedAsNotificationSound() throws Exception {
        byte[] chime = "ID3 chime bytes".getBytes("UTF-8");
        // Port 0 lets the system pick a free port.
        try (LoopbackServer server = new LoopbackServer(0)) {
            server.serve("/tones/chime.mp3", 200, "audio/mpeg", chime);
            AudioItem item = new AudioItem(server.url("/tones/chime.mp3"), "Chime", "", AudioItem.TrackType.STREAM);
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET,
                    setSound(item, null, RingtoneManager.TYPE_NOTIFICATION));
            // The track was fetched once.
            assertEquals(1, server.hits("/tones/chime.mp3"));
        }
        // Checked after the server is closed, so the bytes come from the stored copy and not from
        // the server.
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, chime);
    }

    @Test
    public void trackTheAudioCacheHoldsIsCopiedFromIt() throws Exception {
        // Writes a file and registers a cache map marking the url as cached at that file's path;
        // no server is started for the url, so success means the service copied from the cache.
        File cached = new File(app.getFilesDir(), "cached_chime.mp3");
        byte[] chime = "cached chime bytes".getBytes("UTF-8");
        java.nio.file.Files.write(cached.toPath(), chime);
        String url = "http://localhost:9/tones/chime.mp3";
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(url, cached.getAbsolutePath());
        cache.setItemFlag(url, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            AudioItem item = new AudioItem(url, "Chime", "", AudioItem.TrackType.STREAM);
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setSound(item, null, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Unregistered in finally so the map cannot reach other tests.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, chime);
    }

    @Test
    public void missingTrackGivesError() throws Exception {
        AudioItem missing = new AudioItem("no_such_tone.wav", "None", "", AudioItem.TrackType.ASSET);
        // An asset that does not exist gives the error broadcast.
        assertEquals(SetRingtoneService.ACTION_ERROR, setSound(missing, "audio", RingtoneManager.TYPE_RINGTONE));
        try (LoopbackServer server = new LoopbackServer(0)) {
            // The server runs but serves nothing at this path, so the download fails.
            AudioItem gone = new AudioItem(server.url("/tones/gone.mp3"), "Gone", "", AudioItem.TrackType.STREAM);
            assertEquals(SetRingtoneService.ACTION_ERROR, setSound(gone, "", RingtoneManager.TYPE_NOTIFICATION));
        }
        // A failure leaves no default sound of either type and adds no row to the external audio
        // table.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        try (Cursor rows = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
