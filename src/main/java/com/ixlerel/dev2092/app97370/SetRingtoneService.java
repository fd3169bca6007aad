package com.ixlerel.dev2092.app97370;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track is entered into
 * the media store as such a sound, copied to the public folder for that kind of sound and made the
 * default one. The service then broadcasts RINGTONE_SET, or ERROR when a step failed.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev2092.app97370.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev2092.app97370.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev2092.app97370.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.ixlerel.dev2092.app97370.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.ixlerel.dev2092.app97370.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action = ACTION_RINGTONE_SET;
        try {
            setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // A missing track, a failed download, or a media store or settings write refused.
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.url).getLastPathSegment();
        String directory = soundDirectory(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The track is opened first, so a missing one leaves no file and no media store entry.
        InputStream in = item.isAsset() ? getAssets().open(assetPath(folder, item.url)) : openRemote(item.url);
        try {
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(sound);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } finally {
            in.close();
        }
    }

    /** A remote track is copied from the audio cache when the cache holds it, else downloaded. */
    private static InputStream openRemote(String url) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(url)) {
            return new FileInputStream(cache.getFilePath(url));
        }
        return new URL(url).openStream();
    }

    /** Where an asset lies: under the playlist's asset folder when it names one. */
    static String assetPath(String folder, String url) {
        return TextUtils.isEmpty(folder) ? url : folder + "/" + url;
    }

    /** The public folder for sounds of a RingtoneManager type. */
    static String soundDirectory(int type) {
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }
}
