package com.ixlerel.dev2092.app97370;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track is copied to the
 * public folder for that kind of sound, entered into the media store as such a sound and made the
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
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        File file = new File(soundDirectory(type), Uri.parse(item.url).getLastPathSegment());
        // The track is opened first, so a missing one leaves no file behind.
        InputStream in = item.isAsset() ? getAssets().open(assetPath(folder, item.url)) : new URL(item.url).openStream();
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left by an earlier copy of the same file would make the insert fail.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri sound = getContentResolver().insert(table, values);
        if (sound == null) {
            throw new IOException("The media store did not take " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /** Where an asset lies: under the playlist's asset folder when it names one. */
    static String assetPath(String folder, String url) {
        return TextUtils.isEmpty(folder) ? url : folder + "/" + url;
    }

    /** The public folder for sounds of a RingtoneManager type. */
    static File soundDirectory(int type) {
        String directory;
        if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        return Environment.getExternalStoragePublicDirectory(directory);
    }
}
